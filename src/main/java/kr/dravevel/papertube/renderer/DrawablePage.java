/*
 * Turns pen points into strokes for one page and renders them into layered off-screen bitmaps for
 * a bound DrawableView. Incoming points fill fixed-size arrays through AddPointToCurrStroke until
 * CloseCurrStroke or CreateStroke packs them into an NNStroke, adds it to the new-stroke list and
 * paints it onto the stroke layers; strokes passed in at load time go to the archived list
 * instead. The background (PDF page, image or plain colour) goes into the 2nd buffer, committed
 * strokes into the 3rd, and the live stroke and hover marker into the 4th; the copy methods stack
 * 2nd, 3rd and 4th onto the 1st and invalidate the view, while the zoom pair holds the whole page
 * at fit scale. A full redraw runs either inline in RedrawFrameBuffer or in an AsyncPageRenderer
 * that reports back through onNotifyRedrawCompleted. Buffers exist only after onViewSizeChanged or
 * createBitmapsIfNull has run, and redraws return early until then; three lock objects guard the
 * two stroke lists and the 1st buffer.
 */
package kr.dravevel.papertube.renderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfRenderer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.LinkedList;

import kr.dravevel.papertube.renderer.PathControl.ConvertPoints;
import kr.dravevel.papertube.renderer.PathControl.PathControl;
import kr.dravevel.papertube.util.Constants;
import kr.dravevel.papertube.util.FileUtils;
import kr.dravevel.papertube.util.PrefHelper;
import kr.dravevel.sdk.metadata.MetadataCtrl;
import kr.dravevel.sdk.util.NLog;

public class DrawablePage implements AsyncPageRenderer.AsyncPageRendererListener{

	/**
	 * Capacity of every point array. A stroke that reaches NN points is emitted as its own
	 * NNStroke and collection restarts, so no array index ever reaches NN.
	 */
	protected static final int NN = 1000;
	static final float pressure_for_current_stroke = 100.0f;
	private static final int HOVER_POINT_COLOR = 0x9900D9E0;
	
	/**
	 * Held while the 1st buffer is composed or while m_bitmap and m_canvas are replaced, so a
	 * composition never mixes an old bitmap with a new canvas.
	 */
	public Object mLockBackBuffer = new Object();
	/**
	 * The two stroke-list locks are held for every iteration or mutation of their list, including
	 * the whole drawing loop in RedrawWithArchivedStrokes_SYNC.
	 */
	public Object mLockArchivedStrokes = new Object();
	public Object mLockNewStrokes = new Object();
	
	public Handler uiHandler = new Handler(Looper.getMainLooper());
	
	public enum PenStatus {
		UP, DOWN, MOVE
	}
	
	public boolean isHoverMode = false;
	
	public float mHoverX = 0, mHoverY = 0;
	
	/**
	 * Number of valid entries in mX, mY, mP, mTS, mOriginalX and mOriginalY; entries at index mN
	 * and above hold stale data from earlier strokes. Reset to 0 each time a stroke is emitted.
	 */
	public int mN = 0;
	/**
	 * Coordinates of the stroke being collected, in paper units. The live drawing methods read
	 * these, and copies of the first mN entries become each stroke's mNewX and mNewY.
	 */
	public float[] mX = new float[NN];
	public float[] mY = new float[NN];
	/**
	 * Pressure is narrowed to short when stored.
	 */
	public short[] mP = new short[NN];
	public long[] mTS = new long[NN];
	
	/**
	 * Passed, together with mP, mTS and the range 0..mN, to the NNStroke constructor. The
	 * twelve-argument AddPointToCurrStroke stores the same values here as in mX and mY.
	 */
	public float[] mOriginalX = new float[NN];
	public float[] mOriginalY = new float[NN];
	/**
	 * Set by clearAllContents and reset by every added point; drawWithLine draws a single-point
	 * dot only while it is false.
	 */
	boolean isCleared = false;
	/**
	 * Decides which live drawing path drawStroke takes: eraser, normal or highlight.
	 */
	public int mCurrentStrokeType = 0;
	
	/**
	 * drawWithLine reassigns these to mX and mY, so from then on they are the same arrays, not
	 * copies.
	 */
	public float[] temp_mX = new float[NN];
	public float[] temp_mY = new float[NN];
	public short[] mTempP = new short[NN];
	public long[] mTempTS = new long[NN];
	
	/**
	 * Thickness and colour for the stroke being collected. They are latched from the first point
	 * of a stroke and stay fixed until the next stroke starts.
	 */
	private float mPenThickness = 1.0f;
	private int mPenColor = Color.BLACK;
	
	/**
	 * Strokes completed on this page since it was loaded; addNewStrokes computes their outline
	 * before appending.
	 */
	private LinkedList<NNStroke> mNewStrokes = new LinkedList<NNStroke>();
	public LinkedList<NNStroke> mTempStrokes = new LinkedList<NNStroke>();
	
	/**
	 * Strokes supplied to loadPageStrokesAsync. Redraws paint this list before mNewStrokes, so new
	 * strokes land on top.
	 */
	private LinkedList<NNStroke> mArchivedStrokes = new LinkedList<NNStroke>();
	
	/**
	 * -1 means no page is loaded; onViewSizeChanged then only records the size and skips buffer
	 * creation and redraw.
	 */
	public int mPdfPageNum = -1;
	public int m_preview_page_number = -1;
	
	/**
	 * Page size and origin in paper units. A paper point maps to screen as (x -
	 * m_papercode_offset_x) * m_paperscale * m_scale + m_offsetX.
	 */
	public float m_papercode_width = -1;
	public float m_papercode_height = -1;
	public float m_papercode_offset_x = 0;
	public float m_papercode_offset_y = 0;
	/**
	 * Screen pixels per paper unit at which the whole page just fits the screen; calcPaperScale
	 * derives it.
	 */
	public float m_paperscale = 1.0f;
	/**
	 * Top-left of the page when shown at m_paperscale with no zoom, centring it in the screen. The
	 * zoom buffers always use this position.
	 */
	public float m_offsetXorigin =0.0f;
	public float m_offsetYorigin =0.0f;

	public int m_screen_width = -1;
	public int m_screen_height = -1;
	/**
	 * Extra zoom applied on top of m_paperscale for the main buffers; m_offsetX and m_offsetY are
	 * the page's current top-left on screen.
	 */
	public float m_scale = 1.0f;
	public float m_offsetX = 0;
	public float m_offsetY = 0;

	
	private boolean m_bDebugMode = false;
	
	/**
	 * The 1st buffer that copy methods compose into and that is shown; 2nd is the background, 3rd
	 * the committed strokes, 4th the live stroke and hover, and the zoom pair repeat background
	 * and strokes at fit scale.
	 */
	public Bitmap m_bitmap = null;
	public Canvas m_canvas = null;
	public Bitmap m_bitmap_2nd = null;
	public Canvas m_canvas_2nd = null;
	public Bitmap m_bitmap_zoom = null;
	public Canvas m_canvas_zoom = null;
	public Bitmap m_bitmap_zoom_2nd = null;
	public Canvas m_canvas_zoom_2nd = null;
	public Bitmap m_bitmap_3rd = null;
	public Canvas m_canvas_3rd = null;
	public Bitmap m_bitmap_4th = null;
	public Canvas m_canvas_4th = null;
	/**
	 * Background bitmap (rendered PDF page or scaled image) at fit-scale size; every redraw
	 * stretches it into the 2nd or zoom buffer.
	 */
	private Bitmap m_bitmap_original = null;
	
	/**
	 * Cleared when an async redraw starts and set once the back buffers have been copied into the
	 * 1st buffer.
	 */
	public boolean m_b2ndBufferReady = false;
	public DrawableView m_pageView = null;
	private AsyncPageRenderer m_asyncDrawer = null;
	
	private StrokeDrawer mDrawer = null;
	
	/**
	 * How many new strokes the last stroke-drawing pass painted; reset at the start of each pass.
	 */
	public int m_nDrawNewStrokeCountCanvas_2nd = 0;
	
	public String mPdfFilePath = null;
	public String mImageFileName = null;
	/**
	 * When true, the next redraw reloads m_bitmap_original from the PDF or image even if one
	 * already exists.
	 */
	public boolean mIsChangeBackImage = false;
	
	private long currentTime = 0;
	/**
	 * Time of the last live draw; drawStroke skips a draw that comes within 20 ms of it once the
	 * stroke has more than two points.
	 */
	private long drawTime = 0;
	
	private int backgroundColor = Color.WHITE;
	private DrawablePageListener listener; 
	public static interface DrawablePageListener {
		public void onFinish();
	}
	
	private onViewSizeChangeListener viewSizeChangeListener;
	public static interface onViewSizeChangeListener {
		public void onViewSizeChange();
	}
	
	/**
	 * Copied into each stroke; when true, addNewStrokes maps the stroke's midline into view
	 * coordinates. The twelve-argument AddPointToCurrStroke turns it off.
	 */
	public boolean useDisplayCoordinate = true;
	private long refreshCount = 0;
	

	/**
	 * Chooses how calcPaperScale sets m_scale and the offsets; setScaleViewFit and
	 * setScaleViewFull switch it.
	 */
	private DrawableView.ZoomFitType zoomFitType = DrawableView.ZoomFitType.FIT_WIDTH;
	
	/**
	 * Runs from the constructor, after all Paint field initialisers have executed, since Java runs
	 * field initialisers before the constructor body regardless of where they appear. Both eraser
	 * paints use the CLEAR transfer mode, so whatever they draw becomes transparent in the target
	 * layer and their colour has no visible effect.
	 */
	private void initPaints() {

		GlobalValue gGlobal = GlobalValue.getInstance();
		mDebugLinePaint = gGlobal.mDebugLinePaint;
		mDebugCirclePaint = gGlobal.mDebugCirclePaint;
		
		mFountainPaint.setStrokeWidth(0.01f);
		mFountainPaint.setColor(mPenColor);
		mFountainPaint.setStrokeCap(Paint.Cap.ROUND);
		mFountainPaint.setStyle(Paint.Style.STROKE);
		mFountainPaint.setAntiAlias(true);
		
		mHighlightPaint.setStyle(Paint.Style.STROKE);
		mHighlightPaint.setStrokeCap(Paint.Cap.ROUND);
		
		mHoverPaint.setStyle(Paint.Style.FILL);
		mHoverPaint.setColor(HOVER_POINT_COLOR);
		
		mEraserHoverPaint.setStyle(Paint.Style.STROKE);
		// Initial dash pattern only; drawHover replaces it according to the eraser thickness.
		mEraserHoverPaint.setPathEffect(new DashPathEffect(new float[]{3, 3}, 0));
		mEraserHoverPaint.setColor(HOVER_POINT_COLOR);
		mEraserHoverPaint.setStrokeWidth(2);
		mEraserHoverPaint.setAntiAlias(true);
		
		mEraserPaint.setColor(0xFF191919);
		mEraserPaint.setStyle(Paint.Style.STROKE);
		mEraserPaint.setStrokeCap(Paint.Cap.ROUND);
		mEraserPaint.setAntiAlias(true);
		mEraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		
		mEraserCirclePaint.setColor(0xFF191919);
		mEraserCirclePaint.setStyle(Paint.Style.FILL);
		mEraserCirclePaint.setAntiAlias(true);
		mEraserCirclePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		
	}
	
	private Paint mDebugLinePaint = null;
	private Paint mDebugCirclePaint = null;

	private final Paint mFountainPaint = new Paint();
	protected final Paint mHighlightPaint = new Paint();
	private final Paint mHoverPaint = new Paint();
	private final Paint mEraserHoverPaint = new Paint();
	private final Paint mEraserPaint = new Paint();
	private final Paint mEraserCirclePaint = new Paint();
	
	public int nDrawnPoints = 0;
	
	/**
	 * Seeds the pen thickness and colour from GlobalValue before the paints are configured; the
	 * Context argument is not used.
	 */
	public DrawablePage(Context context)
	{
		GlobalValue gGlobal = GlobalValue.getInstance();
		mPenThickness = gGlobal.gPenThickness;
		mPenColor = gGlobal.gColor;
		initPaints();
		mDrawer = new StrokeDrawer();
	}
	
	/**
	 * Most drawing and composing methods return early or do nothing visible until a view is bound
	 * here.
	 */
	public void bindView(DrawableView pageView)
	{
		this.m_pageView = pageView;
	}
	
	public Context getCurrentContext()
	{
		if(m_pageView == null)
			return null;
		
		return m_pageView.getContext();
	}
	
	public void setDrawablePageListener(DrawablePageListener listener) {
		this.listener = listener;
	}
	
	public void setViewSizeChangeListener(onViewSizeChangeListener l) {
		this.viewSizeChangeListener = l;
	}
	
	/**
	 * Tears the page down: after it the point arrays, drawer, listener, view and canvases are
	 * null, so no points or redraw requests may be sent to it again. recyclePreview runs first
	 * because it paints onto m_canvas, which would fail once initBitmaps has recycled that bitmap.
	 */
	public void clearAllContents()
	{
		NLog.d("clearAllContents");

		recyclePreview();
		initBitmaps();
		
    	if(m_asyncDrawer!=null)
    	{
    		// cancel(true) interrupts the renderer thread; the stroke loops in
    		// RedrawWithArchivedStrokes_SYNC check Thread.interrupted and stop.
    		m_asyncDrawer.cancel(true);
    	}
    	m_asyncDrawer = null;
    	
    	mX = null;
    	mY = null;
		mP = null;
		mTS = null;
		mOriginalX = null; 
		mOriginalY = null;
		mN = 0;
		mCurrentStrokeType = 0;
		
		nDrawnPoints = 0;
		isCleared = true;
		// Fresh lists replace the old ones inside each lock; a caller still holding the old list
		// from getNewStrokes or getArchivedStrokes sees it emptied.
		synchronized (mLockNewStrokes) {
			mNewStrokes.clear();
			mNewStrokes = new LinkedList<NNStroke>();
		}
		
		synchronized (mLockArchivedStrokes) {
			mArchivedStrokes.clear();
			mArchivedStrokes = new LinkedList<NNStroke>();
		}
		
		mPdfPageNum = -1;
		listener = null;
		m_pageView = null;
		
		mDrawer = null;
		
		m_canvas = null;
		m_canvas_zoom = null;
		m_canvas_zoom_2nd = null;
		m_canvas_2nd = null;
		
		m_canvas_3rd = null;
		
		m_bitmap_4th = null;


	}
	
	/**
	 * Recycles and nulls every bitmap, the background included. The m_canvas_* fields are left
	 * untouched and still point at the recycled bitmaps until createBitmapsIfNull builds new ones.
	 */
	public void initBitmaps()
	{
		if(m_bitmap != null)
		{
			if(!m_bitmap.isRecycled())
				m_bitmap.recycle();
			m_bitmap = null;
		}
		
		if(m_bitmap_2nd != null)
		{
			if(!m_bitmap_2nd.isRecycled())
				m_bitmap_2nd.recycle();
			m_bitmap_2nd = null;
		}
		
		if(m_bitmap_zoom != null)
		{
			if(!m_bitmap_zoom.isRecycled())
				m_bitmap_zoom.recycle();
			m_bitmap_zoom = null;
		}
		
		if(m_bitmap_zoom_2nd != null)
		{
			if(!m_bitmap_zoom_2nd.isRecycled())
				m_bitmap_zoom_2nd.recycle();
			m_bitmap_zoom_2nd = null;
		}
		
		if(m_bitmap_original != null)
		{
			if(!m_bitmap_original.isRecycled())
				m_bitmap_original.recycle();
			m_bitmap_original = null;
		}
		
		if(m_bitmap_3rd != null)
		{
			if(!m_bitmap_3rd.isRecycled())
				m_bitmap_3rd.recycle();
			m_bitmap_3rd = null;
		}
		
		if(m_bitmap_4th != null)
		{
			if(!m_bitmap_4th.isRecycled())
				m_bitmap_4th.recycle();
			m_bitmap_4th = null;
		}
	}
	/**
	 * Returns the live list rather than a copy; a caller that iterates it should hold
	 * mLockNewStrokes, and for getArchivedStrokes mLockArchivedStrokes.
	 */
	public LinkedList<NNStroke> getNewStrokes() {
		return this.mNewStrokes;
	}
	
	public LinkedList<NNStroke> getArchivedStrokes() {
		return this.mArchivedStrokes;
	}
	
	/**
	 * Matches by ts_dot_start, not by identity, and removes at most one stroke: the first match in
	 * the new list, or failing that the first match in the archived list. Returning right after
	 * list.remove means the iterator is never advanced again, so no
	 * ConcurrentModificationException can arise.
	 */
	public void removeStroke(NNStroke stroke)
	{
		
		synchronized (mLockNewStrokes) {
			for (Iterator<NNStroke> itr = mNewStrokes.iterator(); itr.hasNext();) {
				NNStroke strokeRun = itr.next();
				if (strokeRun.ts_dot_start == stroke.ts_dot_start) {
					mNewStrokes.remove(strokeRun);
					return;
				}
			}
		}
		
		synchronized (mLockArchivedStrokes) {
			for (Iterator<NNStroke> itr = mArchivedStrokes.iterator(); itr.hasNext();) {
				NNStroke strokeRun = itr.next();
				if (strokeRun.ts_dot_start == stroke.ts_dot_start) {
					mArchivedStrokes.remove(strokeRun);
					return;
				}
			}
		}
	}
	
	/**
	 * Fills the 1st buffer with the background colour; m_canvas must exist.
	 */
	public void Clear1stFrameBuffer() {
		drawDetailViewBackground(m_canvas, backgroundColor);
	}

	/**
	 * Replaces both stroke lists (archived ones from archStrokes, which may be null) and redraws.
	 * Despite the name, bUISync true redraws inline and false hands the work to the async
	 * renderer. Either way the redraw returns at once if the 2nd or 3rd canvas has not been
	 * created yet.
	 */
	public void loadPageStrokesAsync(int pdfPageNum, String strPdfFilePath, boolean bUISync, LinkedList<NNStroke> archStrokes) {

		mPdfFilePath = strPdfFilePath;
		mPdfPageNum = pdfPageNum;
		NLog.d("[DrawablePage] load Page page:"+pdfPageNum+"begin");
		synchronized (mLockNewStrokes) {
			mNewStrokes.clear();
		}
		synchronized (mLockArchivedStrokes) {
			mArchivedStrokes.clear();
			if (archStrokes != null) {
				mArchivedStrokes.addAll(archStrokes);
			}
		}
		
		if (bUISync) {
			RedrawFrameBuffer(false);
		} else {
			RedrawFrameBuffer(true);
		}
	}
	
    public void setBackgroundColor(int nColor)
    {
    	backgroundColor = nColor;
    }
    
    /**
     * Used only while mPdfFilePath is null, because the redraw paths try the PDF first.
     */
    public void setBackgroundImagePath(String strImagePath)
    {
    	this.mImageFileName = strImagePath;
    	mIsChangeBackImage = true;
    }
    
	/**
	 * Recomputes m_paperscale and, when it changes or a fit type is active, also resets m_scale
	 * and the offsets.
	 */
	public void setPaperSizeAndOffset(float w, float h, float ox, float oy) {
		m_papercode_width = w;
		m_papercode_height = h;
		m_papercode_offset_x = ox;
		m_papercode_offset_y = oy;
		
		calcPaperScale();
		
	}
    
	/**
	 * calcPaperScale(false) refreshes only m_paperscale and the centring origin, after which the
	 * caller's zoom and offsets are applied as given.
	 */
	public void setPaperSizeAndOffset(float w, float h, float ox, float oy,float scale,float offx,float offy) {
		m_papercode_width = w;
		m_papercode_height = h;
		m_papercode_offset_x = ox;
		m_papercode_offset_y = oy;
		
		calcPaperScale(false);
		m_scale = scale;
		m_offsetX = offx;
		m_offsetY = offy;
	}
	
    public void setHoverMode(boolean bHoverMode)
    {
    	isHoverMode = bHoverMode;
    }

	/**
	 * Appends the stroke as given; unlike addNewStrokes it does not compute mid, left or right.
	 */
	public synchronized void AddStrokeToNewStrokes(NNStroke stroke) {
		synchronized (mLockNewStrokes) {
			mNewStrokes.add(stroke);
		}
	}

	public void CreateStroke(int iSectionID, int iOnwerID, int iBookID, int iPageID, float width, int color, int type, boolean bFinal) {
		CreateStroke(iSectionID, iOnwerID, iBookID, iPageID, width, color, type, bFinal, iPageID);
	}
	/**
	 * Emits any points still pending as one stroke using the previous thickness and colour, then
	 * stores width, color and type for the next stroke. With no pending points it only updates pen
	 * settings and may redraw the live layer.
	 */
	public void CreateStroke(int iSectionID, int iOnwerID, int iBookID, int iPageID, float width, int color, int type, boolean bFinal, int iCalcPageID) {
		
		if (mN > 0) {
			for(int p=0;p<mN;p++)
			{
				NLog.d("CreateStroke mN="+p+"mP[p]="+mP[p]);
			}
			NNStroke s = new NNStroke(mPenThickness, mPenColor, mOriginalX, mOriginalY, mP, mTS, 0, mN, mCurrentStrokeType);
			// The copies keep the stroke's coordinates intact when mX and mY are overwritten by
			// the next stroke.
			s.mNewX = Arrays.copyOfRange(mX, 0, mN);
			s.mNewY = Arrays.copyOfRange(mY, 0, mN);
			s.useDisplayCoordinate = useDisplayCoordinate;
			s.page_number = iPageID;
			s.sectionId = iSectionID;
			s.ownerId = iOnwerID;
			s.bookId = iBookID;
			NLog.d("CreateStroke add");
			// iCalcPageID, not iPageID, is the page whose size addNewStrokes looks up for
			// display-coordinate strokes.
			addNewStrokes(s, iCalcPageID);
			
			mN = 0;
			nDrawnPoints = 0;
			
			// mN is already 0 here, so the live layer redrawn afterwards no longer shows the
			// emitted points.
			drawLastStrokeFrameBuffer();
		}
		mN = 0;
		nDrawnPoints = 0;
		mPenThickness = width;
		mPenColor = color;
		mCurrentStrokeType = type;
		
		if(bFinal)
			drawCurrentStroke();
	}

	/**
	 * Turns display-coordinate mapping off for later strokes and uses x and y as the original
	 * coordinates too.
	 */
	public void AddPointToCurrStroke(int iSectionID, int iOnwerID, int iBookID, int iPageID, float x, float y, int pressure, long timeStamp, int type, float penThickness, int penColor, boolean bFinal) {
		useDisplayCoordinate = false;
		AddPointToCurrStroke(iSectionID, iOnwerID, iBookID, iPageID, x, y, pressure, timeStamp, type, bFinal, penThickness, penColor, x, y,iPageID);
	}
	
	/**
	 * Appends one point to the pending stroke and optionally redraws the live layer. Pen thickness
	 * and colour are taken only from the first point of a stroke, so changes arriving mid-stroke
	 * apply from the next stroke on.
	 */
	public void AddPointToCurrStroke(int iSectionID, int iOnwerID, int iBookID, int iPageID, float x, float y,
			int pressure, long timeStamp, int type, boolean bFinal, float penThickness, int penColor,
			float originalX, float originalY, int iCalcPageID) {
		// point buffer is full: close the collected points as a stroke and start a new one
		if(mN >= (NN - 1))
		{
			// With mN at 999 the point is stored at index 999, making a full 1000-point stroke;
			// after the reset it is stored again at index 0 of the next stroke, so consecutive
			// chunks share this point and the line stays continuous.
			mX[mN] = x;
			mY[mN] = y;
			mP[mN] = (short)pressure;
			mTS[mN] = timeStamp;
			mOriginalX[mN] = originalX;
			mOriginalY[mN] = originalY;
			mN++;

			{
				// This chunk takes its type from the argument, whereas the other emit paths also
				// pass the caller's type.
				NNStroke s = new NNStroke(mPenThickness, mPenColor, mOriginalX, mOriginalY, mP, mTS, 0, mN, type);
				s.mNewX = Arrays.copyOfRange(mX, 0, mN);
				s.mNewY = Arrays.copyOfRange(mY, 0, mN);
				s.useDisplayCoordinate = useDisplayCoordinate;
				s.page_number = iPageID;
				s.sectionId = iSectionID;
				s.ownerId = iOnwerID;
				s.bookId = iBookID;
				NLog.d("AddPointToCurrStroke add = "+type+",mN="+mN);
				addNewStrokes(s, iCalcPageID);
				
				mN = 0;
				nDrawnPoints = 0;
				drawLastStrokeFrameBuffer();
			}
		}

		isCleared = false;
		mHoverX = x;
		mHoverY = y;
		if(mN == 0)
		{
			mPenThickness = penThickness;
			mPenColor = penColor;
		}
		
		mX[mN] = x;
		mY[mN] = y;
		mP[mN] = (short) pressure;
		mTS[mN] = timeStamp;
		mOriginalX[mN] = originalX;
		mOriginalY[mN] = originalY;
		mN++;
		mCurrentStrokeType = type;
		
		if(bFinal)
			drawCurrentStroke();
		
	}
	
	public void drawHover(float x, float y, int type)
	{
		mHoverX = x;
		mHoverY = y;
		mCurrentStrokeType = type;
			
		drawCurrentStroke();

	}

	/**
	 * Emits the pending points as a final stroke and returns it, or returns null when no point is
	 * pending.
	 */
	public NNStroke CloseCurrStroke(int iSectionID, int iOnwerID, int iBookID, int iPageID, float width,
			float color, int pressure, long timeStamp, int type, boolean bFinal) {
		return CloseCurrStroke(iSectionID, iOnwerID, iBookID, iPageID, width, color, pressure, timeStamp, type, bFinal, iPageID);
	}
	
	public NNStroke CloseCurrStroke(int iSectionID, int iOnwerID, int iBookID, int iPageID, float width,
			float color, int pressure, long timeStamp, int type, boolean bFinal, int iCalcPageID) {
		NNStroke s = null;
		if (mN > 0) {

			// strokes shorter than three points are padded to three points
			if (mN == 1) {
				mN = 1;
				while (mN < 3) {
					mX[mN] = mX[mN - 1];
					mY[mN] = mY[mN - 1];
					mP[mN] = mP[mN - 1];
					mTS[mN] = mTS[mN - 1];
					mOriginalX[mN] = mOriginalX[mN - 1];
					mOriginalY[mN] = mOriginalY[mN - 1];
					mN++;
				}
			} else if (mN == 2) {
				mX[2] = mX[1];
				mY[2] = mY[1];
				mP[2] = mP[1];			
				mTS[2] = mTS[1];				
				mOriginalX[2] = mOriginalX[1];
				mOriginalY[2] = mOriginalY[1];
				
				// min plus half the absolute difference equals the plain average (a + b) / 2.
				mX[1] = Math.min(mX[2], mX[0]) + (Math.abs(mX[2] - mX[0]) / 2.0f);
				mY[1] = Math.min(mY[2], mY[0]) + (Math.abs(mY[2] - mY[0]) / 2.0f);
				mP[1] = (short) (Math.min(mP[2], mP[0]) + (Math.abs(mP[2] - mP[0]) / 2));
				mTS[1] = Math.min(mTS[2], mTS[0]) + (Math.abs(mTS[2] - mTS[0]) / 2);
				mOriginalX[1] = Math.min(mOriginalX[2], mOriginalX[0]) + (Math.abs(mOriginalX[2] - mOriginalX[0]) / 2.0f);
				mOriginalY[1] = Math.min(mOriginalY[2], mOriginalY[0]) + (Math.abs(mOriginalY[2] - mOriginalY[0]) / 2.0f);

				mN++;
			}

			s = new NNStroke(mPenThickness, mPenColor, mOriginalX, mOriginalY, mP, mTS, 0, mN, type);
			s.mNewX = Arrays.copyOfRange(mX, 0, mN);
			s.mNewY = Arrays.copyOfRange(mY, 0, mN);
			s.useDisplayCoordinate = useDisplayCoordinate;
			s.page_number = iPageID;
			s.sectionId = iSectionID;
			s.ownerId = iOnwerID;
			s.bookId = iBookID;
			NLog.d("AddPointToCurrStroke add ="+type);
			addNewStrokes(s, iCalcPageID);
			
			mN = 0;
			nDrawnPoints = 0;
			drawLastStrokeFrameBuffer();
		}
		return s;
	}

	/**
	 * Builds the stroke's outline through PathControl from its own mX, mY and mForce, then appends
	 * it under mLockNewStrokes. For display-coordinate strokes the midline is remapped using the
	 * current screen size, the page size from MetadataCtrl and the current zoom, and left and
	 * right edges are rebuilt from that remapped midline.
	 */
	public void addNewStrokes(NNStroke stroke, int iPageID) {
		synchronized (mLockNewStrokes) {
			if(stroke.useDisplayCoordinate)
			{
				ConvertPoints points = PathControl.getInstance().getControlPoints(stroke.mX, stroke.mY, stroke.mForce, m_paperscale, stroke.mThickness, false);
				// Total scale and page origin on screen; e.g. m_paperscale 2 and m_scale 1.5 give
				// 3, and a paper offset of 10 with m_offsetX 40 gives -10 * 3 + 40 = 10.
				float _scale_total = m_scale * m_paperscale;
				float _offset_x = -m_papercode_offset_x * _scale_total + m_offsetX;
				float _offset_y = -m_papercode_offset_y * _scale_total + m_offsetY;
				stroke.mid = PathControl.getInstance().changeMidPointByView(points.mid, m_screen_width, m_screen_height, MetadataCtrl.getInstance().getPageWidth(stroke.bookId, iPageID), MetadataCtrl.getInstance().getPageHeight(stroke.bookId, iPageID), _offset_x, _offset_y, _scale_total, m_paperscale);
				stroke.left = PathControl.getInstance().makeLeftFromMid(stroke.mid, stroke.mThickness);
				stroke.right = PathControl.getInstance().makeRightFromMid(stroke.mid, stroke.mThickness);				
			}
			else
			{
				ConvertPoints points = PathControl.getInstance().getControlPoints(stroke.mX, stroke.mY, stroke.mForce, m_paperscale, stroke.mThickness, false);
				stroke.mid = points.mid;
				stroke.left = points.left;
				stroke.right = points.right;					
			}

			this.mNewStrokes.add(stroke);	
		}
	}
	
	/**
	 * Starts a background full redraw, replacing any one already running. The background bitmap is
	 * loaded here on the calling thread before the renderer starts, and the renderer receives the
	 * live stroke lists rather than copies.
	 */
	private void RedrawWithArchivedStrokes_ASYNC(boolean bBackBufferOnly, boolean bViewSizeChanged, boolean bTryAsyncRender, boolean bClearBuffer) {
		boolean bZoomBufferForce = bBackBufferOnly;

		if(m_asyncDrawer!=null)
		{
			NLog.d("[Async Check] RedrawWithArchivedStrokes_ASYNC cancel !! m_asyncDrawer.bZoomBufferForce="+m_asyncDrawer.bZoomBufferForce+"isViewSizeChanged="+bViewSizeChanged);
			// A cancelled renderer that was asked to redraw the zoom buffers passes that duty on,
			// so the zoom view is not left stale by the cancellation.
			if(m_asyncDrawer.bZoomBufferForce)
				bZoomBufferForce = true;

			m_asyncDrawer.cancel(true);

		}

		if(m_bitmap_original == null || mIsChangeBackImage == true)
		{
			if(mPdfFilePath != null)
			{
				m_bitmap_original = drawBackgroundPdf(
					getCurrentContext(),
					mPdfFilePath, 
					mPdfPageNum, 
					m_paperscale,
					m_papercode_width,
					m_papercode_height,
					m_screen_width,
					m_screen_height);
			}
			else if(mImageFileName != null)
			{
				m_bitmap_original = drawBackgroundImage(
					getCurrentContext(),
					mImageFileName, 
					m_paperscale,
					m_papercode_width,
					m_papercode_height);
			}
			
			mIsChangeBackImage = false;
		}
		m_b2ndBufferReady = false;

		m_asyncDrawer = new AsyncPageRenderer(this, m_canvas_2nd, m_canvas_3rd, m_canvas_zoom_2nd, m_bitmap_original, mArchivedStrokes, mNewStrokes, mPdfPageNum,m_scale, m_paperscale, m_papercode_width, m_papercode_height, m_papercode_offset_x, m_papercode_offset_y,
				m_offsetX, m_offsetY, m_offsetXorigin, m_offsetYorigin, m_screen_width, m_screen_height, m_bDebugMode, bZoomBufferForce, mPdfFilePath, bTryAsyncRender, backgroundColor, bClearBuffer);
		
		m_asyncDrawer.setViewSizeChanged(bViewSizeChanged);
		// From Honeycomb on, plain execute runs AsyncTasks one at a time; the thread-pool executor
		// lets a new redraw start without waiting behind a cancelled one.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
		{
			m_asyncDrawer.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, 
					Integer.valueOf(1));
		}
		else
			m_asyncDrawer.execute(Integer.valueOf(1));
	}
	
	@Override
	public void onNotifyRedrawCompleted(boolean isViewSizeChanged, boolean onlyDrawBuffer) {
		if(m_pageView == null)
			return;
		
		copyBufferTo1stBuffer(isViewSizeChanged);
		nDrawnPoints = 0;
		drawCurrentStroke();
		NLog.d("[Time Check] onNotifyRedrawCompleted load Page mPdfPageNum : " + mPdfPageNum + "time : " + System.currentTimeMillis()+ ",onlyDrawBuffer"+onlyDrawBuffer);

		notifyFinish();

	}
	@Override
	public void onNotifyRedrawCancelled() {
		if(m_pageView == null)
			return;
		
	}
	@Override
	public void onNotifyRedrawPDFCompleted() {
		if(m_pageView == null)
			return;




	}
	@Override
	public DrawablePage onGetDrawablePage() {
		return this;
	}
	/**
	 * Repaints the live layer with the current zoom; the offset is the page origin on screen, the
	 * same formula addNewStrokes uses. Does nothing until the 1st canvas exists.
	 */
	public void drawCurrentStroke() {
		if(m_canvas != null)
		{
			float _offset_x = -m_papercode_offset_x * m_paperscale * m_scale + m_offsetX;
			float _offset_y = -m_papercode_offset_y * m_paperscale * m_scale + m_offsetY;
			drawStroke(m_scale, m_paperscale, _offset_x, _offset_y, m_bDebugMode);
		}
	}
	
	/**
	 * endTs 0 means no time cutoff.
	 */
	public void RedrawWithArchivedStrokes_SYNC(Canvas canvas,LinkedList<NNStroke> tArchivedStrokes,
			LinkedList<NNStroke> tNewStrokes, float viewScale, float papercode_scale, float papercode_Width, float papercode_Height, float viewOffsetX,
			float viewOffsetY, boolean bDebugMode, boolean _bArchivedStroke) throws InterruptedException 
	{
			RedrawWithArchivedStrokes_SYNC(canvas, tArchivedStrokes, tNewStrokes,
					viewScale, papercode_scale, papercode_Width, papercode_Height,viewOffsetX, viewOffsetY, bDebugMode, _bArchivedStroke, 0);
	}
	/**
	 * Paints strokes in list order, archived first when _bArchivedStroke is set, then new ones;
	 * tArchivedStrokes may be null when that flag is false. A non-zero endTs stops a list at its
	 * first stroke starting at or after endTs, so any later entries are skipped even if they start
	 * earlier.
	 */
	public void RedrawWithArchivedStrokes_SYNC(Canvas canvas,LinkedList<NNStroke> tArchivedStrokes,
			LinkedList<NNStroke> tNewStrokes, float viewScale, float papercode_scale, float papercode_Width, float papercode_Height, float viewOffsetX,
			float viewOffsetY, boolean bDebugMode, boolean _bArchivedStroke, long endTs) throws InterruptedException 
	{
			NLog.d("[Time Check] RedrawWithArchivedStrokes_SYNC Start mPdfPageNum: " + mPdfPageNum + "time : " + System.currentTimeMillis());
			
			StrokeDrawer drawer = new StrokeDrawer();

			if(_bArchivedStroke)
			{
				synchronized (mLockArchivedStrokes) {
					NLog.i("[DrawablePage] RedrawWithArchivedStrokes_SYNC tArchivedStrokes:"+tArchivedStrokes.size());
					try {
					for (NNStroke strokeRun : tArchivedStrokes) {
						// Thread.interrupted also clears the flag; the InterruptedException it
						// leads to ends the whole call, which is how cancel(true) on the async
						// renderer stops a redraw.
						if (Thread.interrupted()) {
							throw new InterruptedException();
						}
						
						if(strokeRun.ts_dot_start >= endTs && endTs != 0)
							break;
						
						drawer.setStroke(strokeRun);
	
						drawer.redrawStroke(canvas, viewScale, papercode_scale, viewOffsetX,
								viewOffsetY, endTs);
					}
					} catch (ConcurrentModificationException e) {
						e.printStackTrace();
					}
				}
			}
			synchronized (mLockNewStrokes) {
				NLog.i("[DrawablePage] RedrawWithArchivedStrokes_SYNC tNewStrokes:"+tNewStrokes.size());
				m_nDrawNewStrokeCountCanvas_2nd = 0;
				try {
				for (NNStroke strokeRun : tNewStrokes) {
					if (Thread.interrupted()) {
						throw new InterruptedException();
					}
					
					if(strokeRun.ts_dot_start >= endTs && endTs != 0)
						break;
					
					drawer.setStroke(strokeRun);

					drawer.redrawStroke(canvas, viewScale, papercode_scale, viewOffsetX,
							viewOffsetY, endTs);

						
					m_nDrawNewStrokeCountCanvas_2nd++;

				}

				} catch (ConcurrentModificationException e) {
					e.printStackTrace();
				}
			}
			
			NLog.d("[Time Check] RedrawWithArchivedStrokes_SYNC End mPdfPageNum: " + mPdfPageNum + "time : " + System.currentTimeMillis());
	}
	
	/**
	 * Draws the background layer and then the committed-stroke layer onto the 1st buffer, so
	 * strokes land on top. When bTryAsyncRender is true the buffer is marked ready but the view is
	 * not invalidated, leaving that to the caller.
	 */
	public void copyBufferTo1stBuffer(boolean bTryAsyncRender )
	{
		if(m_pageView == null)
			return;
		
		synchronized (mLockBackBuffer) {
			if(m_bitmap_2nd != null && !m_bitmap_2nd.isRecycled()) m_canvas.drawBitmap(m_bitmap_2nd, 0, 0, null);
			if(m_bitmap_3rd != null && !m_bitmap_3rd.isRecycled()) m_canvas.drawBitmap(m_bitmap_3rd, 0, 0, null);
			
			if(m_pageView == null)
				return;
			
			m_b2ndBufferReady = true;

			if(!bTryAsyncRender)
			{
				m_pageView.m_prevMode = m_pageView.m_Mode;
				m_pageView.m_Mode = DrawableView.RendererMode.REFRESH;
				m_pageView.postInvalidate();
			}
			
		}
	}

	/**
	 * Same composition as copyBufferTo1stBuffer but always switches the view to REFRESH and
	 * invalidates; m_pageView must be bound.
	 */
	private void copy3rdBufferTo1stBuffer()
	{
		synchronized (mLockBackBuffer) {
			if(m_bitmap_2nd != null && !m_bitmap_2nd.isRecycled()) m_canvas.drawBitmap(m_bitmap_2nd, 0, 0, null);
			if(m_bitmap_3rd != null && !m_bitmap_3rd.isRecycled()) m_canvas.drawBitmap(m_bitmap_3rd, 0, 0, null);

			m_pageView.m_prevMode = m_pageView.m_Mode;
			m_pageView.m_Mode = DrawableView.RendererMode.REFRESH;
			m_pageView.postInvalidate();
		}
	}
	
	/**
	 * Adds the live layer on top of background and strokes, so the pending stroke and hover marker
	 * show over everything.
	 */
	private void copy4thBufferTo1stBuffer()
	{
		synchronized (mLockBackBuffer) {
			if(m_bitmap_2nd != null && !m_bitmap_2nd.isRecycled()) m_canvas.drawBitmap(m_bitmap_2nd, 0, 0, null);
			if(m_bitmap_3rd != null && !m_bitmap_3rd.isRecycled()) m_canvas.drawBitmap(m_bitmap_3rd, 0, 0, null);
			if(m_bitmap_4th != null && !m_bitmap_4th.isRecycled()) m_canvas.drawBitmap(m_bitmap_4th, 0, 0, null);

			m_pageView.m_prevMode = m_pageView.m_Mode;
			m_pageView.m_Mode = DrawableView.RendererMode.REFRESH;
			m_pageView.postInvalidate();
		}
	}
	
	private void init3rdBuffer()
	{
		synchronized (mLockBackBuffer) {
			if(m_bitmap_2nd != null && !m_bitmap_2nd.isRecycled()) m_canvas_3rd.drawBitmap(m_bitmap_2nd, 0, 0, null);
		}		
	}
	
	/**
	 * Makes every pixel of the layer transparent, so stacking it over lower layers leaves them
	 * visible.
	 */
	public void clearCanvas(Canvas canvas) {
		canvas.drawColor(0, PorterDuff.Mode.CLEAR);
	}
	
	/**
	 * Rebuilds the zoom view: background colour, then the background bitmap stretched to the
	 * fit-scale page rectangle, then the zoom stroke layer. E.g. paper width 100, m_paperscale 3
	 * and origin x 20 give a destination from x 20 to 320. Does nothing until m_bitmap_zoom_2nd
	 * exists.
	 */
	public void copyZoomBackBufferToZoom()
	{
		if(m_bitmap_zoom_2nd != null && !m_bitmap_zoom_2nd.isRecycled())
		{
			if(m_bitmap_original != null && !m_bitmap_original.isRecycled())
			{
				drawDetailViewBackground(m_canvas_zoom, backgroundColor);
				Rect rect = new Rect(0, 0, m_bitmap_original.getWidth(), m_bitmap_original.getHeight());				
				RectF dest = new RectF((int)m_offsetXorigin, (int)m_offsetYorigin,
						(int)(m_offsetXorigin + m_papercode_width * m_paperscale),
						(int)(m_offsetYorigin + m_papercode_height * m_paperscale));
				m_canvas_zoom.drawBitmap(m_bitmap_original, rect, dest, null);
			}
			else {
				drawDetailViewBackground(m_canvas_zoom, backgroundColor);
			}
	
			m_canvas_zoom.drawBitmap(m_bitmap_zoom_2nd, 0, 0, null);
		}
	}
	
	
	public void notifyFinish() { if (listener != null) listener.onFinish(); }
	
	/**
	 * Defaults for the short overloads: no time cutoff, the view is invalidated, and the
	 * background layer is refilled.
	 */
	public void RedrawFrameBuffer(boolean bAsync)
	{
		RedrawFrameBuffer(bAsync, false, false, 0, false, true);
	}
	
	public void RedrawFrameBuffer(boolean bAsync, boolean bBackBufferOnly)
	{
		RedrawFrameBuffer(bAsync, bBackBufferOnly, false, 0, false, true);
	}

	public void RedrawFrameBuffer(boolean bAsync, boolean bBackBufferOnly, boolean bViewSizeChanged)
	{
		RedrawFrameBuffer(bAsync, bBackBufferOnly, bViewSizeChanged, 0, false, true);
	}
	
	public void RedrawFrameBuffer(boolean bAsync, boolean bBackBufferOnly, boolean bViewSizeChanged, boolean bTryAsyncRender)
	{
		RedrawFrameBuffer(bAsync, bBackBufferOnly, bViewSizeChanged, 0, bTryAsyncRender, true);
	}
	
	/**
	 * Full redraw of the page. Returns at once when the 2nd or 3rd canvas is missing or the bound
	 * view is not visible. Otherwise it either starts the async renderer or, inline, rebuilds the
	 * background layer at the current zoom, repaints all strokes into the 3rd layer, optionally
	 * rebuilds the zoom pair at fit scale, composes the 1st buffer and repaints the live stroke.
	 */
	public void RedrawFrameBuffer(boolean bAsync, boolean bBackBufferOnly, boolean bViewSizeChanged, long endTs, boolean bTryAsyncRender, boolean bClearBuffer)
	{
		NLog.d("[Time Check] RedrawFrameBuffer mPdfPageNum : " + mPdfPageNum + " bAsync: " + bAsync + "bZoomBufferForce : " + bBackBufferOnly + "time : " + System.currentTimeMillis());
		NLog.d("[Async Check] RedrawFrameBuffer bAsync: " + bAsync + "bZoomBufferForce : " + bBackBufferOnly + "isViewSizeChanged="+bViewSizeChanged);
		if (this.m_canvas_2nd == null || this.m_canvas_3rd == null)
			return;
		
		if(m_pageView != null && m_pageView.getVisibility() != View.VISIBLE)
		{
			return;
		}

		NLog.i("[DrawablePage] Redraw Framebuffer realview");
		
		if (bAsync) {
			NLog.i("[DrawablePage] Redraw Framebuffer realview: async");
			RedrawWithArchivedStrokes_ASYNC(bBackBufferOnly, bViewSizeChanged, bTryAsyncRender, bClearBuffer);
		}
		else {
			// The PDF takes precedence over the image; with neither, m_bitmap_original stays null
			// and only the background colour is drawn.
			if(m_bitmap_original == null || mIsChangeBackImage == true)
			{
				if(mPdfFilePath != null)
				{
					m_bitmap_original = drawBackgroundPdf(
						getCurrentContext(),
						mPdfFilePath, 
						mPdfPageNum, 
						m_paperscale,
						m_papercode_width,
						m_papercode_height,
						m_screen_width,
						m_screen_height);
				}
				else if(mImageFileName != null)
				{
					m_bitmap_original = drawBackgroundImage(
						getCurrentContext(),
						mImageFileName, 
						m_paperscale,
						m_papercode_width,
						m_papercode_height);
				}
				
				mIsChangeBackImage = false;
			}
			
			if(m_bitmap_original == null)
			{
				if(bBackBufferOnly) {	drawDetailViewBackground(m_canvas_zoom, backgroundColor);	}
				drawDetailViewBackground(m_canvas_2nd, backgroundColor);
			}
			
			else 
			{
				
				if(bClearBuffer)
				{
					if(bBackBufferOnly) {	drawDetailViewBackground(m_canvas_zoom, backgroundColor);	}
					drawDetailViewBackground(m_canvas_2nd, backgroundColor);	
				}
				
				
				// Page size on screen; e.g. paper width 100 with m_scale 2 and m_paperscale 3
				// gives 600 pixels. Both sizes are truncated to whole pixels.
				float destW = (m_papercode_width * m_scale * m_paperscale);
				float destH = (m_papercode_height * m_scale * m_paperscale);
				
				destH = (int) destH;
				
				NLog.d("m_bitmap_original=" + m_bitmap_original.getWidth() + "h="
						    + m_bitmap_original.getHeight());
				
				
				Rect rect = new Rect(0, 0, m_bitmap_original.getWidth(), m_bitmap_original.getHeight());				
				
				drawDetailViewBackground(m_canvas_2nd, backgroundColor);
				
				RectF dstRect = new RectF(m_offsetX, m_offsetY, m_offsetX + (int)destW,
						m_offsetY + (int)destH);
				
				m_canvas_2nd.drawBitmap(m_bitmap_original, rect, dstRect, null);
				
				if(bBackBufferOnly)
				{
					drawDetailViewBackground(m_canvas_zoom, backgroundColor);
					Rect rect1 = new Rect(0, 0, m_bitmap_original.getWidth(), m_bitmap_original.getHeight());					
					RectF destRect = new RectF((int)m_offsetXorigin, (int)m_offsetYorigin,
							(int)(m_offsetXorigin + m_papercode_width * m_paperscale),
							(int)(m_offsetYorigin + m_papercode_height * m_paperscale));
					
					
					m_canvas_zoom.drawBitmap(m_bitmap_original, rect1, destRect, null);
				}

			}

			try 
			{				
				// The committed-stroke layer is cleared and fully redrawn, as the async renderer does.
				clearCanvas(m_canvas_3rd);
				// Stroke offsets shift the paper origin by the scaled paper offset so strokes line
				// up with the background at the current zoom.
				RedrawWithArchivedStrokes_SYNC(m_canvas_3rd, mArchivedStrokes,
						mNewStrokes, m_scale, m_paperscale,
						m_papercode_width,
						m_papercode_height,
						m_offsetX + (-m_papercode_offset_x * m_paperscale * m_scale),
						m_offsetY + (-m_papercode_offset_y * m_paperscale * m_scale),
						m_bDebugMode,true,endTs);
			
				
				// The zoom buffers are drawn at view scale 1 from the centring origin, i.e. the
				// whole page at fit scale regardless of the current zoom.
				if(bBackBufferOnly)
				{
					clearCanvas(m_canvas_zoom_2nd);
					
					float _offset_x_origin = -m_papercode_offset_x * m_paperscale;
					float _offset_y_origin = -m_papercode_offset_y * m_paperscale;
					
					NLog.d("m_canvas_zoom_2nd RedrawFrameBuffer sync mArchivedStrokes=" + mArchivedStrokes.size() + ",mNewStrokes=" + mNewStrokes.size());
					RedrawWithArchivedStrokes_SYNC(m_canvas_zoom_2nd, mArchivedStrokes,
							mNewStrokes, 1, 
							m_paperscale,
							m_papercode_width,
							m_papercode_height,
							m_offsetXorigin + _offset_x_origin,
							m_offsetYorigin + _offset_y_origin,
							m_bDebugMode,true,endTs);
					
					copyZoomBackBufferToZoom();
				}
				
				// The live stroke is repainted after the composition so pending points are not
				// lost behind the fresh layers.
				copyBufferTo1stBuffer(bTryAsyncRender);

				nDrawnPoints = 0;
				drawCurrentStroke();
				
				notifyFinish();
				
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	
	
	/**
	 * Paints only the stroke just appended, instead of a full redraw, onto the 3rd and zoom stroke
	 * layers, then refreshes the zoom view, composes the 1st buffer and notifies. mNewStrokes must
	 * be non-empty; every caller invokes it right after addNewStrokes.
	 */
	public void drawLastStrokeFrameBuffer () {
		
		
		float _offset_x_origin = -m_papercode_offset_x * m_paperscale * m_scale
		+ m_offsetX;
		float _offset_y_origin = -m_papercode_offset_y * m_paperscale * m_scale
		+ m_offsetY;
		
		try
		{
			LinkedList<NNStroke> tNewStrokes = new LinkedList<NNStroke>();
			NNStroke tStroke = mNewStrokes.get(mNewStrokes.size() - 1);
			tNewStrokes.add(tStroke);

			// An eraser stroke is skipped for the 3rd layer because drawStroke already erased its
			// path directly into that layer while the points arrived; the zoom layer still needs
			// it.
			if(tStroke.type != GlobalValue.STROKE_TYPE_ERASER)
			{
				RedrawWithArchivedStrokes_SYNC(m_canvas_3rd, null,
						tNewStrokes, m_scale, m_paperscale,
						m_papercode_width,
						m_papercode_height,
						_offset_x_origin,
						_offset_y_origin,
						m_bDebugMode,false);
			}
			
			float _offset_x_origin_page_sz = -m_papercode_offset_x * m_paperscale;
			float _offset_y_origin_page_sz = -m_papercode_offset_y * m_paperscale;
			
			NLog.d("m_canvas_zoom_2nd drawLastStrokeFrameBuffer mArchivedStrokes=" + mArchivedStrokes.size() + ",mNewStrokes=" + mNewStrokes.size()); 
			RedrawWithArchivedStrokes_SYNC(m_canvas_zoom_2nd, null,
					tNewStrokes, 1, 
					m_paperscale,
					m_papercode_width,
					m_papercode_height,
					m_offsetXorigin + _offset_x_origin_page_sz,
					m_offsetYorigin + _offset_y_origin_page_sz,
					m_bDebugMode, false);
			
			copyZoomBackBufferToZoom();
			
			

			copy3rdBufferTo1stBuffer();
			notifyFinish();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// With mN already 0 this clears the live layer and recomposes, removing the preview of the
		// stroke that now lives in the stroke layers.
		drawCurrentStroke();
	}
	

	public void setDebugMode(boolean type) {
		m_bDebugMode = type;
	}
	
	/**
	 * bRedraw is passed on as the flag that recalculates the paper scale; the redraw itself is
	 * asynchronous.
	 */
	public void onViewSizeChanged(int w, int h, int oldw, int oldh, boolean bRedraw) {
		onViewSizeChanged( w,  h,  oldw,  oldh, bRedraw, false,true);
	}
	
	/**
	 * Records w and h as the screen size; a size change recycles all buffers. When a page is
	 * loaded it then calls the size listener, which must be set, recreates the buffers and redraws
	 * both main and zoom buffers, inline when bSyncRedraw is true. Buffers are created before the
	 * redraw because RedrawFrameBuffer returns at once without them.
	 */
	public void onViewSizeChanged(int w, int h, int oldw, int oldh, boolean bRecalcPaperScale, boolean bSyncRedraw, boolean bTryAsyncRender) {
		int curW = 0;
		int curH = 0;
		
		if (m_bitmap == null) {
			curW = 0;
			curH = 0;
		} else {
			curW = m_bitmap.getWidth();
			curH = m_bitmap.getHeight();
		}

		if(curW != w){curW = w;}
		if(curH != h){curH = h;}
		
		NLog.d("onViewSizeChanged curW=" + curW + ";curH=" + curH + ";w=" + w + ";h=" + h + "mPdfPageNum=" + mPdfPageNum);
		
		int oldW = m_screen_width;
		int oldH = m_screen_height;

		m_screen_width = curW;
		m_screen_height = curH;
		
		if (oldW != curW || oldH != curH)
		{
			initBitmaps();
		}
		if (bRecalcPaperScale)
			calcPaperScale();
		
	
			
		NLog.d("onViewSizeChanged m_paperscale=" + m_paperscale + ",m_scale=" + m_scale);
		if(mPdfPageNum == -1)
		{
			return;
		}

		viewSizeChangeListener.onViewSizeChange();
		createBitmapsIfNull();
		RedrawFrameBuffer(!bSyncRedraw, true, true);
	}	
	
	/**
	 * Does nothing at zero size or when all four main buffers exist. Otherwise every buffer is
	 * created at screen size, except that an existing 3rd layer is kept; the background bitmap is
	 * recycled so the next redraw renders it again for the new size.
	 */
	public void createBitmapsIfNull()
	{
		NLog.d("createBitmapsIfNull m_screen_width=" + m_screen_width + ";m_screen_height=" + m_screen_height);
		if(m_screen_width == 0 || m_screen_height == 0)
			return;
		
		
		if(m_bitmap == null || m_bitmap_2nd == null || m_bitmap_zoom == null ||
				m_bitmap_zoom_2nd == null)
		{
			int width = m_screen_width;
			int height = m_screen_height;
			try
			{
				Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas();
				canvas.setBitmap(bitmap);
				// The 1st bitmap and canvas are swapped together under the lock that composition
				// holds.
				synchronized (mLockBackBuffer) 
				{
					m_bitmap = bitmap;
					m_canvas = canvas;
				}
				
				Bitmap bitmap2nd = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				m_bitmap_2nd = bitmap2nd;
				Canvas canvas2nd = new Canvas();
				canvas2nd.setBitmap(bitmap2nd);
				m_canvas_2nd = canvas2nd;
				
				if(m_bitmap_original != null)
				{
					if(!m_bitmap_original.isRecycled())
						m_bitmap_original.recycle();
					m_bitmap_original = null;
						
				}
				

				m_bitmap_zoom = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				Canvas canvasZoom = new Canvas();
				canvasZoom.setBitmap( m_bitmap_zoom );
				m_canvas_zoom = canvasZoom;
				
				m_bitmap_zoom_2nd = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				Canvas canvasZoom2nd = new Canvas();
				canvasZoom2nd.setBitmap( m_bitmap_zoom_2nd );
				m_canvas_zoom_2nd = canvasZoom2nd;

				if(m_bitmap_3rd == null)
				{
					m_bitmap_3rd = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
					Canvas canvas3rd = new Canvas();
					canvas3rd.setBitmap(m_bitmap_3rd);
					m_canvas_3rd = canvas3rd;
				}
				
				m_bitmap_4th = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				Canvas canvas4th = new Canvas();
				canvas4th.setBitmap(m_bitmap_4th);
				m_canvas_4th = canvas4th;
				
			}
			catch(Exception e)
			{
				NLog.e("[DrawablePage] onViewSizeChanged bitmap assign error", e);
			}
			
		}
	}
	
	private void calcPaperScale() {
		calcPaperScale(true);
	}
	
	/**
	 * Needs a positive screen width and paper width. The fit scale is the smaller of the two axis
	 * ratios and the origin centres the page. E.g. screen 1920x1080 and paper 600x800 give
	 * min(3.2, 1.35) = 1.35, a 810x1080 page and origin (555, 0); FIT_HEIGHT then yields m_scale
	 * 1080 / (800 * 1.35) = 1 with x offset 555, and FIT_WIDTH yields 1920 / 810 ≈ 2.37 with both
	 * offsets 0.
	 */
	private void calcPaperScale(boolean bCalcScale) {

		if (m_screen_width > 0 && m_papercode_width > 0) {
			
			float scale = Math.min((float) m_screen_width/ m_papercode_width, (float) m_screen_height / m_papercode_height);
			
			m_offsetXorigin = (m_screen_width - (m_papercode_width * scale)) / 2;
			m_offsetYorigin = (m_screen_height - (m_papercode_height * scale)) / 2;
			
			if (bCalcScale) {

				// A changed fit scale resets zoom to the centred full page; for a fit type other
				// than the two below these reset values remain.
				if (m_paperscale != scale) {
					m_offsetX = m_offsetXorigin;
					m_offsetY = m_offsetYorigin;
					m_scale = 1.0f;
				}
				m_paperscale = scale;

				if (zoomFitType == DrawableView.ZoomFitType.FIT_WIDTH)
				{
					m_scale = (float) m_screen_width / (m_papercode_width * m_paperscale);
					m_offsetX = 0.0f;
					m_offsetY = 0.0f;
				} else if (zoomFitType == DrawableView.ZoomFitType.FIT_HEIGHT)
				{
					m_scale = (float) m_screen_height
							/ (m_papercode_height * m_paperscale);
					m_offsetX = m_offsetXorigin * m_scale;
					m_offsetY = 0.0f;
				}
			} else
				m_paperscale = scale;
			
			NLog.d("calcPaperScale m_paperscale=" + m_paperscale + ",m_scale="
					+ m_scale + " mPdfPageNum" + mPdfPageNum 
					+ "new_paperscale=" + scale + ",m_screen_width=" + m_screen_width + ",m_screen_height="
					+ m_screen_height + ",m_papercode_width="
					+ m_papercode_width + " m_papercode_height=" + m_papercode_height);
		}
	}

	/**
	 * Switches to width fit and sets zoom and offsets to match it; no redraw is started.
	 */
	public void setScaleViewFit()
	{
		m_scale = (float) m_screen_width / (m_papercode_width * m_paperscale);
		m_offsetX = 0.0f;
		m_offsetY = 0.0f;
		zoomFitType = DrawableView.ZoomFitType.FIT_WIDTH;
	}
	
	/**
	 * Switches to height fit with the centred full-page view (scale 1 at the centring origin); no
	 * redraw is started.
	 */
	public void setScaleViewFull()
	{
		m_offsetX = m_offsetXorigin;
		m_offsetY = m_offsetYorigin;
		zoomFitType = DrawableView.ZoomFitType.FIT_HEIGHT;
		
		m_scale = 1.0f;
	}
	
	/**
	 * Splits the packed ARGB colour into channels for drawARGB; e.g. Color.WHITE gives 255, 255,
	 * 255, 255.
	 */
	public static void drawDetailViewBackground(Canvas canvas, int bgcolor) {


		
		int alpha = (bgcolor >> 24) & 0xFF;
		int red = (bgcolor >> 16) & 0xFF;
		int green = (bgcolor >> 8) & 0xFF;
		int blue = (bgcolor) & 0xFF;


		canvas.drawARGB(alpha, red, green, blue);
	}
	
	/**
	 * Renders one PDF page into a new bitmap sized to the page at fit scale, enlarged by 1.5 for
	 * the high PDF option and by 2 for any other non-standard option. E.g. paper 600x800 at scale
	 * 1.8 gives 1080x1440, or 1620x2160 and 2160x2880. Returns null when the file is missing, the
	 * page index is past the last page or any step throws.
	 */
	public static Bitmap drawBackgroundPdf(
			Context context,
			String strPdfFilePath, 
			int page_number, 
			float paperscale, 
			float papercodeWidth,
			float papercodeHeight,
			int realWidth,
			int realHeight)
	{
		File f = new File(strPdfFilePath);
		
		if(f.exists() == false)
			return null;
		
		int w = 0;
		int h = 0;
		
		Bitmap bm = null;
		Bitmap bmReturn = null;
		ParcelFileDescriptor pd = null;
		PdfRenderer renderer = null;
		PdfRenderer.Page currentPage = null;
		try {
			pd = ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
			renderer = new PdfRenderer(pd);
			NLog.d("drawBackgroundPdf page_number=" + page_number);
			if (page_number >= renderer.getPageCount()) {
				return null;
			}


			currentPage = renderer.openPage(page_number);
			w = currentPage.getWidth();
			h = currentPage.getHeight();
			if(w < realWidth)
				h = (realWidth * h) / w;
			w = (int)(papercodeWidth * paperscale);
			h = (int)(papercodeHeight * paperscale);

			int pdfOption = PrefHelper.getInstance(context).getPDFOption();
			switch (pdfOption) {
				case Constants.PDF_OPTION_STANDARD:
					break;
				case Constants.PDF_OPTION_HIGH:
					w *= 1.5f;
					h *= 1.5f;
					break;
				default:
					w *= 2;
					h *= 2;
					break;
			}

			NLog.d("drawBackgroundPdf w="+w+",h="+h+",dstW="+(int)(papercodeWidth * paperscale)+",dstH="+(int)(papercodeHeight * paperscale)+",currentPage.getWidth()="+currentPage.getWidth()+",currentPage.getHeight()="+currentPage.getHeight());
			bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas cv = new Canvas(bm);

			// The white fill shows through wherever the rendered page leaves pixels transparent.
			cv.drawColor(Color.WHITE);

			// With no clip and no transform, the page is scaled to fill the whole bitmap.
			currentPage.render(bm, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

			// the rendered page is also written to the app's cache directory as tempBitmap.png
			FileOutputStream out = null;
			try
			{
				// Each call overwrites the same cache file with the latest rendered page.
				File file = new File(context.getCacheDir(), "tempBitmap.png");

				file.delete();
				if(!file.exists()) {
					file.createNewFile();
				}

				out = new FileOutputStream(file);
				bm.compress(Bitmap.CompressFormat.PNG, 100, out);

			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally {
				try {
					if (out != null) {
						out.close();
					}
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}

			// Only the scaled result is returned; the finally block recycles the intermediate
			// bitmap.
			bmReturn = Bitmap.createScaledBitmap(bm, w, h, true);
			currentPage.close();
			// Nulling after closing keeps the finally block from closing the page and descriptor a
			// second time.
			currentPage = null;
			pd.close();
			pd = null;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if(bm != null && !bm.isRecycled())
			{
				bm.recycle();
			}
			bm = null;
			// The page, the renderer and the descriptor are closed on every path, including the
			// early return and an exception.
			if(currentPage != null)
				currentPage.close();
			if(renderer != null)
				renderer.close();
			try {
				if (pd != null) {
					pd.close();
				}
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bmReturn;
	}
	
	/**
	 * Decodes an image through FileUtils and scales it to the page size at fit scale. Returns null
	 * when no stream is available or when decoding or scaling fails, including a null decode
	 * result.
	 */
	public static Bitmap drawBackgroundImage(Context context, String strFileName, float paperScale, float papercodeWidth, float papercodeHeight)
	{
		InputStream is;
		try 
		{
			is = FileUtils.getInputStreamInternal( context, strFileName );
			if(is==null)
				return null;
				Bitmap bm = BitmapFactory.decodeStream(is);
				is.close();
				Bitmap bmscale = Bitmap.createScaledBitmap(bm,(int)(papercodeWidth * paperScale),(int)(papercodeHeight * paperScale), true);
				bm.recycle();
				bm = null;
				return bmscale;
			} 
		catch (Exception e) 
		{
			e.printStackTrace();
			System.gc();
			return null;
		}
	}
	
	/**
	 * Top and left come from the current offsets, while bottom and right come from the centring
	 * origin plus the zoomed page size; each side is widened by one pixel.
	 */
	public Rect getOriginalScreenRect() {
		Rect rect = new Rect();

		rect.top = (int) (m_offsetY) - 1;
		rect.left = (int) (m_offsetX) - 1;
		rect.bottom = (int) (m_offsetYorigin + (m_papercode_height * m_paperscale * m_scale)) + 1;
		rect.right = (int) (m_offsetXorigin + (m_papercode_width * m_paperscale * m_scale)) + 1;
		return rect;
	}
	
	/**
	 * Bounds of the page at the current zoom, one pixel larger on every side; e.g. offset 10 and
	 * zoomed width 600 give left 9 and right 611.
	 */
	public Rect getScreenRect() {
		Rect rect = new Rect();

		rect.top = (int) (m_offsetY) - 1;
		rect.left = (int) (m_offsetX) - 1;
		rect.bottom = (int) (m_offsetY + (m_papercode_height * m_paperscale * m_scale)) + 1;
		rect.right = (int) (m_offsetX + (m_papercode_width * m_paperscale * m_scale)) + 1;
		return rect;
	}
	
	/**
	 * Restores the centred full-page view without redrawing.
	 */
	public void resetScaleAndOffset() {
		m_scale = 1.0f;
		m_offsetX = m_offsetXorigin;
		m_offsetY = m_offsetYorigin;
	}

	/**
	 * Clears the 1st buffer to the background colour when it exists and discards any pending
	 * points.
	 */
	public void recyclePreview() {
		m_preview_page_number = -1;		

		if (m_canvas != null)
			Clear1stFrameBuffer();
		
		mN = 0;
		mCurrentStrokeType = 0;
		nDrawnPoints = 0;
	}
	
	public void stopBackgroundJobs()
	{
	}

	
	/**
	 * Redraws the live feedback for the pending stroke. Once more than two points are pending, a
	 * call within 20 ms of the previous draw is skipped; the points stay in the arrays and appear
	 * on the next draw. The eraser works directly on the committed-stroke layer; normal and
	 * highlight strokes are redrawn whole on a cleared live layer, and other types only get the
	 * hover marker.
	 */
	private void drawStroke(float viewScale, float papercode_scale, float viewOffsetX, float viewOffsetY, boolean bDebugMode)
	{
		
		currentTime = System.currentTimeMillis();
		NLog.d("drawStroke mCurrentStrokeType=" + mCurrentStrokeType + ",mN=" + mN + " draw time=" + (currentTime - drawTime) + ",:" + (currentTime - drawTime) + "mHoverX=" + mHoverX + "mHoverY=" + mHoverY);
		if(mN > 2 && (currentTime - drawTime) < 20)
		{
			return;
		}

		if(mCurrentStrokeType == GlobalValue.STROKE_TYPE_ERASER)
		{
			
			// The eraser path is cut straight into the stroke layer, so the background layer below
			// stays intact.
			drawEraserLine(m_canvas_3rd, viewScale, papercode_scale, viewOffsetX, viewOffsetY);
			
			if(isHoverMode)
			{
				clearCanvas(m_canvas_4th);
				
				
				drawHover(m_canvas_4th, viewScale, papercode_scale, viewOffsetX, viewOffsetY, mHoverX, mHoverY);
				copy4thBufferTo1stBuffer();
			}
			else
			{
				// Without hover, the live layer is left out of the composition.
				copy3rdBufferTo1stBuffer();
			}
			drawTime = System.currentTimeMillis();
		}
		else
		{
			// Clearing first means the full path is painted once per draw, not stacked on earlier
			// draws.
			clearCanvas(m_canvas_4th);
			
			if(mCurrentStrokeType == GlobalValue.STROKE_TYPE_NORMAL)
			{
				drawWithLine(m_canvas_4th, viewScale, papercode_scale, viewOffsetX, viewOffsetY,true);
			}
			else if(mCurrentStrokeType == GlobalValue.STROKE_TYPE_HIGHLIGHT)
			{
				drawHighlightLine(m_canvas_4th, viewScale, papercode_scale, viewOffsetX, viewOffsetY);
			}
			
			
			
			if (isHoverMode) {
				drawHover(m_canvas_4th, viewScale, papercode_scale, viewOffsetX, viewOffsetY, mHoverX, mHoverY);
			} 
			
			copy4thBufferTo1stBuffer();
			drawTime = System.currentTimeMillis();
		}
	}
	
	/**
	 * Width is the scaled thickness times the pressure factor for 128 times 12; per-point pressure
	 * is not used. Only called with bFullPath true here; the other branch draws only the segments
	 * after nDrawnPoints.
	 */
	private void drawWithLine(Canvas canvas, float viewScale, float papercode_scale, float viewOffsetX, float viewOffsetY,boolean bFullPath)
	{
		float scr_scale = viewScale * papercode_scale;
		float pressureFactor = GlobalValue.getPressureFactor(128);
		float calcPenThickness = StrokeDrawer.getScaledPenThickness(mPenThickness, viewScale);
		mFountainPaint.setStrokeWidth(calcPenThickness * pressureFactor * 6 * 2);
		mFountainPaint.setColor(mPenColor);
		temp_mX = mX;
		temp_mY = mY;
		NLog.d("drawWithLine nDrawnPoints="+nDrawnPoints+"mN="+mN+"mPenThickness="+mPenThickness+"scr_scale="+viewScale+"paper_scale="+papercode_scale);
		if (mN > 1) {
			
			if(bFullPath)
			{
				Path path = new Path();
				for (int i = 0; i < mN; i++) {

					// Each point adds a quadratic curve controlled by the previous point and
					// ending midway to the current one. For points A, B, C: move to A, curve via A
					// to mid(A,B), curve via B to mid(B,C), then a line to B.
					if (i == 0) {
						path.reset();
						path.moveTo(temp_mX[i] * scr_scale + viewOffsetX, temp_mY[i] * scr_scale + viewOffsetY);
						continue;
					}
					else {
						path.quadTo(temp_mX[i - 1] * scr_scale + viewOffsetX, temp_mY[i - 1] * scr_scale + viewOffsetY,
								((temp_mX[i - 1] + temp_mX[i]) / 2) * scr_scale + viewOffsetX,
								((temp_mY[i - 1] + temp_mY[i]) / 2) * scr_scale + viewOffsetY);

						if(i == mN-1)
							path.lineTo(temp_mX[i - 1] * scr_scale + viewOffsetX, temp_mY[i - 1] * scr_scale + viewOffsetY);
					}
				}
				canvas.drawPath(path, mFountainPaint);
				
			}
			else
			{
				int i = nDrawnPoints + 1;
				
				for (; i < mN; i++) { 
					float x1 = temp_mX[i - 1] * scr_scale + viewOffsetX;
					float y1 = temp_mY[i - 1] * scr_scale + viewOffsetY;
					float x2 = temp_mX[i] * scr_scale + viewOffsetX;
					float y2 = temp_mY[i] * scr_scale + viewOffsetY;
	
					NLog.d("drawWithLine nDrawnPoints="+nDrawnPoints+"mN="+mN+"x0="+x1+"y0="+y1+"x1="+x2+"y1="+y2);
					canvas.drawLine(x1, y1, x2, y2, mFountainPaint);
				}
				nDrawnPoints = mN - 1;
			}

		} else if(isCleared == false){
			if (mN == 0) {
				nDrawnPoints = 0;
				return;
			}
			float x1 = temp_mX[0] * scr_scale + viewOffsetX;
			float y1 = temp_mY[0] * scr_scale + viewOffsetY;
			
			canvas.drawLine(x1, y1, x1, y1, mFountainPaint);
			
			
			
			nDrawnPoints = 0;

			
		}
	}

	/**
	 * Builds the same curve as drawWithLine and draws it with the clearing paint; width uses the
	 * full paper-times-view scale and the pressure factor for 255. The discs at both ends erase
	 * round caps of the same diameter.
	 */
	private void drawEraserLine(Canvas canvas, float viewScale, float papercode_scale, float viewOffsetX, float viewOffsetY)
	{
		float scale = viewScale * papercode_scale;

		
		Path tempPath = new Path();
		
		for (int i = 0; i < mN; i++) {

			if (i == 0) {
				tempPath.reset();
				tempPath.moveTo(mX[i] * scale + viewOffsetX, mY[i] * scale + viewOffsetY);
				continue;
			}
			else {
				tempPath.quadTo(mX[i-1] * scale + viewOffsetX, mY[i-1] * scale + viewOffsetY,
							((mX[i-1] + mX[i]) / 2) * scale + viewOffsetX,
							((mY[i-1] + mY[i]) / 2) * scale + viewOffsetY);
				
				if(i == mN-1)
					tempPath.lineTo(mX[i-1] * scale + viewOffsetX, mY[i-1] * scale + viewOffsetY);
			}
		}
		float calcPenThickness = StrokeDrawer.getScaledPenThickness(mPenThickness, scale);
		float pressureFactor = GlobalValue.getPressureFactor(255);
		mEraserPaint.setStrokeWidth(calcPenThickness * pressureFactor);
		canvas.drawPath(tempPath, mEraserPaint);
		
		if(mN > 0)
	        canvas.drawCircle(mX[0] * scale + viewOffsetX, mY[0] * scale + viewOffsetY, calcPenThickness * pressureFactor / 2, mEraserCirclePaint);
        if(mN > 1)
        	canvas.drawCircle(mX[mN - 1] * scale + viewOffsetX, mY[mN -1] * scale + viewOffsetY, calcPenThickness * pressureFactor / 2, mEraserCirclePaint);
	}
	
	/**
	 * The eraser shows a dashed circle half the scaled eraser width in radius, with dashes of 1.5,
	 * 3 or 5 pixels for thickness below 5, below 10, or larger. Any other type shows a filled dot
	 * of fixed 20-pixel radius.
	 */
	private void drawHover(Canvas canvas, float viewScale, float papercode_scale, float viewOffsetX, float viewOffsetY ,float x, float y)
	{
		
		float _scale_total = viewScale * papercode_scale;
		float drawX = x * _scale_total + viewOffsetX;
		float drawY = y * _scale_total + viewOffsetY;
		NLog.d("drawHover mCurrentStrokeType="+mCurrentStrokeType);
		if(mCurrentStrokeType == GlobalValue.STROKE_TYPE_ERASER)
		{
			float drawRadius = (StrokeDrawer.getScaledPenThickness(GlobalValue.getInstance().gEraserThickness, _scale_total) * GlobalValue.getPressureFactor(255)) / 2;
			if (GlobalValue.getInstance().gEraserThickness < 5) {
				mEraserHoverPaint.setPathEffect(new DashPathEffect(new float[]{1.5f, 1.5f}, 0));
			} else if (GlobalValue.getInstance().gEraserThickness < 10) {
				mEraserHoverPaint.setPathEffect(new DashPathEffect(new float[]{3, 3}, 0));
			} else {
				mEraserHoverPaint.setPathEffect(new DashPathEffect(new float[]{5, 5}, 0));
			}
			canvas.drawCircle(drawX, drawY, drawRadius, mEraserHoverPaint);
		}
		else
		{
			canvas.drawCircle(drawX, drawY,  20, mHoverPaint);
		}
	}
	
	/**
	 * Same curve as the other live paths, coloured with the global highlight colour instead of the
	 * pen colour and sized with the pressure factor for 255.
	 */
	public void drawHighlightLine(Canvas canvas, float viewScale, float papercode_scale, float viewOffsetX, float viewOffsetY) 
	{
		float scale = viewScale * papercode_scale;

		Path tempPath = new Path();
		
		for (int i = 0; i < mN; i++) {

			if (i == 0) {
				tempPath.reset();
				tempPath.moveTo(mX[i] * scale + viewOffsetX, mY[i] * scale + viewOffsetY);
				continue;
			}
			else {
				tempPath.quadTo(mX[i-1] * scale + viewOffsetX, mY[i-1] * scale + viewOffsetY,
							((mX[i-1] + mX[i]) / 2) * scale + viewOffsetX,
							((mY[i-1] + mY[i]) / 2) * scale + viewOffsetY);
				
				if(i == mN-1)
					tempPath.lineTo(mX[i-1] * scale + viewOffsetX, mY[i-1] * scale + viewOffsetY);
			}
		}
		
		mHighlightPaint.setColor(GlobalValue.getInstance().gHighlightColor);

		float calcPenThickness = StrokeDrawer.getScaledPenThickness(mPenThickness, scale);
		float pressureFactor = GlobalValue.getPressureFactor(255);
		mHighlightPaint.setStrokeWidth(calcPenThickness * pressureFactor);
		canvas.drawPath(tempPath, mHighlightPaint);
	}
}
