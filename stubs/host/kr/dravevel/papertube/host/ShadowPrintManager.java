// Host stand-in: the host has no print spooler (PrintManager.print reaches no print service). This
// shadow of android.print.PrintManager plays the spooler's part for a print job: it starts the
// app's PrintDocumentAdapter, lays it out with the job's attributes, has it write all pages into a
// file (the printed copy, printed/<job name>.pdf in the app's cache) and finishes it.
package kr.dravevel.papertube.host;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.File;
import java.io.IOException;

@Implements(PrintManager.class)
public class ShadowPrintManager {
    private static File lastPrinted;

    /** The file the last print job was written into, or null when none finished. */
    public static File getLastPrinted() {
        return lastPrinted;
    }

    @Resetter
    public static void reset() {
        lastPrinted = null;
    }

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "printed/" + printJobName + ".pdf");
        file.getParentFile().mkdirs();
        CancellationSignal signal = new CancellationSignal();
        documentAdapter.onStart();
        documentAdapter.onLayout(null, attributes, signal, new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                try {
                    ParcelFileDescriptor out = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_WRITE_ONLY
                            | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
                    documentAdapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, out, signal, new PrintDocumentAdapter.WriteResultCallback() {
                        @Override
                        public void onWriteFinished(PageRange[] pages) {
                            close(out);
                            lastPrinted = file;
                            documentAdapter.onFinish();
                        }

                        @Override
                        public void onWriteFailed(CharSequence error) {
                            close(out);
                            documentAdapter.onFinish();
                        }
                    });
                } catch (IOException e) {
                    documentAdapter.onFinish();
                }
            }
        }, new Bundle());
        // No print service to hand the job to: as the framework does without one.
        return null;
    }

    private static void close(ParcelFileDescriptor descriptor) {
        try {
            descriptor.close();
        } catch (IOException e) {
            // closed quietly
        }
    }
}
