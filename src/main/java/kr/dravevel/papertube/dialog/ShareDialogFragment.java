/*
 * Shows a grid of installed apps that can receive a shared PDF, PNG or JPEG file, and reports the
 * app the user taps. The static show methods store the file type as an enum ordinal and pass the
 * request code either through a target fragment or through the arguments. onCreate picks the
 * listener (the target fragment first, then the activity, and otherwise throws) and builds a send
 * intent whose action and MIME type depend on the file type. onCreateDialog asks the package
 * manager for activities that match that intent, and a tap hands the chosen ResolveInfo to the
 * listener and closes the dialog. The share itself is left to the listener.
 */
package kr.dravevel.papertube.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.List;

import kr.dravevel.papertube.R;
import kr.dravevel.papertube.task.MakeFileWithStrokeTask;

public class ShareDialogFragment extends DialogFragment {

    public interface OnShareAppSelectedListener {
        void onSharedAppSelected(int reqCode, ResolveInfo appInfo, MakeFileWithStrokeTask.ShareFileType shareFileType);
    }

    private GridView mGridView;
    private ShareAppAdapter mAdapter;
    /**
     * Stays −1 until onCreate resolves the listener.
     */
    private int mReqCode = -1;
    private OnShareAppSelectedListener mListener = null;
    private Intent mSendIntent;
    private MakeFileWithStrokeTask.ShareFileType shareFileType;

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            doShare(position);
        }
    };

    public static void showShareAppsDlg(FragmentManager fm, Fragment targetFragment, int reqCode, MakeFileWithStrokeTask.ShareFileType shareFileType) {
        Bundle args = new Bundle();
        // The ordinal is mapped back with values() in onCreate, so it depends on the enum's
        // declaration order.
        args.putInt("shareFileType", shareFileType.ordinal());
        ShareDialogFragment dialog = new ShareDialogFragment();
        // The target fragment carries the request code; this path stores no request_code argument.
        dialog.setTargetFragment(targetFragment, reqCode);
        dialog.setArguments(args);
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.add(dialog, "ShareDialogFragment");
        transaction.commitAllowingStateLoss();
    }

    public static void showShareAppsDlg(FragmentManager fm, int reqCode, MakeFileWithStrokeTask.ShareFileType shareFileType) {
        Bundle args = new Bundle();
        args.putInt("shareFileType", shareFileType.ordinal());
        // Read back in onCreate only when the activity turns out to be the listener.
        args.putInt("request_code", reqCode);
        ShareDialogFragment dialog = new ShareDialogFragment();
        dialog.setArguments(args);
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.add(dialog, "ShareDialogFragment");
        transaction.commitAllowingStateLoss();
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The target fragment wins even if the activity also implements the interface.
        if (getTargetFragment() instanceof OnShareAppSelectedListener) {
            mListener = (OnShareAppSelectedListener) getTargetFragment();
            mReqCode = getTargetRequestCode();
        } else if (getActivity() instanceof OnShareAppSelectedListener) {
            // If the dialog was shown with a target that isn't a listener, no request_code was
            // stored, and getInt yields 0.
            mListener = (OnShareAppSelectedListener) getActivity();
            // Put by the show method without a target fragment.
            mReqCode = getArguments().getInt("request_code");
        } else {
            throw new RuntimeException("Activity or Fragment must implement OnShareAppSelectedListener for ShareDialogFragment");
        }

        mSendIntent = new Intent();
        // get ShareFileType
        int typeValue = getArguments().getInt("shareFileType", MakeFileWithStrokeTask.ShareFileType.FILE_TYPE_PDF.ordinal());
        shareFileType = MakeFileWithStrokeTask.ShareFileType.values()[typeValue];


        // set Intent
        if(shareFileType == MakeFileWithStrokeTask.ShareFileType.FILE_TYPE_PDF) {
            mSendIntent.setType("application/pdf");
            mSendIntent.setAction(Intent.ACTION_SEND);
        } else {
            mSendIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            if(shareFileType == MakeFileWithStrokeTask.ShareFileType.FILE_TYPE_PNG) {
                mSendIntent.setType("image/png");
            } else {
                mSendIntent.setType("image/jpeg");
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The app list is rebuilt each time the dialog is created, and the adapter has to exist
        // before the grid is given it.
        initAppList();
        View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_share_app, null);
        mGridView = rootView.findViewById(R.id.gridview);
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(mOnItemClickListener);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(rootView);

        return builder.create();
    }

    private void doShare(int position) {
        // Positions follow the order returned by queryIntentActivities.
        ResolveInfo appInfo = mAdapter.getItem(position);

        mListener.onSharedAppSelected(mReqCode, appInfo, shareFileType);

        // Closes even when state has already been saved, matching the state-loss commit used to
        // show it.
        dismissAllowingStateLoss();
    }

    private void initAppList() {
        PackageManager pm = getActivity().getPackageManager();
        // The intent has only an action and a type, so matching is by those two, and flag 0 adds
        // no filtering.
        List<ResolveInfo> appList = pm.queryIntentActivities(mSendIntent, 0);
        mAdapter = new ShareAppAdapter(getActivity());
        mAdapter.addAll(appList);
    }

    /**
     * Resource id 0 is passed because getView inflates item_share_app itself.
     */
    private class ShareAppAdapter extends ArrayAdapter<ResolveInfo> {

        public ShareAppAdapter(Context context) {
            super(context, 0);
        }

        private class ViewHolder {
            public TextView labelView;
            public ImageView iconView;
            public ViewHolder() {}
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // A new row gets a holder stored in its tag; a recycled row reuses that holder instead
            // of repeating the lookups.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_share_app, parent, false);
                holder = new ViewHolder();
                holder.labelView = convertView.findViewById(R.id.app_label);
                holder.iconView = convertView.findViewById(R.id.app_icon);
                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder)convertView.getTag();
            }

            ResolveInfo appInfo = getItem(position);
            // The label and icon are loaded from the package manager on each bind, including for
            // recycled rows.
            CharSequence appLabel = appInfo.loadLabel(getContext().getPackageManager());
            holder.labelView.setText(appLabel);
            Drawable appIcon = appInfo.loadIcon(getContext().getPackageManager());
            holder.iconView.setImageDrawable(appIcon);

            return convertView;
        }
    }
}
