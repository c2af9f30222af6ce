/*
 * Callback contract for PDF page rendering: onCompleted receives the canvas, bitmaps and page
 * geometry, and onFail receives a bitmap and an error code.
 */
package kr.dravevel.papertube.renderer;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public interface PdfRendererListener {
    void onCompleted(Canvas sourceCanvas, Bitmap bitmap_original, Bitmap bitmap_overlay, float offset_x, float offset_y, float scale, float paper_scale,
                     float paper_code_width, float paper_code_height, int screen_width, int screen_height);
    void onFail(Bitmap bitmap, int errorCode);

    /**
     * Interface fields are implicitly static and final, so these codes are constants without the
     * final keyword.
     */
    public static int ERROR_CODE_COMMON = 0;
    public static int ERROR_CODE_NOT_FOUND_FILE = 1;
}
