/*
 * Renders one stroke at a time onto an Android Canvas as ink, highlighter or eraser marks. A
 * caller binds a stroke with setStroke, which also resets the optional colour and thickness
 * overrides and precomputes smoothed per-point pressure factors into mFP. redrawStroke then picks
 * a renderer by stroke type and point count: normal strokes of three or more points are filled
 * from precomputed left and right outline curves, shorter normal strokes and highlights are
 * stroked along the mid curve, and other types are stroked with a clearing paint. Methods without
 * the renderer suffix draw straight from raw point arrays, and redrawFountainPen is the only
 * method here that reads mFP. Widths come from stroke thickness times view scale, a global factor
 * and a pressure factor.
 */
package kr.dravevel.papertube.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import kr.dravevel.sdk.util.NLog;

/**
 * Holds one bound stroke plus its draw state, so an instance serves one stroke at a time and
 * reuses its paints and path across calls.
 */
public class StrokeDrawer {



    /**
     * Scratch path shared by the renderers that draw into it; each resets or rewinds it first, so
     * it holds only the most recent shape.
     */
    protected Path mDrawPath = new Path();
    /**
     * Filled paint for normal ink; initStroke sets its colour to the bound stroke's colour, and a
     * forced colour replaces that at draw time in the fountain renderers.
     */
    protected final Paint mFountainPaint = new Paint();
    /**
     * Stroked paint for short normal strokes and the raw-point line drawer; its colour and width
     * are set again on every call.
     */
    protected final Paint mLinePaint = new Paint();
    /**
     * highlighter pen
     */
    protected final Paint mHighlightPaint = new Paint();

    /**
     * erase pen
     */
    protected final Paint mErasePaint = new Paint();
    /**
     * Filled clearing paint for the round caps drawn at both ends of eraser-type strokes.
     */
    protected final Paint mEraserCirclePaint = new Paint();


    /**
     * Static switch shared by every instance: true selects the stronger pressure curve in
     * getPressureFactor, which changes both mFP and every full-force width.
     */
    public static boolean PEN_FORCE_CORRECTION = false;
    protected static final float EPSILON = 0.0002f;
    public static float LINE_THICKNESS_SCALE = 0.0007142857f;

    protected int mDrawnPointIdx = 0;
    /**
     * One pressure factor per point of the bound stroke, indexed like its point arrays; filled by
     * initStroke and read by redrawFountainPen.
     */
    public float[] mFP;

    protected int mPenAlpha = 255;

    private NNStroke mStroke = null;

    /**
     * Colour override; -1 means the stroke's own colour is used.
     */
    private int mForceColor = -1;
    /**
     * Thickness override; -1 means the stroke's mThickness is used.
     */
    private int mForceThickness = -1;

    public StrokeDrawer() {
        initPaints();
    }

    /**
     * Sets the fixed properties of each paint. Both eraser paints use PorterDuff CLEAR, so
     * whatever they cover becomes transparent on the target bitmap instead of taking their colour.
     */
    protected void initPaints() {
        mFountainPaint.setColor(GlobalValue.DEFAULT_COLOR_DARK);
        mFountainPaint.setStrokeCap(Paint.Cap.ROUND);
        mFountainPaint.setStyle(Paint.Style.FILL);
        mFountainPaint.setAntiAlias(true);

        mLinePaint.setColor(GlobalValue.DEFAULT_COLOR_DARK);
        mLinePaint.setStrokeCap(Paint.Cap.ROUND);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setAntiAlias(true);

        // Highlighter
        mHighlightPaint.setColor(GlobalValue.DEFAULT_HIGHLIGHT_COLOR_LIGHT);
        mHighlightPaint.setStrokeCap(Paint.Cap.ROUND);
        mHighlightPaint.setStyle(Paint.Style.STROKE);

        // erase pen
        mErasePaint.setColor(0xFF191919);
        mErasePaint.setStyle(Paint.Style.STROKE);
        mErasePaint.setStrokeCap(Paint.Cap.ROUND);
        mErasePaint.setAntiAlias(true);
        mErasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        mEraserCirclePaint.setColor(0xFF191919);
        mEraserCirclePaint.setStyle(Paint.Style.FILL);
        mEraserCirclePaint.setAntiAlias(true);
        mEraserCirclePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    /**
     * Binds s with no overrides. s must be non-null and hold at least one point, because
     * initStroke reads its colour and builds mFP from its forces.
     */
    public void setStroke(NNStroke s) {
        this.mStroke = s;
        mForceColor = -1;
        mForceThickness = -1;
        initStroke();
    }

    /***
     *
     * @param s	strk
     * @param forceColor	if -1, not apply
     * @param forceThickness if -1, not apply
     */
    public void setStroke(NNStroke s, int forceColor, int forceThickness) {
        mForceColor = forceColor;
        mForceThickness = forceThickness;
        this.mStroke = s;
        initStroke();
    }

    /**
     * Rebuilds mFP so its length matches the new stroke's dot_count, which redrawFountainPen
     * indexes by point.
     */
    private void initStroke() {
        mDrawnPointIdx = 0;
        mFountainPaint.setColor(mStroke.mColor);
        mFP = RecalcPressureFactor(mStroke);
    }

    /**
     * Converts each point's force to a factor, then replaces each factor with the mean of itself
     * and up to four later points, walking from the end so one running sum is reused. Example with
     * factors a to f for six points: f stays, e becomes (e+f)/2, d becomes (d+e+f)/3, c becomes
     * (c+d+e+f)/4, b becomes (b+c+d+e+f)/5, and a becomes (a+b+c+d+e)/5.
     */
    public static float[] RecalcPressureFactor(NNStroke s) {
        float newPressureFactors[] = new float[s.dot_count];
        int len = s.dot_count;
        for (int i = 0; i < len; i++) {
            newPressureFactors[i] = getPressureFactor(s.mForce[i]);
        }

        int j = len - 1;

        // moving average over the last AVG_RANGE points, walking backwards from the end
        float sum = newPressureFactors[j];
        final int AVG_RANGE = 5;
        // Warm-up: each of the last points takes the average of itself and every later point,
        // because a full window of five does not fit yet; the break stops it on strokes shorter
        // than five points.
        for (int ln = 1; ln < AVG_RANGE; ln++) {
            if (ln >= len)
                break;
            sum += newPressureFactors[j - ln];
            newPressureFactors[j - ln] = sum / (ln + 1);
        }

        // Slides the window one point back by adding the factor at j-i, still unsmoothed here, and
        // removing the point five ahead. That point's stored value is already smoothed, so its raw
        // factor is recomputed from mForce. Runs only for more than five points.
        for (int i = AVG_RANGE; i < len; i++) {
            sum = sum + newPressureFactors[j - i] - getPressureFactor(s.mForce[j - i + AVG_RANGE]);
            newPressureFactors[j - i] = sum / AVG_RANGE;
        }
        return newPressureFactors;
    }

    // ///////////////////////////////
    // Drawing

    public static float getScaledPenThickness(float thickness, float scale) {
        return thickness * scale * LINE_THICKNESS_SCALE;
    }

    /**
     * The uniform-width renderers call this with 255 to get one fixed factor for the whole stroke.
     */
    public static float getPressureFactor(int force) {
        if (PEN_FORCE_CORRECTION) {
            return GlobalValue.getPressureFactorStrong(force);
        } else {
            return GlobalValue.getPressureFactor(force);
        }
    }


    private float distance(float x1, float y1, float x2, float y2)
    {
        return (float) Math.sqrt(Math.pow(x2 - x1, 2) + Math.pow(y2 - y1, 2));
    }

    /**
     * Width factor that shrinks as the gap to a neighbour grows: 1 - 0.4·sqrt(distance), floored
     * at 0.3, measured to the next point or, for the last point, the previous one. Distance 1
     * gives 0.6; distance 4 gives 0.2, raised to 0.3. Under two points there is no neighbour, so
     * 1.0 is returned.
     */
    private float getDistancePressureAt(int i)
    {
        if(mStroke.dot_count < 2 )
            return 1.0f;

        float distance;
        if(i < (mStroke.dot_count - 1))
        {
            distance = distance(mStroke.mX[i], mStroke.mY[i], mStroke.mX[i+1],mStroke.mY[i+1]);
        }
        else
        {
            distance = distance( mStroke.mX[i], mStroke.mY[i],mStroke.mX[i-1], mStroke.mY[i-1]);
        }
        float p =1-0.4f*(float)Math.sqrt(distance);
        if(p < 0.3f)
        {
            p = 0.3f;
        }

        return p;
    }

    /**
     * Zero cutoff means no time limit in the renderers that read it.
     */
    public void redrawStroke(Canvas canvas, float scale, float n_scale, float xOff, float yOff) {
        redrawStroke(canvas, scale, n_scale, xOff, yOff, 0);
    }

    /**
     * Does nothing when no stroke is bound, the stroke is deleted or canvas is null. Any type
     * other than normal or highlight is treated as an eraser and drawn with the clearing paint.
     */
    public void redrawStroke(Canvas canvas, float scale, float n_scale, float xOff, float yOff, long created_time_cutoff) {
        if (mStroke == null)
            return;
        if (mStroke.isDelete || canvas == null)
            return;

        Paint fountainPaint;
        if (mStroke.type == GlobalValue.STROKE_TYPE_NORMAL) { // pen
            fountainPaint = mFountainPaint;
        } else if (mStroke.type == GlobalValue.STROKE_TYPE_HIGHLIGHT) { // highlight
            fountainPaint = mHighlightPaint;
        } else { // eraser
            fountainPaint = mErasePaint;
        }

        if (mStroke.type == GlobalValue.STROKE_TYPE_NORMAL) {
            if (mStroke.dot_count < 3) {
                redrawWithLineWithNewRenderer(canvas, scale, n_scale, xOff, yOff, created_time_cutoff);
            } else {
                redrawFountainPenWithNewRenderer(canvas, scale, n_scale, xOff, yOff, mStroke, fountainPaint, created_time_cutoff);
            }
        } else if (mStroke.type == GlobalValue.STROKE_TYPE_HIGHLIGHT) {
            redrawWriteStrokeWithNewRenderer(canvas, scale, n_scale, xOff, yOff, fountainPaint, 0, created_time_cutoff);
        } else
        {
            NLog.d("mStroke.type = STROKE_TYPE_ERASER");
            redrawEraserStroke(canvas, scale, n_scale, xOff, yOff, fountainPaint, 0, created_time_cutoff);
        }
        mDrawnPointIdx = 0;
    }


    // Simple line drawer
    public void redrawWithLine(Canvas canvas, float scale, float xOff, float yOff, long created_time_cutoff) {
        if (this.mStroke == null)
            return;
        if (this.mStroke.isDelete || canvas == null)
            return;

        NNStroke s = mStroke;
        Paint linePaint = mLinePaint;

        linePaint.setColor(s.mColor);
        if (mForceColor != -1)
            linePaint.setColor(mForceColor);

        float thickness = mStroke.mThickness;

        if (mForceThickness != -1)
            thickness = mForceThickness;

        // Width uses scale only and no pressure factor.
        linePaint.setStrokeWidth(getScaledPenThickness(thickness, scale));

        int numPoints = s.dot_count;

        // A fresh Path per call leaves mDrawPath untouched.
        Path path = new Path();

        for (int i = 0; i < s.dot_count; i++) {
            if (i == 0) {
                path.reset();
                path.moveTo(xOff + s.mX[i] * scale, yOff + s.mY[i] * scale);
            } else {

                path.quadTo(xOff + s.mX[i - 1] * scale, yOff + s.mY[i - 1] * scale,
                        xOff + (s.mX[i - 1] + s.mX[i]) / 2f * scale,
                        yOff + (s.mY[i - 1] + s.mY[i]) / 2f * scale);

                // At the last point, and at a cutoff, the path finishes with a straight segment to
                // point i-1 rather than stopping at the midpoint.
                if (i == s.dot_count - 1) {
                    path.lineTo(xOff + s.mX[i - 1] * scale, yOff
                            + s.mY[i - 1] * scale);
                } else if (created_time_cutoff == 0) {

                } else if (s.mTS[i] > created_time_cutoff) {
                    path.lineTo(xOff + s.mX[i - 1] * scale, yOff
                            + s.mY[i - 1] * scale);
                    break;// end draw.
                }
            }
        }
        canvas.drawPath(path, linePaint);
    }

    // Simple line drawer
    public void redrawWithLineWithNewRenderer(Canvas canvas, float scale, float n_scale, float xOff, float yOff, long created_time_cutoff) {
        if (this.mStroke == null)
            return;
        if (this.mStroke.isDelete || this.mStroke.mid.size() < 2 || canvas == null)
            return;

        NNStroke s = mStroke;
        Paint linePaint = mLinePaint;

        linePaint.setColor(s.mColor);
        if (mForceColor != -1)
            linePaint.setColor(mForceColor);

        float thickness = mStroke.mThickness;

        if (mForceThickness != -1)
            thickness = mForceThickness;
        // Uniform width from the full-force factor; the width uses scale × n_scale while positions
        // go through getX/getY with scale and the offsets only.
        float p0 = getPressureFactor(255);
        linePaint.setStrokeWidth(getScaledPenThickness(thickness, scale*n_scale)*p0);

        mDrawPath.reset();
        mDrawPath.moveTo(s.mid.get(0).getX(scale, xOff), s.mid.get(0).getY(scale, yOff));
        for (int i = 0; i < s.mid.size() - 1; i++) {
            mDrawPath.cubicTo(
                    s.mid.get(i).getOutX(scale, xOff), s.mid.get(i).getOutY(scale, yOff),
                    s.mid.get(i + 1).getInX(scale, xOff), s.mid.get(i + 1).getInY(scale, yOff),
                    s.mid.get(i + 1).getX(scale, xOff), s.mid.get(i + 1).getY(scale, yOff)
            );
        }
        canvas.drawPath(mDrawPath, linePaint);
    }

    /**
     * Filled variable-width renderer from raw points. Builds one closed shape per span between
     * consecutive point midpoints, each drawn on its own: two side curves offset half a width
     * either way, joined by end curves whose controls reach half a width past the ends to round
     * them. Reads mFP, so s must be the stroke bound by setStroke for the indices to line up.
     */
    public void redrawFountainPen(Canvas canvas,
                                  float scale, float xOff, float yOff, NNStroke s, Paint fountainPaint,
                                  long created_time_cutoff) {
        if (s == null || s.isDelete)
            return;
        if (s.dot_count < 2)
            return;
        if (canvas == null)
            return;

        if (mForceColor != -1)
            fountainPaint.setColor(mForceColor);

        float thick0 = s.mThickness;
        if (mForceThickness != -1)
            thick0 = mForceThickness;
        float thickness = getScaledPenThickness(thick0, scale);

        float x0 = s.mX[0] * scale + xOff + 0.1f;
        float y0 = s.mY[0] * scale + yOff;
        float p0 = mFP[0];
        float x1 = s.mX[1] * scale + xOff + 0.1f;
        float y1 = s.mY[1] * scale + yOff;
        float p1 = mFP[1];
        float m, q, r;
        int size_cutoff;

        q = (x1 - x0);
        r = (y1 - y0);
        // The 0.0001 term keeps m above zero when two points coincide, so the divisions stay
        // finite; doubling m makes each offset half of thickness × pressure. Example: a segment of
        // length L along +x gives tanX ≈ thickness·p0/2, tanY = 0, norY = -tanX, so the sides
        // start at y0 minus and plus thickness·p0/2.
        m = (float) Math.sqrt(q * q + r * r + 0.0001f) * 2;
        // tangent offset is (tanX, tanY); normal offset is (tanY, norY)
        float tanX = q / m * thickness * p0;
        float tanY = r / m * thickness * p0;
        float norY = -tanX;

        // Otherwise only the leading points stamped at or before the cutoff are drawn, and fewer
        // than two of them draws nothing.
        if (created_time_cutoff == 0) {
            size_cutoff = s.dot_count;
        } else {
            int cursor = 0;
            for (int i = 0; i < s.dot_count; i++) {
                if (s.mTS[i] > created_time_cutoff) {
                    break;
                }
                cursor++;
            }
            if (cursor < 2)
                return;
            size_cutoff = cursor;
        }
        // Runs only when at least four points are drawn; each pass goes from x0 through control x1
        // to the midpoint between x1 and x2, with the end width taken from the averaged pressure
        // dp.
        for (int i = 2; i < size_cutoff - 1; ++i) {
            float x2 = s.mX[i] * scale + xOff + 0.1f;
            float y2 = s.mY[i] * scale + yOff;
            float p2 = mFP[i];

            float dx = (x1 + x2) / 2;
            float dy = (y1 + y2) / 2;
            float dp = (p1 + p2) / 2;
            // q and r point backward from the midpoint toward x1, so nextTan is a backward
            // direction; the end cap and the hand-over below depend on that sign.
            q = (x1 - dx);
            r = (y1 - dy);
            m = (float) Math.sqrt(q * q + r * r + 0.0001f) * 2;

            float nextTanX = q / m * thickness * dp;
            float nextTanY = r / m * thickness * dp;
            float nextNorX = -nextTanY;

            mDrawPath.rewind();

            float sx = x0 + tanY;
            float sy = y0 + norY;
            mDrawPath.moveTo(sx, sy);
            float ax = dx + nextNorX;
            float ay = dy + nextTanX;
            mDrawPath.cubicTo(x1 + tanY, y1 + norY, x1 + nextNorX, y1 + nextTanX, ax, ay);
            float bx = dx - nextNorX;
            float by = dy - nextTanX;
            mDrawPath.cubicTo(ax - nextTanX, ay - nextTanY, bx - nextTanX, by - nextTanY, bx, by);
            float ex = x0 - tanY;
            float ey = y0 - norY;
            mDrawPath.cubicTo(x1 - nextNorX, y1 - nextTanX, x1 - tanY, y1 - norY, ex, ey);
            mDrawPath.cubicTo(ex - tanX, ey - tanY, sx - tanX, sy - tanY, sx, sy);

            canvas.drawPath(mDrawPath, fountainPaint);

            // The end of this piece becomes the start of the next: negating nextTanX and reusing
            // nextNorX, which is already the negated nextTanY, turns the backward direction
            // forward, and norY is set to match, so the next piece's sides begin where this one's
            // ended.
            tanX = -nextTanX;
            norY = nextTanX;
            tanY = nextNorX;
            x0 = dx;
            y0 = dy;
            x1 = x2;
            y1 = y2;
            p1 = p2;
        }

        // Draw last point
        int last = size_cutoff - 1;
        float x2 = s.mX[last] * scale + xOff + 0.1f;
        float y2 = s.mY[last] * scale + yOff;
        float p2 = mFP[last];
        q = (x1 - x2);
        r = (y1 - y2);
        m = (float) Math.sqrt(q * q + r * r + 0.0001f) * 2;
        float lastTanX = q / m * thickness * p2;
        float lastTanY = r / m * thickness * p2;
        float lastNorX = -lastTanY;

        mDrawPath.rewind();

        float sx = x0 + tanY;
        float sy = y0 + norY;
        mDrawPath.moveTo(sx, sy);
        float ax = x2 + lastNorX;
        float ay = y2 + lastTanX;
        mDrawPath.cubicTo(x1 + tanY, y1 + norY, x1 + lastNorX, y1 + lastTanX, ax, ay);
        float bx = x2 - lastNorX;
        float by = y2 - lastTanX;
        mDrawPath.cubicTo(ax - lastTanX, ay - lastTanY, bx - lastTanX, by - lastTanY, bx, by);
        float ex = x0 - tanY;
        float ey = y0 - norY;
        mDrawPath.cubicTo(x1 - lastNorX, y1 - lastTanX, x1 - tanY, y1 - norY, ex, ey);
        mDrawPath.cubicTo(ex - tanX, ey - tanY, sx - tanX, sy - tanY, sx, sy);

        canvas.drawPath(mDrawPath, fountainPaint);
    }

    /**
     * Filled renderer for normal strokes of three or more points, built from the left and right
     * outline lists, where right needs at least as many entries as left. Combines a disc at each
     * end with one closed patch per span between consecutive outline pairs, then fills the whole
     * path in one draw.
     */
    public void redrawFountainPenWithNewRenderer(Canvas canvas, float scale, float n_scale, float xOff, float yOff, NNStroke s, Paint fountainPaint,
                                                 long created_time_cutoff) {
        if (s == null || s.isDelete)
            return;
        if (s.dot_count < 2)
            return;
        if (canvas == null)
            return;
        if(s.left.size() < 1)
            return;

        NLog.d("redrawFountainPenWithNewRenderer scale="+scale+",paperScale="+n_scale);

        if (mForceColor != -1)
            fountainPaint.setColor(mForceColor);

        final int point_count = s.left.size();

        Path path = mDrawPath;
        path.reset();
        if( (s.mid.size() == 1) ) //1개의 포인트를 그릴때.
        {
            // Positions here come from raw mX/mY at scale, not from the outline lists.
            float new_x = xOff + scale*s.mX[0], new_y= yOff+ scale*s.mY[0];
            canvas.drawLine(new_x, new_y, new_x, new_y, fountainPaint);
            return ;
        }

        // Start cap centred midway between the first left and right points, with radius half their
        // distance, so it is as wide as the stroke there.
        float d0 = s.left.get(0).getDistance(s.right.get(0), scale, xOff, yOff);
        float cx = (s.left.get(0).getX(scale, xOff) + s.right.get(0).getX(scale, xOff)) /2;
        float cy = (s.left.get(0).getY(scale, yOff) + s.right.get(0).getY(scale, yOff)) /2;
        path.addCircle(cx, cy, d0*0.5f, Path.Direction.CW);

        // Each patch runs along the left edge from i to i+1, across to right i+1, back along the
        // right edge with that side's handles reversed, then across to left i, closing a band
        // between the edges.
        for (int i = 0; i < point_count-1; i++) {

            path.moveTo(s.left.get(i).getX(scale, xOff), s.left.get(i).getY(scale, yOff));

            path.cubicTo( s.left.get(i).getOutX(scale, xOff), s.left.get(i).getOutY(scale, yOff),
                    s.left.get(i + 1).getInX(scale, xOff), s.left.get(i + 1).getInY(scale, yOff),
                    s.left.get(i + 1).getX(scale, xOff), s.left.get(i + 1).getY(scale, yOff));

            path.lineTo(s.right.get(i + 1).getX(scale, xOff), s.right.get(i + 1).getY(scale, yOff));

            path.cubicTo( s.right.get(i + 1).getInX(scale, xOff), s.right.get(i + 1).getInY(scale, yOff),
                    s.right.get(i).getOutX(scale, xOff), s.right.get(i).getOutY(scale, yOff),
                    s.right.get(i).getX(scale, xOff), s.right.get(i).getY(scale, yOff));
            path.lineTo(s.left.get(i).getX(scale, xOff), s.left.get(i).getY(scale, yOff));
        }

        // End cap, built like the start cap from the last outline pair.
        d0 = s.left.get(point_count-1).getDistance(s.right.get(point_count-1), scale, xOff, yOff);
        cx = (s.left.get(point_count-1).getX(scale, xOff) + s.right.get(point_count-1).getX(scale, xOff)) /2;
        cy = (s.left.get(point_count-1).getY(scale, yOff) + s.right.get(point_count-1).getY(scale, yOff)) /2;
        path.addCircle(cx, cy, d0*0.5f, Path.Direction.CW);

        canvas.drawPath(path, fountainPaint);
    }

    /**
     * Eraser renderer that works like redrawWriteStroke but on mNewX/mNewY scaled by scale ×
     * n_scale, drawn with the paint passed in, which redrawStroke supplies as the clearing paint.
     * Needs at least two points.
     */
    public void redrawEraserStroke(Canvas canvas, float scale, float n_scale, float xOff, float yOff, Paint paint, int extra_thick, long created_time_cutoff) {
        if (this.mStroke == null)
            return;
        if (this.mStroke.isDelete)
            return;
        if (this.mStroke.dot_count < 2)
            return;
        if (canvas == null)
            return;

        NNStroke s = mStroke;
        float unit_scale = n_scale * scale;
        Path path = new Path();

        for (int i = 0; i < s.dot_count; i++) {
            if (i == 0) {
                path.reset();
                path.moveTo(xOff + s.mNewX[i] * unit_scale, yOff + s.mNewY[i] * unit_scale);
            } else {

                path.quadTo(xOff + s.mNewX[i - 1] * unit_scale, yOff + s.mNewY[i - 1] * unit_scale,
                        xOff + (s.mNewX[i - 1] + s.mNewX[i]) / 2f * unit_scale,
                        yOff + (s.mNewY[i - 1] + s.mNewY[i]) / 2f * unit_scale);

                if (i == s.dot_count - 1) {
                    path.lineTo(xOff + s.mNewX[i - 1] * unit_scale, yOff
                            + s.mNewY[i - 1] * unit_scale);
                } else if (created_time_cutoff == 0) {

                } else if (s.mTS[i] > created_time_cutoff) {
                    path.lineTo(xOff + s.mNewX[i - 1] * unit_scale, yOff
                            + s.mNewY[i - 1] * unit_scale);
                    break;// end draw.
                }
            }
        }
        // With extra_thick zero the paint takes the stroke's colour, otherwise the caller's colour
        // is kept; a forced colour wins either way. extra_thick is added to the width unscaled.
        if (extra_thick == 0) {
            paint.setColor(s.mColor);
        }

        if (mForceColor != -1)
            paint.setColor(mForceColor);

        float thick0 = mStroke.mThickness;
        if (mForceThickness != -1)
            thick0 = mForceThickness;

        float scaled_pen_thickness = getScaledPenThickness(thick0, unit_scale);

        float p0 = getPressureFactor(255);
        float use_thickness = scaled_pen_thickness * p0;
        NLog.d("redrawWriteStroke scale=" + unit_scale + "s.mThickness=" + s.mThickness + "t_scale=" + scale + "scaled_pen_thickness=" + scaled_pen_thickness + "scaled_pen_thickness * p0=" + use_thickness + ",mForceColor=" + mForceColor + ",mForceThickness=" + mForceThickness);
        paint.setStrokeWidth(use_thickness + extra_thick);
        canvas.drawPath(path, paint);

        // Round caps at the first and last point with diameter equal to the width without
        // extra_thick. Only strokes whose type is exactly STROKE_TYPE_ERASER get them; other types
        // routed here by redrawStroke do not.
        if ((s.type == GlobalValue.STROKE_TYPE_ERASER)) { // eraser
            if (s.dot_count > 0) {
                canvas.drawCircle(xOff + s.mNewX[0] * unit_scale, yOff
                                + s.mNewY[0] * unit_scale, use_thickness / 2,
                        mEraserCirclePaint);
            }
            if (s.dot_count > 1) {
                canvas.drawCircle(xOff
                                + s.mNewX[s.dot_count - 1] * unit_scale, yOff
                                + s.mNewY[s.dot_count - 1] * unit_scale,
                        use_thickness / 2, mEraserCirclePaint);
            }
        }
    }

    /**
     * Stroked renderer on raw mX/mY with the same quadratic midpoint smoothing and time cutoff as
     * redrawWithLine, but scaled by scale × n_scale and with a uniform full-force width plus
     * extra_thick.
     */
    public void redrawWriteStroke(Canvas canvas, float scale, float n_scale,
                                  float xOff, float yOff, Paint paint, int extra_thick, long created_time_cutoff) {
        if (this.mStroke == null)
            return;
        if (this.mStroke.isDelete)
            return;
        if (this.mStroke.dot_count < 2)
            return;
        if (canvas == null)
            return;

        NNStroke s = mStroke;
        float unit_scale = n_scale * scale;
        Path path = new Path();

        for (int i = 0; i < s.dot_count; i++) {
            if (i == 0) {
                path.reset();
                path.moveTo(xOff + s.mX[i] * unit_scale, yOff + s.mY[i] * unit_scale);
            } else {

                path.quadTo(xOff + s.mX[i - 1] * unit_scale, yOff
                                + s.mY[i - 1] * unit_scale,
                        xOff + (s.mX[i - 1] + s.mX[i]) / 2f * unit_scale, yOff
                                + (s.mY[i - 1] + s.mY[i]) / 2f * unit_scale);

                if (i == s.dot_count - 1) {
                    path.lineTo(xOff + s.mX[i - 1] * unit_scale, yOff
                            + s.mY[i - 1] * unit_scale);
                } else if (created_time_cutoff == 0) {

                } else if (s.mTS[i] > created_time_cutoff) {
                    path.lineTo(xOff + s.mX[i - 1] * unit_scale, yOff
                            + s.mY[i - 1] * unit_scale);
                    break;// end draw.
                }
            }
        }
        if (extra_thick == 0) {
            paint.setColor(s.mColor);
        }

        if (mForceColor != -1)
            paint.setColor(mForceColor);
        float thick0 = mStroke.mThickness;
        if (mForceThickness != -1)
            thick0 = mForceThickness;

        float scaled_pen_thickness = getScaledPenThickness(thick0, unit_scale);

        float p0 = getPressureFactor(255);
        float use_thickness = scaled_pen_thickness * p0;
        NLog.d("redrawWriteStroke scale=" + unit_scale + "s.mThickness="
                + s.mThickness + "t_scale=" + scale + "scaled_pen_thickness="
                + scaled_pen_thickness + "scaled_pen_thickness * p0=" + use_thickness + ","
                + "mForceColor=" + mForceColor + ",mForceThickness=" + mForceThickness);
        paint.setStrokeWidth(use_thickness
                + extra_thick);
        canvas.drawPath(path, paint);

        // Cap radius is half of use_thickness, so the caps match the line width when extra_thick
        // is zero.
        if ((s.type == GlobalValue.STROKE_TYPE_ERASER)) { // eraser
            if (s.dot_count > 0) {
                canvas.drawCircle(xOff + s.mX[0] * unit_scale, yOff
                                + s.mY[0] * unit_scale, use_thickness / 2,
                        mEraserCirclePaint);
            }
            if (s.dot_count > 1) {
                canvas.drawCircle(xOff
                                + s.mX[s.dot_count - 1] * unit_scale, yOff
                                + s.mY[s.dot_count - 1] * unit_scale,
                        use_thickness / 2, mEraserCirclePaint);
            }
        }
    }

    /**
     * Used for highlights: strokes the precomputed mid curve with cubic segments like the
     * short-stroke line renderer, but with the caller's paint and an added extra_thick. The guard
     * checks dot_count, not mid, so mid must hold at least one point; with exactly one, the path
     * holds only a moveTo.
     */
    public void redrawWriteStrokeWithNewRenderer(Canvas canvas, float scale, float n_scale,
                                                 float xOff, float yOff, Paint paint, int extra_thick, long created_time_cutoff) {
        if (this.mStroke == null)
            return;
        if (this.mStroke.isDelete)
            return;
        if (this.mStroke.dot_count < 2)
            return;
        if (canvas == null)
            return;

        NNStroke s = mStroke;
        float unit_scale = n_scale * scale;

        mDrawPath.reset();

        mDrawPath.moveTo(s.mid.get(0).getX(scale, xOff), s.mid.get(0).getY(scale, yOff));
        for (int i = 0; i < s.mid.size() - 1; i++) {
            mDrawPath.cubicTo(
                    s.mid.get(i).getOutX(scale, xOff), s.mid.get(i).getOutY(scale, yOff),
                    s.mid.get(i + 1).getInX(scale, xOff), s.mid.get(i + 1).getInY(scale, yOff),
                    s.mid.get(i + 1).getX(scale, xOff), s.mid.get(i + 1).getY(scale, yOff)
            );
        }
        if (extra_thick == 0) {
            paint.setColor(s.mColor);
        }

        if (mForceColor != -1)
            paint.setColor(mForceColor);
        float thick0 = mStroke.mThickness;
        if (mForceThickness != -1)
            thick0 = mForceThickness;

        // Width scales by scale × n_scale, while the path positions above use scale alone.
        float scaled_pen_thickness = getScaledPenThickness(thick0, unit_scale);

        float p0 = getPressureFactor(255);
        float use_thickness = scaled_pen_thickness * p0;
        NLog.d("redrawHighlight scale=" + unit_scale + "s.mThickness="
                + s.mThickness + "t_scale=" + scale + "scaled_pen_thickness="
                + scaled_pen_thickness + "scaled_pen_thickness * p0=" + use_thickness + ","
                + "mForceColor=" + mForceColor + ",mForceThickness=" + mForceThickness);
        paint.setStrokeWidth(use_thickness
                + extra_thick);
        canvas.drawPath(mDrawPath, paint);

    }
}
