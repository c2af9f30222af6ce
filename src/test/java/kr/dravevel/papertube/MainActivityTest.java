/*
 * Robolectric tests of MainActivity's start-up, each beginning from AppRun.freshInstall. They read
 * which fragment fills fragment_frame as the app moves from splash to agreement, permissions and
 * main menu. The app's permission request shows up in Robolectric as an activity started for
 * result with ACTION_REQUEST_PERMISSIONS. answerRequest answers it with an intent carrying one
 * result per permission asked. The audio test toggles shouldShowRequestPermissionRationale to move
 * between the app's ask-again dialog and its dialog that leads to the app settings. The last test
 * checks the two-second window for exiting with the back key.
 */
package kr.dravevel.papertube;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import kr.dravevel.papertube.fragment.AgreementFragment;
import kr.dravevel.papertube.fragment.MainMenuFragment;
import kr.dravevel.papertube.fragment.PermissionFragment;
import kr.dravevel.papertube.service.PenService;
import kr.dravevel.papertube.util.PrefHelper;
import kr.dravevel.sdk.metadata.MetadataCtrl;
import kr.dravevel.sdk.metadata.structure.Symbol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1 start and first run, J2 a permission denied, J3 back twice exits. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        AppRun.freshInstall();
    }

    /**
     * The fragment now in fragment_frame, or null if none has been added.
     */
    private static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_frame);
    }

    @Test
    public void firstRunGoesFromSplashThroughAgreementAndPermissionsToMainMenu() throws Exception {
        // setup() takes the activity through create, start and resume before any check.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Ver 1.0.53", ((TextView) activity.findViewById(R.id.version_textView)).getText().toString());
        // peek leaves the started service in the queue; it must be PenService.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertEquals(PenService.class.getName(), service.getComponent().getClassName());
        // The app_start event is found among the log lines tagged FirebaseAnalytics.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(log -> log.msg.contains("app_start")));

        // One second lets the splash hand over to the agreement screen.
        Screens.wait(1000);
        assertTrue(shown(activity) instanceof AgreementFragment);
        CheckBox tick = activity.findViewById(R.id.agreement_chk);
        TextView ok = activity.findViewById(R.id.ok_button);
        // ok_button follows the checkbox both ways: enabled only while the box is ticked.
        assertFalse(ok.isEnabled());
        tick.setChecked(true);
        assertTrue(ok.isEnabled());
        tick.setChecked(false);
        assertFalse(ok.isEnabled());
        tick.setChecked(true);
        ok.performClick();
        Screens.wait(100);
        assertTrue(PrefHelper.getInstance(activity).isAgreement());
        assertTrue(shown(activity) instanceof PermissionFragment);

        activity.findViewById(R.id.ok_button).performClick();
        // The permissions are granted in the shadow application before the answer arrives, so any
        // check the app makes on receiving it sees them granted.
        shadowOf(activity.getApplication()).grantPermissions(AppRun.PERMISSIONS);
        // new int[4] is four results of 0, which is PackageManager.PERMISSION_GRANTED, so the
        // first-run request must ask for exactly four permissions.
        answerRequest(activity, new int[4]);
        assertTrue(shown(activity) instanceof MainMenuFragment);

        // Every file of assets/nproj is loaded: the A4 pad's size and the controller sheet's symbols.
        assertTrue(MetadataCtrl.getInstance().getPageWidth(600, 1) > 0);
        // The first symbol found at that point on the controller sheet must be named undo.
        Symbol[] undo = MetadataCtrl.getInstance().findApplicableSymbols(161, 1, 51f, 15f);
        assertEquals("undo", undo[0].getName());
        // The firmware list was prefetched from the server into the cache.
        assertTrue(AppRun.until(() -> PrefHelper.getInstance(activity).getFWJson().contains("\"COMMON\"")));
    }

    @Test
    public void audioDeniedForGoodLeadsToTheAppSettingsUntilItIsGranted() {
        MainActivity activity = startWithAudioDenied();
        PackageManager packageManager = activity.getPackageManager();

        // The first denial: the system still offers to ask again, and so does the app's dialog.
        shadowOf(packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        // While the rationale flag is true, the dialog's OK returns to PermissionFragment and does
        // not open the settings.
        answerRequest(activity, PackageManager.PERMISSION_DENIED);
        clickOk();
        assertTrue(shown(activity) instanceof PermissionFragment);

        // Denied for good ("don't ask again"): the dialog sends the user to the app's settings.
        shadowOf(packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, false);
        answerRequest(activity, PackageManager.PERMISSION_DENIED);
        ShadowActivity.IntentForResult settings = openSettings(activity);

        // Back from the settings with audio still denied: the same dialog again.
        shadowOf(activity).receiveResult(settings.intent, 0, null);
        settings = openSettings(activity);
        assertTrue(shown(activity) instanceof PermissionFragment);

        // Back with audio granted: the main menu.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        shadowOf(activity).receiveResult(settings.intent, 0, null);
        Screens.wait(100);
        assertTrue(shown(activity) instanceof MainMenuFragment);
    }

    private MainActivity startWithAudioDenied() {
        // The agreement is set and three of the permissions are granted, leaving RECORD_AUDIO. The
        // later one-result answers therefore match a request that asks only for audio.
        PrefHelper.getInstance(RuntimeEnvironment.getApplication()).setAgreement(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screens.wait(1000);
        // The splash wait must end on PermissionFragment, since audio is still missing.
        assertTrue(shown(activity) instanceof PermissionFragment);
        activity.findViewById(R.id.ok_button).performClick();
        return activity;
    }

    /** The system's permission screen answers the app's pending request, one result for each permission asked. */
    private static void answerRequest(MainActivity activity, int... results) {
        // getNextStartedActivityForResult takes the request off the queue, so each pending request
        // can be answered only once.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.intent.getAction());
        String[] asked = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // The number of results must equal the number of permissions asked, or the answer would
        // not match the request.
        assertEquals(results.length, asked.length);
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, answer);
        Screens.wait(100);
    }

    private static void clickOk() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Presses the positive button of the dialog shown most recently.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.wait(100);
    }

    private static ShadowActivity.IntentForResult openSettings(MainActivity activity) {
        clickOk();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(settings);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        // The settings must be opened with REQ_SETTING_PERMISSION, so that the app handles the
        // settings' result.
        assertEquals(MainActivity.REQ_SETTING_PERMISSION, settings.requestCode);
        return settings;
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() throws Exception {
        MainActivity activity = AppRun.startToMainMenu();
        // The first back press only shows the exit warning.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.warning_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // After 2.1 seconds the first press no longer counts, so this press only warns again.
        Screens.wait(2100);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        Screens.wait(1000);
        // One second after the previous press, within two seconds, the second press finishes the
        // activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
