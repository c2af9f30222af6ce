/*
 * Checks the settings screen opened from the main menu's settings button: each list row's choice
 * is stored through PrefHelper and shown again when the screen is reopened, twelve footer taps
 * reveal the hidden pause switch, and the font, About, policy and terms rows open their licence
 * text, version page or browser intents. The helpers below reach the screen, tap the footer, pick
 * an item in a row's list dialog and read texts and tagged fragments; every test starts from
 * AppRun.startToMainMenu and goes through openSettings first.
 */
package kr.dravevel.papertube;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import kr.dravevel.papertube.fragment.SettingAboutFragment;
import kr.dravevel.papertube.fragment.SettingFontFragment;
import kr.dravevel.papertube.util.Constants;
import kr.dravevel.papertube.util.PrefHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J9 record quality, save folder, PDF quality and pause; J10 font licence; J11 About; J12 policy and terms. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Main menu -> button_setting: the settings list. */
    static MainActivity openSettings(MainActivity activity) {
        // The returned activity is the one passed in; the 500 ms wait lets the click's fragment
        // change and any animation run on the main looper before the caller looks up the settings
        // rows.
        activity.findViewById(R.id.button_setting).performClick();
        Screens.wait(500);
        return activity;
    }

    /** Taps (down and up, through the window as a finger does) the settings footer {@code times} times. */
    static void tapFooter(MainActivity activity, int times) {
        // The taps go through the decor view rather than performClick, so the footer and its
        // parents get real down and up events, as from a finger.
        View footer = activity.findViewById(R.id.setting_bottom_text);
        int[] at = new int[2];
        footer.getLocationInWindow(at);
        // getLocationInWindow gives the footer's top-left in window coordinates; adding half its
        // size aims at its centre. For a footer at (0, 1800) that is 1080 by 60 px, each tap lands
        // at (540, 1830).
        float x = at[0] + footer.getWidth() / 2f, y = at[1] + footer.getHeight() / 2f;
        for (int i = 0; i < times; i++) {
            long now = SystemClock.uptimeMillis();
            for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
                activity.getWindow().getDecorView().dispatchTouchEvent(event);
                event.recycle();
            }
            // The 100 ms gap after each down-up pair lets any delayed work that counts the taps
            // run before the next tap.
            Screens.wait(100);
        }
    }

    private static void choose(MainActivity activity, int row, int item) {
        activity.findViewById(row).performClick();
        // The row's click opens a list dialog; the latest AlertDialog is taken as that dialog, and
        // clickOnItem picks the entry by its zero-based index.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(item);
        Screens.wait(100);
        // Picking an item is expected to close the dialog by itself, with no separate OK button.
        assertTrue(!dialog.isShowing());
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Fragment dialog(MainActivity activity, String tag) {
        // Returns null when no fragment with that tag is attached, which the About test uses to
        // check that the page has closed.
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void choicesAreSavedAndShownAgainWhenSettingsReopen() throws Exception {
        MainActivity activity = openSettings(AppRun.startToMainMenu());
        assertEquals(activity.getString(R.string.setting_record_high), text(activity, R.id.setting_record_option_text));
        assertEquals(Constants.SAVE_PATH_DOWNLOADS, text(activity, R.id.setting_folder_text));
        assertEquals(activity.getString(R.string.setting_pdf_standard), text(activity, R.id.setting_pdf_option_text));
        assertEquals(View.GONE, activity.findViewById(R.id.setting_test_pause).getVisibility());

        // Item 1 of the record row is expected to store a bit rate of 2048000 and show the medium
        // label, item 1 of the folder row the documents path, and item 2 of the PDF row option 2,
        // shown as the max label.
        choose(activity, R.id.setting_record_option, 1);
        choose(activity, R.id.setting_folder, 1);
        choose(activity, R.id.setting_pdf_option, 2);
        // The pause row starts GONE; after these twelve taps and reopening, the test expects it to
        // be VISIBLE.
        tapFooter(activity, 12);
        ((Switch) activity.findViewById(R.id.switch_test_pause)).setChecked(true);
        PrefHelper prefs = PrefHelper.getInstance(activity);
        assertEquals(2048000, prefs.getBitRate());
        assertEquals(Constants.SAVE_PATH_DOCUMENTS, prefs.getSavePath());
        assertEquals(2, prefs.getPDFOption());
        assertTrue(prefs.isPauseOn());

        activity.findViewById(R.id.button_back).performClick();
        Screens.wait(500);
        // Going back and reopening rebuilds the rows from the stored preferences, so these checks
        // show that the values were saved and not merely kept in the views.
        openSettings(activity);
        assertEquals(activity.getString(R.string.setting_record_medium), text(activity, R.id.setting_record_option_text));
        assertEquals(Constants.SAVE_PATH_DOCUMENTS, text(activity, R.id.setting_folder_text));
        assertEquals(activity.getString(R.string.setting_pdf_max), text(activity, R.id.setting_pdf_option_text));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.setting_test_pause).getVisibility());
        assertTrue(((Switch) activity.findViewById(R.id.switch_test_pause)).isChecked());
    }

    @Test
    public void fontRowShowsTheLicenceText() throws Exception {
        MainActivity activity = openSettings(AppRun.startToMainMenu());
        activity.findViewById(R.id.setting_font).performClick();
        Screens.wait(500);
        SettingFontFragment font = (SettingFontFragment) dialog(activity, SettingFontFragment.TAG);
        // The expected text is the asset file itself, read as UTF-8 from the module's source tree
        // through a path relative to the working directory.
        String licence = new String(Files.readAllBytes(Paths.get("src/main/assets/font_license.txt")), StandardCharsets.UTF_8);
        assertEquals(licence, ((TextView) font.getView().findViewById(R.id.licenseTextView)).getText().toString());
    }

    @Test
    public void aboutOpensWithTheVersionAndCloses() throws Exception {
        MainActivity activity = openSettings(AppRun.startToMainMenu());
        activity.findViewById(R.id.setting_about_papertube).performClick();
        Screens.wait(500);
        View about = dialog(activity, SettingAboutFragment.TAG).getView();
        assertTrue(about.isShown());
        assertEquals("PaperTube Ver 1.0.53", ((TextView) about.findViewById(R.id.about_version_textView)).getText().toString());

        about.findViewById(R.id.button_back).performClick();
        Screens.wait(500);
        assertNull(dialog(activity, SettingAboutFragment.TAG));
    }

    @Test
    public void policyAndTermsOpenTheirPagesInTheBrowser() throws Exception {
        MainActivity activity = openSettings(AppRun.startToMainMenu());
        activity.findViewById(R.id.setting_polices).performClick();
        // getNextStartedActivity takes the oldest started intent off the shadow's queue, so the
        // second call, after the terms click, returns the terms intent and not the policy one
        // again.
        Intent policy = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals(activity.getString(R.string.policy_url), policy.getDataString());

        activity.findViewById(R.id.setting_terms).performClick();
        Intent terms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals(activity.getString(R.string.terms_url), terms.getDataString());
    }
}
