package kr.dravevel.papertube;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import kr.dravevel.papertube.data.CaliData;
import kr.dravevel.papertube.data.CalibrationStatus;
import kr.dravevel.papertube.fragment.CalibrationFragment;
import kr.dravevel.papertube.util.PDFHelper;
import kr.dravevel.papertube.view.CalibrationView;
import kr.dravevel.sdk.ink.structure.Dot;
import kr.dravevel.sdk.pen.PenDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J8 the blue-print note opens with the calibration, J18 calibrating the printed pages, and the page turns CaliData maps. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CalibrationTest {
    /** Where the printer put the blue A4 page on the pad's paper (pen units): its top-left corner and its size (the crosses at 10 % and 90 % of it). */
    private static final float LEFT = 9.5f, TOP = 8.5f, WIDTH = 84f, HEIGHT = 118.8f;

    private PenDevice pen;
    private MainViewActivity view;

    /** A point of the printed page, in PDF points from its top-left corner, as a pen position on the paper. */
    private static float penX(float points) {
        return LEFT + WIDTH * points / PdfJobsTest.A4;
    }

    private static float penY(float points) {
        return TOP + HEIGHT * points / 841.89f;
    }

    private CalibrationView calibration() {
        CalibrationFragment fragment = (CalibrationFragment) view.getSupportFragmentManager().findFragmentByTag("calibration");
        return fragment == null ? null : fragment.getView().findViewById(R.id.calibration_view);
    }

    /** A pen tap at a fraction of the printed page's width and height; the screen then shows the given status. */
    private void tap(int page, float fx, float fy, CalibrationStatus then) throws InterruptedException {
        pen.tap(3, 27, 600, page, penX(PdfJobsTest.A4 * fx), penY(841.89f * fy));
        assertTrue(AppRun.until(() -> calibration().getCalibrationStatus() == then));
    }

    /** The calibration screen's colour at its first target, off the printed cross (reddish while it is to tap, green once tapped). */
    private int firstTarget() {
        CalibrationView v = calibration();
        Bitmap shot = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(shot));
        float page = v.getHeight() * PDFHelper.INSTANCE.getWidthScale();
        return shot.getPixel((int) ((v.getWidth() - page) / 2 + page / 10) + 6, v.getHeight() / 10 + 6);
    }

    /** The pen's line (its colour) on screen within 3 pixels up or down of (x, y). */
    private static boolean line(Bitmap screen, float x, float y) {
        for (int dy = -3; dy <= 3; dy++) {
            if (screen.getPixel(Math.round(x), Math.round(y) + dy) == 0xFF191919) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void calibratingThePrintedPagesPutsTheStrokesWhereTheyWereWritten() throws Exception {
        MainActivity menu = PdfJobsTest.startWithBluePages();
        pen = new PenDevice("9C:7B:D2:05:00:01", "NWP-F31", "1.62", null).turnOn();

        // Cancel with no page calibrated leaves the note.
        PdfJobsTest.openPrinted(menu);
        view = AppRun.openNoteAndConnect(menu, pen);
        calibration().getRootView().findViewById(R.id.btn_cally_back).performClick();
        assertTrue(view.isFinishing());
        Screens.wait(1500);

        // Again, the pen already connected: the calibration screen, its first target to tap.
        PdfJobsTest.openPrinted(menu);
        view = AppRun.follow(menu, MainViewActivity.class);
        Screens.wait(1000);
        assertEquals(CalibrationStatus.firstDot, calibration().getCalibrationStatus());
        int toTap = firstTarget();
        assertTrue(Color.red(toTap) > Color.green(toTap));
        // A lift with no touch seen (the pen was on the paper as the screen opened) changes nothing.
        pen.up(penX(100), penY(100), 200);
        Screens.wait(100);
        assertEquals(CalibrationStatus.firstDot, calibration().getCalibrationStatus());

        // The first, then the second cross of page 1 calibrate it; page 2 comes next.
        tap(1, 0.1f, 0.1f, CalibrationStatus.secondDot);
        int tapped = firstTarget();
        assertTrue(Color.green(tapped) > Color.red(tapped));
        tap(1, 0.9f, 0.9f, CalibrationStatus.firstPage);
        CaliData page1 = PDFHelper.INSTANCE.getCalibrationData(1);
        assertEquals(LEFT, page1.getDX(), 0.01);
        assertEquals(TOP, page1.getDY(), 0.01);
        assertEquals(WIDTH, page1.getWidth(), 0.01);
        assertEquals(HEIGHT, page1.getHeight(), 0.01);

        // Page 1 again: already calibrated.
        tap(1, 0.1f, 0.1f, CalibrationStatus.duplicatedPage);

        // Pages 2 and 3, then the screen closes by itself.
        tap(2, 0.1f, 0.1f, CalibrationStatus.secondPage);
        tap(2, 0.9f, 0.9f, CalibrationStatus.firstPage);
        tap(3, 0.1f, 0.1f, CalibrationStatus.secondPage);
        tap(3, 0.9f, 0.9f, CalibrationStatus.done);
        Screens.wait(2500);
        assertNull(calibration());
        assertTrue(PDFHelper.INSTANCE.isCalibrated);

        // A line on page 1 of the paper from 250 to 350 points across, 150 points down: right of the
        // printed square (100 to 200 points both ways), level with its middle.
        AppRun.write(pen, 27, 600, 1, penX(250), penY(150), penX(350), penY(150));

        // On screen, measured from the page's square (the only black in the top half): the line is
        // where it was written, give or take 10 points.
        Bitmap screen = Screens.save(view, "calibration_written");
        int left = screen.getWidth(), top = screen.getHeight(), right = 0;
        for (int y = 0; y < screen.getHeight() / 2; y++) {
            for (int x = 0; x < screen.getWidth(); x++) {
                if (screen.getPixel(x, y) == Color.BLACK) {
                    left = Math.min(left, x);
                    top = Math.min(top, y);
                    right = Math.max(right, x);
                }
            }
        }
        float point = (right + 1 - left) / 100f;
        float middle = top + 50 * point;
        assertTrue(line(screen, left + 200 * point, middle));
        assertTrue(line(screen, left + 160 * point, middle));
        assertFalse(line(screen, left + 140 * point, middle));
        assertFalse(line(screen, left + 200 * point, middle - 10 * point));
        assertFalse(line(screen, left + 200 * point, middle + 10 * point));

        // Page 1 calibrated again, and the note recreated during the second that "done" shows.
        view.findViewById(R.id.button_calibration).performClick();
        Screens.wait(100);
        tap(1, 0.1f, 0.1f, CalibrationStatus.secondDot);
        tap(1, 0.9f, 0.9f, CalibrationStatus.done);
        view.recreate();
        Screens.wait(1500);
    }

    /**
     * The CaliData that the two taps make for a page laid on the pad upright, upside down or turned
     * a quarter either way (origin: the pen position of the page's top-left corner; width and height:
     * the pen's x and y travel from that corner to the bottom-right one), and a dot a quarter across
     * and half down the page (A4, 88.58 x 125.28 units, its corner at (20, 30) upright).
     */
    @Test
    public void caliDataMapsADotOnAPageLaidInEachOfTheFourTurns() {
        float w = 88.582596f, h = 125.2811f;
        float[][] turns = {
                // corner x, y; x, y travel; the dot's pen position
                {20, 30, w, h, 20 + w / 4, 30 + h / 2},                 // upright
                {20 + w, 30 + h, -w, -h, 20 + w * 3 / 4, 30 + h / 2},  // upside down
                {20, 30 + w, h, -w, 20 + h / 2, 30 + w * 3 / 4},       // top edge to the pen's left
                {20 + h, 30, -h, w, 20 + h / 2, 30 + w / 4},           // top edge to the pen's right
        };
        for (float[] t : turns) {
            CaliData cali = new CaliData(t[0], t[1], t[2], t[3], 1);
            Dot dot = cali.convertDot(new Dot(t[4], t[5], 200, 0, 0, 3, 27, 600, 1, 0, 0, 0, 0, 0));
            assertEquals(w, cali.getWidth(), 0.001);
            assertEquals(h, cali.getHeight(), 0.001);
            assertEquals(0.25, (dot.x - cali.getDX()) / cali.getWidth(), 0.001);
            assertEquals(0.5, (dot.y - cali.getDY()) / cali.getHeight(), 0.001);
        }
    }
}
