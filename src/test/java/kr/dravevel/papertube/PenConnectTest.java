package kr.dravevel.papertube;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import kr.dravevel.papertube.fragment.PenConnectFragment;
import kr.dravevel.papertube.util.PrefHelper;
import kr.dravevel.sdk.pen.PenCtrl;
import kr.dravevel.sdk.pen.PenDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J15 connect the pen from the blank note's connect dialog, with its password; disconnect. */
@RunWith(RobolectricTestRunner.class)
public class PenConnectTest {

    private static int background(View v) {
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    @Test
    public void withBluetoothOffConnectAsksToSwitchItOnAndClosingTheDialogEndsTheScan() throws Exception {
        MainViewActivity view = AppRun.openBlankNote(AppRun.startToMainMenu());
        PenConnectFragment connect = (PenConnectFragment) view.getSupportFragmentManager().findFragmentByTag("connect");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The user has switched Bluetooth off: connect asks the system to switch it on, and does not itself.
        adapter.disable();
        connect.getView().findViewById(R.id.button_connect).performClick();
        assertFalse(adapter.isEnabled());
        ShadowActivity.IntentForResult ask = shadowOf(view).getNextStartedActivityForResult();
        while (ask != null && !BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(ask.intent.getAction())) {
            ask = shadowOf(view).getNextStartedActivityForResult();
        }
        // The user allows it (the system switches Bluetooth on), and the scan starts.
        adapter.enable();
        shadowOf(view).receiveResult(ask.intent, Activity.RESULT_OK, null);
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        assertEquals(1, scanner.getActiveScans().size());

        // Closed before a pen is found: the scan ends with the dialog.
        connect.getView().findViewById(R.id.layout_fragment).performClick();
        Screens.wait(100);
        assertTrue(scanner.getActiveScans().isEmpty());
    }

    @Test
    public void connectAsksThePasswordThenThePenIconFollowsUntilDisconnect() throws Exception {
        MainViewActivity view = AppRun.openBlankNote(AppRun.startToMainMenu());
        PenDevice pen = new PenDevice("9C:7B:D2:05:00:01", "NWP-F31", "1.62", "1234").turnOn();
        View buttonPen = view.findViewById(R.id.button_pen);
        assertEquals(R.drawable.btn_b_nopen, background(buttonPen));

        // The connect dialog opens by itself; connect scans and finds the pen.
        PenConnectFragment connect = (PenConnectFragment) view.getSupportFragmentManager().findFragmentByTag("connect");
        connect.getView().findViewById(R.id.button_connect).performClick();
        // A device of the excluded 9C:7B:D2:01 range is not taken for a pen; the scan goes on.
        AppRun.advertise(new PenDevice("9C:7B:D2:01:00:07", "NWP-F31", "1.62", null).turnOn());
        Screens.wait(100);
        assertEquals(1, PenCtrl.getInstance().getPenStatus());
        AppRun.advertise(pen);
        Screens.wait(100);
        EditText password = connect.getView().findViewById(R.id.input_password_text);
        assertTrue(password.isShown());

        // A wrong password: the pen asks again, and the dialog tells the attempts left.
        password.setText("1111");
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Screens.wait(100);
        assertEquals(view.getString(R.string.password_try_2, 9),
                ((TextView) connect.getView().findViewById(R.id.password_txt2)).getText().toString());

        password.setText("1234");
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Screens.wait(100);
        assertEquals(4, PenCtrl.getInstance().getPenStatus());
        assertFalse(connect.isAdded());
        assertEquals("1234", PrefHelper.getInstance(view).getPassword(pen.address));
        assertEquals(R.drawable.btn_b_pen, background(buttonPen));
        assertEquals(R.drawable.i_watermark_neo, background(view.findViewById(R.id.image_watermark)));

        // The pen button now offers to disconnect.
        buttonPen.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.wait(100);
        assertEquals(1, PenCtrl.getInstance().getPenStatus());
        assertEquals(R.drawable.btn_b_nopen, background(buttonPen));
    }
}
