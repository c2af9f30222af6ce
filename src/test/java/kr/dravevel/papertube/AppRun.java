package kr.dravevel.papertube;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kr.dravevel.papertube.service.PenService;
import kr.dravevel.papertube.task.FirmwareManager;
import kr.dravevel.papertube.util.PrefHelper;
import kr.dravevel.sdk.metadata.MetadataCtrl;
import kr.dravevel.sdk.pen.PenCtrl;
import kr.dravevel.sdk.pen.PenDevice;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a run, for the tests: a fresh install, the system starting the services and
 * activities that the app asks for, and the permissions a user grants.
 */
public final class AppRun {
    public static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

    private static final List<ServiceController<?>> services = new ArrayList<>();

    private AppRun() {
    }

    /** A fresh install: the singletons that outlive a test in the host's class loader start again. */
    public static void freshInstall() throws Exception {
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        services.clear();
        clearStatic(PrefHelper.class, "sInstance");
        clearStatic(FirmwareManager.class, "sInstance");
        clearStatic(MetadataCtrl.class, "instance");
        PenCtrl.getInstance().clear();
        clearStatic(PenCtrl.class, "instance");
        ((Map<?, ?>) staticField(PenDevice.class, "switchedOn").get(null)).clear();
    }

    /** An install that went through the first run before: agreed, and every permission granted. */
    public static MainActivity startToMainMenu() throws Exception {
        freshInstall();
        Application app = RuntimeEnvironment.getApplication();
        PrefHelper.getInstance(app).setAgreement(true);
        shadowOf(app).grantPermissions(PERMISSIONS);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        startServices();
        Screens.wait(1000);
        return controller.get();
    }

    /** The system's part: creates and starts each service the app has asked to start. */
    public static void startServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (PenService.class.getName().equals(intent.getComponent().getClassName())) {
                services.add(Robolectric.buildService(PenService.class, intent).create().startCommand(0, 1));
            }
        }
    }

    /** The system's part: launches the activity that {@code from} started last, with its intent. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to be started, got " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        staticField(type, name).set(null, null);
    }

    private static Field staticField(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
