/*
 * A custom Android view shows a page bitmap held by a DrawablePage, lets the user pan, pinch-zoom
 * and double-tap-zoom it, and forwards pen stroke and page-loading calls to that page. Touch
 * events record where fingers started and where they are now, and set m_Mode. While a gesture is
 * live, onDraw stretches and shifts the page's zoom bitmap from those positions. When the gesture
 * ends, the page's m_scale and m_offsetX/Y are committed, mZoomOffsetX0/Y0 are recomputed from
 * them, and the page is asked to redraw its frame buffer. init must run before any touch, size
 * change or draw, since those use m_page and mDetector without a null check. moveToActiveArea
 * animates a recentering through mAniHandler, and stroke calls pass isDraw=false while that
 * animation runs.
 */
package kr.dravevel.papertube.renderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import androidx.core.view.GestureDetectorCompat;

import java.util.LinkedList;

import kr.dravevel.papertube.util.Constants;
import kr.dravevel.papertube.util.PrefHelper;
import kr.dravevel.sdk.util.NLog;

/**
 * Implements the page's size-change callback so that mZoomOffsetX0/Y0 are recomputed whenever the
 * page reports a new size.
 */
public class DrawableView extends View implements DrawablePage.onViewSizeChangeListener {
    /**
     * Main-looper handler for the animated move; each ANI_DRAW message carries the per-frame step
     * in arg1/arg2 and reposts itself until the frame count is reached.
     */
    private Handler mAniHandler;
    /**
     * True while this view owns the current gesture: a one-finger pan that starts while zoomed in,
     * or a pinch. onTouchSlidingView hands this flag back to the container.
     */
    public boolean m_bCatchTouchEvent;
    /**
     * invalidateTime is stamped when a REFRESH draw happens; invalidateDelay measures the time
     * since then from currTime.
     */
    long currTime;
    long invalidateTime;
    Handler mCurrentDrawHandler;
    /**
     * Chooses how onDraw maps the page bitmap: ZOOM and MOVE preview a live gesture, REFRESH draws
     * m_bitmap one to one, ANI_MOVE draws the animated offset, and NONE and SWIPE use the default
     * branch.
     */
    public enum RendererMode {NONE, MOVE, ZOOM, SWIPE, REFRESH, ANI_MOVE};
    /**
     * FIT_WIDTH selects the page's setScaleViewFit and FIT_HEIGHT selects setScaleViewFull, both
     * in init and in setViewFit/setViewFull.
     */
    public enum ZoomFitType {
        FIT_WIDTH,
        FIT_HEIGHT
    }
    /**
     * A pinch that ends below this scale resets scale and offset, and setScale clamps to it.
     */
    public final float MIN_SCALE = 1.0f;

    public RendererMode m_Mode = RendererMode.NONE;
    /**
     * Read in onDraw: when m_Mode is REFRESH and this holds MOVE, ZOOM or SWIPE, that earlier mode
     * is put back for the draw.
     */
    public RendererMode m_prevMode = RendererMode.NONE;
    public DrawableViewGestureListener listener;
    public DrawablePage m_page  = null;

    public boolean isUseTouchEvent = true;

    /**
     * Negated page offset measured from the scaled origin, -(m_offsetX - m_offsetXorigin *
     * m_scale). For example, offset -300, origin 20 and scale 2 give 340. Every place that changes
     * scale or offset recomputes it, and onDraw uses it to place m_bitmap_zoom.
     */
    public float mZoomOffsetX0 = 0.0f;
    public float mZoomOffsetY0 = 0.0f;

    /**
     * Offset shown during ANI_MOVE. It starts at the old mZoomOffsetX0/Y0 and is lowered by the
     * message step each frame toward the new value.
     */
    public float aniZoomOffsetX0 = 0.0f;
    public float aniZoomOffsetY0 = 0.0f;
    public float startOldX1, startOldY1, startNewX1, startOldX2, startOldY2, startNewX2;
    /**
     * Packed ARGB that onDraw splits into channels. The default 0xffffff has a zero alpha byte, so
     * its fill draws nothing visible until setBackgroundColor is called.
     */
    private int backgroundColor = 0xffffff;
    /**
     * old* hold where the fingers were when the pan or pinch began, and new* hold where they are
     * now. Finger 1 drives a pan and both fingers drive a pinch. The difference between them is
     * the live transform that onDraw previews.
     */
    public float oldX1, oldY1, newX1, newY1,  oldX2, oldY2, newX2,  newY2 ;
    /**
     * moveToActiveArea sets all four to zero, so the ANI_MOVE branch of onDraw passes a zero move
     * to getBoundFitOffset.
     */
    public float aniStartX1, aniStartY1, aniX1, aniY1 ;

    /**
     * Destination and source rectangles for drawBitmap, reused on every draw instead of allocated
     * per frame.
     */
    public final RectF mRectF = new RectF();
    public final Rect mRect = new Rect();

    private final int ANI_DRAW = 0;
    private final int ANI_STOP = 1;

    /**
     * Frames are posted ANI_MOVE_TIME ms apart. After ANI_FRAME steps, the next message ends the
     * animation, so one move takes roughly 15 × 20 = 300 ms.
     */
    private final int ANI_MOVE_TIME = 20;
    private final int ANI_FRAME = 15;
    /**
     * Nonzero while an animation runs. This makes the stroke methods pass isDraw=false and keeps
     * moveToActiveArea from starting a second animation.
     */
    public int aniCount = 0;
    private ZoomFitType zoomFitType = ZoomFitType.FIT_WIDTH;
    /**
     * Created in init and set to null by clear. onTouchEvent feeds it first, before any other
     * check.
     */
    public GestureDetectorCompat mDetector;
    /**
     * Toggles zoom on a double tap and reports a confirmed single tap to the gesture listener.
     */
    private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // At or above the maximum scale, a double tap zooms all the way back out; otherwise it
            // zooms in around the tap point.
            if(m_page.m_scale >= Constants.RENDER_VIEW_SCALE_MAX) {
                mZoomOffsetX0 = 0;
                mZoomOffsetY0 = 0;
                m_page.resetScaleAndOffset();
                m_Mode = RendererMode.NONE;
            } else {
                float tapX = e.getX();
                float tapY = e.getY();

                // Two-step zoom: from below 2.5 it goes to 2.5, and from 2.5 up to just under the
                // maximum it goes to the maximum.
                float max_scale = 2.5f;
                if(m_page.m_scale >= 2.5f)
                    max_scale = Constants.RENDER_VIEW_SCALE_MAX;

                float scale0 = m_page.m_scale;
                // Converts the tap into an unscaled page coordinate, doc = (tap - offset) / scale.
                // For example, offset -100, tap 300 and scale 1 give left0 = -400 and docX0 = 400.
                float left0 = (m_page.m_offsetX - tapX);
                float top0 = (m_page.m_offsetY - tapY);
                float docX0 = - left0 / scale0 ;
                float docY0 = - top0 / scale0 ;

                m_page.m_scale = max_scale;
                // Places that page point at the view center: offset = width/2 - doc * scale. With
                // width 1000, doc 400 and scale 2.5, the offset is 500 - 1000 = -500.
                m_page.m_offsetX = getWidth() / 2 - docX0 * m_page.m_scale;
                m_page.m_offsetY = getHeight() / 2 - docY0  * m_page.m_scale;

                // Keeps the draw offset in step with the new scale and offset, so onDraw's default
                // branch shows the zoomed position at once.
                mZoomOffsetX0 = - (m_page.m_offsetX - m_page.m_offsetXorigin * m_page.m_scale);
                mZoomOffsetY0 = - (m_page.m_offsetY - m_page.m_offsetYorigin * m_page.m_scale);
            }
            // The frame buffer is rebuilt 100 ms later on the main looper, at the new scale.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Stuff that updates the UI
                    m_page.RedrawFrameBuffer(true);
                }
            }, 100);
            // SimpleOnGestureListener's default returns false here.
            return super.onDoubleTap(e);
        }
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // The tap is consumed only when a gesture listener is set.
            if(listener != null) {
                listener.onCatchSingleTab();
                return true;
            }
            return super.onSingleTapConfirmed(e);
        }

    }
    public float getViewScale() {
        // Before init or after clear, the getters report identity values (scale 1, offset 0)
        // instead of reading the page.
        if(m_page == null)
            return 1.0f;
        return m_page.m_scale;
    }
    public float getViewOffsetX() {
        if(m_page == null)
            return 0.0f;
        return m_page.m_offsetX;
    }

    public float getViewOffsetY() {
        if(m_page == null)
            return 0.0f;
        return m_page.m_offsetY;
    }

    /**
     * Clamps a proposed pan delta so the scaled page stays within the view, and returns the
     * corrected delta rather than an absolute offset. Passing (0, 0) returns the correction that
     * pulls the current offset back into range. For example, with view width 1000 and page width
     * 2000 the allowed offsets are -1000 to 0, so from -900 a delta of -300 becomes -100.
     */
    public PointF getBoundFitOffset(float offset_x, float offset_y) {
        float moveLeft = m_page.m_offsetX;
        float moveTop = m_page.m_offsetY;
        int viewWidth = getWidth();
        int viewHeight = getHeight();

        float view_max_x_offset = 0;
        float view_max_y_offset = 0;
        float view_min_x_offset = 0;
        float view_min_y_offset = 0;

        // Displayed page width: paper width × zoom scale × paper scale.
        float bitmapWidth = m_page.m_papercode_width * m_page.m_scale * m_page.m_paperscale;
        // A page narrower than the view gets equal min and max at the centered position, so any
        // delta snaps it to center. For example, view 1000 and page 600 give an offset of 200.
        if (bitmapWidth  < viewWidth) {
            view_min_x_offset = (viewWidth - bitmapWidth) / 2;
            view_max_x_offset = view_min_x_offset;
        } else {
            view_max_x_offset = 0;
            view_min_x_offset = -1 * bitmapWidth + viewWidth;
        }

        if(moveLeft + offset_x > view_max_x_offset) {
            offset_x = view_max_x_offset - moveLeft;
        } else if(moveLeft + offset_x < view_min_x_offset) {
            offset_x = view_min_x_offset - moveLeft;
        }

        float bitmapHeight = m_page.m_papercode_height * m_page.m_scale * m_page.m_paperscale;
        // The same rule applies vertically: center the page when it is shorter than the view,
        // otherwise keep its top edge at or above 0 and its bottom edge at or below the view's
        // bottom.
        if (bitmapHeight  < viewHeight) {
            view_min_y_offset = (viewHeight - bitmapHeight) / 2;
            view_max_y_offset= view_min_y_offset;
        } else {
            view_max_y_offset = 0;
            view_min_y_offset = (-1 * bitmapHeight + viewHeight );
        }


        if(moveTop + offset_y > view_max_y_offset) {
            offset_y = view_max_y_offset - moveTop;
        } else if(moveTop + offset_y < view_min_y_offset) {
            offset_y = view_min_y_offset - moveTop;
        }

        return new PointF(offset_x, offset_y);
    }
    // just copy first frame to second frame
    protected void copy1stFrameTo2ndFrame() {
        // Paints m_page.m_bitmap into m_page.m_canvas. It is scaled about the pinch midpoints in
        // ZOOM, shifted by finger 1's delta in MOVE, and left unmoved otherwise. A zero-width
        // bitmap means there is nothing to copy.
        if (m_page.m_bitmap.getWidth() == 0)
            return ;

        Canvas canvas = m_page.m_canvas;

        if (m_Mode == RendererMode.ZOOM) {
            // Filled first so that areas the moved bitmap no longer covers do not keep their old
            // pixels.
            canvas.drawARGB(0xff, 0xe0, 0xe0, 0xe0);

            int width = canvas.getWidth();
            int height = canvas.getHeight();

            float scaleNew = pinchZoomScaleFactor();

            float avgOldX = (oldX1 + oldX2) / 2;
            float avgOldY = (oldY1 + oldY2) / 2;

            float avgNewX = (newX1 + newX2) / 2;
            float avgNewY = (newY1 + newY2) / 2;

            // Destination origin = newMid - factor × oldMid, and size = factor × canvas, so the
            // pixel under the old midpoint lands under the new one. For example, factor 2, oldMid
            // 100 and newMid 150 give left = -50.
            float scaled_screen_left = (avgNewX + scaleNew * (-1 * avgOldX) );
            float scaled_screen_top = (avgNewY + scaleNew * (-1 * avgOldY));
            float scaled_screen_right = scaleNew * width;
            float scaled_screen_bottom = scaleNew * height;

            mRectF.set(scaled_screen_left, scaled_screen_top, scaled_screen_left + scaled_screen_right, scaled_screen_top + scaled_screen_bottom);
            mRect.set(0, 0, canvas.getWidth(), canvas.getHeight());

            // The page's back-buffer lock guards every read of its bitmaps in this view.
            synchronized (m_page.mLockBackBuffer) {
                canvas.drawBitmap(m_page.m_bitmap, mRect, mRectF, null);
            }

        } else if (m_Mode == RendererMode.MOVE) {
            canvas.drawARGB(0xff, 0xe0, 0xe0, 0xe0);

            float moveX = newX1 - oldX1;
            float moveY = newY1 - oldY1;

            synchronized (m_page.mLockBackBuffer) {
                canvas.drawBitmap(m_page.m_bitmap, moveX , moveY, null);
            }

        } else {
            synchronized (m_page.mLockBackBuffer) {
                canvas.drawBitmap(m_page.m_bitmap, 0.0f, 0.0f, null);
            }
            m_bWaitFor2ndBufferReady = false;
        }
    }

    public DrawableView(Context context) {
        super(context);
        m_Mode = RendererMode.NONE;
        // Each ANI_DRAW message subtracts arg1/arg2 from aniZoomOffsetX0/Y0, invalidates, counts a
        // frame and reposts itself after ANI_MOVE_TIME ms. Once aniCount reaches ANI_FRAME, it
        // resets the count and asks the page to redraw.
        mAniHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if(msg.what == ANI_DRAW) {
                    if(aniCount >= ANI_FRAME) {
                        aniCount = 0;
                        // REFRESH is chosen only when the page reports its second buffer ready;
                        // otherwise m_Mode stays ANI_MOVE.
                        if(m_page.m_b2ndBufferReady) {
                            m_Mode = RendererMode.REFRESH;
                        }
                        m_page.RedrawFrameBuffer(true);
                    } else {
                        m_Mode = RendererMode.ANI_MOVE;
                        aniZoomOffsetX0 -= msg.arg1;
                        aniZoomOffsetY0 -= msg.arg2;
                        invalidate();
                        NLog.d("moveToActiveArea aniX1="+aniX1+",aniY1="+aniY1
                        +"aniZoomOffsetX0="+aniZoomOffsetX0+"aniZoomOffsetY0="+aniZoomOffsetY0+"mZoomOffsetX0="+mZoomOffsetX0+"mZoomOffsetY0"+mZoomOffsetY0);
                        aniCount++;
                        // A new Message is built because the Looper recycles the handled one after
                        // handleMessage returns.
                        Message m = new Message();
                        m.what = ANI_DRAW;
                        m.arg1 = msg.arg1;
                        m.arg2 = msg.arg2;
                        mAniHandler.sendMessageDelayed(m, ANI_MOVE_TIME);
                    }
                }
            }
        };

        mCurrentDrawHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
            }
        };
        m_Mode = RendererMode.NONE;
    }

    public DrawableView(Context context, AttributeSet attrs, int defStyleAttr) {
        // Same setup as the one-argument constructor; the two-argument constructor used for layout
        // inflation delegates here.
        super(context, attrs, defStyleAttr);
        m_Mode = RendererMode.NONE;
        mAniHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if(msg.what == ANI_DRAW) {
                    if(aniCount >= ANI_FRAME) {
                        aniCount = 0;
                        if(m_page.m_b2ndBufferReady) {
                            m_Mode = RendererMode.REFRESH;
                        }
                        m_page.RedrawFrameBuffer(true);
                    } else {
                        m_Mode = RendererMode.ANI_MOVE;
                        aniZoomOffsetX0 -= msg.arg1;
                        aniZoomOffsetY0 -= msg.arg2;
                        invalidate();
                        NLog.d("moveToActiveArea aniX1="+aniX1+",aniY1="+aniY1
                        +"aniZoomOffsetX0="+aniZoomOffsetX0+"aniZoomOffsetY0="+aniZoomOffsetY0+"mZoomOffsetX0="+mZoomOffsetX0+"mZoomOffsetY0"+mZoomOffsetY0);
                        aniCount++;
                        Message m = new Message();
                        m.what = ANI_DRAW;
                        m.arg1 = msg.arg1;
                        m.arg2 = msg.arg2;
                        mAniHandler.sendMessageDelayed(m, ANI_MOVE_TIME);
                    }
                }
            }
        };

        mCurrentDrawHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
            }
        };
        m_Mode = RendererMode.NONE;
    }
    private Path mClipPath = new Path();
    /**
     * Throttles redraws against the last REFRESH draw. If more than 20 ms have passed, it drops
     * pending message 0 and invalidates now. Otherwise it posts message 0 to mCurrentDrawHandler
     * after 30 minus the elapsed time, for example 25 ms when 5 ms have passed, and does not
     * invalidate.
     */
    public void invalidateDelay() {
        currTime = System.currentTimeMillis();
        if(currTime - invalidateTime > 20) {
            mCurrentDrawHandler.removeMessages(0);
            invalidate();
        } else {
            mCurrentDrawHandler.sendEmptyMessageDelayed(0, 30 - (currTime - invalidateTime));
        }
    }
    public DrawableView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        m_Mode = RendererMode.NONE;
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        NLog.d("onLayout changed="+changed+",left="+left+"top="+top+"right="+right+"bottom="+bottom);
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Creates and wires the DrawablePage, applies the fit type and builds the gesture detector.
     * This must happen before the view is measured, drawn or touched.
     */
    public void init(DrawablePage.DrawablePageListener listener,  DrawableViewGestureListener gesturelistener, ZoomFitType zoomFitType) {
        this.m_page = new DrawablePage(getContext());
        this.m_page.bindView(this);
        this.m_page.setDrawablePageListener(listener);
        this.m_page.setViewSizeChangeListener(this);
        this.zoomFitType = zoomFitType;
        if (zoomFitType == ZoomFitType.FIT_WIDTH)
            this.m_page.setScaleViewFit();
        else
            this.m_page.setScaleViewFull();
        this.listener = gesturelistener;
        mDetector = new GestureDetectorCompat(getContext(), new MyGestureListener(), new Handler(Looper.getMainLooper()));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        NLog.d("DrawableView onMeasure widthMeasureSpec="+widthMeasureSpec+"heightMeasureSpec="+heightMeasureSpec);
    }

    /**
     * Tears down the page and cancels any pending animation messages. Afterwards the getters above
     * return defaults, but most other methods use m_page without a check.
     */
    public void clear(){
        if(m_page == null)
            return;

        mDetector = null;
        listener = null;
        m_page.clearAllContents();
        mAniHandler.removeCallbacksAndMessages(null);
        m_page = null;
    }

    /**
     * Notified when the gesture detector confirms a single tap.
     */
    public interface DrawableViewGestureListener{
        void onCatchSingleTab();
    }




    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        // A nonzero size is saved to preferences as the display size. The page is told about every
        // size change, including a zero size.
        NLog.d("DrawableView onSizeChanged w="+w+";h="+h);

        if(w != 0 && h != 0) {
            PrefHelper.getInstance(getContext()).setDisplayWidth(w);
            PrefHelper.getInstance(getContext()).setDisplayHeight(h);
        }
        m_page.onViewSizeChanged(w, h, oldw, oldh, true);
    }


    public LinkedList<NNStroke> getArchivedStrokes() {
        return m_page.getArchivedStrokes();
    }

    public LinkedList<NNStroke> getNewStrokes() {
        return m_page.getNewStrokes();
    }

    public void removeStroke(NNStroke stroke) {
        m_page.removeStroke(stroke);
    }

    /**
     * Ratio of the current finger distance to the distance at pinch start. It returns 1 when the
     * fingers started under 10 px apart or the ratio falls outside 0.1–10. For example, fingers
     * 200 apart that move to 300 apart give 1.5.
     */
    public float pinchZoomScaleFactor()
    {
        float dxOld = oldX1 - oldX2;
        float dyOld = oldY1 - oldY2;
        float dOld = (float) Math.sqrt(dxOld * dxOld + dyOld * dyOld);
        if (dOld < 10.0) {
            return 1.0f;
        }

        float dxNew = newX1 - newX2;
        float dyNew = newY1 - newY2;
        float dNew = (float) Math.sqrt(dxNew * dxNew + dyNew * dyNew);

        float factor = dNew / dOld;
        if (factor < 0.1 || factor > 10) {
            return 1.0f;
        }
        return factor;
    }
    /**
     * Stroke paint with the CLEAR transfer mode, so anything it draws erases the pixels beneath
     * it.
     */
    private Paint mMaskingPaint = new Paint() {
        {
            setAntiAlias(true);
            setFilterBitmap(true);
            setStyle(Paint.Style.STROKE);
            setStrokeWidth(100);
            setAntiAlias(true);
            setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }
    } ;
    /**
     * Changes the given bitmap in place, so the bitmap must be mutable. The 100-px stroke is
     * centered on radius min/2 + 50, so it clears a ring from the inscribed circle out to 100 px
     * beyond it. For a 400×300 bitmap, that ring runs from 150 to 250 px from the center.
     */
    public Bitmap getCircularBitmap(Bitmap bitmap) {

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        final Canvas canvas = new Canvas(bitmap);
        float radius = Math.min(width, height) / 2 + 50;
        int xPos = width / 2;
        int yPos = height / 2;
        canvas.drawCircle(xPos, yPos, radius, mMaskingPaint);
        return bitmap;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        NLog.d("hasWindowFocus"+hasWindowFocus+"Focus"+this.getWidth());
    }
    public boolean mCircularMaskUse = false;
    /**
     * Each mode has its own mapping from m_bitmap_zoom or m_bitmap to the screen. Nothing is drawn
     * while the view is hidden or either bitmap is missing or empty.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if(getVisibility() != View.VISIBLE) {
            return;
        }
        if (m_page.m_bitmap == null ) {
            return ;
        }
        if (m_page.m_bitmap.getWidth() == 0 || m_page.m_bitmap_zoom == null || m_page.m_bitmap_zoom.getWidth() == 0)
            return ;
        if(m_Mode == RendererMode.REFRESH && (m_prevMode == RendererMode.MOVE || m_prevMode == RendererMode.ZOOM
                || m_prevMode == RendererMode.SWIPE)) {
            m_Mode = m_prevMode;
        }
        NLog.d("DRAW: NeoPageView OnDraw m_Mode="+m_Mode+"mCircularMaskUse="+mCircularMaskUse
                +"getWidth()="+getWidth()+"getHeight="+getHeight());
        if(m_Mode == RendererMode.ZOOM) {
            // Splits the packed color into its channels. For example, 0xff102030 gives alpha 255,
            // red 0x10, green 0x20 and blue 0x30.
            canvas.drawARGB(backgroundColor >> 24 & 0xff, backgroundColor >> 16 & 0xff, backgroundColor >> 8 & 0xff, backgroundColor & 0xff);
            int width = canvas.getWidth();
            int height = canvas.getHeight();

            float avgOldX = (oldX1 + oldX2) / 2;
            float avgOldY = (oldY1 + oldY2) / 2;

            float avgNewX = (newX1 + newX2) / 2;
            float avgNewY = (newY1 + newY2) / 2;


            float scaleNew = pinchZoomScaleFactor();
            float scaleNew0 = m_page.m_scale * scaleNew;
            // Capped here the same way ACTION_POINTER_UP caps the scale it commits, so the preview
            // matches the result.
            if(scaleNew0 > Constants.RENDER_VIEW_SCALE_MAX) {
                scaleNew0 = Constants.RENDER_VIEW_SCALE_MAX;
            }

            // The view-sized top-left area of the zoom bitmap is drawn into a rectangle sized by
            // the total scale and shifted so the point under the old midpoint sits under the new
            // one. With scale 1, no offset, factor 2 and both midpoints at 100, left is -100 and
            // the width is twice the view's.
            float scaled_offset_x = - 1 * (avgOldX + mZoomOffsetX0) * scaleNew0 / m_page.m_scale;
            float scaled_offset_y = - 1 * (avgOldY + mZoomOffsetY0) * scaleNew0 / m_page.m_scale;


            float scaled_screen_left = (avgNewX + scaled_offset_x);
            float scaled_screen_top = (avgNewY + scaled_offset_y);
            float scaled_screen_right = 0;
            float scaled_screen_bottom = 0;

            scaled_screen_right = scaleNew0 * width;
            scaled_screen_bottom = scaleNew0 * height;

            mRectF.set(scaled_screen_left, scaled_screen_top, scaled_screen_left + scaled_screen_right, scaled_screen_top + scaled_screen_bottom);
            mRect.set(0, 0, canvas.getWidth(), canvas.getHeight());

            synchronized (m_page.mLockBackBuffer) {
                canvas.drawBitmap(m_page.m_bitmap_zoom, mRect, mRectF, null);
            }

        } else if(m_Mode == RendererMode.MOVE) {
            canvas.drawARGB(backgroundColor >> 24 & 0xff, backgroundColor >> 16 & 0xff, backgroundColor >> 8 & 0xff, backgroundColor & 0xff);
            int width = canvas.getWidth();
            int height = canvas.getHeight();

            float moveX = newX1 - oldX1;
            float moveY = newY1 - oldY1;

            // The preview uses the raw finger delta; clamping is applied when the finger lifts. A
            // zero clamped horizontal delta means the page is at its horizontal limit or the
            // finger did not move sideways, so the parent may take the swipe.
            PointF offset = getBoundFitOffset(moveX, moveY);
            if(offset.x == 0) {
                disallowParentInterceptTouchEvent(false);
            }

            // Averaging a point with itself gives the point, so these are just finger 1's
            // positions.
            float avgOldX = (oldX1 + oldX1) / 2;
            float avgOldY = (oldY1 + oldY1) / 2;

            float avgNewX = (newX1 + newX1) / 2;
            float avgNewY = (newY1 + newY1) / 2;

            float scaled_offset_x = - 1 * (avgOldX + mZoomOffsetX0);
            float scaled_offset_y = - 1 * (avgOldY + mZoomOffsetY0);

            float scaled_screen_left = (avgNewX + scaled_offset_x);
            float scaled_screen_top = (avgNewY + scaled_offset_y);
            float scaled_screen_right = m_page.m_scale * width;
            float scaled_screen_bottom = m_page.m_scale * height;
            NLog.d("DRAW: NeoPageView OnDraw MOVE left_x="+scaled_screen_left+"top_y="+scaled_screen_top);

            mRectF.set(scaled_screen_left, scaled_screen_top, scaled_screen_left + scaled_screen_right, scaled_screen_top + scaled_screen_bottom);
            mRect.set(0, 0, getWidth(), getHeight());

            synchronized (m_page.mLockBackBuffer) {
                canvas.drawBitmap(m_page.m_bitmap_zoom, mRect, mRectF, null);
            }
        } else if(m_Mode == RendererMode.REFRESH) {
            // Stamped for invalidateDelay's throttle. The finished buffer is drawn one to one,
            // with no scaling.
            invalidateTime = System.currentTimeMillis();
            synchronized (m_page.mLockBackBuffer) {
                canvas.drawBitmap(m_page.m_bitmap, 0, 0, null);
            }
            m_bWaitFor2ndBufferReady = false;
        } else if(m_Mode == RendererMode.ANI_MOVE) {
            canvas.drawARGB(backgroundColor >> 24 & 0xff, backgroundColor >> 16 & 0xff, backgroundColor >> 8 & 0xff, backgroundColor & 0xff);
            int width = canvas.getWidth();
            int height = canvas.getHeight();


            // The page is placed at the negated animated offset and sized by the current scale.
            float scaled_offset_x = aniZoomOffsetX0;
            float scaled_offset_y = aniZoomOffsetY0;

            float moveX = aniX1 - aniStartX1;
            float moveY = aniY1 - aniStartY1;
            PointF offset = getBoundFitOffset(moveX, moveY);
            if(offset.x == 0) {
                disallowParentInterceptTouchEvent(false);
            }

            float scaled_screen_left = (-1 * scaled_offset_x);
            float scaled_screen_top = (-1 * scaled_offset_y);
            float scaled_screen_right = m_page.m_scale * width;
            float scaled_screen_bottom = m_page.m_scale * height;

            NLog.d("DRAW: NeoPageView OnDraw MOVE left_x="+aniZoomOffsetX0+"top_y="+aniZoomOffsetY0);

            mRectF.set(scaled_screen_left, scaled_screen_top, scaled_screen_left + scaled_screen_right, scaled_screen_top + scaled_screen_bottom);
            mRect.set(0, 0, getWidth(), getHeight());

            synchronized (m_page.mLockBackBuffer) {
                canvas.drawBitmap(m_page.m_bitmap_zoom, mRect, mRectF, null);
            }
        } else {
            canvas.drawARGB(backgroundColor >> 24 & 0xff, backgroundColor >> 16 & 0xff, backgroundColor >> 8 & 0xff, backgroundColor & 0xff);
            int width = canvas.getWidth();
            int height = canvas.getHeight();

            // Start and end are the same point, so they cancel and the page is drawn at
            // -mZoomOffsetX0/Y0. For example, mZoomOffsetX0 = 340 gives left = -340.
            float avgOldX = (newX1 + newX1) / 2;
            float avgOldY = (newY1 + newY1) / 2;

            float avgNewX = (newX1 + newX1) / 2;
            float avgNewY = (newY1 + newY1) / 2;

            float scaled_offset_x = - 1 * (avgOldX + mZoomOffsetX0);
            float scaled_offset_y = - 1 * (avgOldY + mZoomOffsetY0);

            float scaled_screen_left = (avgNewX + scaled_offset_x);
            float scaled_screen_top = (avgNewY + scaled_offset_y);
            float scaled_screen_right = m_page.m_scale * width;
            float scaled_screen_bottom = m_page.m_scale * height;

            mRectF.set(scaled_screen_left, scaled_screen_top, scaled_screen_left + scaled_screen_right, scaled_screen_top + scaled_screen_bottom);
            mRect.set(0, 0, getWidth(), getHeight());

            synchronized (m_page.mLockBackBuffer) {
                canvas.drawBitmap(m_page.m_bitmap_zoom, mRect, mRectF, null);
            }
        }
    }

    Paint page_text_paint = new Paint();
    boolean m_bWaitFor2ndBufferReady = false;
    /**
     * Does nothing when the view has no parent.
     */
    public void disallowParentInterceptTouchEvent(boolean disallow){
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(disallow);
        }
    }

    /**
     * Lets a containing sliding view feed events here and learn whether this view claimed the
     * gesture.
     */
    public boolean onTouchSlidingView(MotionEvent event) {
        onTouchEvent(event);
        return m_bCatchTouchEvent;
    }
    /**
     * Pointer ids of the first and second tracked fingers; -1 means none.
     */
    public int fingerId1 = -1;
    public int fingerId2 = -1;
    float touchDownX = -1, touchDownY = -1;
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The detector sees every event, even when isUseTouchEvent is false, so taps and double
        // taps keep working.
        mDetector.onTouchEvent(ev);
        if(!isUseTouchEvent)
            return false;
        int action = ev.getActionMasked();
        int pointerId = -1;
        float scale = 1;
        float centerOldX = 0.0f, centerOldY = 0.0f, centerNewX = 0.0f, centerNewY = 0.0f;

        switch (action){

            case MotionEvent.ACTION_DOWN:
            {
                // Start and current positions are made equal so that onDraw's preview starts with
                // no shift.
                touchDownX = ev.getX();
                touchDownY = ev.getY();
                oldX1 = ev.getX();
                newX1 = ev.getX();
                oldY1 = ev.getY();
                newY1 = ev.getY();

                fingerId1 = ev.getPointerId(0);
                fingerId2 = -1;
                // The gesture is claimed only when zoomed in; at scale 1 the parent may intercept,
                // for example to swipe pages. The else branch does not clear m_bCatchTouchEvent.
                if(m_page.m_scale > 1) {
                    m_bCatchTouchEvent = true;
                    disallowParentInterceptTouchEvent(true);
                } else {
                    disallowParentInterceptTouchEvent(false);
                }

                // Returning true for the down event is what makes the later events of this gesture
                // arrive here.
                return true;
            }

            case MotionEvent.ACTION_POINTER_DOWN:
            {
                // A second finger is ignored without a first finger, and a third finger is ignored
                // while a pinch is already tracked.
                if(fingerId1 == -1)
                    return true;
                if(fingerId2 != -1)
                    return true;
                // The pinch starts where the first finger is now. A one-finger pan made before it
                // is kept, as ACTION_UP keeps it.
                int xindex1 = ev.findPointerIndex(fingerId1);
                // The clamped pan delta is committed to the page and the draw offset is resynced
                // before the pinch resets the reference points.
                if(m_bCatchTouchEvent) {
                    PointF offset = getBoundFitOffset(ev.getX(xindex1) - oldX1, ev.getY(xindex1) - oldY1);
                    m_page.m_offsetX += offset.x;
                    m_page.m_offsetY += offset.y;
                    mZoomOffsetX0 = - (m_page.m_offsetX - m_page.m_offsetXorigin * m_page.m_scale);
                    mZoomOffsetY0 = - (m_page.m_offsetY - m_page.m_offsetYorigin * m_page.m_scale);
                }
                oldX1 = ev.getX(xindex1);
                oldY1 = ev.getY(xindex1);
                newX1 = oldX1;
                newY1 = oldY1;
                m_bCatchTouchEvent = true;

                // getActionIndex is the index of the pointer that just went down.
                int xindex2 = ev.getActionIndex();

                oldX2 = ev.getX(xindex2);
                oldY2 = ev.getY(xindex2);
                newX2 = oldX2;
                newY2 = ev.getY(xindex2);

                fingerId2 = ev.getPointerId(xindex2);
                // onDraw previews the pinch in ZOOM mode until one of the tracked fingers lifts.
                m_Mode = RendererMode.ZOOM;

                disallowParentInterceptTouchEvent(true);

            }break;

            case MotionEvent.ACTION_MOVE:
            {
                if(fingerId1 == -1)
                    return true;
                // A single finger pans only when the gesture was claimed at ACTION_DOWN or
                // ACTION_POINTER_DOWN.
                if(fingerId2 == -1) {
                    if(m_bCatchTouchEvent) {
                        int xindex1n = ev.findPointerIndex(fingerId1);
                        // findPointerIndex returns -1 when the tracked pointer is not in this
                        // event.
                        if(xindex1n == -1)
                            return true;

                        newX1 = ev.getX(xindex1n);
                        newY1 = ev.getY(xindex1n);
                        m_Mode = RendererMode.MOVE;
                        invalidate();
                    }
                } else {

                    // During a pinch both positions are updated; m_Mode stays ZOOM from
                    // ACTION_POINTER_DOWN.
                    int xindex1n = ev.findPointerIndex(fingerId1);
                    int xindex2n = ev.findPointerIndex(fingerId2);
                    if(xindex1n == -1 || xindex2n == -1)
                        return true;

                    newX1 = ev.getX(xindex1n);
                    newY1 = ev.getY(xindex1n);

                    newX2 = ev.getX(xindex2n);
                    newY2 = ev.getY(xindex2n);

                    invalidate();
                }
                return true;
            }

            case MotionEvent.ACTION_POINTER_UP:
            {
                // Cleared first, so the remaining finger's ACTION_UP takes the unclaimed branch
                // and commits no pan.
                m_bCatchTouchEvent = false;

                if(fingerId1 == -1)
                    return true;

                pointerId = ev.getPointerId(ev.getActionIndex());

                // A finger lifting that is neither tracked finger does not end the pinch.
                if(fingerId1 != pointerId && fingerId2 != pointerId)
                    return true;

                scale = pinchZoomScaleFactor();

                // With total scale above the maximum M, the factor is cut to M / m_scale so that
                // the committed scale is exactly M.
                float scale0 = m_page.m_scale * scale;
                if(scale0 > Constants.RENDER_VIEW_SCALE_MAX) {
                    scale = Constants.RENDER_VIEW_SCALE_MAX / m_page.m_scale;
                    scale0 = Constants.RENDER_VIEW_SCALE_MAX;
                }

                centerOldX = (oldX1 + oldX2) / 2;
                centerOldY = (oldY1 + oldY2) / 2;

                centerNewX = (newX1 + newX2) / 2;
                centerNewY = (newY1 + newY2) / 2;

                if(scale0 >= MIN_SCALE) {
                    m_page.m_scale = scale0;
                    // offset' = offset × s - oldMid × s + newMid keeps the pinched point under the
                    // fingers. For example, offset 0, s 2, oldMid 100 and newMid 120 give -80, and
                    // page point 100 is drawn at -80 + 200 = 120.
                    m_page.m_offsetX = m_page.m_offsetX * scale - (centerOldX) * scale + centerNewX;
                    m_page.m_offsetY = m_page.m_offsetY * scale - (centerOldY) * scale + centerNewY;

                    // A zero delta returns the correction that brings the scaled page back within
                    // the view's limits.
                    PointF offset = getBoundFitOffset(0, 0);
                    m_page.m_offsetX += offset.x;
                    m_page.m_offsetY += offset.y;

                    mZoomOffsetX0 = - (m_page.m_offsetX - m_page.m_offsetXorigin * m_page.m_scale);
                    mZoomOffsetY0 = - (m_page.m_offsetY - m_page.m_offsetYorigin * m_page.m_scale);

                } else {

                    // A pinch that ends below MIN_SCALE discards the change and restores the
                    // page's default scale and offset.
                    mZoomOffsetX0 = 0.0f;
                    mZoomOffsetY0 = 0.0f;
                    m_page.resetScaleAndOffset();
                }

                m_Mode = RendererMode.NONE;

                // Leaving ZOOM before the redraw means onDraw draws with the committed offsets;
                // the tracked fingers are then cleared and the parent is released.
                m_page.RedrawFrameBuffer(true);
                fingerId1 = -1;
                fingerId2 = -1;
                disallowParentInterceptTouchEvent(false);

            }break;
            case MotionEvent.ACTION_UP: {

                // dx and dy are the distances from the down point.
                float dx = Math.abs(ev.getX() - touchDownX);
                float dy = Math.abs(ev.getY() - touchDownY);

                if (m_bCatchTouchEvent) {
                    m_bCatchTouchEvent = false;
                    PointF offset;
                    // At scale 1 or below there is nothing to pan, so the page is reset and
                    // redrawn instead.
                    if(m_page.m_scale <= 1) {
                        m_page.resetScaleAndOffset();
                        mZoomOffsetX0 = 0.0f;
                        mZoomOffsetY0 = 0.0f;
                        m_Mode = RendererMode.NONE;

                        invalidate();

                        m_page.RedrawFrameBuffer(true);
                        fingerId1 = -1;
                        fingerId2 = -1;
                        return true;
                    }

                    if(fingerId1 == -1)
                        return true;

                    // If a pinch is still tracked, the ids are dropped and no pan is committed.
                    if(fingerId2 != -1) {
                        fingerId1 = -1;
                        fingerId2 = -1;
                        invalidate();
                        return true;
                    }


                    newX1 = ev.getX();
                    newY1 = ev.getY();


                    // The final clamped delta is committed, the draw offset is resynced and
                    // m_bWaitFor2ndBufferReady is set, which the REFRESH draw clears again.
                    offset = getBoundFitOffset(newX1 - oldX1, newY1 - oldY1);
                    m_page.m_offsetX += offset.x;
                    m_page.m_offsetY += offset.y;
                    m_bWaitFor2ndBufferReady = true;
                    mZoomOffsetX0 = - (m_page.m_offsetX - m_page.m_offsetXorigin * m_page.m_scale);
                    mZoomOffsetY0 = - (m_page.m_offsetY - m_page.m_offsetYorigin * m_page.m_scale);
                    m_Mode = RendererMode.NONE;

                    invalidate();

                    m_page.RedrawFrameBuffer(true);
                    fingerId1 = -1;
                    fingerId2 = -1;
                    disallowParentInterceptTouchEvent(false);
                    return true;
                } else {
                    // An unclaimed gesture returns false and releases the parent.
                    disallowParentInterceptTouchEvent(false);
                    return false;
                }
            }
            case MotionEvent.ACTION_CANCEL:
            {
                // A cancel drops all tracking and sets REFRESH, but does not invalidate here.
                fingerId1 = -1;
                fingerId2 = -1;
                m_bCatchTouchEvent = false;
                m_Mode = RendererMode.REFRESH;
                disallowParentInterceptTouchEvent(false);
                return true;
            }
        }

        // ACTION_POINTER_DOWN, ACTION_POINTER_UP and any other action end up here and return
        // false.
        return false;
    }

    public Rect getClientRect(){
        return m_page.getScreenRect();
    }
    public float getClientScale(){
        return m_page.m_scale;
    }
    /**
     * True for any scale other than exactly 1.0, whether zoomed in or out.
     */
    public boolean isChangeScale(){
        if(m_page.m_scale != 1.0f)
            return true;
        return false;
    }
    /**
     * When zoomed and the paper point (x, y) is outside the visible area, centers the view on it
     * and animates the move. Paper coordinates become page pixels as (x - papercode_offset_x) ×
     * paperscale × scale. For example, x 50, offset 10, paperscale 20 and scale 2 give 1600.
     */
    public void moveToActiveArea(float x, float y) {
        if(isChangeScale()) {
            float left = -1 * m_page.m_offsetX;
            float top = -1 * m_page.m_offsetY;
            float right = getWidth() + left;
            float bottom = getHeight() + top;

            float padding = 0;
            // The visible area in page pixels is the view rectangle shifted by the negated page
            // offset.
            RectF rectActive = new RectF(left+padding, top +padding, right - padding, bottom - padding);

            float scaled_offset_x = -1 * m_page.m_papercode_offset_x * m_page.m_paperscale * m_page.m_scale;
            float scaled_offset_y = -1 * m_page.m_papercode_offset_y * m_page.m_paperscale * m_page.m_scale;

            float x0 = x * m_page.m_scale * m_page.m_paperscale + scaled_offset_x;
            float y0 = y * m_page.m_scale * m_page.m_paperscale + scaled_offset_y;
            // An animation already running (aniCount nonzero) blocks a new one.
            if (!rectActive.contains(x0, y0) && aniCount == 0) {
                float left1 = x0 - getWidth() / 2;
                float top1 = y0 - getHeight() / 2;
                // Only the lower bound of 0 is applied to the new left and top here.
                if (left1  < 0) {
                    left1 = 0;
                }
                if (top1  < 0) {
                    top1 = 0;
                }
                m_page.m_offsetX = -1 * (left1);
                m_page.m_offsetY = -1 * (top1);
                // The animation starts from the old draw offset, and mZoomOffsetX0/Y0 become the
                // target.
                aniZoomOffsetX0 = mZoomOffsetX0;
                aniZoomOffsetY0 = mZoomOffsetY0;

                mZoomOffsetX0 = - (m_page.m_offsetX - m_page.m_offsetXorigin * m_page.m_scale);
                mZoomOffsetY0 = - (m_page.m_offsetY - m_page.m_offsetYorigin * m_page.m_scale);

                aniStartX1 = 0;
                aniStartY1 = 0;
                aniX1 = 0;
                aniY1 = 0;

                Message m = new Message();
                m.what = ANI_DRAW;
                // Per-frame step = total change / ANI_FRAME, truncated to int. A change of 300 px
                // moves 20 px a frame.
                m.arg1 = (int)((aniZoomOffsetX0-mZoomOffsetX0)/ ANI_FRAME);
                m.arg2 = (int)((aniZoomOffsetY0-mZoomOffsetY0)/ ANI_FRAME);

                mAniHandler.sendMessage(m);
                // The page redraw is requested right away, while the animation frames play.
                m_page.RedrawFrameBuffer(true , false, false, true);
                NLog.d("moveToActiveArea m.arg1="+m.arg1+",m.arg2="+m.arg2
                        +"mZoomOffsetX0="+mZoomOffsetX0+"mZoomOffsetY0="+mZoomOffsetY0);

            }
        }
    }
    public void CreateStroke(int section, int owner, int book, int page, float width,  int tool, int color) {
        // Strokes created during an animation are passed with isDraw=false; the same rule applies
        // in every stroke method below.
        boolean isDraw = true;
        if(aniCount > 0)
            isDraw = false;
        NLog.d("isDraw="+isDraw);
        m_page.CreateStroke(section, owner, book, page, width, tool, color, isDraw);
    }
    public void CreateStroke(int section, int owner, int book, int page, float width,  int tool, int color, int frame) {
        boolean isDraw = true;
        if(aniCount > 0)
            isDraw = false;
        NLog.d("isDraw="+isDraw);
        m_page.CreateStroke(section, owner, book, page, width, tool, color, isDraw, frame);
    }
    public void AddPointToCurrStroke(int section, int owner, int book, int page, float x, float y, int force, long timestamp, int tool, float twist, int tiltX) {
        boolean isDraw = true;
        if(aniCount > 0)
            isDraw = false;
        NLog.d("isDraw="+isDraw);
        m_page.AddPointToCurrStroke(section, owner, book, page, x, y, force, timestamp, tool, twist, tiltX, isDraw);
    }

    public void AddPointToCurrStroke(int section, int owner, int book, int page,
                                     float x, float y, int force, long timestamp, int pentype,
                                     float twist, int tiltX, float altitudeRad, float azimuthRad, int tilt) {
        boolean isDraw = true;
        if(aniCount > 0)
            isDraw = false;
        NLog.d("isDraw="+isDraw);
        m_page.AddPointToCurrStroke(section, owner, book, page, x, y, force, timestamp, pentype,
                isDraw, twist, tiltX, altitudeRad, azimuthRad, tilt);
    }

    public void drawHover(float x , float y, int toolType){
        m_page.drawHover(x,y,toolType);
    }
    public void setHoverMode(boolean hover){
        m_page.setHoverMode(hover);
    }

    public void CloseCurrStroke(int section, int owner, int book, int page, float x, float y, int force, long timestamp, int pentype) {
        boolean isDraw = true;
        if(aniCount > 0)
            isDraw = false;
        NLog.d("CloseCurrStroke isDraw="+isDraw);
        m_page.CloseCurrStroke(section, owner, book, page, x, y, force, timestamp, pentype, isDraw);
    }
    public void CloseCurrStroke(int section, int owner, int book, int page, float x, float y, int force, long timestamp, int pentype,  int tilt) {
        boolean isDraw = true;
        if(aniCount > 0)
            isDraw = false;
        NLog.d("isDraw="+isDraw);
        m_page.CloseCurrStroke(section, owner, book, page, x, y, force, timestamp, pentype,  isDraw, tilt);
    }
    /**
     * The page may move its offset when the paper size changes, so the draw offset is recomputed
     * afterward.
     */
    public void setPaperSizeAndOffset(float w, float h , float offset_x, float offset_y) {
        NLog.d("setPaperSizeAndOffset w="+w+",h="+h+",offset_x="+offset_x+"offset_y="+offset_y);
        m_page.setPaperSizeAndOffset(w, h, offset_x, offset_y);

        mZoomOffsetX0 = - (m_page.m_offsetX - m_page.m_offsetXorigin * m_page.m_scale);
        mZoomOffsetY0 = - (m_page.m_offsetY - m_page.m_offsetYorigin * m_page.m_scale);
    }

    public void setPaperSizeAndOffset(float w, float h, float offset_x, float offset_y, float scale, float width, float height) {
        NLog.d("setPaperSizeAndOffset w="+w+",h="+h+",offset_x="+offset_x+"offset_y="+offset_y);
        m_page.setPaperSizeAndOffset(w, h, offset_x, offset_y, scale, width, height);

        mZoomOffsetX0 = - (m_page.m_offsetX - m_page.m_offsetXorigin * m_page.m_scale);
        mZoomOffsetY0 = - (m_page.m_offsetY - m_page.m_offsetYorigin * m_page.m_scale);
    }

    public void stopBackgroundJobs(){
        m_page.stopBackgroundJobs();
    }
    public void loadPageStrokesAsync(int pageId, String imageFileFullPath, boolean flush, LinkedList<NNStroke> listStroke ){
        loadPageStrokesAsync(  pageId,   imageFileFullPath,   flush,   listStroke, true);
    }
    /**
     * Loads the page content, then lays it out with the current view size; the four-argument
     * overload passes isFull=true.
     */
    public void loadPageStrokesAsync(int pageId, String imageFileFullPath, boolean flush, LinkedList<NNStroke> listStroke, boolean isFull ){
        m_page.loadPageStrokesAsync(pageId,  imageFileFullPath,   flush,   listStroke);
        m_page.onViewSizeChanged(getWidth(), getHeight(), 0, 0, isFull );
    }
    public void makePageStrokesSync(int pageId, String imageFileFullPath, boolean flush, LinkedList<NNStroke> listStroke ){
        m_page.loadPageStrokesAsync(pageId,  imageFileFullPath,   flush,   listStroke);
        // Sizes the page to ten pixels per paper unit instead of using the view size. For example,
        // a 60×90 paper gives 600×900.
        m_page.onViewSizeChanged((int)(m_page.m_papercode_width * 10.0f), (int)(m_page.m_papercode_height * 10.0f), 0, 0, true, flush, false );
    }

    public void makePageStrokesSync(int pageId, String imageFileFullPath, int width, int height, boolean isFull, boolean flush, LinkedList<NNStroke> listStroke ){
        m_page.loadPageStrokesAsync(pageId,  imageFileFullPath,   flush,   listStroke);
        m_page.onViewSizeChanged(width, height, 0, 0, isFull, flush, false);
    }


    public void setBackgroundImagePath(String path) {
        m_page.setBackgroundImagePath(path);
    }

    /**
     * Stores the color for onDraw's fills and passes it to the page. super is not called, so
     * View's own background stays unchanged.
     */
    @Override
    public void setBackgroundColor(int color) {
        backgroundColor = color;
        m_page.setBackgroundColor(color);
    }

    public void resetScaleAndOffset() {
        m_page.resetScaleAndOffset();
    }

    /**
     * Records the fit type, applies it on the page and resyncs the draw offset.
     */
    public void setViewFit() {
        zoomFitType = ZoomFitType.FIT_WIDTH;
        m_page.setScaleViewFit();
        mZoomOffsetX0 = - (m_page.m_offsetX - m_page.m_offsetXorigin * m_page.m_scale);
        mZoomOffsetY0 = - (m_page.m_offsetY - m_page.m_offsetYorigin * m_page.m_scale);
    }

    public void setViewFull() {
        zoomFitType = ZoomFitType.FIT_HEIGHT;
        m_page.setScaleViewFull();
        mZoomOffsetX0 = - (m_page.m_offsetX - m_page.m_offsetXorigin * m_page.m_scale);
        mZoomOffsetY0 = - (m_page.m_offsetY - m_page.m_offsetYorigin * m_page.m_scale);
    }

    /**
     * zoomIn and zoomOut step the scale by 1, and setScale clamps the result.
     */
    public void zoomIn() {
        setScale(m_page.m_scale + 1);
    }

    public void zoomOut() {
        setScale(m_page.m_scale - 1);
    }

    /**
     * Zooms about the view center, with no redraw here. Center page point = (width/2 - offset) /
     * scale, and new offset = width/2 - point × newScale. For example, width 1000, offset 0 and
     * scale 1 give point 500, so scale 2 gives offset -500.
     */
    public void setScale(float newScale) {
        float minScale = MIN_SCALE;
        float maxScale = Constants.RENDER_VIEW_SCALE_MAX;


        if (newScale < minScale)
            newScale = minScale;
        else if (newScale > maxScale)
            newScale = maxScale;

        float scale0 = m_page.m_scale;
        float left0 = (m_page.m_offsetX - getWidth()/2);
        float top0 = (m_page.m_offsetY - getHeight()/2);
        float docX0 = - left0 / scale0 ;
        float docY0 = - top0 / scale0 ;

        m_page.m_scale = newScale;
        m_page.m_offsetX = getWidth() / 2 - docX0 * m_page.m_scale;
        m_page.m_offsetY = getHeight() / 2 - docY0  * m_page.m_scale;

        mZoomOffsetX0 = - (m_page.m_offsetX - m_page.m_offsetXorigin * m_page.m_scale);
        mZoomOffsetY0 = - (m_page.m_offsetY - m_page.m_offsetYorigin * m_page.m_scale);
    }


    public Bitmap getSnapShotBitmap() {
        // Returns null before the page has a bitmap.
        if(m_page.m_bitmap == null)
            return null;
        return Bitmap.createBitmap(m_page.m_bitmap);
    }

    /**
     * Called by the page after its size or offset changes, to resync the draw offset.
     */
    @Override
    public void onViewSizeChange() {
        mZoomOffsetX0 = - (m_page.m_offsetX - m_page.m_offsetXorigin * m_page.m_scale);
        mZoomOffsetY0 = - (m_page.m_offsetY - m_page.m_offsetYorigin * m_page.m_scale);
        NLog.d("onViewSizeChange");
    }


    /**
     * Does nothing; onDraw checks visibility itself.
     */
    @Override
    public void onVisibilityChanged(View changedView, int visibility) {
    }
}
