package kr.dravevel.papertube;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayList;

import kr.dravevel.sdk.pen.PenDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J25 export a written note as PDF, PNG or JPG. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExportTest {
    /** Where the written strokes lie on the pad 3/27/600 (pen units): x 20 to 60, y 30 on page 1, y 90 on page 2. */
    private static final float[] STROKE_Y = {30, 90};

    /** button_export, the file type, then the mail app in the share dialog: what the app sends it. */
    private static Intent export(MainViewActivity view, int type, String mime) throws Exception {
        view.findViewById(R.id.button_export).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(type);
        Screens.wait(100);
        PdfJobsTest.shareToMail(view);
        assertTrue(AppRun.until(() -> shadowOf(view).peekNextStartedActivity() != null));
        Intent sent = shadowOf(view).getNextStartedActivity();
        assertEquals(PdfJobsTest.MAIL, sent.getPackage());
        assertEquals(mime, sent.getType());
        return sent;
    }

    /**
     * Whether the white stroke written at pen height y shows on a page image (the paper is the
     * image, its top-left corner at pen 5.4836755): some light pixel within 3 pixels of the
     * stroke's middle.
     */
    private static boolean strokeAt(int[] pixels, int width, float y) {
        int height = pixels.length / width;
        int cx = Math.round((40 - 5.4836755f) / 88.582596f * width);
        int cy = Math.round((y - 5.4836755f) / 125.2811f * height);
        for (int py = cy - 3; py <= cy + 3; py++) {
            for (int px = cx - 3; px <= cx + 3; px++) {
                if ((pixels[py * width + px] >> 8 & 0xff) > 200) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void assertPage(int[] pixels, int width, int page) {
        assertTrue(strokeAt(pixels, width, STROKE_Y[page]));
        assertFalse(strokeAt(pixels, width, STROKE_Y[1 - page]));
    }

    @Test
    public void aWrittenNoteIsExportedAsPdfPngAndJpg() throws Exception {
        MainActivity menu = AppRun.startToMainMenu();
        PdfJobsTest.installMailApp(menu, "application/pdf", "image/png", "image/jpeg");
        PenDevice pen = new PenDevice("9C:7B:D2:05:00:01", "NWP-F31", "1.62", null).turnOn();
        menu.findViewById(R.id.button_blank).performClick();
        MainViewActivity view = AppRun.openNoteAndConnect(menu, pen);
        // A blank note with nothing written has nothing to export.
        view.findViewById(R.id.button_export).performClick();
        assertEquals(view.getString(R.string.export_no_stroke), ShadowToast.getTextOfLatestToast());
        AppRun.write(pen, 27, 600, 1, 20, STROKE_Y[0], 60, STROKE_Y[0]);
        AppRun.write(pen, 27, 600, 2, 20, STROKE_Y[1], 60, STROKE_Y[1]);

        // PDF: one file, a page for each written page.
        Intent pdf = export(view, 0, "application/pdf");
        assertEquals(Intent.ACTION_SEND, pdf.getAction());
        try (PDDocument document = PdfJobsTest.load(view, pdf.getParcelableExtra(Intent.EXTRA_STREAM))) {
            assertEquals(2, document.getNumberOfPages());
            for (int page = 0; page < 2; page++) {
                BufferedImage image = new PDFRenderer(document).renderImage(page, 2);
                assertPage(image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth()), image.getWidth(), page);
            }
        }

        // PNG and JPG: an image for each written page.
        String[] mimes = {"image/png", "image/jpeg"};
        for (int type = 1; type <= 2; type++) {
            Intent images = export(view, type, mimes[type - 1]);
            assertEquals(Intent.ACTION_SEND_MULTIPLE, images.getAction());
            ArrayList<Uri> uris = images.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            assertEquals(2, uris.size());
            for (int page = 0; page < 2; page++) {
                byte[] bytes;
                try (InputStream in = view.getContentResolver().openInputStream(uris.get(page))) {
                    bytes = in.readAllBytes();
                }
                // The file's own signature: 0x89 'P' for PNG, 0xFF 0xD8 for JPEG.
                assertEquals(type == 1 ? (byte) 0x89 : (byte) 0xFF, bytes[0]);
                Bitmap image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                int[] pixels = new int[image.getWidth() * image.getHeight()];
                image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
                assertPage(pixels, image.getWidth(), page);
            }
        }
    }
}
