/*
 * Drives screen recording of a note: helpers open a titled blank note, press record, grant the
 * screen-capture consent, and poll until the countdown moves the shadow MediaRecorder into
 * recording; stopRecording then writes fake video bytes at the recorder's output path and presses
 * record again to reach the preview dialog. Tests check the recorder's settings, the countdown and
 * title card, pause and resume, the preview's file and size, cleanup of handler callbacks, a
 * recorder whose prepare does nothing, the preview surviving a recreate, and the pen's strip
 * symbols doing the same steps. startRecording or allowCapture must run before stopRecording,
 * which needs the output path set when recording began.
 */
package kr.dravevel.papertube;

import android.app.Activity;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kr.dravevel.papertube.dialog.RecordPreviewDialogFragment;
import kr.dravevel.papertube.util.PrefHelper;
import kr.dravevel.sdk.pen.PenDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J22 record (consent, countdown, recorder, pause, stop, preview), by the buttons and the pen's symbols, and J23 the title card. */
@RunWith(RobolectricTestRunner.class)
public class RecordTest {

    /** From the main menu: a blank note, with a title set through button_title. */
    static MainViewActivity blankNoteTitled(MainActivity main, String title) {
        // The title is set before recording so the title card shows it.
        MainViewActivity view = AppRun.openBlankNote(main);
        view.findViewById(R.id.button_title).performClick();
        ((EditText) view.findViewById(R.id.edit_title)).setText(title);
        view.findViewById(R.id.btn_done).performClick();
        return view;
    }

    /** button_recording, then {@link #allowCapture}. */
    static ShadowMediaRecorder startRecording(MainViewActivity view) {
        view.findViewById(R.id.button_recording).performClick();
        // The click only asks for consent; allowCapture answers it and waits for the recorder.
        return allowCapture(view);
    }

    /** The user allows the screen capture the app asks for, and the countdown runs until the recorder starts. */
    static ShadowMediaRecorder allowCapture(MainViewActivity view) {
        // The consent request is taken as the next activity started for result; filterEquals
        // compares action, data, type, class and categories, not extras.
        ShadowActivity.IntentForResult consent = shadowOf(view).getNextStartedActivityForResult();
        assertTrue(view.getSystemService(MediaProjectionManager.class).createScreenCaptureIntent().filterEquals(consent.intent));
        // RESULT_OK with an empty data Intent stands for the user allowing capture.
        shadowOf(view).receiveResult(consent.intent, Activity.RESULT_OK, new Intent());
        // The activity's recorder is read by reflection, so the field name mMediaRecorder must
        // match the activity's field.
        ShadowMediaRecorder recorder = shadowOf(ReflectionHelpers.<MediaRecorder>getField(view, "mMediaRecorder"));
        // Polls at most 100 times at 100 ms, up to 10 s, for the countdown to finish; the assert
        // after the loop fails if recording never started.
        for (int i = 0; i < 100 && recorder.getState() != ShadowMediaRecorder.STATE_RECORDING; i++) {
            Screens.wait(100);
        }
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        return recorder;
    }

    /** Writes the video the device would have recorded, stops, and returns the preview shown. */
    static RecordPreviewDialogFragment stopRecording(MainViewActivity view, ShadowMediaRecorder recorder, byte[] video) throws Exception {
        // The shadow recorder writes no file, so the bytes are put at its output path before
        // stopping, for the preview to read.
        Files.write(new File(recorder.getOutputPath()).toPath(), video);
        view.findViewById(R.id.button_recording).performClick();
        // The wait lets the stop and the preview dialog complete before it is looked up by tag.
        Screens.wait(1000);
        return (RecordPreviewDialogFragment) view.getSupportFragmentManager().findFragmentByTag("RecordPreviewDialogFragment");
    }

    @Test
    public void titledRecordingCountsDownRecordsPausesAndEndsInThePreviewOfItsFile() throws Exception {
        MainActivity main = AppRun.startToMainMenu();
        PrefHelper prefs = PrefHelper.getInstance(main);
        // Settings are set before the note opens; the bit rate is asserted on the recorder below.
        prefs.setBitRate(2048000);
        prefs.setPauseOn(true);
        MainViewActivity view = blankNoteTitled(main, "Fractions");

        // Collects each text the countdown view shows, in order; registered before recording
        // starts so the first "3" is caught.
        List<String> countdown = new ArrayList<>();
        ((TextView) view.findViewById(R.id.record_ani_text)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                countdown.add(s.toString());
            }
        });
        ShadowMediaRecorder recorder = startRecording(view);
        assertEquals(Arrays.asList("3", "2", "1", "GO"), countdown);
        // J23: the title card opens the video.
        assertEquals(View.VISIBLE, view.findViewById(R.id.title_layout).getVisibility());
        assertEquals("Fractions", ((TextView) view.findViewById(R.id.text_title)).getText().toString());

        // Mic and screen, at the settings' bit rate and frame rate, into an mp4 in the save folder.
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        assertEquals(MediaRecorder.VideoSource.SURFACE, recorder.getVideoSource());
        assertEquals(2048000, recorder.getVideoEncodingBitRate());
        assertEquals(prefs.getFrameRate(), recorder.getVideoFrameRate());
        File video = new File(recorder.getOutputPath());
        assertEquals(new File(prefs.getSavePath()), video.getParentFile());
        assertTrue(video.getName().endsWith(".mp4"));
        // The screen goes into the recorder through the projection's virtual display.
        assertTrue(Arrays.stream(view.getSystemService(DisplayManager.class).getDisplays())
                .map(Display::getName).anyMatch("MainViewActivity"::equals));
        // After 3 s of simulated time the title card must be hidden.
        Screens.wait(3000);
        assertEquals(View.GONE, view.findViewById(R.id.title_layout).getVisibility());

        // The pause button (on in the settings) pauses and resumes; the blank note is dark.
        View pause = view.findViewById(R.id.button_pause_resume);
        assertEquals(View.VISIBLE, pause.getVisibility());
        pause.performClick();
        assertEquals(R.drawable.btn_b_resume, shadowOf(pause.getBackground()).getCreatedFromResId());
        pause.performClick();
        assertEquals(R.drawable.btn_b_pause, shadowOf(pause.getBackground()).getCreatedFromResId());

        // 1572864 bytes is 1.5 × 1048576, so the info text must start with "1.5 MB".
        RecordPreviewDialogFragment preview = stopRecording(view, recorder, new byte[1572864]);
        assertTrue(preview.getDialog().isShowing());
        VideoView player = preview.getView().findViewById(R.id.videoView);
        assertEquals(video.getPath(), shadowOf(player).getVideoPath());
        // A real MediaPlayer prepared on the file is handed to the VideoView's on-prepared
        // listener by hand, which fills the video info text.
        MediaPlayer played = new MediaPlayer();
        played.setDataSource(video.getPath());
        played.prepare();
        shadowOf(player).getOnPreparedListener().onPrepared(played);
        assertTrue(((TextView) preview.getView().findViewById(R.id.text_video_info)).getText().toString().startsWith("1.5 MB"));
        // Done while the video plays: the seek bar's updates stop with the preview.
        preview.getView().findViewById(R.id.btn_play).performClick();
        preview.getView().findViewById(R.id.btn_done).performClick();
        Screens.wait(100);
        // Reads the preview's private handler and seek-bar runnable by reflection; none of that
        // runnable's posts may remain after Done.
        assertFalse(ReflectionHelpers.<Handler>getField(preview, "mHandler").hasCallbacks(ReflectionHelpers.getField(preview, "mUpdateSeekbar")));
        // The first media-scanner broadcast must carry the recorded file's URI.
        Intent scan = shadowOf(view.getApplication()).getBroadcastIntents().stream()
                .filter(intent -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(intent.getAction())).findFirst().get();
        assertEquals(Uri.fromFile(video), scan.getData());
    }

    /** A device whose recorder takes none of the sizes the app tries: prepare() leaves it unprepared. */
    @Implements(MediaRecorder.class)
    public static class RefusingRecorder extends ShadowMediaRecorder {
        /**
         * With prepare doing nothing, the recorder never becomes prepared, so the app's start path
         * must fail and report it.
         */
        @Implementation
        protected void prepare() {
        }
    }

    /**
     * The refusing shadow applies to this test only.
     */
    @Test
    @Config(shadows = RefusingRecorder.class)
    public void aRecorderThatCannotBePreparedEndsTheStartWithAMessage() throws Exception {
        MainViewActivity view = AppRun.openBlankNote(AppRun.startToMainMenu());
        View record = view.findViewById(R.id.button_recording);
        record.performClick();
        Screens.wait(100);
        // The recording does not start, and the button works again.
        assertEquals(view.getString(R.string.recording_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(record.isEnabled());
    }

    @Test
    public void thePreviewStaysWhenTheNoteIsRecreated() throws Exception {
        MainViewActivity view = AppRun.openBlankNote(AppRun.startToMainMenu());
        ShadowMediaRecorder recorder = startRecording(view);
        // The path is kept because the recorder belongs to the activity that recreate replaces.
        String video = recorder.getOutputPath();
        stopRecording(view, recorder, new byte[4096]);

        view.recreate();
        Screens.wait(100);
        // The old screen's level-meter loop ended with it.
        assertFalse(ReflectionHelpers.<Handler>getField(view, "mHandler").hasMessages(0));
        // recreate makes a new activity instance, found here as the resumed MainViewActivity.
        MainViewActivity again = (MainViewActivity) ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)
                .stream().filter(a -> a instanceof MainViewActivity).findFirst().get();
        RecordPreviewDialogFragment preview = (RecordPreviewDialogFragment) again.getSupportFragmentManager().findFragmentByTag("RecordPreviewDialogFragment");
        assertEquals(video, shadowOf((VideoView) preview.getView().findViewById(R.id.videoView)).getVideoPath());
    }

    @Test
    public void thePensRecordPauseResumeAndFinishSymbolsDriveTheRecording() throws Exception {
        MainActivity main = AppRun.startToMainMenu();
        // Pause must be on in the settings for the pause button to appear.
        PrefHelper.getInstance(main).setPauseOn(true);
        PenDevice pen = new PenDevice("9C:7B:D2:05:00:01", "NWP-F31", "1.62", null).turnOn();
        main.findViewById(R.id.button_blank).performClick();
        MainViewActivity view = AppRun.openNoteAndConnect(main, pen);

        // The plate's control strip 3/1013/1: record, pause, resume, finish (symbols 0-3).
        assertTrue(pen.tap(3, 1013, 1, 1, 15, 15));
        Screens.wait(100);
        // The record symbol leads to the same consent and countdown as the button.
        ShadowMediaRecorder recorder = allowCapture(view);
        View pause = view.findViewById(R.id.button_pause_resume);
        pen.tap(3, 1013, 1, 1, 27, 15);
        Screens.wait(100);
        assertEquals(R.drawable.btn_b_resume, shadowOf(pause.getBackground()).getCreatedFromResId());
        pen.tap(3, 1013, 1, 1, 39, 15);
        Screens.wait(100);
        assertEquals(R.drawable.btn_b_pause, shadowOf(pause.getBackground()).getCreatedFromResId());

        // The video bytes go to the output path before the finish symbol stops recording and opens
        // the preview.
        Files.write(new File(recorder.getOutputPath()).toPath(), new byte[4096]);
        pen.tap(3, 1013, 1, 1, 51, 15);
        Screens.wait(1000);
        RecordPreviewDialogFragment preview = (RecordPreviewDialogFragment) view.getSupportFragmentManager().findFragmentByTag("RecordPreviewDialogFragment");
        assertEquals(recorder.getOutputPath(), shadowOf((VideoView) preview.getView().findViewById(R.id.videoView)).getVideoPath());
    }
}
