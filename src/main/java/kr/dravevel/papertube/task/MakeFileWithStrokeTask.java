/*
 * Renders the handwritten strokes of each calibrated page into bitmaps on a background thread. It
 * packages them as one PDF, or as one PNG or JPEG file per page, in the app's external cache, and
 * returns content Uris made through FileProvider. doInBackground picks the format. makePdf or
 * makeImageFiles walks PDFHelper's page list, decides which pages to skip, and calls makeBitmap,
 * which lays cloned strokes onto a throwaway DrawableView and snapshots it. The page list, stroke
 * map and selected PDF are read from the shared PDFHelper singleton, so they must be filled before
 * execute and left unchanged while the task runs.
 */
package kr.dravevel.papertube.task;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;

import kr.dravevel.papertube.MainViewActivity;
import kr.dravevel.papertube.R;
import kr.dravevel.papertube.data.CaliData;
import kr.dravevel.papertube.renderer.DrawableView;
import kr.dravevel.papertube.renderer.NNStroke;
import kr.dravevel.papertube.renderer.PathControl.ConvertPoints;
import kr.dravevel.papertube.renderer.PathControl.PathControl;
import kr.dravevel.papertube.util.CommonUtils;
import kr.dravevel.papertube.util.Constants;
import kr.dravevel.papertube.util.PDFHelper;
import kr.dravevel.papertube.util.PrefHelper;
import kr.dravevel.sdk.metadata.MetadataCtrl;
import kr.dravevel.sdk.util.NLog;

public class MakeFileWithStrokeTask extends AsyncTask<Void, Integer, ArrayList<Uri>> {

    /**
     * 파일 만들 영역
     * true : 전체
     * false : 특정 페이지
     */
    private boolean isAll = false;
    private int pageNum = -1;
    /**
     * Used for the cache directory, the FileProvider authority, resources and building the
     * DrawableView.
     */
    private Activity context;
    /**
     * 모드 종류
     * 0 : 일반 녹화 완료 이후
     * 1 : PDF, 분할 미리보기
     */
    private int modeType = MainViewActivity.MODE_BLANK_NOTE;
    /**
     * Not read here; it is handed back unchanged to the listener with the result.
     */
    private ResolveInfo info;
    private OnMakePDFListener listener;

    /**
     * Chooses between one PDF and per-page images; in the image path every value other than
     * FILE_TYPE_PNG is written as JPEG.
     */
    private ShareFileType fileType = ShareFileType.FILE_TYPE_PDF;

    /**
     * The only constructor always sets isAll, so every page in PDFHelper's list is considered.
     * mode decides how makeBitmap sizes the paper and which stroke coordinates it draws.
     */
    public MakeFileWithStrokeTask(Activity context, ResolveInfo info, OnMakePDFListener listener, int mode, ShareFileType type) {
        this.isAll = true;
        this.context = context;
        this.info = info;
        this.listener = listener;
        this.modeType = mode;
        this.fileType = type;
    }

    @Override
    protected ArrayList<Uri> doInBackground(Void... voids) {
        // Runs off the UI thread; a null result means a write failed and suppresses the callback
        // in onPostExecute.
        if(fileType == ShareFileType.FILE_TYPE_PDF){
            return makePdf();
        }else{
            return makeImageFiles();
        }
    }

    private ArrayList<Uri> makeImageFiles(){
        ArrayList<Uri> mArr = new ArrayList<>();
        int totalCount = PDFHelper.INSTANCE.getCaliDataList().size();

        String path = context.getExternalCacheDir().getAbsolutePath();
        SimpleDateFormat sd = new SimpleDateFormat("ddMMyyyy");
        String date = sd.format(new Date(System.currentTimeMillis()));

        // With a selected PDF, indices below the PDF's page count are always exported, even
        // without strokes; indices beyond it are exported only when the stroke map has an entry
        // for that page id. Without a PDF, only pages with an entry are exported; unlike makePdf,
        // an empty stroke list still produces an image.
        for (int pageCount = 0; pageCount < totalCount; pageCount++ ) {
            NLog.d("MakeFileWithStrokeTask makeImageFiles page Count : " + pageCount + "  totalCount Count : " + totalCount);
            if(PDFHelper.INSTANCE.getSelectPDF() != null){
                if(pageCount >= PDFHelper.INSTANCE.getTotalPdfPage()){
                    if(PDFHelper.INSTANCE.strokeMap.get(PDFHelper.INSTANCE.getCaliDataList().get(pageCount).nPageId) == null){
                        continue;
                    }
                }
            }else{
                LinkedList<NNStroke> s = PDFHelper.INSTANCE.strokeMap.get(PDFHelper.INSTANCE.getCaliDataList().get(pageCount).nPageId);
                if (s == null) {
                    continue;
                }
            }

            Bitmap bitmap = makeBitmap(context, pageCount, PDFHelper.INSTANCE.getCaliDataList().get(pageCount).nPageId);
            // The name is built from the index, e.g. page 3 as PNG gives
            // PaperTube_<ddMMyyyy>_3.png. Skipped pages leave gaps in the numbering, and a second
            // export on the same day overwrites the earlier file.
            String fileName = "PaperTube_" + date + "_" + pageCount;
            if(fileType == ShareFileType.FILE_TYPE_PNG){
                fileName += ".png";
            }else{
                fileName += ".jpg";
            }
            File file = new File(path, fileName);
            FileOutputStream fOut = null;

            try {
                fOut = new FileOutputStream(file);
                if(fileType == ShareFileType.FILE_TYPE_PNG){
                    // If compress returns false, the file stays on disk but its Uri is left out,
                    // and the loop still moves on.
                    if(bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut)){
                        // The authority is the package name plus .provider, which must match a
                        // FileProvider declared for the app whose paths cover the external cache.
                        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
                        mArr.add(uri);
                    }
                }else{
                    if(bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut)){
                        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
                        mArr.add(uri);
                    }
                }
            } catch (IOException e) {
                NLog.e("failed writing image file", e);
                // Returning null drops every Uri already collected, so the listener is not called
                // at all.
                return null;
            } finally {
                if (fOut != null) {
                    try {
                        fOut.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return mArr;
    }

    private ArrayList<Uri> makePdf() {
        ArrayList<Uri> list = new ArrayList<>();


        int totalCount = PDFHelper.INSTANCE.getCaliDataList().size();
        PdfDocument document = new PdfDocument();


        for (int pageCount = 0; pageCount < totalCount; pageCount++) {
            NLog.d("MakeFileWithStrokeTask makePdf page Count : " + pageCount + "  totalCount Count : " + totalCount);
            PdfDocument.PageInfo pageInfo;
            // Default page size in PDF points, kept when there is no selected PDF or its page rect
            // cannot be read.
            int width = 595;
            int height = 841;

            if (PDFHelper.INSTANCE.getSelectPDF() != null) {
                Rect rect = CommonUtils.getPdfPageRect(PDFHelper.INSTANCE.getSelectPDF(), pageCount);
                if (rect != null) {
                    width = rect.width();
                    height = rect.height();

                }
                // Same skip rule as the image path: original PDF pages always get a page, and
                // extra pages get one only when they have strokes.
                if(pageCount >= PDFHelper.INSTANCE.getTotalPdfPage()){
                    if(PDFHelper.INSTANCE.strokeMap.get(PDFHelper.INSTANCE.getCaliDataList().get(pageCount).nPageId) == null){
                        continue;
                    }
                }
            } else {
                LinkedList<NNStroke> s = PDFHelper.INSTANCE.strokeMap.get(PDFHelper.INSTANCE.getCaliDataList().get(pageCount).nPageId);
                // Without a PDF, a page is exported only when it has at least one stroke, which
                // the s.get(0) calls below rely on.
                if (s == null || s.size() == 0) {
                    continue;
                }

                // Only logs the notebook page size from metadata; the PDF page still uses the
                // default width and height.
                if (MetadataCtrl.getInstance().getSegments(s.get(0).sectionId, s.get(0).ownerId, s.get(0).bookId) != null) {
                    NLog.d("MakeFileWithStrokeTask blank mode pageWidth: "
                            + MetadataCtrl.getInstance().getPageWidth(s.get(0).bookId, s.get(0).page_number) / MetadataCtrl.PIXEL_TO_DOT_SCALE
                            + "  pageHeight : "
                            + MetadataCtrl.getInstance().getPageHeight(s.get(0).bookId, s.get(0).page_number) / MetadataCtrl.PIXEL_TO_DOT_SCALE);
                }

            }
            NLog.d("MakeFileWithStrokeTask makePdf pageWidth: " + width + "  pageHeight : " + height);


            Bitmap bitmap = makeBitmap(context, pageCount, PDFHelper.INSTANCE.getCaliDataList().get(pageCount).nPageId);
            // The page number is the list index, so pages after skipped ones are not numbered
            // consecutively.
            pageInfo = new PdfDocument.PageInfo.Builder(width, height, pageCount).create();

            // Each startPage must be matched by finishPage before the next page is started.
            PdfDocument.Page page = document.startPage(pageInfo);
            Canvas canvas = page.getCanvas();
            drawPage(canvas, bitmap, width, height);
            document.finishPage(page);

        }

        String path = context.getExternalCacheDir().getAbsolutePath();
        SimpleDateFormat sd = new SimpleDateFormat("ddMMyyyy");
        String date = sd.format(new Date(System.currentTimeMillis()));
        // One name per day, so a later export on the same day replaces this file.
        String fileName = "PaperTube_" + date + ".pdf";
        String pdfPath = path + File.separator + fileName;
        File pdfFile = new File(pdfPath);

        try {

            NLog.d("writing pdf file " + pdfFile.getAbsolutePath());

            FileOutputStream out = new FileOutputStream(pdfFile);
            try {
                // The inner finally closes the stream even when writeTo fails, while the outer
                // catch still turns that failure into a null result.
                document.writeTo(out);
            } finally {
                out.close();
            }

            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", new File(pdfPath));
            list.add(uri);

        } catch (IOException e) {
            NLog.e("failed writing pdf file", e);
            return null;
        } finally {
            // Releases the document's pages whether or not writing succeeded.
            document.close();
        }


        return list;
    }

    /**
     * Scales the whole bitmap onto the whole page, so a bitmap whose aspect ratio differs from
     * width:height is stretched rather than letterboxed.
     */
    private void drawPage(Canvas canvas, Bitmap bitmap, int width, int height) {
        Rect origin = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        Rect dest = new Rect(0, 0, width, height);
        canvas.drawBitmap(bitmap, origin, dest, null);
    }

    @Override
    protected void onPostExecute(ArrayList<Uri> arrayList) {
        // A null list means a write failed, and nothing is reported then.
        if (arrayList != null && listener != null) {
            listener.onMakeComplete(arrayList, info, fileType);
        }
    }

    /**
     * Builds an off-screen DrawableView sized to the page's paper area, renders cloned strokes of
     * pageId onto it, and returns its snapshot.
     */
    private Bitmap makeBitmap(Context context, int index, int pageId) throws OutOfMemoryError {
        CaliData cd = null;
        if (PDFHelper.INSTANCE.getCaliDataList().size() > index) {
            cd = PDFHelper.INSTANCE.getCaliDataList().get(index);
        }

        float dx = Constants.DEFAULT_NOTE_DX;
        float dy = Constants.DEFAULT_NOTE_DY;
        float width = Constants.DEFAULT_NOTE_WIDTH;
        float height = Constants.DEFAULT_NOTE_HEIGHT;

        // In plate mode the paper size comes from the selected PDF page, not from calibration;
        // without a PDF or a readable rect the Constants defaults stay.
        if (modeType == MainViewActivity.MODE_PLATE_NOTE) {

            if (PDFHelper.INSTANCE.getSelectPDF() != null) {
                Rect rect = CommonUtils.getPdfPageRect(PDFHelper.INSTANCE.getSelectPDF(), index);


                // PDF 페이지 크기를 종이 크기로 환산
                if (rect != null) {
                    // For example, a 595 x 841 page rect becomes about 88.54 x 125.15 with no
                    // offset.
                    width = 0.14880952f * rect.width();
                    height = 0.14880952f * rect.height();
                    dx = 0f;
                    dy = 0f;
                }

            }
        } else {
            // Other modes use the page's calibration offset and size when the list has an entry at
            // index.
            if (cd != null) {
                NLog.d("set Calidata" + cd.toString());
                dx = cd.getDX();
                dy = cd.getDY();
                width = cd.getWidth();
                height = cd.getHeight();
            }

        }

        LinkedList<NNStroke> strokes = null;

        // Guards the lookup the same way as cd; with an out-of-range index the view is drawn with
        // no strokes.
        if(PDFHelper.INSTANCE.getCaliDataList().size() > index){
            strokes = PDFHelper.INSTANCE.strokeMap.get(pageId);
        }

        LinkedList<NNStroke> copyStroke = new LinkedList<>();
        String path = null;
        // The selected PDF's path is passed to makePageStrokesSync below and stays null when no
        // PDF is selected.
        if (PDFHelper.INSTANCE.getSelectPDF() != null) {
            path = PDFHelper.INSTANCE.getSelectPDF().getAbsolutePath();
        }
        DrawableView drawableView = new DrawableView(context);

        NLog.d("makeBitmap " + "dx=" + dx + "dy=" + dy + "width" + width + ",height=" + height);
        // Blank notes fit to width and follow the dark-background preference; other modes fit to
        // height on the note colour.
        if (modeType == MainViewActivity.MODE_BLANK_NOTE) {
            drawableView.init(null, null, DrawableView.ZoomFitType.FIT_WIDTH);
            if (PrefHelper.getInstance(context).isBackgroundDark()) {
                drawableView.setBackgroundColor(context.getResources().getColor(R.color.background_plain));
                drawableView.setBackgroundResource(R.color.background_plain);
            } else {
                drawableView.setBackgroundColor(context.getResources().getColor(R.color.background_note));
                drawableView.setBackgroundResource(R.color.background_note);
            }
        } else {
            drawableView.init(null, null, DrawableView.ZoomFitType.FIT_HEIGHT);
            // View 뒷 배경을 지정한다.
            drawableView.setBackgroundColor(context.getResources().getColor(R.color.background_note));
            drawableView.setBackgroundResource(R.color.background_note);
        }
        drawableView.setPaperSizeAndOffset(width, height, dx, dy);

        if (strokes != null && strokes.size() > 0) {
            for (NNStroke temp : strokes) {
                // Control points are set on clones, so the strokes held in PDFHelper's stroke map
                // keep their own fields during the export.
                NNStroke clonedStroke = temp.clone();
                // Plate mode draws from the mNew* arrays, assigned onto the clone from the source
                // stroke first; other modes use mX, mY and mForce.
                if (modeType == MainViewActivity.MODE_PLATE_NOTE) {

                    clonedStroke.mNewX = temp.mNewX;
                    clonedStroke.mNewY = temp.mNewY;
                    clonedStroke.mNewTS = temp.mNewTS;
                    clonedStroke.mNewForce = temp.mNewForce;
                    ConvertPoints points = PathControl.getInstance().getControlPoints(
                            clonedStroke.mNewX, clonedStroke.mNewY, clonedStroke.mNewForce, 10.0f, clonedStroke.mThickness, false);

                    clonedStroke.mid = points.mid;
                    clonedStroke.left = points.left;
                    clonedStroke.right = points.right;
                } else {
                    ConvertPoints points = PathControl.getInstance().getControlPoints(
                            clonedStroke.mX, clonedStroke.mY, clonedStroke.mForce, 10.0f, clonedStroke.mThickness, false);

                    clonedStroke.mid = points.mid;
                    clonedStroke.left = points.left;
                    clonedStroke.right = points.right;
                }
                copyStroke.add(clonedStroke);
            }

        }


        // Draws synchronously so the snapshot below already holds the strokes; clear runs only
        // after the bitmap is taken.
        drawableView.makePageStrokesSync(index, path, true, copyStroke);

        Bitmap bitmap = drawableView.getSnapShotBitmap();
        drawableView.clear();
        return bitmap;
    }

    /**
     * Called on the UI thread from onPostExecute with the created Uris.
     */
    public interface OnMakePDFListener {
        void onMakeComplete(ArrayList<Uri> arrayList, ResolveInfo info, ShareFileType fileType);
    }


    /**
     * Output format; PNG and JPG both go through makeImageFiles.
     */
    public enum ShareFileType{
        FILE_TYPE_PDF,
        FILE_TYPE_PNG,
        FILE_TYPE_JPG
    }
}
