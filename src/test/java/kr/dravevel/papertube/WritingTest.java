package kr.dravevel.papertube;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import kr.dravevel.papertube.dialog.CommonDialog;
import kr.dravevel.papertube.fragment.PenConnectFragment;
import kr.dravevel.papertube.renderer.DrawablePage;
import kr.dravevel.papertube.renderer.GlobalValue;
import kr.dravevel.papertube.renderer.NNStroke;
import kr.dravevel.papertube.util.CommonUtils;
import kr.dravevel.papertube.util.PDFHelper;
import kr.dravevel.sdk.pen.PenDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J8 blank note, J16 write, J17 paper symbols, J19 pages, J20 pen type, colour and thickness, J21 background, J28 logo, J29 watermark and home. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WritingTest {
    private static final int DARK = 0xFF262626;
    private static final int WHITE = 0xFFFFFFFF;

    private MainViewActivity view;
    private PenDevice pen;

    /** From the main menu: button_blank, then the connect dialog finds and connects the pen (no password). */
    private void openBlankNoteAndConnect() throws Exception {
        MainActivity menu = AppRun.startToMainMenu();
        pen = new PenDevice("9C:7B:D2:05:00:01", "NWP-F31", "1.62", null).turnOn();
        menu.findViewById(R.id.button_blank).performClick();
        view = AppRun.openNoteAndConnect(menu, pen);
    }

    private static int strokes(int pageId) {
        LinkedList<NNStroke> list = PDFHelper.INSTANCE.strokeMap.get(pageId);
        return list == null ? 0 : list.size();
    }

    private String alert() {
        CommonDialog dialog = (CommonDialog) view.getSupportFragmentManager().findFragmentByTag("CommonDialog");
        return dialog == null || !dialog.isAdded() ? null : ((TextView) dialog.getView().findViewById(R.id.text_msg)).getText().toString();
    }

    private void tapPage(int page) throws InterruptedException {
        pen.tap(3, 27, 600, page, 30, 30);
        Thread.sleep(2);
        Screens.wait(20);
    }

    /** A tap on symbol i of a printed symbol sheet (3/owner/note, page 1): its square's centre. */
    private void symbol(int owner, int note, int i) throws InterruptedException {
        pen.tap(3, owner, note, 1, 15 + 12 * (i % 6), 15 + 12 * (i / 6));
        AppRun.settle();
    }

    private static void touch(View v, float x, float y) {
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** src drawn with its alpha over an opaque dst. */
    private static int over(int src, int dst) {
        int a = Color.alpha(src);
        return Color.rgb((Color.red(src) * a + Color.red(dst) * (255 - a)) / 255,
                (Color.green(src) * a + Color.green(dst) * (255 - a)) / 255,
                (Color.blue(src) * a + Color.blue(dst) * (255 - a)) / 255);
    }

    private static void assertNear(int expected, int actual) {
        assertTrue(Integer.toHexString(actual) + " is not near " + Integer.toHexString(expected),
                Math.abs(Color.red(expected) - Color.red(actual)) <= 3 && Math.abs(Color.green(expected) - Color.green(actual)) <= 3
                        && Math.abs(Color.blue(expected) - Color.blue(actual)) <= 3);
    }

    @Test
    public void writesOnTwoPagesAndUndoRedoByPrintedSymbols() throws Exception {
        openBlankNoteAndConnect();
        AppRun.write(pen, 27, 600, 1, 20, 30, 60, 30);
        AppRun.write(pen, 27, 600, 1, 20, 45, 60, 55);
        assertEquals(0, view.getCurPageNumber());
        Bitmap screen = Screens.save(view, "w-page1");
        assertEquals(WHITE, Screens.colourAt(view, screen, 40, 30));
        assertEquals(WHITE, Screens.colourAt(view, screen, 40, 50));
        assertEquals(DARK, Screens.colourAt(view, screen, 40, 40));

        // Page 2 of the pad: the pager follows the pen to the note's second page.
        AppRun.write(pen, 27, 600, 2, 30, 40, 70, 40);
        assertEquals(1, view.getCurPageNumber());
        assertEquals(WHITE, Screens.colourAt(view, Screens.save(view, "w-page2"), 50, 40));

        // The printed undo symbol (controller sheet 3/27/161) removes the last stroke, redo brings it back.
        pen.tap(3, 27, 161, 1, 51, 15);
        AppRun.settle();
        assertEquals(0, strokes(2));
        assertEquals(DARK, Screens.colourAt(view, Screens.save(view, "w-undo"), 50, 40));
        pen.tap(3, 27, 161, 1, 63, 15);
        AppRun.settle();
        assertEquals(1, strokes(2));
        assertEquals(WHITE, Screens.colourAt(view, Screens.save(view, "w-redo"), 50, 40));
        assertEquals(2, strokes(1));

        // A short dash of two dots, undone and redone, comes back in the pen's colour.
        pen.down(3, 27, 600, 2, 30, 55, 200);
        pen.up(34, 55, 200);
        assertTrue(AppRun.until(() -> strokes(2) == 2));
        pen.tap(3, 27, 161, 1, 51, 15);
        AppRun.settle();
        pen.tap(3, 27, 161, 1, 63, 15);
        AppRun.settle();
        assertEquals(WHITE, Screens.colourAt(view, Screens.save(view, "w-dash"), 32, 55));
    }

    @Test
    public void aLongStrokeIsKeptInPiecesOfTheNotesBook() throws Exception {
        openBlankNoteAndConnect();
        pen.down(3, 27, 600, 1, 10, 30, 200);
        for (int i = 1; i < 1200; i++) {
            pen.move(10 + i * 0.05f, 30, 200);
        }
        pen.up(70, 30, 200);
        assertTrue(AppRun.until(() -> strokes(1) == 1));
        AppRun.settle();
        LinkedList<NNStroke> drawn = Screens.shownPage(view).mRenderView.getNewStrokes();
        assertEquals(2, drawn.size());
        assertEquals(600, drawn.getFirst().bookId);
        assertEquals(600, drawn.getLast().bookId);
    }

    @Test
    public void redoAfterRemovingOneOfTwoStrokesBringsBackThatStroke() throws Exception {
        openBlankNoteAndConnect();
        AppRun.write(pen, 27, 600, 1, 20, 30, 60, 30);
        AppRun.write(pen, 27, 600, 1, 20, 45, 60, 55);
        NNStroke first = PDFHelper.INSTANCE.strokeMap.get(1).getFirst();
        PDFHelper.INSTANCE.removeStroke(first);
        assertEquals(1, strokes(1));
        // The printed redo symbol puts back the stroke that was removed, not the page's last one.
        pen.tap(3, 27, 161, 1, 63, 15);
        AppRun.settle();
        assertEquals(2, strokes(1));
        assertTrue(PDFHelper.INSTANCE.strokeMap.get(1).contains(first));
    }

    @Test
    public void colourPickerThicknessPenTypeAndBackgroundSwitch() throws Exception {
        openBlankNoteAndConnect();

        // The colour picker: the wheel's left rim is red, the thickness slider's right end the thickest pen.
        view.findViewById(R.id.stroke_thick_layout).performClick();
        Screens.wait(100);
        View picker = view.getSupportFragmentManager().findFragmentByTag("ColorPicker").getView();
        View wheel = picker.findViewById(R.id.hsv_color_wheel);
        Screens.save(wheel, "w-colour-picker");
        touch(wheel, CommonUtils.dpToPixel(view, 18) + 1, wheel.getHeight() / 2f);
        View slider = picker.findViewById(R.id.thickness_slider);
        touch(slider, slider.getWidth() - 1, slider.getHeight() / 2f);
        picker.findViewById(R.id.fragment_layout).performClick();
        Screens.wait(100);
        AppRun.write(pen, 27, 600, 1, 20, 30, 60, 30);
        int red = GlobalValue.getInstance().gColor;
        assertNear(0xFFFF0000, red);
        assertEquals(8f, GlobalValue.getInstance().gPenThickness, 0);
        Bitmap screen = Screens.save(view, "w-red");
        assertEquals(red, Screens.colourAt(view, screen, 40, 30));
        assertEquals(red, Screens.colourAt(view, screen, 40, 30.2f));

        // stroke_type: the highlighter, in its translucent colour.
        view.findViewById(R.id.stroke_type).performClick();
        AppRun.write(pen, 27, 600, 1, 20, 45, 60, 45);
        assertNear(over(0x40FF0000, DARK), Screens.colourAt(view, Screens.save(view, "w-highlighter"), 40, 45));

        // The background switch: light, then dark again.
        view.findViewById(R.id.background_type).performClick();
        AppRun.settle();
        assertEquals(WHITE, Screens.colourAt(view, Screens.save(view, "w-light"), 40, 20));
        view.findViewById(R.id.background_type).performClick();
        AppRun.settle();
        assertEquals(DARK, Screens.colourAt(view, Screens.save(view, "w-dark"), 40, 20));

        // Disconnecting the pen redraws the page: the highlighter is still laid on once.
        view.findViewById(R.id.button_pen).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.settle();
        assertNear(over(0x40FF0000, DARK), Screens.colourAt(view, Screens.save(view, "w-disconnected"), 40, 45));
    }

    /** Fingers on the view: x, y of each pointer (ids 0, 1, ...); for a pointer action, the acting one is the last. */
    private static void fingers(View v, int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP) {
            action |= (n - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        }
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void aPinchAfterAOneFingerPanStartsWhereTheFingersAre() throws Exception {
        view = AppRun.openBlankNote(AppRun.startToMainMenu());
        View page = Screens.shownPage(view).mRenderView;
        DrawablePage drawn = Screens.shownPage(view).mRenderView.m_page;
        // Two fingers spread from 200 to 400 px apart: twice the scale.
        float scale = drawn.m_scale;
        fingers(page, MotionEvent.ACTION_DOWN, 500, 400);
        fingers(page, MotionEvent.ACTION_POINTER_DOWN, 500, 400, 700, 400);
        fingers(page, MotionEvent.ACTION_MOVE, 500, 400, 900, 400);
        fingers(page, MotionEvent.ACTION_POINTER_UP, 500, 400, 900, 400);
        fingers(page, MotionEvent.ACTION_UP, 500, 400);
        AppRun.settle();
        assertEquals(2 * scale, drawn.m_scale, 0.001);

        // One finger pans 100 px left; a second finger lands and both lift without moving.
        float x = drawn.m_offsetX;
        fingers(page, MotionEvent.ACTION_DOWN, 600, 400);
        fingers(page, MotionEvent.ACTION_MOVE, 500, 400);
        fingers(page, MotionEvent.ACTION_POINTER_DOWN, 500, 400, 800, 400);
        fingers(page, MotionEvent.ACTION_POINTER_UP, 500, 400, 800, 400);
        fingers(page, MotionEvent.ACTION_UP, 500, 400);
        AppRun.settle();
        assertEquals(2 * scale, drawn.m_scale, 0.001);
        assertEquals(x - 100, drawn.m_offsetX, 0.001);
    }

    @Test
    public void pagesFollowThePenUpToThirtyAndOtherPaperIsRefused() throws Exception {
        openBlankNoteAndConnect();

        // The plate's paper (3/1013/2) in a blank note: its alert, and nothing is written.
        pen.tap(3, 1013, 2, 1, 30, 30);
        AppRun.settle();
        assertEquals(view.getString(R.string.alert_blank), alert());
        assertTrue(PDFHelper.INSTANCE.strokeMap.isEmpty());
        ((CommonDialog) view.getSupportFragmentManager().findFragmentByTag("CommonDialog")).getView().findViewById(R.id.text_positive).performClick();
        Screens.wait(100);

        // The note's pages go to the pager's pages in the order they are first written on.
        tapPage(7);
        AppRun.settle();
        assertEquals(0, view.getCurPageNumber());
        tapPage(3);
        AppRun.settle();
        assertEquals(1, view.getCurPageNumber());
        tapPage(7);
        AppRun.settle();
        assertEquals(0, view.getCurPageNumber());

        // 28 more pages fill the blank note's 30; the 31st brings the limit alert and stays off the pager.
        for (int page = 10; page < 38; page++) {
            tapPage(page);
        }
        AppRun.settle();
        assertEquals(null, alert());
        assertEquals(29, view.getCurPageNumber());
        tapPage(50);
        assertTrue(AppRun.until(() -> alert() != null));
        assertEquals(view.getString(R.string.alert_blank_limit_title) + "\n" + view.getString(R.string.alert_blank_limit_msg), alert());
        assertEquals(29, view.getCurPageNumber());
    }

    @Test
    public void printedSymbolsDriveTheViewThePenThePagesStickersAndSounds() throws Exception {
        openBlankNoteAndConnect();
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        AppRun.write(pen, 27, 600, 1, 20, 30, 60, 30);
        DrawablePage page = Screens.shownPage(view).mRenderView.m_page;
        float fit = page.m_scale;

        // Controller sheet 3/27/161: zoom in, zoom out, full page, fit width, erase all.
        symbol(27, 161, 17);
        assertEquals(fit + 1, page.m_scale, 0.001);
        symbol(27, 161, 18);
        assertEquals(fit, page.m_scale, 0.001);
        symbol(27, 161, 20);
        assertEquals(1, page.m_scale, 0);
        symbol(27, 161, 19);
        assertEquals(fit, page.m_scale, 0.001);
        symbol(27, 161, 5);
        assertEquals(0, strokes(1));
        assertEquals(DARK, Screens.colourAt(view, Screens.save(view, "w-erased"), 40, 30));

        // The pen's tool, colour and size: highlighter, red, size 3; then the pen in red.
        symbol(27, 161, 1);
        symbol(27, 161, 8);
        symbol(27, 161, 14);
        GlobalValue tool = GlobalValue.getInstance();
        assertEquals(1, tool.gPenType);
        assertEquals(0x40F15551, tool.gHighlightColor);
        assertEquals(15f, tool.gHighlightThickness, 0);
        symbol(27, 161, 0);
        symbol(27, 161, 8);
        AppRun.write(pen, 27, 600, 1, 20, 40, 60, 40);
        assertEquals(0xFFF15551, Screens.colourAt(view, Screens.save(view, "w-red-symbol"), 40, 40));

        // Next and previous page (at most one page move each 500 ms).
        symbol(27, 161, 22);
        assertEquals(1, view.getCurPageNumber());
        Thread.sleep(510);
        symbol(27, 161, 21);
        assertEquals(0, view.getCurPageNumber());

        // Sticker sheet 3/27/893: a sticker shows on the page and goes when its animation ends; a sound symbol plays its sound.
        pen.tap(3, 27, 893, 1, 63, 15);
        Screens.wait(600);
        assertEquals(R.drawable.img005, shadowOf(((ImageView) view.findViewById(R.id.action_image)).getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, view.findViewById(R.id.action_layout).getVisibility());
        symbol(27, 893, 22);
        ShadowMediaPlayer applause = players.get(players.size() - 1);
        assertEquals(R.raw.sound_clap, applause.getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, applause.getState());
    }

    @Test
    public void aTapTogglesTheToolbarTheLogoShowsTheWatermarkFollowsThePenAndHomeLeaves() throws Exception {
        view = AppRun.openBlankNote(AppRun.startToMainMenu());
        pen = new PenDevice("9C:7B:D2:05:00:02", "NWP-F50", "1.10", null).turnOn();
        pen.subName = "Pen+ Ellipse";
        View watermark = view.findViewById(R.id.image_watermark);
        assertEquals(R.drawable.i_watermark_n, shadowOf(watermark.getBackground()).getCreatedFromResId());
        view.getSupportFragmentManager().findFragmentByTag("connect").getView().findViewById(R.id.layout_fragment).performClick();
        Screens.wait(100);

        // A tap on the page hides the toolbar, another shows it again.
        View toolbar = view.findViewById(R.id.ui_layout);
        touch(Screens.shownPage(view).mRenderView, 640, 400);
        Screens.wait(400);
        assertEquals(View.INVISIBLE, toolbar.getVisibility());
        touch(Screens.shownPage(view).mRenderView, 640, 400);
        Screens.wait(400);
        assertEquals(View.VISIBLE, toolbar.getVisibility());

        // add_logo: the picked image shows on the page.
        view.findViewById(R.id.add_logo).performClick();
        Intent pick = shadowOf(view).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        File logo = new File(view.getCacheDir(), "logo.png");
        Bitmap green = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        green.eraseColor(0xFF00C000);
        try (FileOutputStream out = new FileOutputStream(logo)) {
            green.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(view).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(logo)));
        Screens.wait(100);
        View mark = view.findViewById(R.id.logo_mark);
        int[] at = new int[2];
        mark.getLocationInWindow(at);
        assertEquals(0xFF00C000, Screens.save(view, "w-logo").getPixel(at[0] + mark.getWidth() / 2, at[1] + mark.getHeight() / 2));

        // The pen button connects a pen; a smart-book pen turns the watermark to its own.
        view.findViewById(R.id.button_pen).performClick();
        Screens.wait(100);
        ((PenConnectFragment) view.getSupportFragmentManager().findFragmentByTag("connect")).getView().findViewById(R.id.button_connect).performClick();
        AppRun.advertise(pen);
        Screens.wait(100);
        assertEquals(R.drawable.i_watermark_moleskine, shadowOf(watermark.getBackground()).getCreatedFromResId());

        // button_home asks, then leaves the note.
        view.findViewById(R.id.button_home).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.wait(100);
        assertTrue(view.isFinishing());
    }
}
