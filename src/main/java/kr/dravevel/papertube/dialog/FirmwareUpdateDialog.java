/*
 * Downloads a firmware file and then sends it to the connected pen, showing progress and the
 * outcome in one dialog the user cannot cancel. showDlg creates the fragment, gives it the
 * FirmwareData and dismiss listener, and adds it. onCreateView starts the download through
 * FirmwareManager, with this dialog as the listener. The download callbacks report byte progress
 * and, on completion, start PenCtrl's upgrade; after that, the fw_upgrade broadcasts caught by
 * mReceiver report upgrade progress and the result. mUpdateState is shared by the callbacks, the
 * receiver and the cancel button, and decides what cancel stops; each final outcome swaps the
 * progress layout for the alert layout, whose OK button dismisses the dialog.
 */
package kr.dravevel.papertube.dialog;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import org.jetbrains.annotations.NotNull;

import java.io.File;

import kr.dravevel.papertube.R;
import kr.dravevel.papertube.task.AsyncFirmDownload;
import kr.dravevel.papertube.task.FirmwareManager;
import kr.dravevel.sdk.pen.PenCtrl;
import kr.dravevel.sdk.pen.bluetooth.lib.ProtocolNotSupportedException;
import kr.dravevel.sdk.util.NLog;

/**
 * Acts as its own click handler for the cancel and OK buttons and as its own FirmDownloadListener,
 * so download events arrive directly on the methods below.
 */
public class FirmwareUpdateDialog extends DialogFragment implements View.OnClickListener, AsyncFirmDownload.FirmDownloadListener {

    private ConstraintLayout layout_update;
    private ProgressBar progress_update;
    private TextView text_msg, curr_file_textView,target_file_textView, text_cancel;

    private ConstraintLayout layout_alert;
    private TextView alert_msg,text_ok;

    private Context mContext;
    /**
     * location is appended to FirmwareManager.firmDir to find the downloaded file, and version is
     * passed to the pen. This must be set before onCreateView, which starts the download with it.
     */
    private FirmwareManager.FirmwareData firmwareData;
    private OnDismissListener listener;
    /**
     * Kept so the cancel button can call setCancel while mUpdateState is STATE_DOWNLOAD.
     */
    private AsyncFirmDownload asyncFirmDownload = null;

    private final int STATE_NONE = 0;
    private final int STATE_DOWNLOAD = 1;
    private final int STATE_UPDATE=2;
    /**
     * Moves to DOWNLOAD in onCreateView and to UPDATE once the pen upgrade starts, and goes back
     * to NONE on any cancel, failure or completion. The cancel button acts only in the first two
     * states.
     */
    private int mUpdateState=STATE_NONE;

    /**
     * Set only when the receiver gets status 35, and passed to the dismiss listener as its status
     * flag.
     */
    private boolean isUpdateComplete=false;

    /**
     * Commits with commitAllowingStateLoss, so the dialog can still be added after the activity
     * has saved its state.
     */
    public static FirmwareUpdateDialog showDlg(@NonNull @NotNull FragmentManager fragmentManager
                                                , FirmwareManager.FirmwareData firmwareData
                                                , FirmwareUpdateDialog.OnDismissListener listener) {

        FirmwareUpdateDialog dialog = new FirmwareUpdateDialog();
        dialog.setFirmwareData(firmwareData);
        dialog.setOnDismissListener(listener);

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(dialog, "FirmwareUpdateDialog");
        transaction.commitAllowingStateLoss();

        return dialog;
    }

    public void setOnDismissListener(FirmwareUpdateDialog.OnDismissListener listener) {
        this.listener = listener;
    }

    public void setFirmwareData(FirmwareManager.FirmwareData firmwareData) {
        this.firmwareData = firmwareData;
    }

    /**
     * DialogFragment needs a public no-argument constructor so the fragment manager can recreate
     * it; the data then comes from the saved state read in onCreate.
     */
    public FirmwareUpdateDialog(){

    }

    @Override
    public void onCreate(@Nullable @org.jetbrains.annotations.Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A dialog the fragment manager restores gets the file to download back from the saved
        // state. The dismiss listener is not restored.
        if (savedInstanceState != null) {
            firmwareData = FirmwareManager.getInstance(getContext()).new FirmwareData();
            firmwareData.location = savedInstanceState.getString("location");
            firmwareData.version = savedInstanceState.getString("version");
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys pair with the ones read in onCreate. Only location and version are kept, and
        // they are all that the download and upgrade use.
        outState.putString("location", firmwareData.location);
        outState.putString("version", firmwareData.version);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The receiver lives from attach to detach, so upgrade broadcasts reach the dialog only
        // while it is attached; onDetach unregisters it from the same activity.
        IntentFilter filter = new IntentFilter("kr.dravevel.papertube.broadcast.action.fw_upgrade");
        getActivity().registerReceiver(mReceiver, filter);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        getActivity().unregisterReceiver(mReceiver);
    }

    @Override
    public View onCreateView(@NonNull @NotNull LayoutInflater inflater, @Nullable @org.jetbrains.annotations.Nullable ViewGroup container, @Nullable @org.jetbrains.annotations.Nullable Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.dialog_firmware_update, container, false);
        mContext = getContext();
        // Back presses and outside taps cannot close the dialog during the transfer; only OK on
        // the alert dismisses it.
        setCancelable(false);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // The keep-screen-on flag stays set for the dialog's lifetime and is cleared in onDismiss.
        getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        layout_update=view.findViewById(R.id.layout_update);
        progress_update=view.findViewById(R.id.progress_update);
        text_msg=view.findViewById(R.id.text_msg);
        curr_file_textView=view.findViewById(R.id.curr_file_textView);
        target_file_textView=view.findViewById(R.id.target_file_textView);
        text_cancel=view.findViewById(R.id.text_cancel);
        text_cancel.setOnClickListener(this);

        layout_alert=view.findViewById(R.id.layout_alert);
        alert_msg=view.findViewById(R.id.alert_msg);
        text_ok=view.findViewById(R.id.text_ok);
        text_ok.setOnClickListener(this);

        // The state is set before the download starts, so a cancel tap during the download goes to
        // asyncFirmDownload. Each creation of the view starts a new download.
        mUpdateState=STATE_DOWNLOAD;
        asyncFirmDownload= FirmwareManager.getInstance(getContext()).downloadFwFile(firmwareData,this);
        return view;
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.text_cancel:
                // The button is disabled first so a second tap cannot send another cancel. When
                // nothing is running it is enabled again; after a cancel, the alert layout
                // replaces it.
                text_cancel.setEnabled(false);
                //다운로드 중에는 중지
                if(mUpdateState == STATE_DOWNLOAD) asyncFirmDownload.setCancel();
                //업데이트중에는 중지
                else if(mUpdateState == STATE_UPDATE) PenCtrl.getInstance().suspendPenUpgrade();
                else  text_cancel.setEnabled(true);
                break;
            case R.id.text_ok:
                dismiss();
                break;
        }
    }

    @Override
    public void onDismiss(@NonNull @NotNull DialogInterface dialog) {
        // Clears the flag set in onCreateView before the listener runs. The listener gets
        // isUpdateComplete, which is false for every outcome except a completed pen upgrade.
        getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDismiss(dialog);
        if (listener != null) listener.onDismiss(dialog,isUpdateComplete);
    }

    @Override
    public void onCancel(@NonNull @NotNull DialogInterface dialog) {
        super.onCancel(dialog);
    }

    /**
     * Handles the upgrade broadcasts registered in onAttach. The status value selects progress,
     * completion, failure or cancel, and each branch changes views through runOnUiThread.
     */
    BroadcastReceiver mReceiver=new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if( intent.getAction().equals("kr.dravevel.papertube.broadcast.action.connection") )
            {
                int status = intent.getIntExtra("kr.dravevel.papertube.broadcast.extra.status", -1);
            }
            else if (intent.getAction().equals("kr.dravevel.papertube.broadcast.action.fw_upgrade"))
            {
                // A missing status defaults to 36, which falls into the failure branch.
                int status = intent.getIntExtra("kr.dravevel.papertube.broadcast.extra.status", 36);
                NLog.d("ACTION_PEN_FW_UPGRADE status="+status);

                switch(status)
                {
                    case 34:
                        final int totalCnt = intent.getIntExtra("kr.dravevel.papertube.broadcast.extra.arg1", 0);
                        int processCnt = intent.getIntExtra("kr.dravevel.papertube.broadcast.extra.arg2", 0);
                        // A zero total is skipped so the percentage below never divides by zero.
                        if(totalCnt==0) break;
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Integer percentage: 30 of 120 gives 30*100/120 = 25.
                                final int prop=processCnt*100/totalCnt;
                                progress_update.setProgress(prop);
                                curr_file_textView.setText(processCnt+"");
                                target_file_textView.setText(totalCnt+"");
                            }
                        });
                        break;

                    case 35:
                        // Completion is the only branch that sets isUpdateComplete for the dismiss
                        // listener.
                        mUpdateState=STATE_NONE;
                        isUpdateComplete=true;
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                layout_alert.setVisibility(View.VISIBLE);
                                layout_update.setVisibility(View.GONE);
                                alert_msg.setText(R.string.dialog_firm_alert_msg_complete);
                            }
                        });
                        break;
                    case 36:
                        // Failure and cancel both return the state to NONE so the cancel button
                        // stops acting; they show the alert with different messages.
                        mUpdateState=STATE_NONE;
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                layout_alert.setVisibility(View.VISIBLE);
                                layout_update.setVisibility(View.GONE);
                                alert_msg.setText(R.string.dialog_firm_alert_msg_update_fail);
                            }
                        });

                        break;

                    case 37:
                        mUpdateState=STATE_NONE;
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                layout_alert.setVisibility(View.VISIBLE);
                                layout_update.setVisibility(View.GONE);
                                alert_msg.setText(R.string.dialog_firm_alert_msg_cancel);
                            }
                        });

                        break;
                }
            }
        }


    };

    public interface OnDismissListener {
        void onDismiss(DialogInterface dialog,boolean status);
    }

    @Override
    public void firmwareDownloadState(int percent, int downloadBytes, int totalBytes) {
        // The values come straight from the download task, and the text shows raw counts, for
        // example "512 bytes" of "2048 bytes".
        NLog.d("firmwareDownloadState percent="+percent+",downloadBytes="+downloadBytes +",totalBytes="+totalBytes);
        final Activity activity = getActivity();
        // No activity means the dialog is detached, so the update is dropped.
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progress_update.setProgress(percent);
                String curSize=downloadBytes+" bytes";
                String targetSize=totalBytes+" bytes";
                curr_file_textView.setText(curSize);
                target_file_textView.setText(targetSize);
            }
        });
    }

    @Override
    public void firmwareDownloadComplete() {
        NLog.d("firmwareDownloadComplete");
        // A dialog that the activity's recreation replaced (no activity) leaves the pen to the
        // new one, whose own download is running.
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // firmDir and location are joined with no separator added, so one of them must already
        // carry it.
        final File fwFile = new File(FirmwareManager.firmDir + firmwareData.location);
        try {
            // Once the pen upgrade starts, progress comes through the fw_upgrade broadcasts. The
            // bar and counters are reset below so they show upgrade counts instead of bytes.
            PenCtrl.getInstance().upgradePen2(fwFile, firmwareData.version);
        }catch (ProtocolNotSupportedException e){
            e.printStackTrace();
            // The pen takes no upgrade, so no fw_upgrade result will come: the update-failed
            // alert is shown now.
            mUpdateState=STATE_NONE;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    layout_alert.setVisibility(View.VISIBLE);
                    layout_update.setVisibility(View.GONE);
                    alert_msg.setText(R.string.dialog_firm_alert_msg_update_fail);
                }
            });
            return;
        }
        // From here on, the cancel button suspends the pen upgrade instead of the download.
        mUpdateState=STATE_UPDATE;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                text_msg.setText(R.string.dialog_firm_update_msg_updating);
                progress_update.setProgress(0);
                curr_file_textView.setText("");
                target_file_textView.setText("");
            }
        });
    }

    @Override
    public void firmwareDownloadCancel() {
        NLog.d("firmwareDownloadCancel");
        // The state is reset before the activity check, so a detached dialog also stops sending
        // cancel taps to the task.
        mUpdateState=STATE_NONE;
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                layout_alert.setVisibility(View.VISIBLE);
                layout_update.setVisibility(View.GONE);
                alert_msg.setText(R.string.dialog_firm_alert_msg_cancel);
            }
        });
    }

    @Override
    public void firmwareDownloadFail() {
        NLog.d("firmwareDownloadFail");
        // Uses the same order as the cancel callback; only the alert message differs.
        mUpdateState=STATE_NONE;
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                layout_alert.setVisibility(View.VISIBLE);
                layout_update.setVisibility(View.GONE);
                alert_msg.setText(R.string.dialog_firm_alert_msg_download_fail);
            }
        });
    }
}
