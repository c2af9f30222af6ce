/*
 * Redraws one page on a background thread into canvases supplied by the caller. doInBackground
 * paints the second canvas with the background colour and the page bitmap, rendering a PDF page
 * through DrawablePage if no bitmap was given. It then clears the third canvas and redraws
 * archived and new strokes at the current scale and offset. When the zoom flag is set, it also
 * redraws the strokes at scale 1 into the zoom temp canvas and copies them to the zoom buffer. The
 * listener supplies the DrawablePage and gets completion or cancel callbacks on the UI thread.
 * Cancellation is checked between steps.
 */
package kr.dravevel.papertube.renderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

import kr.dravevel.sdk.metadata.structure.Symbol;
import kr.dravevel.sdk.util.NLog;

public class AsyncPageRenderer extends AsyncTask<Integer, Integer, Bitmap> {

	// the listener is held through a WeakReference to avoid leaking it
	private WeakReference<AsyncPageRendererListener> lsnReference = null;
	private AsyncPageRendererListener mListener = null;

	private Canvas m_canvas_2nd;
	private Canvas m_canvas_3rd;
	private Bitmap bitmap_original;

	private Canvas m_canvas_zoom_temp_2nd;
	private LinkedList<NNStroke> mArchivedStrokes = null;
	private LinkedList<NNStroke> mNewStrokes = null;
	boolean sleep = true;
	boolean sleep2 = true;
	/**
	 * When true, doInBackground also builds the scale-1 zoom buffer; clearReferences resets it to
	 * false.
	 */
	public boolean bZoomBufferForce = false;
	private boolean isViewSizeChanged = false;
	private String mPdfFilePath = null;
	/**
	 * Not used for drawing; it is only handed back to the listener on completion.
	 */
	private boolean onlyDrawBuffer = false;
	private int backgroundColor = Color.WHITE;

	/**
	 * When false and a page bitmap exists, the background fill is skipped and the bitmap is drawn
	 * over what the canvas already holds.
	 */
	boolean refreshBackground = true;

	int mPdfPageNum;

	private float m_scale;
	
	private float m_paperscale;

	private float m_offsetX;

	private float m_offsetY;
	/**
	 * View offsets used only for the scale-1 zoom pass, in place of m_offsetX/m_offsetY.
	 */
	private float m_offsetXorigin;
	private float m_offsetYorigin;

	private boolean m_bDebugMode;

	private float m_papercode_width;
	private float m_papercode_height;
	
	private float m_papercode_offset_x;
	private float m_papercode_offset_y;
	
	int m_screen_width;
	int m_screen_height;

    public AsyncPageRenderer(AsyncPageRendererListener lsn, Canvas _canvas_2nd, Canvas _canvas_3rd, Canvas _canvas_zoom_temp_2nd, Bitmap _bitmap_original, LinkedList<NNStroke> archivedStrokes, LinkedList<NNStroke> newStrokes, int pdf_page_num, 
			float scale, float paperscale, float papercode_width, float papercode_height, float papercode_offset_x, float papercode_offset_y,
			float offset_x, float offset_y,
			float offset_x_origin, float offset_y_origin,
    		int screen_width, int screen_height, boolean bDebugMode, boolean zoompatch, String pdf_file_path, boolean only_draw_buffer, int background_color, boolean refresh_background) {
        // The listener is kept both through the weak reference and directly; the callbacks only
        // fire when the two still refer to the same object.
        lsnReference = new WeakReference<>(lsn);
        mListener = lsn;
        m_canvas_2nd = _canvas_2nd;
        m_canvas_3rd = _canvas_3rd;
        bitmap_original = _bitmap_original;

        m_canvas_zoom_temp_2nd = _canvas_zoom_temp_2nd;

        mArchivedStrokes = archivedStrokes;
        mNewStrokes = newStrokes;

        mPdfPageNum = pdf_page_num;

        m_scale = scale;
        m_paperscale = paperscale;
        m_offsetX = offset_x;
        m_offsetY = offset_y;

        m_offsetXorigin = offset_x_origin;
        m_offsetYorigin = offset_y_origin;

        m_bDebugMode = bDebugMode;
        
        m_papercode_width = papercode_width;
        m_papercode_height = papercode_height;
        m_papercode_offset_x = papercode_offset_x;
        m_papercode_offset_y = papercode_offset_y;
        
        m_screen_width = screen_width;
        m_screen_height = screen_height;
        
        bZoomBufferForce = zoompatch;
		mPdfFilePath = pdf_file_path;
		this.onlyDrawBuffer = only_draw_buffer;
		this.backgroundColor = background_color;
		this.refreshBackground = refresh_background;
    }

	/**
	 * onPostExecute reads this value and passes it to onNotifyRedrawCompleted, so it must be set
	 * before the task finishes.
	 */
	public void setViewSizeChanged(boolean isViewSizeChanged) {
		this.isViewSizeChanged = isViewSizeChanged;
	}

    /**
     * Drops the direct listener and the stroke lists once the task is done. After this, mListener
     * is null, so the lsn == mListener checks fail for any later callback.
     */
    private void clearReferences() {
        // Remove references held in various objects
        mListener = null;
    	mArchivedStrokes = null;
        mNewStrokes = null;
        bZoomBufferForce = false;
    }

    // CalledFromWrongTheadException can be caused by changing UI in the background thread. 
	@Override
    protected void onPostExecute(Bitmap bm) {
    	NLog.i("[NeoPage] DrawAsync completed isCancelled()=" + this.isCancelled());
		NLog.d("[Async Check] DrawAsync completed isCancelled()=" + this.isCancelled() + "isViewSizeChanged=" + this.isViewSizeChanged);
	    if(!this.isCancelled()) {
	        // this makes sure the listener still exists
	        AsyncPageRendererListener lsn = lsnReference.get();
	        // Notifies only if the listener has not been collected and is still the object passed
	        // to the constructor; the returned bitmap is ignored.
	        if (lsn != null  && lsn == mListener) {
				lsn.onNotifyRedrawCompleted(this.isViewSizeChanged, onlyDrawBuffer);
	        }
	    }

		clearReferences();
	}

    @Override
    protected void onCancelled() {
    	NLog.i("[NeoPage] DrawAsync cancelled");
        super.onCancelled();

        AsyncPageRendererListener lsn = lsnReference.get();
        // Cancellation is reported through the same identity check, then the references are
        // dropped just as after completion.
        if (lsn != null && lsn == mListener) {
            lsn.onNotifyRedrawCancelled();
        }
        clearReferences();
    }

    @Override
    protected void onProgressUpdate(Integer... steps) {
        // notify the progress
        if(!isCancelled()){
	        // this makes sure the listener still exists
	        AsyncPageRendererListener lsn = lsnReference.get();
	        if (lsn != null && lsn == mListener) {
	        	// Runs on the UI thread for each publishProgress call and reports it as the PDF
	        	// stage having finished.
	        	lsn.onNotifyRedrawPDFCompleted();
	        }
        }
    }
    

    @Override
    protected Bitmap doInBackground(Integer... params) {
		// Names the worker thread after the class so it can be picked out in thread dumps.
		Thread.currentThread().setName(getClass().getSimpleName());

    	AsyncPageRendererListener lsn = lsnReference.get();
    	// If the listener was already collected, nothing is drawn and the canvases are left
    	// untouched.
    	if (lsn == null) {
    		return null;
    	}

		try {
			Context context = null;
			// The context stays null when the listener has no DrawablePage; it is only passed to
			// the PDF rendering call.
			if (lsn.onGetDrawablePage() != null) {
				context = lsn.onGetDrawablePage().getCurrentContext();
			}

			if (isCancelled()) { return null; }

			if (this.isCancelled()) { return null; }

			if (bitmap_original == null) {
				// A PDF page is rendered only when a path is given and the page number is above 0;
				// otherwise the plain background is used.
				if (mPdfFilePath != null && mPdfPageNum > 0) {
					bitmap_original = DrawablePage.drawBackgroundPdf(context, mPdfFilePath, mPdfPageNum,
							m_paperscale, m_papercode_width, m_papercode_height, m_screen_width, m_screen_height);
				}
			}
			// A missing or recycled bitmap falls back to a flat fill, so drawBitmap is never
			// called on a recycled bitmap.
			if (bitmap_original == null || bitmap_original.isRecycled()) {
				DrawablePage.drawDetailViewBackground(m_canvas_2nd, backgroundColor);
			} else {
				// 배경 지우기는 refresh를 요청한 경우만 한다.
				if (refreshBackground) {
					DrawablePage.drawDetailViewBackground(m_canvas_2nd, backgroundColor);
				}

				// Target size in pixels. For example, papercode width 100 × scale 2 × paperscale
				// 1.5 gives 300; the cast truncates any fraction.
				int width = (int) (m_papercode_width * m_scale * this.m_paperscale);
				int height = (int) (m_papercode_height * m_scale * this.m_paperscale);

				NLog.d("m_bitmap_original=" + bitmap_original.getWidth() + "h=" + bitmap_original.getHeight());
				Rect srcRect = new Rect(0, 0, bitmap_original.getWidth(), bitmap_original.getHeight());
				RectF dstRectF = new RectF(m_offsetX, m_offsetY, m_offsetX + width, m_offsetY + height);
				// The whole bitmap is stretched into the destination rectangle whatever its own
				// pixel size.
				m_canvas_2nd.drawBitmap(bitmap_original, srcRect, dstRectF, null);
			}

		if (this.isCancelled()) { return null; }

		// Stroke coordinates are shifted left by the scaled papercode offset. For example, offset
		// 10 × paperscale 2 × scale 1.5 gives −30, and the view offset is added in the call below.
		float offset_x = -this.m_papercode_offset_x * this.m_paperscale * this.m_scale;
		float offset_y = -this.m_papercode_offset_y * this.m_paperscale * this.m_scale;

		/**
		 * - sync redraw in frame buffer
		 */
		lsn.onGetDrawablePage().clearCanvas(m_canvas_3rd);
		// Strokes go to the third canvas, cleared first, so it holds strokes only while the
		// background stays on the second canvas.
		lsn.onGetDrawablePage().RedrawWithArchivedStrokes_SYNC(m_canvas_3rd, mArchivedStrokes, mNewStrokes, m_scale,
				m_paperscale, m_papercode_width, m_papercode_height, offset_x + m_offsetX, offset_y + m_offsetY, m_bDebugMode, true);
		if (this.isCancelled()) {
			return null;
		}

		// 1.0 scale로 temp -> zoom back buffer에 넣어 둔다.
		if (bZoomBufferForce) {
			lsn.onGetDrawablePage().clearCanvas(m_canvas_zoom_temp_2nd);
			offset_x = -this.m_papercode_offset_x * this.m_paperscale;
			offset_y = -this.m_papercode_offset_y * this.m_paperscale;
			NLog.d("m_canvas_zoom_2nd RedrawFrameBuffer async mArchivedStrokes=" + mArchivedStrokes.size() + ",mNewStrokes=" + mNewStrokes.size());
			lsn.onGetDrawablePage().RedrawWithArchivedStrokes_SYNC(m_canvas_zoom_temp_2nd, mArchivedStrokes, mNewStrokes, 1f, m_paperscale,
					m_papercode_width, m_papercode_height, offset_x + m_offsetXorigin, offset_y + m_offsetYorigin,
					m_bDebugMode, true);
			// temp -> zoom back buffer에 복사함.
			lsn.onGetDrawablePage().copyZoomBackBufferToZoom();
		}

		} catch (InterruptedException e) {
			// the drawing thread was interrupted
			NLog.w("[AsyncPageRenderer] - THREAD INTERRUPTED");
		}

	    // Always returns null; the results live in the canvases passed in.
	    return null;
    }

	/**
	 * Draws the overlay bitmap stretched over each symbol's scaled rectangle, skipping symbols
	 * whose param is crop_area or crop_area_common. For example, symbol x 10 × scale 2 ×
	 * paperscale 1.5 puts the left edge 30 past the two offsets. Thread.interrupted both checks
	 * and clears the interrupt flag before the exception is thrown.
	 */
	private void drawSymbolOverlayImage_SYNC(Canvas canvas, float global_scale, float global_paperscale, float offset_x, float offset_y,
			float offset_x_common, float offset_y_common, Symbol[] symbols, Bitmap bitmap_overlay) throws InterruptedException {
		for (Symbol symbol : symbols) {

			if (Thread.interrupted()) {
				throw new InterruptedException();
			}
			
			if (!symbol.getParam().equals("crop_area_common") && !symbol.getParam().equals("crop_area")) {
				NLog.d("Test Symbol symbol.getParam()=" + symbol.getParam() + ",symbol.getX()" + symbol.getX() + ",symbol.getY()" + symbol.getY());
				Rect srcRect = new Rect(0, 0, bitmap_overlay.getWidth(), bitmap_overlay.getHeight());
				float left = offset_x + offset_x_common + symbol.getX() * global_scale * global_paperscale;
				float top = offset_y + offset_y_common + symbol.getY() * global_scale * global_paperscale;
				float right = left + symbol.getWidth() * global_scale * global_paperscale;
				float bottom = top + symbol.getHeight() * global_scale * global_paperscale;
				canvas.drawBitmap(bitmap_overlay, srcRect, new RectF(left,top, right,bottom), null);
			}
		}
	}

	/**
	 * Callbacks run on the UI thread; onGetDrawablePage is called from the worker thread and
	 * supplies the drawing routines and buffers.
	 */
	public static interface AsyncPageRendererListener {
    	void onNotifyRedrawPDFCompleted();
    	void onNotifyRedrawCompleted(boolean isViewSizeChanged, boolean onlyDrawBuffer);
    	void onNotifyRedrawCancelled();

		DrawablePage onGetDrawablePage();
    }
}
