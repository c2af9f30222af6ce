package kr.dravevel.papertube.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import java.io.FileOutputStream;
import java.io.IOException;

import kr.dravevel.papertube.R;
import kr.dravevel.sdk.util.NLog;

/**
 * Prints the blue pages PDFHelper made for the selected PDF, one printed page per PDF page, the
 * same way MainMenuFragment.makePdf writes them for sharing.
 */
public class NPrintDocumentAdapter extends PrintDocumentAdapter {

    private Activity activity;

    public NPrintDocumentAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal,
                         LayoutResultCallback callback, Bundle extras) {
        if (cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled();
            return;
        }
        // The pages do not depend on the print attributes: each keeps its PDF page's size.
        PrintDocumentInfo info = new PrintDocumentInfo.Builder(activity.getString(R.string.app_name) + ".pdf")
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .setPageCount(PDFHelper.INSTANCE.getTotalPdfPage())
                .build();
        callback.onLayoutFinished(info, true);
    }

    /**
     * Writes every page and reports all pages written; the print system picks the requested ones.
     */
    @Override
    public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal,
                        WriteResultCallback callback) {
        PdfDocument document = new PdfDocument();
        int totalPdfPage = PDFHelper.INSTANCE.getTotalPdfPage();

        for (int page = 0; page < totalPdfPage; page++) {
            // Fallback page size, used when there is no selected PDF or its page rect is null.
            int width = 595, height = 841;
            if (PDFHelper.INSTANCE.getSelectPDF() != null) {
                Rect rect = CommonUtils.getPdfPageRect(PDFHelper.INSTANCE.getSelectPDF(), page);
                if (rect != null) {
                    width = rect.width();
                    height = rect.height();
                }
            }

            PdfDocument.Page pdfPage = document.startPage(new PdfDocument.PageInfo.Builder(width, height, page).create());
            Bitmap blueBitmap = PDFHelper.INSTANCE.getBlueBitmap(page);
            // The blue bitmap is stretched over the whole page.
            pdfPage.getCanvas().drawBitmap(blueBitmap, new Rect(0, 0, blueBitmap.getWidth(), blueBitmap.getHeight()), new Rect(0, 0, width, height), null);
            document.finishPage(pdfPage);
        }

        try {
            NLog.d("writing print document, pages=" + totalPdfPage);
            document.writeTo(new FileOutputStream(destination.getFileDescriptor()));
            callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
        } catch (IOException e) {
            NLog.e("failed writing print document", e);
            callback.onWriteFailed(e.toString());
        } finally {
            document.close();
        }
    }
}
