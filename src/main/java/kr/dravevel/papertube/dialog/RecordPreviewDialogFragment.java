/*
 * Shows a recorded video file in a full-screen dialog that the user can't cancel, and reports
 * whether the user chose to upload it. Once the VideoView has prepared the file, play/pause and
 * the seek bar are enabled. While the video plays, a main-thread Runnable pushes the playback
 * position into the seek bar every 100 ms, and the seek bar listener turns that position into the
 * elapsed-time label. Cancel deletes the file, while done and upload only close the dialog.
 * onDismiss stops the updates and passes isUpload to OnFinishPreview. The file path survives
 * recreation through the saved state; the listener is set only by startDialogFragment.
 */
package kr.dravevel.papertube.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;

import kr.dravevel.papertube.R;
import kr.dravevel.papertube.util.CommonUtils;

public class RecordPreviewDialogFragment extends DialogFragment implements View.OnClickListener{
    private VideoView videoView;
    private ImageView btn_play;
    private SeekBar seekBar;
    private TextView text_total_time;
    private TextView text_play_time;
    private TextView text_video_info;
    private TextView btn_cancel;
    private TextView btn_done;
    private TextView btn_upload;

    private AlertDialog alert = null;

    private String mOutputFilePath;
    private int modeNoteType;
    private int realWritePageCount;
    /**
     * Same path as mOutputFilePath; used for the size shown after preparing and for deletion on
     * cancel.
     */
    private File saveFile;

    /**
     * Both times are in milliseconds, as returned by MediaPlayer and VideoView.
     */
    private int playTime = 0;
    private int totalTime = 0;
    private boolean isPlay = false;
    /**
     * Set only by the upload button and read in onDismiss, so done and cancel both report false.
     */
    private boolean isUpload = false;
    private boolean isForce = false;

    private OnFinishPreview onFinishPreview;

    /**
     * Used by startDialogFragment; onCreate restores only the path after recreation, not the other
     * fields given here.
     */
    public RecordPreviewDialogFragment(String mOutputFilePath, int modeNoteType, int realWritePageCount, boolean isForce) {
        this.mOutputFilePath = mOutputFilePath;
        this.modeNoteType = modeNoteType;
        this.realWritePageCount = realWritePageCount;
        this.isForce = isForce;
        saveFile = new File(this.mOutputFilePath);
    }

    /**
     * Used by the fragment manager when it restores the dialog; onCreate then reads the file path
     * back from the saved state. The listener is not restored.
     */
    public RecordPreviewDialogFragment() {
    }

    public void setOnFinishPreview(OnFinishPreview onFinishPreview) {
        this.onFinishPreview = onFinishPreview;
    }

    /**
     * commitAllowingStateLoss lets the dialog be added even after the host's state is saved, at
     * the cost of the add being dropped if that state is restored.
     */
    public static void startDialogFragment(FragmentManager fm, String mOutputFilePath, int modeNoteType, int realWritePageCount, boolean isForce, OnFinishPreview onFinishPreview) {
        RecordPreviewDialogFragment dialog = new RecordPreviewDialogFragment(mOutputFilePath, modeNoteType, realWritePageCount, isForce);
        dialog.setOnFinishPreview(onFinishPreview);
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.add(dialog, "RecordPreviewDialogFragment");
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full-screen theme; with cancel disabled, only the three buttons can close the dialog.
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_NoTitleBar_Fullscreen);
        setCancelable(false);
        if (savedInstanceState != null) {
            mOutputFilePath = savedInstanceState.getString("mOutputFilePath");
            saveFile = new File(mOutputFilePath);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("mOutputFilePath", mOutputFilePath);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_record_preview, container, false);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());

        findViewById(v);
        return v;
    }

    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Bound to the main looper, so mUpdateSeekbar runs on the UI thread and can touch views.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private void findViewById(View v){
        // The 288 dp width scaled by 1080/1920; at 3× density 864 px gives 486.
        int videoSize = CommonUtils.dpToPixel(getContext(), 288) * 1080 / 1920 ; // Width : 288dp, rate = 1080 / 1920

        videoView = v.findViewById(R.id.videoView);

        btn_play = v.findViewById(R.id.btn_play);
        seekBar = v.findViewById(R.id.seekBar);
        text_total_time = v.findViewById(R.id.text_total_time);
        text_play_time = v.findViewById(R.id.text_play_time);
        text_video_info = v.findViewById(R.id.text_video_info);

        btn_cancel = v.findViewById(R.id.btn_cancel);
        btn_done = v.findViewById(R.id.btn_done);
        btn_upload = v.findViewById(R.id.btn_upload);

        // Event Listener
        btn_play.setEnabled(false);
        btn_play.setOnClickListener(this);
        text_total_time.setText("0:00");
        text_play_time.setText("0:00");

        btn_cancel.setOnClickListener(this);
        btn_done.setOnClickListener(this);
        btn_upload.setOnClickListener(this);
        // Play and seek stay disabled until onPrepared, so no control acts on an unprepared
        // player.
        seekBar.setEnabled(false);

        MediaController mediaController = new MediaController(getContext());
        videoView.setMediaController(mediaController);
        videoView.requestFocus();
        // write file Path
        videoView.setVideoPath(mOutputFilePath);

        // Preparation is asynchronous after setVideoPath; this callback is where duration and size
        // become known.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                btn_play.setVisibility(View.VISIBLE);
                btn_play.setEnabled(true);
                seekBar.setEnabled(true);
                totalTime = mp.getDuration();
                // The seek bar range is the duration in ms, so a progress value can be passed
                // straight to seekTo.
                seekBar.setMax(totalTime);
                videoView.seekTo(0);
                playTime = 0;
                String text = "";
                // Hours appear only when nonzero, minutes and seconds get two digits: 3 725 000 ms
                // gives "1:02:05", 65 000 ms gives "01:05".
                int time = totalTime / 1000 / 60 / 60;
                if(time > 0) {
                    text += time + ":";
                }
                time = (totalTime / 1000) / 60 % 60;
                if(time < 10) {
                    text = text + "0" + time + ":";
                } else {
                    text = text + time+ ":";
                }
                time = (totalTime / 1000) % 60;
                if(time < 10) {
                    text = text + "0" + time;
                } else {
                    text = text + time;
                }
                text_total_time.setText(text);
                // Bytes divided by 1 048 576 as a float; 5 242 880 bytes is shown as "5.0 MB".
                float result = saveFile.length() / (1024f * 1024);
                text_video_info.setText(getResources().getString(R.string.text_video_info, result + " MB", text));
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Rewinds the video, stops the polling and puts the button back to play, so the
                // next click starts again from the beginning.
                videoView.seekTo(0);
                mHandler.removeCallbacks(mUpdateSeekbar);
                isPlay= false;
                text_play_time.setText("0:00");
                playTime = 0;
                seekBar.setProgress(0);
                updateUI();
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Drags seek the video; changes made in code, such as the Runnable's updates,
                // refresh only the elapsed-time label from the real position.
                if(fromUser) { // touch
                    videoView.seekTo(progress);
                } else {
                    playTime = videoView.getCurrentPosition();
                    String text = "";
                    int time = playTime / 1000 / 60 / 60;
                    if(time > 0) {
                        text += time + ":";
                    }
                    time = playTime / 1000 / 60 % 60;
                    if(time < 10) {
                        text = text + "0" + time + ":";
                    } else {
                        text = text + time +":";
                    }
                    time = playTime / 1000 % 60;
                    if(time < 10) {
                        text = text + "0" + time;
                    } else {
                        text = text + time;
                    }
                    text_play_time.setText(text);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    private void updateUI() {
        if(isPlay) {
            btn_play.setImageResource(R.drawable.btn_pause_preview);
        } else {
            btn_play.setImageResource(R.drawable.btn_play_preview);
        }
    }

    /**
     * Re-posts itself every 100 ms until removeCallbacks in pause, completion or dismiss, so each
     * start must be matched by a removal.
     */
    private Runnable mUpdateSeekbar = new Runnable() {
        @Override
        public void run() {
            seekBar.setProgress(videoView.getCurrentPosition());
            // Re-posting itself keeps the loop going; a single removeCallbacks ends it.
            mHandler.postDelayed(this, 100);
        }
    };


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_play:
                // Pauses only when pausing is allowed and starts only when stopped; a video that
                // is playing but can't pause is left running.
                if(videoView.isPlaying() && videoView.canPause()) {
                    videoView.pause();
                    mHandler.removeCallbacks(mUpdateSeekbar);
                    isPlay = false;
                } else if(!videoView.isPlaying()) {
                    videoView.start();
                    mHandler.post(mUpdateSeekbar);
                    isPlay = true;
                }
                updateUI();
                break;

            case R.id.btn_cancel:
                // After deleting, the scan broadcast asks the media scanner to recheck the path so
                // its index drops the file.
                if(saveFile.exists()) {
                    saveFile.delete();
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    intent.setData(Uri.fromFile(saveFile));
                    getContext().sendBroadcast(intent);
                }
                dismiss();
                break;

            case R.id.btn_done:
                dismiss();
                break;

            case R.id.btn_upload:
                // Must be set before dismiss, because onDismiss reads it to choose the result.
                isUpload = true;
                dismiss();
                break;
            default:
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Stops the seek bar updates of a video still playing.
        mHandler.removeCallbacks(mUpdateSeekbar);
        if(alert != null) {
            alert.cancel();
        }
        if(onFinishPreview != null) {
            onFinishPreview.onFinishPreview(isUpload);
        }
        dialog.dismiss();
    }

    /**
     * Passes true only when the upload button closed the dialog.
     */
    public interface OnFinishPreview {
        void onFinishPreview(boolean isUpload);
    }
}
