package kr.dravevel.papertube;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;

import androidx.core.content.FileProvider;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import kr.dravevel.papertube.renderer.GlobalValue;
import kr.dravevel.papertube.fragment.PenConnectFragment;
import kr.dravevel.papertube.service.PenService;
import kr.dravevel.papertube.task.FirmwareManager;
import kr.dravevel.papertube.util.PDFHelper;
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
            try {
                service.destroy();
            } catch (IllegalArgumentException e) {
                // Started in an earlier test: its receivers went with that test's application.
            }
        }
        services.clear();
        clearStatic(PrefHelper.class, "sInstance");
        clearStatic(FirmwareManager.class, "sInstance");
        PapertubeApplication.DEVELOPER_MODE = false;
        clearStatic(MetadataCtrl.class, "instance");
        PenCtrl.getInstance().clear();
        clearStatic(PenCtrl.class, "instance");
        ((Map<?, ?>) staticField(PenDevice.class, "switchedOn").get(null)).clear();
        // The notes' strokes and history (PDFHelper lives as long as the process).
        PDFHelper.INSTANCE.strokeMap.clear();
        PDFHelper.INSTANCE.undoList.clear();
        PDFHelper.INSTANCE.redoList.clear();
        PDFHelper.INSTANCE.viewScaleInfoMap.clear();
        // The viewer's static state (a test may end with a calibration dialog open).
        MainViewActivity.isCalibrationOn = false;
        MainViewActivity.modeNoteType = MainViewActivity.MODE_BLANK_NOTE;
        // FileProvider keeps the folders it serves (each test has its own app folders).
        ((Map<?, ?>) staticField(FileProvider.class, "sCache").get(null)).clear();
        // The pen's tool, colour and thickness.
        clearStatic(GlobalValue.class, "instance");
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

    /** The system's Bluetooth part: each BLE scan the app runs whose filters match receives the pen's advertisement (rssi -60). */
    public static void advertise(PenDevice pen) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice("C0" + pen.address.substring(2));
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ReflectionHelpers.ClassParameter.from(byte[].class, pen.scanRecord()));
        ScanResult result = new ScanResult(device, record, -60, 0);
        for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans())) {
            if (scan.scanFilters().isEmpty() || scan.scanFilters().stream().anyMatch(filter -> filter.matches(result))) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    /** Lets the main looper run, and the app's background threads (AsyncTask, network) work, until done holds (at most ~10 s). */
    public static boolean until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000; i++, Thread.sleep(10)) {
            Screens.wait(10);
            if (done.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    /** From the main menu: button_blank, and the system starts the blank note. */
    public static MainViewActivity openBlankNote(MainActivity menu) {
        menu.findViewById(R.id.button_blank).performClick();
        MainViewActivity view = follow(menu, MainViewActivity.class);
        Screens.wait(500);
        return view;
    }

    /** The system starts the note the menu asked for; the pen is switched on and connected in its connect dialog. */
    public static MainViewActivity openNoteAndConnect(MainActivity menu, PenDevice pen) {
        MainViewActivity view = follow(menu, MainViewActivity.class);
        Screens.wait(500);
        PenConnectFragment connect = (PenConnectFragment) view.getSupportFragmentManager().findFragmentByTag("connect");
        connect.getView().findViewById(R.id.button_connect).performClick();
        advertise(pen);
        Screens.wait(1000);
        return view;
    }

    /**
     * The pen writes a straight stroke from (x0, y0) to (x1, y1) on a page of note 3/owner/note: eleven
     * dots 10 ms apart, force 200. Returns once the app has stored it (one stroke more in
     * PDFHelper.strokeMap) and drawn it.
     */
    public static void write(PenDevice pen, int owner, int note, int page, float x0, float y0, float x1, float y1)
            throws InterruptedException {
        int before = strokeCount();
        for (int i = 0; i <= 10; i++) {
            float x = x0 + (x1 - x0) * i / 10, y = y0 + (y1 - y0) * i / 10;
            if (i == 0) pen.down(3, owner, note, page, x, y, 200);
            else if (i == 10) pen.up(x, y, 200);
            else pen.move(x, y, 200);
            Thread.sleep(2);
            Screens.wait(10);
        }
        if (!until(() -> strokeCount() == before + 1)) {
            throw new AssertionError("the stroke was not stored");
        }
        settle();
    }

    /** Read under PDFHelper's lock, which the pen service's thread holds while it stores a stroke. */
    private static int strokeCount() {
        synchronized (PDFHelper.INSTANCE) {
            return PDFHelper.INSTANCE.strokeMap.values().stream().mapToInt(List::size).sum();
        }
    }

    /** Lets the app's background drawing finish and the main looper run what follows from it. */
    public static void settle() throws InterruptedException {
        Thread.sleep(300);
        Screens.wait(500);
        Thread.sleep(100);
        Screens.wait(100);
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
