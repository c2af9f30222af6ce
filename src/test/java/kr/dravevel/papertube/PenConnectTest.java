package kr.dravevel.papertube;

import android.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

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
