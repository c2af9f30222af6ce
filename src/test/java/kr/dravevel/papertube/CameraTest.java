/*
 * Robolectric tests, run with native graphics, that drive the note viewer's camera features. setUp
 * registers a back and a front camera with ShadowCamera before each test, so the viewer's choice
 * can be read back with getLastOpenedCameraId. The first test moves the camera thumbnail by touch,
 * by the viewer's buttons and by a simulated pen tapping a control sheet, and checks its position,
 * size, camera and preview alpha. The second takes a photo through CameraActivity, then picks a
 * MediaStore image through the gallery intent, and checks that the middle pixel of a screen shot
 * turns to each picture's colour.
 */
package kr.dravevel.papertube;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.io.OutputStream;
import java.util.Arrays;

import kr.dravevel.papertube.host.ShadowCameraPicture;
import kr.dravevel.papertube.renderer.DrawablePage;
import kr.dravevel.sdk.pen.PenCtrl;
import kr.dravevel.sdk.pen.PenDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J26 the camera overlay in the viewer, J27 a camera photo or a gallery image as the page background. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraTest {
    /**
     * Camera IDs: the keys given to ShadowCamera.addCameraInfo and the values compared with
     * getLastOpenedCameraId.
     */
    private static final int BACK = 0;
    private static final int FRONT = 1;

    /** A tablet held in landscape with a back and a front camera, mounted as on most devices. */
    @Before
    public void setUp() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        // Both cameras are registered before any test opens the viewer, because the first
        // assertion after openBlankNote already reads which ID was opened.
        ShadowCamera.addCameraInfo(BACK, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(FRONT, front);
    }

    @Test
    public void cameraThumbnailDragsGoesFullScreenSwitchesHidesAndFades() throws Exception {
        MainViewActivity viewer = AppRun.openBlankNote(AppRun.startToMainMenu());
        View thumbnail = viewer.findViewById(R.id.layout_camera);
        View preview = viewer.findViewById(R.id.cameraTextureView);
        // The front camera's 640x480 preview, in a 144-pixel-wide thumbnail of its shape, 20 dp off the bottom-left corner.
        assertEquals(FRONT, ShadowCamera.getLastOpenedCameraId());
        assertEquals(View.VISIBLE, thumbnail.getVisibility());
        // 144 by 108 keeps the preview's 640:480 shape, since both are 4:3.
        assertEquals(Arrays.asList(20f, 690f, 144, 108), Arrays.asList(thumbnail.getX(), thumbnail.getY(), thumbnail.getWidth(), thumbnail.getHeight()));

        // A drag that moves 200 right and 250 up, from (50, 50) to (250, -200), takes the
        // thumbnail from (20, 690) to (220, 440).
        touch(thumbnail, MotionEvent.ACTION_DOWN, 50, 50);
        touch(thumbnail, MotionEvent.ACTION_MOVE, 250, -200);
        touch(thumbnail, MotionEvent.ACTION_UP, 250, -200);
        assertEquals(Arrays.asList(220f, 440f), Arrays.asList(thumbnail.getX(), thumbnail.getY()));

        // The pause keeps the drag's ACTION_UP apart from the double tap that follows.
        Screens.wait(600);
        doubleTap(thumbnail);
        assertEquals(Arrays.asList(0f, 0f, 1280, 800), Arrays.asList(thumbnail.getX(), thumbnail.getY(), thumbnail.getWidth(), thumbnail.getHeight()));
        Screens.save(viewer, "camera-full-screen");
        Screens.wait(600);
        doubleTap(thumbnail);
        // A second double tap restores the dragged place and the 144x108 size, not the starting
        // corner.
        assertEquals(Arrays.asList(220f, 440f, 144, 108), Arrays.asList(thumbnail.getX(), thumbnail.getY(), thumbnail.getWidth(), thumbnail.getHeight()));

        // Each change_camera click switches to the other camera: front to back, then back to
        // front.
        viewer.findViewById(R.id.change_camera).performClick();
        assertEquals(BACK, ShadowCamera.getLastOpenedCameraId());
        viewer.findViewById(R.id.change_camera).performClick();
        assertEquals(FRONT, ShadowCamera.getLastOpenedCameraId());

        // off_camera hides the thumbnail and shows bottom_camera_layout, which holds
        // turnon_camera.
        viewer.findViewById(R.id.off_camera).performClick();
        assertEquals(View.GONE, thumbnail.getVisibility());
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.bottom_camera_layout).getVisibility());
        viewer.findViewById(R.id.turnon_camera).performClick();
        assertEquals(View.VISIBLE, thumbnail.getVisibility());

        // The opacity symbols of the plate-controls sheet: camopacity_up (symbol 6), camopacity_down (symbol 7).
        PenDevice pen = new PenDevice("9C:7B:D2:05:00:01", "NWP-F31", "1.62", null).turnOn();
        PenCtrl.getInstance().connect(pen.address);
        Screens.wait(100);
        // Two taps at (27, 27) bring the alpha to 0.5. One tap at (15, 27) then raises it to 0.75,
        // so each tap there is a step of 0.25.
        pen.tap(3, 1013, 1, 1, 27, 27);
        pen.tap(3, 1013, 1, 1, 27, 27);
        Screens.wait(100);
        assertEquals(0.5f, preview.getAlpha(), 0f);
        pen.tap(3, 1013, 1, 1, 15, 27);
        Screens.wait(100);
        assertEquals(0.75f, preview.getAlpha(), 0f);

        // At 0.25 the page and a stroke under the thumbnail show through it.
        pen.tap(3, 1013, 1, 1, 27, 27);
        pen.tap(3, 1013, 1, 1, 27, 27);
        Screens.wait(100);
        assertEquals(0.25f, preview.getAlpha(), 0f);
        DrawablePage page = Screens.shownPage(viewer).mRenderView.m_page;
        float scale = page.m_scale * page.m_paperscale;
        // Inverts the page's mapping, screen = (pen - papercode offset) * scale + offset, to find
        // the pen coordinates of the thumbnail's centre.
        float x = (thumbnail.getX() + thumbnail.getWidth() / 2f - page.m_offsetX) / scale + page.m_papercode_offset_x;
        float y = (thumbnail.getY() + thumbnail.getHeight() / 2f - page.m_offsetY) / scale + page.m_papercode_offset_y;
        // A 6-unit horizontal stroke through that centre, written with the pen so that it lies
        // under the faded thumbnail.
        AppRun.write(pen, 27, 600, 1, x - 3, y, x + 3, y);
        // The pixel at that pen point in the saved shot must be exactly white.
        assertEquals(Color.WHITE, Screens.colourAt(viewer, Screens.save(viewer, "camera-thumbnail-faded"), x, y));
    }

    @Test
    public void aCameraPhotoAndThenAGalleryImageBecomeThePageBackground() throws Exception {
        MainViewActivity viewer = AppRun.openBlankNote(AppRun.startToMainMenu());

        viewer.findViewById(R.id.button_camera).performClick();
        // AppRun.follow returns the CameraActivity started from the viewer, so its button can be
        // clicked.
        CameraActivity camera = AppRun.follow(viewer, CameraActivity.class);
        camera.findViewById(R.id.capture_image).performClick();
        Screens.wait(100);
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        // The capture must have written a non-empty camera.jpg to external storage before the
        // result is checked in the viewer.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "camera.jpg").length() > 0);
        // Robolectric does not pass a finished activity's result to its caller, so the test hands
        // it to the viewer itself.
        shadowOf(viewer).receiveResult(camera.getIntent(), Activity.RESULT_OK, null);
        // The background appears only after the result is handled, so the test waits for the page
        // colour before saving the named shot.
        AppRun.until(() -> near(ShadowCameraPicture.FRAME_COLOR, pageColor(Screens.shot(viewer))));
        assertColor(ShadowCameraPicture.FRAME_COLOR, pageColor(Screens.save(viewer, "camera-photo-background")));

        int picked = Color.rgb(60, 120, 200);
        viewer.findViewById(R.id.button_gallery).performClick();
        // The gallery request is taken from the viewer's started activities; it must be an
        // ACTION_PICK.
        ShadowActivity.IntentForResult pick = shadowOf(viewer).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        Uri image = galleryImage(picked);
        // The pick result carries the MediaStore row URI as its data, as a gallery app would
        // return it.
        shadowOf(viewer).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(image));
        AppRun.until(() -> near(picked, pageColor(Screens.shot(viewer))));
        assertColor(picked, pageColor(Screens.save(viewer, "camera-gallery-background")));
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with no modifier keys (meta state 0).
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // The event comes from the MotionEvent pool, so it is returned once it has been
        // dispatched.
        event.recycle();
        // Every event is followed by a 50 ms wait, so the four events of a double tap span about
        // 200 ms.
        Screens.wait(50);
    }

    private static void doubleTap(View view) {
        for (int i = 0; i < 2; i++) {
            touch(view, MotionEvent.ACTION_DOWN, 40, 40);
            touch(view, MotionEvent.ACTION_UP, 40, 40);
        }
    }

    /** The gallery's part: a JPEG of one colour saved into MediaStore, as a camera app saves its photos. */
    private static Uri galleryImage(int color) throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "picked.jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // insert returns the URI of the new row, and the JPEG bytes are then written to it.
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Bitmap bitmap = Bitmap.createBitmap(400, 560, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        // try-with-resources closes the stream before the URI is returned, so the whole file is
        // written before the viewer reads it.
        try (OutputStream out = resolver.openOutputStream(uri)) {
            // JPEG at quality 90 is lossy, which is why the colours are compared with near rather
            // than for equality.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return uri;
    }

    /** The colour a shot of the screen shows in the middle of the page. */
    private static int pageColor(Bitmap screen) {
        return screen.getPixel(screen.getWidth() / 2, screen.getHeight() / 2);
    }

    /**
     * True when red, green and blue each differ by less than 12, with alpha ignored. For example,
     * (60, 120, 200) against (70, 110, 205) passes with differences of 10, 10 and 5, but a red of
     * 72 fails.
     */
    private static boolean near(int expected, int actual) {
        return Math.abs(Color.red(expected) - Color.red(actual)) < 12
                && Math.abs(Color.green(expected) - Color.green(actual)) < 12
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 12;
    }

    private static void assertColor(int expected, int actual) {
        // Masking with 0xffffff drops the alpha, so Color.rgb(60, 120, 200) prints as #3C78C8.
        String message = String.format("expected #%06X, got #%06X", expected & 0xffffff, actual & 0xffffff);
        assertTrue(message, near(expected, actual));
    }
}
