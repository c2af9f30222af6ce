package kr.dravevel.papertube;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.fragment.app.Fragment;

import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import kr.dravevel.papertube.fragment.ViewFragment;
import kr.dravevel.papertube.renderer.DrawablePage;

/** Host helpers for the start program and the tests: time, and what the screen shows (a bitmap, a PNG). */
public final class Screens {
    private Screens() {
    }

    /** Lets the main looper run for the given time, as the device's clock would. */
    public static void wait(int millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** What the activity's window shows, drawn into a bitmap. */
    public static Bitmap shot(Activity activity) {
        return shot(activity.getWindow().getDecorView());
    }

    /** What the window that holds the view (an activity's or a dialog's) shows, drawn into a bitmap. */
    public static Bitmap shot(View view) {
        ShadowLooper.idleMainLooper();
        View root = view.getRootView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** A {@link #shot} of the activity's window, also written into target/screens/NAME.png. */
    public static Bitmap save(Activity activity, String name) throws IOException {
        return save(activity.getWindow().getDecorView(), name);
    }

    /** A {@link #shot} of the window that holds the view, also written into target/screens/NAME.png. */
    public static Bitmap save(View view, String name) throws IOException {
        Bitmap bitmap = shot(view);
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return bitmap;
    }

    /** The page the viewer's pager shows. */
    public static ViewFragment shownPage(MainViewActivity view) {
        for (Fragment f : view.getSupportFragmentManager().getFragments()) {
            if (f instanceof ViewFragment && f.getUserVisibleHint() && f.isResumed()) return (ViewFragment) f;
        }
        throw new AssertionError("no page shown");
    }

    /** The colour on a shot of the viewer at a pen position (x, y) of the page it shows. */
    public static int colourAt(MainViewActivity view, Bitmap screen, float x, float y) {
        DrawablePage page = shownPage(view).mRenderView.m_page;
        float scale = page.m_scale * page.m_paperscale;
        return screen.getPixel(Math.round((x - page.m_papercode_offset_x) * scale + page.m_offsetX),
                Math.round((y - page.m_papercode_offset_y) * scale + page.m_offsetY));
    }
}
