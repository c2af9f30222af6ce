/*
 * Runs the PDF jobs of the app end to end under native graphics: tests write real PDFs with PDFBox
 * into the save folder, pick them through the picker fragment, and then read pixels back from
 * thumbnails, printed files, shared files and the note screen. The static helpers build on each
 * other: savePdf must come before pick, startWithLesson chains the two, and startWithBluePages
 * adds the background blue conversion that printing and sharing need first. The at helpers turn A4
 * point coordinates into pixel positions on a bitmap of any size, so checks do not depend on
 * render resolution.
 */
package kr.dravevel.papertube;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;

import kr.dravevel.papertube.dialog.CommonDialog;
import kr.dravevel.papertube.fragment.PdfFilePickerFragment;
import kr.dravevel.papertube.host.ShadowPrintManager;
import kr.dravevel.papertube.renderer.DrawablePage;
import kr.dravevel.papertube.renderer.NNStroke;
import kr.dravevel.papertube.util.PDFHelper;
import kr.dravevel.papertube.util.PrefHelper;
import kr.dravevel.sdk.pen.PenDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J4 pick a PDF, J5 blue print, J6 print, J7 share, J8 the plate note (the blue-print note: CalibrationTest). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfJobsTest {
    /**
     * Used both as the package of the fake mail activity and as the package the sent intent must
     * name.
     */
    static final String MAIL = "com.example.mail";
    /**
     * PDFBox's A4 width in points; it truncates to the 595 asserted for written pages, and the
     * height used throughout is PDFBox's A4 height.
     */
    static final float A4 = PDRectangle.A4.getWidth();

    /**
     * Writes a PDF of A4 pages into the save folder with PDFBox: page i has a black square 100 points
     * wide whose top sits 100 + 200 i points down (page i's width is widths[i] points).
     */
    static File savePdf(Context context, String name, float... widths) throws Exception {
        // The picker lists this folder, so test PDFs go there; mkdirs covers a fresh run where it
        // does not exist yet.
        File dir = new File(PrefHelper.getInstance(context).getSavePath());
        dir.mkdirs();
        File file = new File(dir, name);
        try (PDDocument document = new PDDocument()) {
            for (int i = 0; i < widths.length; i++) {
                PDPage page = new PDPage(new PDRectangle(widths[i], PDRectangle.A4.getHeight()));
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    // PDF user space grows upwards from the bottom-left, so a rectangle at height
                    // - 200 - 200 i with height 100 spans 100 + 200 i to 200 + 200 i points from
                    // the top; for i = 1 that is 300 to 400, and the tests probe 350.
                    content.addRect(100, PDRectangle.A4.getHeight() - 200 - 200 * i, 100, 100);
                    // No colour is set, so fill uses the content stream's default black, which the
                    // thumbnail and render checks expect.
                    content.fill();
                }
            }
            // The try-with-resources around the document closes it once saved; the content stream
            // for each page is already closed here.
            document.save(file);
        }
        return file;
    }

    /** From the main menu: PDF material, then the file of that name in the picker. */
    static void pick(MainActivity activity, String name) {
        // The wait lets the picker's fragment transaction run, so findFragmentByTag finds it.
        activity.findViewById(R.id.button_material).performClick();
        Screens.wait(100);
        PdfFilePickerFragment picker = (PdfFilePickerFragment) activity.getSupportFragmentManager().findFragmentByTag("pdfpicker");
        ListView list = picker.getView().findViewById(R.id.listview_pdf);
        int position = 0;
        // The search has no upper bound, so the name must be in the list or the lookup runs past
        // its end.
        while (!name.equals(list.getItemAtPosition(position))) {
            position++;
        }
        // getChildAt counts laid-out children, so this needs the file among the rows currently
        // shown.
        list.performItemClick(list.getChildAt(position), position, position);
        Screens.wait(500);
    }

    static MainActivity startWithLesson() throws Exception {
        MainActivity activity = AppRun.startToMainMenu();
        // Three equal pages match the three-iteration loops and the page count asserted in the
        // tests.
        savePdf(activity, "lesson.pdf", A4, A4, A4);
        pick(activity, "lesson.pdf");
        return activity;
    }

    /** A mail app installed on the device that takes ACTION_SEND of the given types. */
    static void installMailApp(Context context, String... types) throws Exception {
        ComponentName mail = new ComponentName(MAIL, MAIL + ".Send");
        // Registering the activity and an ACTION_SEND filter for the given MIME types is what lets
        // a query from the share dialog resolve to this app.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SEND);
        filter.addAction(Intent.ACTION_SEND_MULTIPLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String type : types) {
            filter.addDataType(type);
        }
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(mail, filter);
    }

    /** In the share dialog that is showing, picks the mail app. */
    static void shareToMail(FragmentActivity activity) {
        DialogFragment share = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ShareDialogFragment");
        GridView apps = share.getDialog().findViewById(R.id.gridview);
        // Only the first grid item is clicked, so the mail app is asserted to be that item before
        // it is chosen.
        assertEquals(MAIL, ((ResolveInfo) apps.getAdapter().getItem(0)).activityInfo.packageName);
        // The item view is built through the adapter rather than taken from the grid's children,
        // so the click does not depend on layout.
        apps.performItemClick(apps.getAdapter().getView(0, null, apps), 0, 0);
    }

    static PDDocument load(Context context, Uri uri) throws Exception {
        // The whole stream is read into memory and closed before returning; the caller owns the
        // returned document and closes it.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return Loader.loadPDF(in.readAllBytes());
        }
    }

    /** The colour at (x, y) given in points of the A4 page, on a bitmap the page was stretched over. */
    static int at(Bitmap page, float x, float y) {
        // Scales points to pixels and truncates; on a 1190-pixel-wide bitmap, x = 150 gives 150 *
        // 1190 / 595.28, about 299.8, so pixel 299.
        return page.getPixel((int) (x * page.getWidth() / A4), (int) (y * page.getHeight() / PDRectangle.A4.getHeight()));
    }

    static int at(BufferedImage page, float x, float y) {
        // getRGB returns packed ARGB, the same layout as android Color ints, so the same constants
        // can be compared.
        return page.getRGB((int) (x * page.getWidth() / A4), (int) (y * page.getHeight() / PDRectangle.A4.getHeight()));
    }

    static Bitmap thumbnail(RecyclerView pages, int i) {
        // Assumes the thumbnail holds a BitmapDrawable and that row i is among the RecyclerView's
        // laid-out children.
        return ((BitmapDrawable) ((ImageView) pages.getChildAt(i).findViewById(R.id.pdf_thumbnail)).getDrawable()).getBitmap();
    }

    @Test
    public void pickingAPdfShowsAThumbnailOfEachPage() throws Exception {
        MainActivity activity = startWithLesson();
        Screens.save(activity, "pdf_thumbnails");
        RecyclerView pages = activity.findViewById(R.id.pdf_list_view);
        assertEquals(3, pages.getAdapter().getItemCount());
        for (int i = 0; i < 3; i++) {
            // Each page's square is there, and not where the next page has its square.
            Bitmap page = thumbnail(pages, i);
            // Each page's square starts 100 + 200 i points down, so 150 + 200 i is inside it.
            assertEquals(Color.BLACK, at(page, 150, 150 + 200 * i));
            // 350 + 200 i is where the next page has its square; a transparent pixel there also
            // shows thumbnails have no opaque fill.
            assertEquals(Color.TRANSPARENT, at(page, 150, 350 + 200 * i));
        }
    }

    @Test
    public void aPickJustBeforeTheAppGoesToTheBackgroundStillClosesThePicker() throws Exception {
        MainActivity activity = AppRun.startToMainMenu();
        savePdf(activity, "lesson.pdf", A4);
        activity.findViewById(R.id.button_material).performClick();
        Screens.wait(100);
        PdfFilePickerFragment picker = (PdfFilePickerFragment) activity.getSupportFragmentManager().findFragmentByTag("pdfpicker");
        ListView list = picker.getView().findViewById(R.id.listview_pdf);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Saving the instance state right after the click, before the wait, mimics the app going
        // to the background while the pick is still being handled.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(activity, new Bundle());
        Screens.wait(500);
        assertFalse(picker.isAdded());
    }

    @Test
    public void aFileThatIsNotAPdfOrHasPagesOfTwoSizesIsRefused() throws Exception {
        MainActivity activity = AppRun.startToMainMenu();
        File notes = new File(PrefHelper.getInstance(activity).getSavePath(), "notes.pdf");
        notes.getParentFile().mkdirs();
        // A file with a PDF name but plain text content.
        java.nio.file.Files.write(notes.toPath(), "not a pdf".getBytes());
        // The second page is twice as wide as the first, giving one document with pages of two
        // sizes.
        savePdf(activity, "mixed.pdf", A4, 2 * A4);

        // Both files are picked in turn from the same menu, so after each refusal the dialog is
        // dismissed and the app must be back on its first step.
        for (String name : new String[]{"notes.pdf", "mixed.pdf"}) {
            pick(activity, name);
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(activity.getString(R.string.title_notsupportpdf), shadowOf(alert).getTitle().toString());
            alert.dismiss();
            // Still on the first step: nothing selected.
            assertEquals(activity.getString(R.string.main_title), ((TextView) activity.findViewById(R.id.textView2)).getText().toString());
        }
    }

    /** From the second step: button_blue, until the list shows the blue pages (the conversion ran in the background). */
    static MainActivity startWithBluePages() throws Exception {
        MainActivity activity = startWithLesson();
        activity.findViewById(R.id.button_blue).performClick();
        RecyclerView pages = activity.findViewById(R.id.pdf_list_view);
        // Original thumbnails are transparent at the corner, so a white corner pixel marks that
        // the converted pages have replaced them; until polls while the conversion runs.
        assertTrue(AppRun.until(() -> pages.getChildCount() > 0 && thumbnail(pages, 0).getPixel(0, 0) == Color.WHITE));
        return activity;
    }

    @Test
    public void bluePrintShowsBluePagesWithCalibrationCrosses() throws Exception {
        MainActivity activity = startWithBluePages();
        Screens.save(activity, "pdf_blue");
        RecyclerView pages = activity.findViewById(R.id.pdf_list_view);
        for (int i = 0; i < 3; i++) {
            Bitmap page = thumbnail(pages, i);
            // The black square reads back as this blue after conversion.
            assertEquals(Color.rgb(111, 111, 255), at(page, 150, 150 + 200 * i));
            // The crosses, 10% in from the top-left and bottom-right corners.
            assertEquals(Color.RED, page.getPixel(page.getWidth() / 10, page.getHeight() / 10));
            // 9/10 of width and height is the bottom-right cross, mirroring the top-left one
            // checked above.
            assertEquals(Color.RED, page.getPixel(page.getWidth() * 9 / 10, page.getHeight() * 9 / 10));
        }
        // An index equal to the page count is past the last page: nothing is converted.
        PDFHelper.INSTANCE.selectPDF(activity, PDFHelper.INSTANCE.getSelectPDF());
        // The lesson has pages 0 to 2, so index 3 is the page count and must report false.
        assertFalse(PDFHelper.INSTANCE.convertBlueBitmap(3));
        PDFHelper.INSTANCE.endConvertBitmap();
    }

    /** Checks a written PDF: 3 A4 pages, each the blue page with its square and crosses. */
    static void assertBluePages(PDDocument pdf) throws Exception {
        assertEquals(3, pdf.getNumberOfPages());
        PDFRenderer renderer = new PDFRenderer(pdf);
        for (int i = 0; i < 3; i++) {
            // Written pages keep A4 width: 595.28 points truncates to 595.
            assertEquals(595, (int) pdf.getPage(i).getMediaBox().getWidth());
            // Scale 2 renders at twice 72 dpi, about 1190 by 1684 pixels, which at maps back to
            // points.
            BufferedImage page = renderer.renderImage(i, 2);
            assertEquals(Color.rgb(111, 111, 255), at(page, 150, 150 + 200 * i));
            // Unlike the transparent thumbnails, written pages are opaque white outside the
            // square.
            assertEquals(Color.WHITE, at(page, 150, 350 + 200 * i));
            assertEquals(Color.RED, at(page, A4 / 10, PDRectangle.A4.getHeight() / 10));
        }
    }

    @Test
    public void printWritesTheBluePagesThroughTheAdapter() throws Exception {
        MainActivity activity = startWithBluePages();
        activity.findViewById(R.id.button_print).performClick();
        File printed = ShadowPrintManager.getLastPrinted();
        assertNotNull(printed);
        // Loader.loadPDF opens the printed file, and try-with-resources closes it after the
        // checks.
        try (PDDocument pdf = Loader.loadPDF(printed)) {
            assertBluePages(pdf);
        }
    }

    @Test
    public void shareHandsAPdfOfTheBluePagesToTheChosenApp() throws Exception {
        MainActivity activity = startWithBluePages();
        // The app must be installed before share is clicked so the dialog's query can find it.
        installMailApp(activity, "application/pdf");
        activity.findViewById(R.id.button_share).performClick();
        Screens.wait(100);
        shareToMail(activity);
        // The intent the click in shareToMail started.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(MAIL, sent.getPackage());
        assertEquals("application/pdf", sent.getType());
        // The stream is a content URI under the app's provider authority, read back through the
        // content resolver by load.
        Uri uri = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("kr.dravevel.papertube.provider", uri.getAuthority());
        try (PDDocument pdf = load(activity, uri)) {
            assertBluePages(pdf);
        }
    }

    @Test
    public void plateNoteOpensOverThePdfAndPlateDotsDrawThere() throws Exception {
        MainActivity menu = startWithLesson();
        PenDevice pen = new PenDevice("9C:7B:D2:05:00:01", "NWP-F31", "1.62", null).turnOn();
        menu.findViewById(R.id.button_plate).performClick();
        MainViewActivity view = AppRun.openNoteAndConnect(menu, pen);
        // The first page of the PDF is the page's background: its square (pen units; a PDF point is 0.14880952 of them).
        float point = 0.14880952f;
        assertEquals(Color.BLACK, Screens.colourAt(view, Screens.save(view, "pdf_plate"), 150 * point, 150 * point));

        AppRun.write(pen, 1013, 2, 1, 20, 20, 60, 20);
        // The first stroke stored for page 0, whose converted dot coordinates locate it on screen.
        NNStroke stroke = PDFHelper.INSTANCE.strokeMap.get(0).get(0);
        // Dot index 5 lies inside the written stroke, so its pixel must show the ink colour.
        assertEquals(0xFF191919, Screens.colourAt(view, Screens.save(view, "pdf_plate_written"), stroke.mNewX[5], stroke.mNewY[5]));

        // A page past the PDF's last has no background, and its render leaves no file open.
        String lesson = new File(PrefHelper.getInstance(menu).getSavePath(), "lesson.pdf").getPath();
        // Counting open descriptors before and after twenty renders of a page past the end: a leak
        // of one descriptor per call would add 20 and fail the check below 10.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 20; i++) {
            assertNull(DrawablePage.drawBackgroundPdf(view, lesson, 3, 1, 100, 100, 100, 100));
        }
        assertTrue(new File("/proc/self/fd").list().length < open + 10);
    }

    /** From the blue pages: button_next, and Yes to "printed?" (the menu asks the system for the blue-print note). */
    static void openPrinted(MainActivity menu) {
        // The wait lets the dialog fragment appear before its tag is looked up.
        menu.findViewById(R.id.button_next).performClick();
        Screens.wait(100);
        CommonDialog printed = (CommonDialog) menu.getSupportFragmentManager().findFragmentByTag("CommonDialog");
        assertEquals(menu.getString(R.string.text_check_print), ((TextView) printed.getView().findViewById(R.id.text_msg)).getText().toString());
        // text_positive is the Yes button of the printed-check dialog.
        printed.getView().findViewById(R.id.text_positive).performClick();
    }
}
