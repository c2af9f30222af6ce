/*
 * Lets the user pick pen color and thickness in a full-screen translucent dialog and passes each
 * change to an OnPenChangeListener. onCreate reads the starting color, thickness, pen type,
 * recording flag and paper type from the arguments. findViewById wires an HSVColorWheel for hue
 * and saturation, an HSVValueSlider for brightness and a ThicknessValueSlider, so a change on one
 * control updates the others. onDestroy logs one analytics event if the color or thickness changed
 * while the dialog was open.
 */
package kr.dravevel.papertube.dialog;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.jetbrains.annotations.NotNull;

import kr.dravevel.papertube.R;
import kr.dravevel.papertube.renderer.GlobalValue;
import kr.dravevel.papertube.util.PrefHelper;
import kr.dravevel.sdk.pen.PenCtrl;
import kr.dravevel.sdk.util.NLog;

public class HSVColorPickerDialogFragment extends DialogFragment {
    private int selectedColor;
    private float thickness ;
    private int penType ;
    private String paperType = "";

    private HSVColorWheel colorWheel;
    private HSVValueSlider valueSlider;
    private LinearLayout layout_hsv_color_slider;
    private ThicknessValueSlider thicknessSlider;
    private OnPenChangeListener listener;
    /**
     * Scratch array reused by the brightness slider's callback to split a color into hue,
     * saturation and value.
     */
    float[] tempColorHsv = new float[]{0, 0, 1};
    private TextView thickness_text;

    /**
     * Once a control sets either flag, onDestroy logs the analytics event.
     */
    private boolean isThicknessChange = false;
    private boolean isColorChange = false;

    private boolean isRecording = false;
    @Override
    public void onCreate(@Nullable @org.jetbrains.annotations.Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        // The arguments bundle must be set. A missing key gives 0, 0f, false or null, and a null
        // paper type is left out when logging.
        Bundle bundle = getArguments();
        selectedColor = bundle.getInt("key_init_color");
        thickness = bundle.getFloat("key_init_thickness");
        penType = bundle.getInt("key_pen_type");
        isRecording = bundle.getBoolean("key_is_recording");
        paperType = bundle.getString("key_paper_type");
        NLog.d("HSVColorPickerDialogFragment onCreate");
    }

    @Override
    public void onDestroy() {
        NLog.d("HSVColorPickerDialogFragment onDestroy");
        // Logged once per dialog, on destroy, with kind 2; is_connecting is true only when the pen
        // status equals 4.
        if(isColorChange||isThicknessChange) {
            Bundle bundle = new Bundle();
            bundle.putString("mac", PrefHelper.getInstance(getContext()).getConnectedDevice());
            bundle.putBoolean("is_connecting", PenCtrl.getInstance().getPenStatus() == 4);
            bundle.putInt("kind", 2);
            bundle.putBoolean("is_recording", isRecording);
            if (paperType != null) bundle.putString("action_paper_type", paperType);
            FirebaseAnalytics.getInstance(getActivity()).logEvent("action", bundle);
        }
        super.onDestroy();
    }

    @Nullable
    @org.jetbrains.annotations.Nullable
    @Override
    public View onCreateView(@NonNull @NotNull LayoutInflater inflater, @Nullable @org.jetbrains.annotations.Nullable ViewGroup container, @Nullable @org.jetbrains.annotations.Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_hsv_color_picker, container, false);
        findViewById(rootView);

        return rootView;
    }

    private void findViewById(View rootView) {
        colorWheel = rootView.findViewById(R.id.hsv_color_wheel);
        thicknessSlider = rootView.findViewById(R.id.thickness_slider);
        layout_hsv_color_slider = rootView.findViewById(R.id.layout_hsv_color_slider);
        valueSlider = rootView.findViewById(R.id.hsv_color_slider);
        // The pen type reaches the slider here and the wheel through setColor below; the wheel
        // uses it to decide whether touched colors get a reduced alpha.
        valueSlider.setPenType(penType);

        colorWheel.setColor(selectedColor, penType);
        // A hue or saturation chosen on the wheel is pushed to both sliders so they draw with the
        // wheel's color.
        colorWheel.setListener(new OnColorChangeListener() {
            @Override
            public void colorChanged(Integer color) {
                NLog.d("colorWheel colorChanged="+Integer.toHexString(color));
                if(listener!=null)listener.colorChanged(color);
                thicknessSlider.setColor(color);
                valueSlider.setColor(color);
                isColorChange=true;
            }
        });
        valueSlider.setColor(selectedColor);
        valueSlider.setListener(new OnColorChangeListener() {
            @Override
            public void colorChanged(Integer color) {
                NLog.d("valueSlider colorChanged="+Integer.toHexString(color));
                // Only the V part of the slider color is used. It is applied to all three controls
                // so they share one brightness, while hue and saturation stay as the wheel set
                // them.
                Color.colorToHSV(color, tempColorHsv);
                colorWheel.setColorBrightness(tempColorHsv[2]);
                valueSlider.setColorBrightness(tempColorHsv[2]);
                thicknessSlider.setColorBrightness(tempColorHsv[2]);
                if(listener!=null)listener.colorChanged(color);
                isColorChange=true;
            }
        });
        thicknessSlider.setColor(selectedColor);
        thicknessSlider.setThickness(thickness, penType);
        thicknessSlider.setListener(new OnThicknessChangeListener() {
            @Override
            public void thicknessChanged(float thickness) {
                if(listener!=null)listener.thicknessChanged(thickness);
                // The label shows the float as it is, so 2.5 becomes "2.5".
                thickness_text.setText(thickness+"");
                isThicknessChange=true;
            }
        });

        RelativeLayout fragment_layout = rootView.findViewById(R.id.fragment_layout);
        fragment_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap on the surrounding layout closes the picker by popping the activity's
                // fragment back stack.
                getActivity().getSupportFragmentManager().popBackStack();
                NLog.d("fragment_layout ~~~~~");
            }
        });

        LinearLayout touch_layout = rootView.findViewById(R.id.touch_layout);
        touch_layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Taking every touch on the panel and blocking parent interception keeps taps
                // there from reaching the outer layout's click handler.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            }
        });

        thickness_text = rootView.findViewById(R.id.thickness_text);

        // Shows the current global thickness for the pen type. Any type other than normal or
        // highlight shows the eraser value and hides the wheel and the brightness slider.
        if(penType == GlobalValue.STROKE_TYPE_NORMAL){
            thickness_text.setText(GlobalValue.getInstance().gPenThickness+"");
        }
        else if(penType == GlobalValue.STROKE_TYPE_HIGHLIGHT){
            thickness_text.setText(GlobalValue.getInstance().gHighlightThickness+"");
        }else{
            thickness_text.setText(GlobalValue.getInstance().gEraserThickness+"");
            colorWheel.setVisibility(View.GONE);
            layout_hsv_color_slider.setVisibility(View.GONE);
        }
    }

    /**
     * Must be set before the user touches a control, or changes are not delivered; a null listener
     * is skipped.
     */
    public void setOnPenChangeListener(OnPenChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        NLog.d("HSVColorPickerDialogFragment onDismiss");
        super.onDismiss(dialog);
    }

    public interface OnColorChangeListener {
        void colorChanged(Integer color);
    }
    public interface OnThicknessChangeListener {
        void thicknessChanged(float thickness);
    }

    /**
     * Carries both kinds of change to the code that opened the dialog.
     */
    public interface OnPenChangeListener {
        void colorChanged(Integer color);
        void thicknessChanged(float thickness);
    }

}
