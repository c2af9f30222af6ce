/*
 * Tests uploading a recording to YouTube from its preview, against the in-process
 * YoutubeUploadServer, which keeps its channels and every upload it receives. uploadDialog
 * prepares the device (the Play services package, a Google account, GET_ACCOUNTS permission),
 * records a titled note whose video is the given bytes, taps upload and answers the account
 * chooser, then returns the upload settings dialog. The tests check the sent bytes, title, tags
 * and privacy; that no crash follows when the settings close, or the activity saves its state,
 * while the upload runs; and that an account without a channel gets the create-channel dialog,
 * whether the task comes from the dialog or is started directly from an activity.
 */
package kr.dravevel.papertube;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.media.MediaHttpUploader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import kr.dravevel.papertube.dialog.RecordPreviewDialogFragment;
import kr.dravevel.papertube.dialog.UploadSettingDialogFragment;
import kr.dravevel.papertube.host.YoutubeUploadServer;
import kr.dravevel.papertube.task.UploadVideoTask;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J24 upload to YouTube, from the preview of a recording. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    /** A titled recording of the given bytes, the preview's upload, and the account the user picks. */
    private static UploadSettingDialogFragment uploadDialog(String accountName, byte[] video) throws Exception {
        MainActivity main = AppRun.startToMainMenu();
        // The device has Google Play services and the Google account, and the user has let the app see the accounts.
        PackageInfo playServices = new PackageInfo();
        // A package with this name is installed so that a lookup of Google Play services by
        // package name finds it.
        playServices.packageName = "com.google.android.gms";
        shadowOf(main.getPackageManager()).installPackage(playServices);
        // The account type matches the type returned in the chooser's result below.
        shadowOf(AccountManager.get(main)).addAccount(new Account(accountName, "com.google"));
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        // The recording helpers make a blank note titled Fractions, start the media recorder and
        // stop it with the given bytes as the video, which leaves the preview dialog open.
        MainViewActivity view = RecordTest.blankNoteTitled(main, "Fractions");
        ShadowMediaRecorder recorder = RecordTest.startRecording(view);
        RecordPreviewDialogFragment preview = RecordTest.stopRecording(view, recorder, video);
        preview.getView().findViewById(R.id.btn_upload).performClick();
        Screens.wait(100);

        // The system's account chooser: the user picks the account.
        ShadowActivity.IntentForResult chooser = shadowOf(view).getNextStartedActivityForResult();
        shadowOf(view).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName).putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google"));
        Screens.wait(100);
        UploadSettingDialogFragment dialog = (UploadSettingDialogFragment) view.getSupportFragmentManager().findFragmentByTag("upload");
        assertEquals(accountName, ((TextView) dialog.getView().findViewById(R.id.account_text)).getText().toString());
        return dialog;
    }

    @Test
    public void privateUploadSendsTheWholeVideoWithItsTitleAndTags() throws Exception {
        // Registers a channel for the account on the host; the create-channel test leaves this out
        // so the host has none for its account.
        YoutubeUploadServer.addChannel("teacher@gmail.com");
        // The fixed seed makes the 300,000 bytes the same on each run, and comparing them byte for
        // byte afterwards catches any lost, repeated or reordered chunk.
        byte[] video = new byte[300_000];
        new Random(7).nextBytes(video);
        UploadSettingDialogFragment dialog = uploadDialog("teacher@gmail.com", video);
        // J23: the title card's text is the upload's default title.
        assertEquals("Fractions", ((EditText) dialog.getView().findViewById(R.id.title_edit)).getText().toString());
        ((EditText) dialog.getView().findViewById(R.id.tag_edit)).setText("math,grade 5");
        dialog.getView().findViewById(R.id.private_radio).performClick();
        // The host's upload list may already hold earlier uploads, so the new upload is the one at
        // index before.
        int before = YoutubeUploadServer.uploads().size();
        dialog.getView().findViewById(R.id.upload_text).performClick();

        // AppRun.until waits for the condition; the dialog counts as closed once it is being
        // removed or has lost its activity.
        assertTrue(AppRun.until(() -> dialog.isRemoving() || dialog.getActivity() == null));
        assertEquals(dialog.getString(R.string.upload_success), ShadowToast.getTextOfLatestToast());
        assertEquals(before + 1, YoutubeUploadServer.uploads().size());
        YoutubeUploadServer.Upload upload = YoutubeUploadServer.uploads().get(before);
        assertEquals("teacher@gmail.com", upload.account);
        assertArrayEquals(video, upload.bytes.toByteArray());
        assertEquals("Fractions", upload.video.getSnippet().getTitle());
        // PaperTube comes first, then the tag field split at its commas: math,grade 5 gives math
        // and grade 5.
        assertEquals(Arrays.asList("PaperTube", "math", "grade 5"), upload.video.getSnippet().getTags());
        assertEquals("private", upload.video.getStatus().getPrivacyStatus());
    }

    @Test
    public void closingTheSettingsDuringTheUploadLetsItFinishWithoutACrash() throws Exception {
        YoutubeUploadServer.addChannel("teacher@gmail.com");
        UploadSettingDialogFragment dialog = uploadDialog("teacher@gmail.com", new byte[300_000]);
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // The host's default handler is kept and put back in the finally block; meanwhile every
        // uncaught exception from any thread is collected instead of ending the run.
        Thread.UncaughtExceptionHandler host = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            int before = YoutubeUploadServer.uploads().size();
            FragmentActivity view = dialog.getActivity();
            dialog.getView().findViewById(R.id.upload_text).performClick();
            // Back closes the settings, and back again takes their place in the note's history.
            dialog.getDialog().onBackPressed();
            Screens.wait(100);
            view.onBackPressed();
            Screens.wait(100);
            assertNull(dialog.getActivity());
            assertTrue(AppRun.until(() -> YoutubeUploadServer.uploads().size() == before + 1));
            // The sleep lets the upload thread finish its callbacks, and the wait then runs
            // whatever they posted to the main looper, so a crash from reaching the detached
            // dialog would show up in crashes.
            Thread.sleep(1000);
            Screens.wait(100);
            assertEquals(Collections.emptyList(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(host);
        }
    }

    @Test
    public void anUploadEndingAfterTheNoteWentToTheBackgroundClosesTheSettings() throws Exception {
        YoutubeUploadServer.addChannel("teacher@gmail.com");
        UploadSettingDialogFragment dialog = uploadDialog("teacher@gmail.com", new byte[300_000]);
        dialog.getView().findViewById(R.id.upload_text).performClick();
        // Saving the activity's state while the upload runs means the dialog must be dismissed
        // after the state is saved; the test expects it still closes and the success toast shows.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(dialog.getActivity(), new Bundle());
        assertTrue(AppRun.until(() -> dialog.isRemoving() || dialog.getActivity() == null));
        assertEquals(dialog.getString(R.string.upload_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anAccountWithoutChannelGetsTheCreateChannelDialog() throws Exception {
        UploadSettingDialogFragment dialog = uploadDialog("nochannel@gmail.com", new byte[1000]);
        dialog.getView().findViewById(R.id.upload_text).performClick();

        // The wait ends only at an alert that holds link_text, so an unrelated earlier alert does
        // not end it.
        assertTrue(AppRun.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.link_text) != null));
        AlertDialog channel = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(channel.isShowing());
        TextView link = channel.findViewById(R.id.link_text);
        assertEquals(dialog.getString(R.string.create_channel_support_link), link.getText().toString());
        assertEquals(dialog.getString(R.string.upload_fail), ShadowToast.getTextOfLatestToast());
        // The upload settings stay open for another try.
        assertTrue(dialog.isAdded());
    }

    @Test
    public void aTaskStartedFromAnActivityAlsoShowsTheCreateChannelDialog() throws Exception {
        MainActivity main = AppRun.startToMainMenu();
        shadowOf(AccountManager.get(main)).addAccount(new Account("nochannel@gmail.com", "com.google"));
        File video = new File(main.getCacheDir(), "lesson.mp4");
        Files.write(video.toPath(), new byte[1000]);
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(main, Arrays.asList(MainViewActivity.SCOPES))
                .setSelectedAccountName("nochannel@gmail.com");
        boolean[] failed = {false};
        // The task gets MainActivity rather than the upload dialog, and its listener sets a flag
        // in a one-element array, which the anonymous class can write because the array reference
        // is final.
        new UploadVideoTask(main, credential, video, "Fractions", "", "", "private", new UploadSettingDialogFragment.ExMediaHttpUploaderProgressListener() {
            @Override
            public void progressChanged(MediaHttpUploader uploader) {
            }

            @Override
            public void error() {
                failed[0] = true;
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        assertTrue(AppRun.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.link_text) != null));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(failed[0]);
    }
}
