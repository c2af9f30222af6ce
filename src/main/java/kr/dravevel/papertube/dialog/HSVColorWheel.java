/*
 * Draws a selection pointer over a square color wheel and turns touches into colors. colorHsv
 * holds the current hue, saturation and value. setColor and setColorBrightness write it, onDraw
 * places the pointer from hue and saturation, and touch handling rewrites hue and saturation
 * through getColorForPoint while keeping the value. onSizeChanged must run before any drawing or
 * touch math, since it sets the circle's bounds and radii.
 */
package kr.dravevel.papertube.dialog;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Size;

import kr.dravevel.papertube.renderer.GlobalValue;
import kr.dravevel.papertube.util.CommonUtils;
import kr.dravevel.sdk.util.NLog;

public class HSVColorWheel extends View {

    /**
     * The saturation radius is this fraction smaller than the full circle, so full saturation is
     * reached just inside the edge: a 300 px radius gives 299.1 px.
     */
    public static final float FADE_OUT_FRACTION = 0.003F;
    public static final float SCALE = 0.5F;
    public static final int POINTER_LENGTH_DP = 36;

    private int penType = 0;

    private int pointerLength = CommonUtils.dpToPixel(getContext(),POINTER_LENGTH_DP);
    /**
     * An inset of half a pointer on each side keeps the pointer circle inside the view when it
     * sits on the wheel's rim.
     */
    private int innerPadding = pointerLength/2;
    public static final int POINTER_CIRCLE_LINE_WIDTH_DP = 2;

    private float fullCircleRadius;
    private float innerCircleRadius;
    private Rect rect;
    private Paint circlePaint = new Paint();
    float[] colorHsv = new float[]{0, 0, 1};
    private Point selectedPoint = new Point();
    private int scale;
    private HSVColorPickerDialogFragment.OnColorChangeListener listener;

    private final Context context;

    public HSVColorWheel(Context context) {
        super(context);
        this.context = context;
        init();
    }
    public HSVColorWheel(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        init();
    }

    public HSVColorWheel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }

    private void init() {

        scale = (int) (SCALE * context.getResources().getDisplayMetrics().density);

        circlePaint.setStyle(Paint.Style.FILL);
    }

    public void setListener(HSVColorPickerDialogFragment.OnColorChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Only the value changes; the pointer keeps its place and is redrawn with the new brightness.
     */
    public void setColorBrightness(float brightness) {
        colorHsv[2] = brightness;
        invalidate();
    }

    public void setColor(int color, int penType){
        this.penType = penType;
        Color.colorToHSV(color, colorHsv);
        invalidate();
    }

    public void setPenType(int penType){
        this.penType = penType;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Hue in degrees becomes radians, and the pointer is placed in the opposite direction from
        // the centre, at saturation times innerCircleRadius. This matches getColorForPoint: hue
        // 180 with saturation 0.5 puts it half the radius to the right.
        float colorAngle = colorHsv[0] / 180 * (float) Math.PI;

        selectedPoint.x = (int) (-Math.cos(colorAngle) * colorHsv[1] * innerCircleRadius + fullCircleRadius) + rect.left;
        selectedPoint.y = (int) (-Math.sin(colorAngle) * colorHsv[1] * innerCircleRadius + fullCircleRadius) + rect.top;

        circlePaint.setColor(Color.WHITE);
        // The white disc under a smaller colored disc leaves a 2 dp white ring around the selected
        // color.
        canvas.drawCircle(selectedPoint.x, selectedPoint.y, pointerLength/2, circlePaint);

        circlePaint.setColor(Color.HSVToColor(colorHsv));
        canvas.drawCircle(selectedPoint.x, selectedPoint.y, pointerLength/2-CommonUtils.dpToPixel(getContext(),POINTER_CIRCLE_LINE_WIDTH_DP), circlePaint);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);

        rect = new Rect(innerPadding, innerPadding, width - innerPadding, height - innerPadding);

        // The smaller side is halved with integer division, so a 301 px rect gives a 150 px
        // radius.
        fullCircleRadius = Math.min(rect.width(), rect.height()) / 2;
        innerCircleRadius = fullCircleRadius * (1 - FADE_OUT_FRACTION);

        if (scale == 0) {
            float density = context.getResources().getDisplayMetrics().density;

            if (density < 2) {
                scale = 1;
            } else {
                scale = (int) (SCALE * context.getResources().getDisplayMetrics().density);
            }

        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthWithoutPadding = MeasureSpec.getSize(widthMeasureSpec);
        int heightWithoutPadding = MeasureSpec.getSize(heightMeasureSpec);

        // The view is made square, using the smaller of the two offered sizes whatever the spec
        // mode.
        int resolvedWidth = Math.min(widthWithoutPadding, heightWithoutPadding);
        int resolvedHeight = resolvedWidth;

        setMeasuredDimension(resolvedWidth, resolvedHeight);
    }

    /**
     * The centre is fullCircleRadius plus innerPadding on both axes. atan2 gives -180 to 180
     * degrees, and adding 180 shifts this to 0 to 360. A touch 50 px right of centre with
     * innerCircleRadius 100 gives hue 180 and saturation 0.5, and a touch beyond the radius clamps
     * saturation to 1. The array keeps its value entry, so the returned color uses the current
     * brightness.
     */
    public int getColorForPoint(int x, int y, @Size(3) float[] colorHsv) {
        NLog.d("getColorForPoint before x="+x+";y="+y);
        int calcX = (int) (x - (fullCircleRadius + innerPadding));
        int calcY = (int) (y - (fullCircleRadius + innerPadding));
        NLog.d("getColorForPoint after x="+calcX+";y="+calcY);
        double alpha = Math.atan2(calcY, calcX);

        float hue = (float) (alpha / Math.PI * 180) + 180;

        float sat = (float) (Math.sqrt(calcX * calcX + calcY * calcY) / (innerCircleRadius));

        sat = Math.max(0F, Math.min(1F, sat));
        colorHsv[0] = hue;
        colorHsv[1] = sat;

        return Color.HSVToColor(colorHsv);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            // For other pen types the color is ANDed with 0x40FFFFFF. HSVToColor returns full
            // alpha, so the result keeps its RGB with alpha 0x40.
            case MotionEvent.ACTION_DOWN:
                if(listener!=null){
                    if(penType == GlobalValue.STROKE_TYPE_NORMAL)
                        listener.colorChanged(getColorForPoint((int) event.getX(), (int) event.getY(), colorHsv));
                    else
                        listener.colorChanged(0x40FFFFFF&getColorForPoint((int) event.getX(), (int) event.getY(), colorHsv));
                }
                invalidate();
                // Returning true claims the gesture so move events keep arriving.
                return true;
            case MotionEvent.ACTION_MOVE:
                if(listener!=null){
                    if(penType == GlobalValue.STROKE_TYPE_NORMAL)
                        listener.colorChanged(getColorForPoint((int) event.getX(), (int) event.getY(), colorHsv));
                    else
                        listener.colorChanged(0x40FFFFFF&getColorForPoint((int) event.getX(), (int) event.getY(), colorHsv));
                }
                invalidate();
                return true;
        }
        return super.onTouchEvent(event);
    }
}
