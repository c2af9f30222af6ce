/*
 * A DialogFragment that shows a message with up to two buttons and an optional checkbox. The
 * static showDlg factories fill in its fields and add it through a fragment transaction.
 * onCreateView then reads those fields once to build the views, so any setter called after the
 * view exists does not change what is on screen. Clicking a button runs the caller's listener and
 * then dismisses the dialog. Dismiss and cancel events are passed on to the class's own listener
 * interfaces.
 */
package kr.dravevel.papertube.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import kr.dravevel.papertube.R;

public class CommonDialog extends DialogFragment implements View.OnClickListener {

    private TextView text_msg;
    private TextView text_positive;
    private TextView text_negative;

    private String msg;
    private String title = null;
    private String positiveString;
    private String negativeString;
    private String checkBoxString;
    private View.OnClickListener positiveListener;
    private View.OnClickListener negativeListener;
    private CompoundButton.OnCheckedChangeListener checkedChangeListener;
    private CheckBox checkbox_nomore;
    private ConstraintLayout title_layout;
    private TextView text_title;
    private OnDismissListener listener;
    private OnCancelListener cancelListener;


    private Context mContext;

    /**
     * Starts false, but the four-argument setButton sets it to true. Every showDlg goes through
     * that overload, so their dialogs can be cancelled unless the five-argument setButton is
     * called later with false.
     */
    private boolean cancelable = false;

    /**
     * Shows a message with only a positive button. commitAllowingStateLoss lets the add succeed
     * even after the activity has saved its state, but then the dialog may not come back on
     * restore. The returned instance lets the caller attach dismiss or cancel listeners.
     */
    public static CommonDialog showDlg(FragmentManager fManager, String msg, String positiveString, View.OnClickListener positiveListener) {
        CommonDialog dialog = new CommonDialog();
        dialog.setMsg(msg);
        dialog.setButton(positiveString, positiveListener, null, null);

        FragmentTransaction ft = fManager.beginTransaction();
        ft.add(dialog, "CommonDialog");
        ft.commitAllowingStateLoss();
        return dialog;
    }

    /**
     * Same as the single-button form, plus the checkbox. The checkbox appears only if both its
     * text and its listener are non-null.
     */
    public static CommonDialog showDlg(FragmentManager fManager, String msg, String positiveString, View.OnClickListener positiveListener, String checkBoxString, CompoundButton.OnCheckedChangeListener checkedChangeListener) {
        CommonDialog dialog = new CommonDialog();
        dialog.setMsg(msg);
        dialog.setCheckBox(checkBoxString, checkedChangeListener);
        dialog.setButton(positiveString, positiveListener, null, null);

        FragmentTransaction ft = fManager.beginTransaction();
        ft.add(dialog, "CommonDialog");
        ft.commitAllowingStateLoss();
        return dialog;
    }

    /**
     * Full form with both buttons and the checkbox. Any of the strings or listeners may be null;
     * onCreateView then hides that control.
     */
    public static CommonDialog showDlg(FragmentManager fManager, String msg, String positiveString, View.OnClickListener positiveListener, String negativeString, View.OnClickListener negativeListener, String checkBoxString, CompoundButton.OnCheckedChangeListener checkedChangeListener) {
        CommonDialog dialog = new CommonDialog();
        dialog.setMsg(msg);
        dialog.setCheckBox(checkBoxString, checkedChangeListener);
        dialog.setButton(positiveString, positiveListener, negativeString, negativeListener);

        FragmentTransaction ft = fManager.beginTransaction();
        ft.add(dialog, "CommonDialog");
        ft.commitAllowingStateLoss();
        return dialog;
    }


    public void setOnDismissListener(OnDismissListener listener) {
        this.listener = listener;
    }

    public void setOnCancelListener(OnCancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    /**
     * Only stores the values, so it has to be called before onCreateView runs to have any effect.
     */
    public void setCheckBox(String checkBoxString, CompoundButton.OnCheckedChangeListener checkedChangeListener) {

        this.checkedChangeListener = checkedChangeListener;
        this.checkBoxString = checkBoxString;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.dialog_common, container, false);
        mContext = getContext();

        // Applies the flag chosen through setButton: true after any four-argument call, and false
        // only if no setButton was called or the five-argument form passed false.
        setCancelable(cancelable);


        // Removes the window title. A window feature has to be requested before the dialog's
        // content is set, and that happens after onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        text_msg = view.findViewById(R.id.text_msg);
        text_positive = view.findViewById(R.id.text_positive);
        text_negative = view.findViewById(R.id.text_negative);

        text_msg.setText(msg);

        // The click handler is attached only when a label exists. With a listener but no label,
        // the button stays visible with its layout text, and clicking it does nothing.
        if (positiveString != null) {
            text_positive.setText(positiveString);
            text_positive.setOnClickListener(this);
        }
        if (positiveString == null && positiveListener == null) {
            text_positive.setVisibility(View.GONE);
        }

        if (negativeString != null) {
            text_negative.setText(negativeString);
            text_negative.setOnClickListener(this);
        }
        if (negativeString == null && negativeListener == null) {
            text_negative.setVisibility(View.GONE);
        }

        checkbox_nomore = view.findViewById(R.id.checkbox_nomore);
        // Hidden unless both a label and a listener were supplied.
        if (checkBoxString == null || checkedChangeListener == null) {
            checkbox_nomore.setVisibility(View.GONE);
        } else {
            checkbox_nomore.setOnCheckedChangeListener(checkedChangeListener);
            checkbox_nomore.setText(checkBoxString);
        }

        return view;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    /**
     * Besides storing the buttons, this forces cancelable to true. Use the five-argument form to
     * keep the dialog from being cancelled.
     */
    public void setButton(String positiveString, View.OnClickListener positiveListener, String negativeString, View.OnClickListener negativeListener) {
        this.positiveString = positiveString;
        this.positiveListener = positiveListener;
        this.negativeString = negativeString;
        this.negativeListener = negativeListener;

        setButton(positiveString, positiveListener, negativeString, negativeListener, true);
    }

    public void setButton(String positiveString, View.OnClickListener positiveListener, String negativeString, View.OnClickListener negativeListener, boolean cancelable) {
        this.positiveString = positiveString;
        this.positiveListener = positiveListener;
        this.negativeString = negativeString;
        this.negativeListener = negativeListener;
        this.cancelable = cancelable;
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.text_positive) {
            if (positiveListener != null) {
                positiveListener.onClick(view);
                dismiss();
            } else {
                dismiss();
            }
        } else if (id == R.id.text_negative) {
            if (negativeListener != null) {
                negativeListener.onClick(view);
                dismiss();
            } else {
                dismiss();
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if (null != listener) listener.onDismiss(dialog);

    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        if (null != cancelListener) cancelListener.onCancel(dialog);
    }

    /**
     * These are separate from DialogInterface's own listener types. Only setOnDismissListener and
     * setOnCancelListener on this class reach them.
     */
    public interface OnDismissListener {
        void onDismiss(DialogInterface dialogInterface);
    }

    public interface OnCancelListener {
        void onCancel(DialogInterface dialogInterface);
    }
}
