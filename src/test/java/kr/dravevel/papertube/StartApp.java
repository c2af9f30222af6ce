package kr.dravevel.papertube;

import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: launches MainActivity in the host (Robolectric) as a user starts the app for the first
 * time, and writes a PNG of each screen it reaches to target/screens/. The host's part only: the
 * clock, and the user's answer to the permission request (granted).
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Screens.save(activity, "1-splash");

        Screens.wait(1000);
        Screens.save(activity, "2-agreement");
        ((CheckBox) activity.findViewById(R.id.agreement_chk)).setChecked(true);
        activity.findViewById(R.id.ok_button).performClick();
        Screens.wait(500);
        Screens.save(activity, "3-permission");

        activity.findViewById(R.id.ok_button).performClick();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        shadowOf(activity.getApplication()).grantPermissions(asked);
        int[] granted = new int[asked.length];
        activity.onRequestPermissionsResult(MainActivity.REQ_GPS_EXTERNAL_CAMERA_RECORD_PERMISSION, asked, granted);
        Screens.wait(500);
        Screens.save(activity, "4-main-menu");
        System.out.println("Screens written to target/screens/: " + String.join(", ", new java.io.File("target/screens").list()));
    }
}
