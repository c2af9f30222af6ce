package kr.dravevel.papertube.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import kr.dravevel.papertube.data.CalibrationStatus;
import kr.dravevel.papertube.util.PDFHelper;

/**
 * Background of the calibration screen. The blue print of the page set by setPageIndex (the first
 * page, unless one page is calibrated again) fills the view's height, centred, as wide as
 * PDFHelper's width scale makes it (the same page rectangle CalibrationFragment places its hand
 * hint on), and the two cross targets sit where PDFHelper prints the crosses: 10 % in from the
 * top-left and from the bottom-right corner.
 * <p>
 * Each status is drawn differently:
 * firstDot - first target to tap (red), second waiting (grey);
 * secondDot - first target done (green), second to tap (red);
 * firstPage / secondPage - the same two steps for a further page, inside a green page frame
 * (the earlier page was accepted);
 * done - both targets done, green frame and a green veil over the page;
 * duplicatedPage - both targets and the frame orange (this page is calibrated already);
 * tryAgain - both targets and the frame red (the tap was not on the expected page).
 */
public class CalibrationView extends View {

    private static final int COLOR_BACKGROUND = 0xFFE0E0E0;
    private static final int COLOR_IDLE = Color.GRAY;
    private static final int COLOR_ACTIVE = Color.RED;
    private static final int COLOR_DONE = 0xFF2E7D32;
    private static final int COLOR_DUPLICATED = 0xFFFF8F00;
    private static final int COLOR_ERROR = 0xFFD32F2F;

    private CalibrationStatus status = CalibrationStatus.firstDot;
    private int pageIndex = 0;

    private Bitmap pageBitmap = null;
    private boolean pageLoaded = false;

    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint pagePaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint veilPaint = new Paint();
    private final RectF pageRect = new RectF();
    private final float density;

    public CalibrationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        pagePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(4 * density);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(3 * density);
        fillPaint.setStyle(Paint.Style.FILL);
        veilPaint.setColor(COLOR_DONE);
        veilPaint.setAlpha(60);
    }

    /**
     * The page (index into PDFHelper's pages) whose blue print is shown.
     */
    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
        pageBitmap = null;
        pageLoaded = false;
        invalidate();
    }

    public void setStatus(CalibrationStatus status) {
        this.status = status;
        invalidate();
    }

    public CalibrationStatus getCalibrationStatus() {
        return status;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (pageBitmap != null) {
            pageBitmap.recycle();
            pageBitmap = null;
        }
        pageLoaded = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float height = getHeight();
        float pageWidth = height * PDFHelper.INSTANCE.getWidthScale();
        float left = (getWidth() - pageWidth) / 2;
        pageRect.set(left, 0, left + pageWidth, height);

        if (!pageLoaded) {
            // Pages past the PDF's end (blank pages) have no blue print and show white.
            pageBitmap = PDFHelper.INSTANCE.getBlueBitmap(pageIndex);
            pageLoaded = true;
        }
        canvas.drawColor(COLOR_BACKGROUND);
        canvas.drawRect(pageRect, pagePaint);
        if (pageBitmap != null) {
            canvas.drawBitmap(pageBitmap, null, pageRect, bitmapPaint);
        }

        int first, second, frame;
        switch (status) {
            case secondDot:
                first = COLOR_DONE;
                second = COLOR_ACTIVE;
                frame = 0;
                break;
            case firstPage:
                first = COLOR_ACTIVE;
                second = COLOR_IDLE;
                frame = COLOR_DONE;
                break;
            case secondPage:
                first = COLOR_DONE;
                second = COLOR_ACTIVE;
                frame = COLOR_DONE;
                break;
            case done:
                first = COLOR_DONE;
                second = COLOR_DONE;
                frame = COLOR_DONE;
                canvas.drawRect(pageRect, veilPaint);
                break;
            case duplicatedPage:
                first = COLOR_DUPLICATED;
                second = COLOR_DUPLICATED;
                frame = COLOR_DUPLICATED;
                break;
            case tryAgain:
                first = COLOR_ERROR;
                second = COLOR_ERROR;
                frame = COLOR_ERROR;
                break;
            case firstDot:
            default:
                first = COLOR_ACTIVE;
                second = COLOR_IDLE;
                frame = 0;
                break;
        }

        if (frame != 0) {
            framePaint.setColor(frame);
            canvas.drawRect(pageRect, framePaint);
        }

        float startX = left + pageWidth * 0.1f;
        float startY = height * 0.1f;
        float endX = left + pageWidth - pageWidth * 0.1f;
        float endY = height - height * 0.1f;
        drawTarget(canvas, startX, startY, first);
        drawTarget(canvas, endX, endY, second);
    }

    /**
     * A ring with a cross through its centre; a target to tap or already tapped also gets a
     * filled disc.
     */
    private void drawTarget(Canvas canvas, float x, float y, int color) {
        float radius = 16 * density;

        if (color != COLOR_IDLE) {
            fillPaint.setColor(color);
            fillPaint.setAlpha(90);
            canvas.drawCircle(x, y, radius, fillPaint);
        }
        ringPaint.setColor(color);
        canvas.drawCircle(x, y, radius, ringPaint);
        canvas.drawLine(x - radius * 1.5f, y, x + radius * 1.5f, y, ringPaint);
        canvas.drawLine(x, y - radius * 1.5f, x, y + radius * 1.5f, ringPaint);
    }
}
