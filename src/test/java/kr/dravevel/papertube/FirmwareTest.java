/*
 * Robolectric tests of the pen firmware screen in the settings. They use a simulated PenDevice
 * whose firmware and firmwareVersion fields record what the app sent to the pen. openFirmware
 * connects the pen and opens the settings if needed, opens the firmware row and waits for the
 * server's version. update presses btn_update and waits until the update dialog shows its outcome.
 * The tests cover an outdated pen, an up-to-date pen, a model missing from the list, a cancel
 * during the upgrade, recreating the activity while the dialog is open, and the developer list
 * unlocked from the settings footer. Expected bytes are read from files under stubs/firmware.
 */
package kr.dravevel.papertube;

import android.view.View;
import android.widget.TextView;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;

import kr.dravevel.papertube.dialog.FirmwareUpdateDialog;
import kr.dravevel.papertube.fragment.SettingFirmwareFragment;
import kr.dravevel.papertube.util.PrefHelper;
import kr.dravevel.sdk.pen.PenCtrl;
import kr.dravevel.sdk.pen.PenDevice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J13 the pen's firmware update from the settings, J14 developer mode's firmware list. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareTest {

    /** Main menu with the pen connected, then the settings' firmware row, once the server's version is shown. */
    private static View openFirmware(MainActivity activity, PenDevice pen) throws Exception {
        // Only when getPenStatus returns 1 does the helper turn the pen on, connect it and open
        // the settings. Otherwise the caller has already done this, as in the second call of
        // aCurrentPenOrAModelNotOnTheListGetsNoUpdate and in the developer-mode test.
        if (PenCtrl.getInstance().getPenStatus() == 1) {
            PenCtrl.getInstance().connect(pen.turnOn().address);
            Screens.wait(100);
            SettingsTest.openSettings(activity);
        }
        View row = activity.findViewById(R.id.setting_firmware);
        assertEquals(View.VISIBLE, row.getVisibility());
        row.performClick();
        // The wait lets the firmware fragment be added before it is looked up by
        // SettingFirmwareFragment.TAG.
        Screens.wait(500);
        View screen = activity.getSupportFragmentManager().findFragmentByTag(SettingFirmwareFragment.TAG).getView();
        // The server's version is filled in later, so the helper polls until the text is
        // non-empty.
        assertTrue(AppRun.until(() -> text(screen, R.id.server_ver_textView).length() > 0));
        return screen;
    }

    /** Update: the download and the pen's upgrade run until the dialog shows its outcome. */
    private static View update(MainActivity activity, View screen) throws Exception {
        screen.findViewById(R.id.btn_update).performClick();
        Screens.wait(100);
        // The literal tag must match the tag under which the app adds the update dialog.
        View dialog = ((FirmwareUpdateDialog) activity.getSupportFragmentManager().findFragmentByTag("FirmwareUpdateDialog")).getView();
        // layout_alert becomes visible once the update has ended, whether it completed or was
        // cancelled.
        assertTrue(AppRun.until(() -> dialog.findViewById(R.id.layout_alert).getVisibility() == View.VISIBLE));
        return dialog;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static byte[] file(String path) throws Exception {
        // The path is relative to the directory the tests run in.
        return Files.readAllBytes(Paths.get("stubs/firmware", path));
    }

    @Test
    public void anOlderPenGetsTheServersFirmware() throws Exception {
        MainActivity activity = AppRun.startToMainMenu();
        PenDevice pen = new PenDevice("9C:7B:D2:05:00:01", "NWP-F30", "1.62", null);
        View screen = openFirmware(activity, pen);
        assertEquals("V1.62", text(screen, R.id.curr_ver_textView));
        // The server offers 1.72 against the pen's 1.62, so the detail text asks for an update.
        assertEquals("V1.72", text(screen, R.id.server_ver_textView));
        assertEquals(activity.getString(R.string.setting_firmware_need_update), text(screen, R.id.detail_textView));

        View dialog = update(activity, screen);
        assertEquals(activity.getString(R.string.dialog_firm_alert_msg_complete), text(dialog, R.id.alert_msg));
        byte[] fw = file("fw20/NWP-F30/NWP-F30_1.72.bin");
        // The pen must have received exactly the server's file, the dialog must show that file's
        // size in bytes, and the pen must report the new version.
        assertArrayEquals(fw, pen.firmware);
        assertEquals(String.valueOf(fw.length), text(dialog, R.id.target_file_textView));
        assertEquals("1.72", pen.firmwareVersion);

        // OK closes the dialog and also removes the firmware fragment.
        dialog.findViewById(R.id.text_ok).performClick();
        Screens.wait(500);
        assertFalse(activity.getSupportFragmentManager().findFragmentByTag(SettingFirmwareFragment.TAG).isAdded());
    }

    @Test
    public void aCurrentPenOrAModelNotOnTheListGetsNoUpdate() throws Exception {
        MainActivity activity = AppRun.startToMainMenu();
        PenDevice pen = new PenDevice("9C:7B:D2:05:00:01", "NWP-F30", "1.72", null);
        View screen = openFirmware(activity, pen);
        // A pen already at the server's 1.72 gets the no-update text and a disabled button.
        assertEquals(activity.getString(R.string.setting_firmware_no_update), text(screen, R.id.detail_textView));
        assertFalse(screen.findViewById(R.id.btn_update).isEnabled());

        screen.findViewById(R.id.button_back).performClick();
        Screens.wait(500);
        // The same connected pen object is renamed to a model that the server list lacks, so
        // openFirmware skips connecting.
        pen.deviceName = "NWP-F31";
        screen = openFirmware(activity, pen);
        assertEquals(activity.getString(R.string.setting_firmware_unknown), text(screen, R.id.server_ver_textView));
        assertFalse(screen.findViewById(R.id.btn_update).isEnabled());
        assertEquals("", PrefHelper.getInstance(activity).getFWJson());
    }

    @Test
    public void cancelDuringTheUpgradeStopsThePen() throws Exception {
        MainActivity activity = AppRun.startToMainMenu();
        PenDevice pen = new PenDevice("9C:7B:D2:05:00:01", "NWP-F30", "1.62", null);
        View screen = openFirmware(activity, pen);
        screen.findViewById(R.id.btn_update).performClick();
        Screens.wait(100);
        View dialog = ((FirmwareUpdateDialog) activity.getSupportFragmentManager().findFragmentByTag("FirmwareUpdateDialog")).getView();
        // Polling until the updating message appears makes the cancel land while the pen is being
        // upgraded, not during the download.
        assertTrue(AppRun.until(() -> text(dialog, R.id.text_msg).equals(activity.getString(R.string.dialog_firm_update_msg_updating))));

        dialog.findViewById(R.id.text_cancel).performClick();
        Screens.wait(1000);
        assertEquals(activity.getString(R.string.dialog_firm_alert_msg_cancel), text(dialog, R.id.alert_msg));
        assertEquals("1.62", pen.firmwareVersion);
        // A pen with no firmware buffer counts as length 0; either way it must not hold the full
        // file.
        assertNotEquals(file("fw20/NWP-F30/NWP-F30_1.72.bin").length, pen.firmware == null ? 0 : pen.firmware.length);
    }

    @Test
    public void theUpdateDialogKeepsItsFirmwareWhenTheMenuIsRecreated() throws Exception {
        MainActivity activity = AppRun.startToMainMenu();
        View screen = openFirmware(activity, new PenDevice("9C:7B:D2:05:00:01", "NWP-F30", "1.62", null));
        screen.findViewById(R.id.btn_update).performClick();
        Screens.wait(100);

        // The restored dialog downloads the same file again and goes on to the pen's part.
        activity.recreate();
        // recreate builds a new MainActivity, which is found as the only resumed one; the old
        // instance is still used only for getString.
        MainActivity again = (MainActivity) ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).iterator().next();
        View dialog = ((FirmwareUpdateDialog) again.getSupportFragmentManager().findFragmentByTag("FirmwareUpdateDialog")).getView();
        assertTrue(AppRun.until(() -> text(dialog, R.id.text_msg).equals(activity.getString(R.string.dialog_firm_update_msg_updating))));
    }

    @Test
    public void twelveTapsOnTheFooterSwitchToTheDevListWithoutTheCache() throws Exception {
        MainActivity activity = SettingsTest.openSettings(AppRun.startToMainMenu());
        PenDevice pen = new PenDevice("9C:7B:D2:05:00:01", "NWP-F30", "1.62", null);
        PrefHelper prefs = PrefHelper.getInstance(activity);
        // The server's list must be cached before the footer taps, so the later check can show
        // that developer mode leaves that cache alone.
        assertTrue(AppRun.until(() -> prefs.getFWJson().contains("\"1.72\"")));
        // Eleven taps give no toast; the twelfth turns on developer mode, shows its toast and
        // reveals setting_test_pause.
        SettingsTest.tapFooter(activity, 11);
        assertNull(ShadowToast.getTextOfLatestToast());
        SettingsTest.tapFooter(activity, 1);
        assertEquals("Developer Mode L", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.setting_test_pause).getVisibility());

        // The settings are already open here, so the pen is connected by hand before openFirmware.
        PenCtrl.getInstance().connect(pen.turnOn().address);
        Screens.wait(100);
        View screen = openFirmware(activity, pen);
        // In developer mode the screen offers the developer list's 1.80, while the cached list
        // still holds 1.72.
        assertEquals("V1.80", text(screen, R.id.server_ver_textView));
        assertTrue(prefs.getFWJson().contains("\"1.72\""));
        update(activity, screen);
        assertArrayEquals(file("dev_fw/NWP-F30/NWP-F30_1.80.bin"), pen.firmware);
    }
}
