/*
 * Keeps one process-wide state for a PDF and the ink drawn over it: an open read-only descriptor
 * and PdfRenderer, a calibration list with one CaliData per PDF or blank page, and per-page
 * stroke, undo and redo maps. selectPDF must run first; it opens the renderer, sets totalPdfPage
 * and remembers the cache directory. convertBlueBitmap then renders a page, passes it through
 * BitmapConverter, stamps two red cross marks and saves a PNG that getBlueBitmap reads back, and
 * endConvertBitmap closes the renderer. isSupport and getSelectPdfBitmap open and close their own
 * renderer, but they still update the shared orientation fields.
 */
package kr.dravevel.papertube.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfRenderer;
import android.graphics.pdf.PdfRenderer.Page;
import android.os.ParcelFileDescriptor;
import android.print.PrintAttributes;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import kr.dravevel.papertube.data.CaliData;
import kr.dravevel.papertube.data.DoInfo;
import kr.dravevel.papertube.data.ViewScaleInfo;
import kr.dravevel.papertube.renderer.NNStroke;
import kr.dravevel.sdk.util.NLog;

public enum PDFHelper {

	INSTANCE;

	/**
	 * Each of the three init methods resets this to false when it rebuilds the calibration list.
	 */
	public boolean isCalibrated = false;

	static final String TAG = "PDFHelper";
	/**
	 * Written by setPortrait each time a page is rendered. It stays true until a page has been
	 * opened, so getPrintAttribute reports A4 portrait before any rendering.
	 */
	private boolean portrait = true;

	public boolean isPortrait() {
		return portrait;
	}

	/**
	 * Page width divided by page height for the page that was rendered last.
	 */
	private float widthScale = 1.0f;
	public float getWidthScale() {
		return widthScale;
	}

	private PdfRenderer ren;
	private File selectedPDF, cachePath;
	private ParcelFileDescriptor pf;

	private ArrayList<CaliData> caliDataList = new ArrayList<CaliData>();

	public ArrayList<CaliData> getCaliDataList() {
		return caliDataList;
	}

	private int totalPdfPage = 0;

	public int getTotalPdfPage() {
		return totalPdfPage;
	}

	/**
	 * Builds one default CaliData per PDF page plus blankSize extra pages, so selectPDF must run
	 * first to set totalPdfPage. Page ids keep CaliData's default, which leaves them for
	 * mappingCalibrationData to assign.
	 */
	public void initWidthPage(int blankSize){
		isCalibrated = false;
		int size = this.totalPdfPage + blankSize;
		this.caliDataList = null;
		this.caliDataList = new ArrayList<CaliData>();
		for (int i = 0; i < size; i++) {
			CaliData cali = new CaliData();
			this.caliDataList.add(cali);
		}
	}

	/**
	 * 넣어야하는 데이타 + 빈페이지 생성
	 */
	public void initBlankPage(int size) {
		// Sizes the list to exactly size entries with no PDF pages, and forgets the selected file.
		isCalibrated = false;
		this.selectedPDF = null;
		this.caliDataList = null;
		this.caliDataList = new ArrayList<CaliData>();
		for (int i = 0; i < size; i++) {
			CaliData cali = new CaliData();
			this.caliDataList.add(cali);
		}
	}

	/**
	 * Unlike initWidthPage, it assigns sequential ids. For example, with 3 PDF pages and blankSize
	 * 2, the ids are 0 to 4.
	 */
	public void initPlatePage(int blankSize){
		isCalibrated = false;
		int size = this.totalPdfPage + blankSize;
		this.caliDataList = null;
		this.caliDataList = new ArrayList<CaliData>();
		for (int i = 0; i < size; i++) {
			CaliData cali = new CaliData();
			cali.nPageId = i;
			this.caliDataList.add(cali);
		}
	}

	/**
	 * Returns the list position of the first entry with this page id, or -1 when the list is null
	 * or no entry has the id. Callers use this position with updateCalibrationData.
	 */
	public int getCalibrationDataPageIndex(int nPageId) {
		int i = 0;
		if (this.caliDataList == null) {
			return -1;
		}

		for (CaliData data : this.caliDataList) {
			if (data.nPageId == nPageId) {
				return i;
			}
			i++;
		}

		return -1;
	}
	public void updateCalibrationData(int index,CaliData data){
		// Replaces the entry in place. An index of -1 or one past the end makes ArrayList throw.
		this.caliDataList.set(index, data);
	}
	/**
	 * True only when no entry uses nPageId yet, meaning the id is free to assign. A null list
	 * reports false.
	 */
	public boolean isEnablePageId(int nPageId) {
		if (this.caliDataList == null) {
			return false;
		}
		boolean isEnabled = true;
		for (CaliData data : this.caliDataList) {
			if (data.nPageId == nPageId) {
				isEnabled = false;
				break;
			}
		}

		return isEnabled;
	}

	public CaliData getCalibrationData(int nPageId) {
		if (this.caliDataList == null) {
			return null;
		}

		for (CaliData data : this.caliDataList) {
			if (data.nPageId == nPageId) {
				return data;
			}
		}

		return null;
	}

	/**
	 * Gives nPageId to the first entry still marked -1. It returns false when every entry already
	 * has an id, and duplicate ids are not checked.
	 */
	public boolean mappingCalibrationData(int nPageId) {

		for (CaliData data : this.caliDataList) {
			if (data.nPageId == -1) {
				data.nPageId = nPageId;
				return true;
			}

		}

		return false;

	}

	/**
	 * Also records toPrint as the selected file. The landscape size passes width 11690 and height
	 * 8270 to the MediaSize constructor, which takes thousandths of an inch, so it is A4 turned
	 * sideways.
	 */
	public PrintAttributes getPrintAttribute(File toPrint) {

		this.selectedPDF = toPrint;

		PrintAttributes attributes = new PrintAttributes.Builder()
				.setMediaSize(PrintAttributes.MediaSize.ISO_A4).build();
		if (portrait) {
			return attributes;
		} else {

			Log.d(TAG, "Landscape set");
			PrintAttributes.MediaSize pageSize = new PrintAttributes.MediaSize(
					"ISO_A4W", "android", 11690, 8270);

			attributes = new PrintAttributes.Builder().setMediaSize(pageSize)
					.build();

		}
		return attributes;
	}

	private boolean setPortrait(Page page) {

		int pageHeight = page.getHeight();
		int pageWidth = page.getWidth();

		// For example, a 612 by 792 page gives about 0.773. A square page counts as landscape
		// because its width is not less than its height.
		widthScale = (float) pageWidth / pageHeight;

		if (pageWidth < pageHeight) {
			portrait = true;
		} else {
			portrait = false;
		}
		
		NLog.d("PDFHelper.INSTANCE.setPortrait()="+portrait);
		return this.portrait;
	}

	public File getSelectPDF() {
		return selectedPDF;
	}

	/**
	 * Accepts a PDF only if every page has the same width and height as page 0. A PDF with no
	 * pages passes, and any exception while opening or reading it returns false.
	 */
	public boolean isSupport(File toPrint) {
		try {
			ParcelFileDescriptor pf = ParcelFileDescriptor.open(toPrint,
					ParcelFileDescriptor.MODE_READ_ONLY);
			PdfRenderer ren = new PdfRenderer(pf);

			int totalPageCount = ren.getPageCount();
			int pageHeight = 0;
			int pageWidth = 0;
			int tempPageHeight = 0;
			int tempPageWidth = 0;
			Page page = null;
			for (int pageIndex = 0; pageIndex < totalPageCount; pageIndex++) {
				page = ren.openPage(pageIndex);
				tempPageHeight = page.getHeight();
				tempPageWidth = page.getWidth();
				Log.d(TAG, " h:" + tempPageHeight + " w:" + tempPageWidth);
				// Page 0 only seeds the reference size, and each later page is compared with it.
				if (pageIndex != 0) {
					if (pageHeight != tempPageHeight
							|| pageWidth != tempPageWidth) {
						page.close();
						ren.close();
						pf.close();
						return false;
					}
				}
				pageHeight = tempPageHeight;
				pageWidth = tempPageWidth;
				page.close();
			}
			ren.close();
			pf.close();
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * The cache directory saved here is where saveBlueBitmap and getBlueBitmap put their PNG
	 * files.
	 */
	public boolean selectPDF(Context context, File toPrint) {
		cachePath = context.getCacheDir();
		selectedPDF = toPrint;
		try {
			pf = ParcelFileDescriptor.open(toPrint,
					ParcelFileDescriptor.MODE_READ_ONLY);
			ren = new PdfRenderer(pf);
			totalPdfPage = ren.getPageCount();
		} catch (IOException e) {
			e.printStackTrace();
			// Closes anything opened before the failure so the fields do not keep a half-built
			// renderer.
			endConvertBitmap();
			return false;
		}
		return true;
	}

	public boolean convertBlueBitmap(int pageIndex) {

		// Page indexes past the PDF, such as blank pages, are not rendered and return false.
		if (pageIndex >= totalPdfPage) {
			return false;
		}
		Log.d(TAG, "Strat print " + (pageIndex + 1) + " / "
				+ ren.getPageCount());
		// Fixed base size of 576 by 792, swapped for landscape pages and doubled by zoom. A
		// portrait page therefore becomes a 1152 by 1584 bitmap, whatever size the PDF page really
		// is.
		int pageHeight = 792;
		int pageWidth = 576;
		Log.d(TAG, "W: " + pageWidth + " H: " + pageHeight);

		Page page = ren.openPage(pageIndex);

		if (!setPortrait(page)) {
			pageHeight = 576;
			pageWidth = 792;
		}

		double zoom = 2;
		int width = (int) (pageWidth * zoom);
		int height = (int) (pageHeight * zoom);

		Bitmap bitmap = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);
		// With no clip or transform, PdfRenderer scales the page to fill the whole bitmap.
		page.render(bitmap, null, null, Page.RENDER_MODE_FOR_PRINT);
		Bitmap blueBitmap = BitmapConverter.INSTANCE.convertBlueBitmap(bitmap);
		drawCalibration(blueBitmap, width, height);
		saveBlueBitmap(pageIndex, blueBitmap);

		// Both bitmaps are freed only after the PNG is written, because the saved file is the only
		// copy callers use.
		blueBitmap.recycle();
		bitmap.recycle();
		page.close();
		Log.d(TAG, "end print: " + (pageIndex + 1));
		return true;
	}

	public void endConvertBitmap() {
		if (this.ren != null) {
			this.ren.close();
			this.ren = null;
		}
		try {
			if (pf != null) {
				this.pf.close();
				this.pf = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Draws two red crosses with 20-pixel arms, inset 10% from the top-left and bottom-right
	 * corners. For a 1152 by 1584 bitmap, the centres are at (115.2, 158.4) and (1036.8, 1425.6).
	 */
	private void drawCalibration(Bitmap bitmap, float width, float height) {
		float armLength = 10;
		float startX = width * 0.1f;
		float startY = height * 0.1f;

		float endX = width - startX;
		float endY = height - startY;

		Paint pt = new Paint();
		pt.setStrokeWidth(2);
		pt.setColor(Color.RED);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawLine(startX - armLength, startY, startX + armLength, startY, pt);
		canvas.drawLine(startX, startY - armLength, startX, startY + armLength, pt);

		canvas.drawLine(endX - armLength, endY, endX + armLength, endY, pt);
		canvas.drawLine(endX, endY - armLength, endX, endY + armLength, pt);
	}

	private void saveBlueBitmap(int pageIndex, Bitmap bitmap) {
		FileOutputStream out = null;
		try {
			File tempFile = new File(cachePath.getAbsolutePath(),
					"tempBitmap_" + pageIndex + ".png");
			// Deleting the old file first makes each conversion replace the previous PNG for that
			// page index.
			tempFile.delete();
			if (!tempFile.exists()) {
				Log.d(TAG, "Create File" + tempFile.getAbsolutePath());
				tempFile.createNewFile();
			}
			Log.d(TAG, "PDF File Name" + tempFile.getAbsolutePath());
			out = new FileOutputStream(tempFile);
			// PNG is lossless, so the quality value of 100 has no effect. Write errors are only
			// logged, which leaves no file or a partial one.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns null when that page has not been converted yet or the file cannot be decoded.
	 */
	public Bitmap getBlueBitmap(int pageIndex) {
		Bitmap map = null;
		File tempFile = new File(cachePath.getAbsolutePath(), "tempBitmap_"
				+ pageIndex + ".png");
		if (tempFile.exists()) {
			map = BitmapFactory.decodeFile(tempFile.getAbsolutePath());
		}
		return map;
	}

	/**
	 * Opens its own renderer on the selected file, so the one from selectPDF is not needed. It
	 * still calls setPortrait, which changes the shared portrait and widthScale values.
	 */
	public Bitmap getSelectPdfBitmap(int pageIndex) {
		Bitmap bitmap = null;
		try {
			ParcelFileDescriptor pf = ParcelFileDescriptor.open(selectedPDF,
					ParcelFileDescriptor.MODE_READ_ONLY);
			PdfRenderer ren = new PdfRenderer(pf);
			// A page index past the end returns an empty 1152 by 1584 bitmap, which is the
			// portrait render size.
			if (pageIndex >= ren.getPageCount()) {
				bitmap = Bitmap
						.createBitmap(1152, 1584, Bitmap.Config.ARGB_8888);
				ren.close();
				pf.close();
				return bitmap;
			}
			Page page = ren.openPage(pageIndex);
			int pageHeight = 792;
			int pageWidth = 576;
			if (!setPortrait(page)) {
				pageHeight = 576;
				pageWidth = 792;
			}
			double zoom = 2;
			int width = (int) (pageWidth * zoom);
			int height = (int) (pageHeight * zoom);
			bitmap = Bitmap.createBitmap(width, height,
					Bitmap.Config.ARGB_8888);
			page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
			page.close();
			ren.close();
			pf.close();
		} catch (IOException e) {
			// On an IOException the stack trace is printed and the method returns null.
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * The caller chooses the bitmap size, and the page is stretched to fill it. Page indexes past
	 * the end, and open failures, return the empty bitmap that was already created.
	 */
	public Bitmap getSelectPdfBitmap(int pageIndex, int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);
		try {
			ParcelFileDescriptor pf = ParcelFileDescriptor.open(selectedPDF,
					ParcelFileDescriptor.MODE_READ_ONLY);
			PdfRenderer ren = new PdfRenderer(pf);
			if (pageIndex >= ren.getPageCount()) {
				ren.close();
				pf.close();
				return bitmap;
			}
			Page page = ren.openPage(pageIndex);
			page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
			page.close();
			ren.close();
			pf.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Maps a page number to that page's current strokes, and each method below edits it under the
	 * instance lock.
	 */
	public HashMap<Integer, LinkedList<NNStroke>> strokeMap = new HashMap<Integer, LinkedList<NNStroke>>();

	/**
	 * Adds the strokes to the page and records them in the page's redo list.
	 */
	public synchronized void addStrokes(int pageNum,
			LinkedList<NNStroke> strokes) {
		if (strokeMap.get(pageNum) == null) {
			// Stores the caller's own list object, so later additions to this page change that
			// list too.
			this.strokeMap.put(pageNum, strokes);
		} else {
			this.strokeMap.get(pageNum).addAll(strokes);
		}
		DoInfo addInfo = new DoInfo();
		addInfo.type = Constants.DO_TYPE_ADD;
		addInfo.strokeList.addAll(strokes);
		if (this.redoList.get(pageNum) == null) {
			LinkedList<DoInfo> infoList = new LinkedList<DoInfo>();
			infoList.add(addInfo);
			this.redoList.put(pageNum, infoList);
		} else {
			this.redoList.get(pageNum).add(addInfo);
		}
	}

	/**
	 * Logs the erase to the redo map, then removes the first stored stroke whose ts_dot_start
	 * matches. A page with no strokes logs nothing.
	 */
	public synchronized void removeStroke(NNStroke stroke) {

		LinkedList<NNStroke> orgStrokeList = this.strokeMap
				.get(stroke.page_number);
		if (orgStrokeList == null || orgStrokeList.size() == 0) {
			return;
		}
		DoInfo removeInfo = new DoInfo();
		removeInfo.type = Constants.DO_TYPE_ERASE;
		removeInfo.strokeList.add(stroke);
		if (this.redoList.get(stroke.page_number) == null) {
			LinkedList<DoInfo> infoList = new LinkedList<DoInfo>();
			infoList.add(removeInfo);
			this.redoList.put(stroke.page_number, infoList);
		} else {
			this.redoList.get(stroke.page_number).add(removeInfo);
		}

		for (NNStroke orgStroke : orgStrokeList) {
			if (orgStroke.ts_dot_start == stroke.ts_dot_start) {
				orgStrokeList.remove(orgStroke);
				// The break right after removing avoids a ConcurrentModificationException from
				// going on with the for-each iterator.
				break;
			}
		}

	}

	/**
	 * Wraps the single stroke in a one-item list, so a new page entry and the undo record share
	 * the same shape as the multi-stroke calls.
	 */
	public synchronized void addStroke(NNStroke stroke) {
		LinkedList<NNStroke> strokeList = new LinkedList<NNStroke>();
		strokeList.add(stroke);
		if (this.strokeMap.get(stroke.page_number) == null) {
			this.strokeMap.put(stroke.page_number, strokeList);
		} else {
			this.strokeMap.get(stroke.page_number).add(stroke);
		}
		DoInfo addInfo = new DoInfo();
		addInfo.type = Constants.DO_TYPE_ADD;
		addInfo.strokeList.addAll(strokeList);
		if (this.undoList.get(stroke.page_number) == null) {
			LinkedList<DoInfo> infoList = new LinkedList<DoInfo>();
			infoList.add(addInfo);
			this.undoList.put(stroke.page_number, infoList);
		} else {
			this.undoList.get(stroke.page_number).add(addInfo);
		}
	}

	/**
	 * For each stroke passed in, the method removes at most one stored stroke, matching on
	 * ts_dot_start. The whole passed list is logged to the undo map even when some strokes do not
	 * match.
	 */
	public synchronized void removeStrokes(int pageNum,
			LinkedList<NNStroke> strokeList) {
		LinkedList<NNStroke> orgStrokeList = this.strokeMap.get(pageNum);
		if (orgStrokeList == null || orgStrokeList.size() == 0) {
			return;
		}
		DoInfo removeInfo = new DoInfo();
		removeInfo.type = Constants.DO_TYPE_ERASE;
		removeInfo.strokeList.addAll(strokeList);
		if (this.undoList.get(pageNum) == null) {
			LinkedList<DoInfo> infoList = new LinkedList<DoInfo>();
			infoList.add(removeInfo);
			this.undoList.put(pageNum, infoList);
		} else {
			this.undoList.get(pageNum).add(removeInfo);
		}
		for (NNStroke stroke : strokeList) {
			for (NNStroke orgStroke : this.strokeMap.get(pageNum)) {
				if (stroke.ts_dot_start == orgStroke.ts_dot_start) {
					this.strokeMap.get(pageNum).remove(orgStroke);
					break;
				}
			}
		}

	}

	public synchronized void removeStrokeAll(int pageNum) {
		LinkedList<NNStroke> orgStrokeList = this.strokeMap.get(pageNum);
		if (orgStrokeList == null || orgStrokeList.size() == 0) {
			return;
		}
		DoInfo removeInfo = new DoInfo();
		removeInfo.type = Constants.DO_TYPE_ERASE;
		// The strokes are copied into the record before clear() empties the page list, so the undo
		// entry still holds what was erased.
		removeInfo.strokeList.addAll(orgStrokeList);
		if (this.undoList.get(pageNum) == null) {
			LinkedList<DoInfo> infoList = new LinkedList<DoInfo>();
			infoList.add(removeInfo);
			this.undoList.put(pageNum, infoList);
		} else {
			this.undoList.get(pageNum).add(removeInfo);
		}
		this.strokeMap.get(pageNum).clear();

	}

	/**
	 * Per-page history in call order. Each DoInfo holds an add or erase type and the strokes it
	 * affected.
	 */
	public HashMap<Integer, LinkedList<DoInfo>> undoList = new HashMap<Integer, LinkedList<DoInfo>>();

	public HashMap<Integer, LinkedList<DoInfo>> redoList = new HashMap<Integer, LinkedList<DoInfo>>();

	public HashMap<Integer, ViewScaleInfo> viewScaleInfoMap = new HashMap<Integer, ViewScaleInfo>();
}
