/*
 * Groups incoming pen dots into strokes and hands each finished stroke to PDFHelper. Every dot
 * arrives with a paired second dot (newDot), and the two are buffered side by side in two lists. A
 * stroke is flushed by insertStrokeDotsArray in two cases: when an up dot arrives, or when
 * checkNotebookAndPageChange sees the paired dot move to another section, owner, note or page. On
 * flush, the buffers become coordinate arrays and an NNStroke. Its outline points are built either
 * by view mapping for one specific section/owner/note combination or from paper scale otherwise,
 * and the buffers are then reset.
 */
package kr.dravevel.papertube.service;

import android.content.Context;

import java.util.ArrayList;

import kr.dravevel.papertube.data.CaliData;
import kr.dravevel.papertube.renderer.GlobalValue;
import kr.dravevel.papertube.renderer.NNStroke;
import kr.dravevel.papertube.renderer.PathControl.ConvertPoints;
import kr.dravevel.papertube.renderer.PathControl.PathControl;
import kr.dravevel.papertube.util.CommonUtils;
import kr.dravevel.papertube.util.PDFHelper;
import kr.dravevel.sdk.ink.structure.Dot;
import kr.dravevel.sdk.ink.structure.DotType;
import kr.dravevel.sdk.metadata.MetadataCtrl;
import kr.dravevel.sdk.util.NLog;

public class DotInsert {
    /**
     * Number of dots in the pending stroke; zero means no down dot is buffered, which the move
     * branch uses to decide whether to synthesize one.
     */
    private int dotCount = 0;
    private int eraserDotCount = 0;
    /**
     * The ids start at -1, so the very first dot always counts as a page change, but with nothing
     * buffered yet no stroke is emitted.
     */
    private int currentSectionId = -1;
    private int currentOwnerId = -1;
    private int currentBookcodeId = -1;
    private int currentPageId = -1;
    private Context context;

    /**
     * The two lists grow in lockstep, so index i in each holds the same pen sample, raw and
     * paired.
     */
    private ArrayList<Dot> dotArray = new ArrayList<Dot>(1000);
    private ArrayList<Dot> newDotArray = new ArrayList<Dot>(1000);

    /**
     * View parameters from the most recent insert call, read only in the papercode branch; both
     * shorter overloads store -1 for all of them.
     */
    float scale = -1;
    float offsetX = -1;
    float offsetY = -1;
    float papercode_offset_x = -1;
    float papercode_offset_y = -1;

    int screen_width = -1;
    int screen_height = -1;


    public DotInsert(Context context) {
        this.context = context;
    }

    public void insert(Dot dot) {
        // Uses the same dot as both the raw and the paired dot.
        insert(dot, dot, -1, -1, -1, -1, -1, -1, -1);
    }

    public void insert(Dot dot, Dot newDot) {
        insert(dot, newDot, -1, -1, -1, -1, -1, -1, -1);
    }

    public void insert(Dot dot, Dot newDot, float scale, float offsetX, float offsetY, float papercode_offset_x, float papercode_offset_y, int screen_width, int screen_height) {

        this.scale = scale;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.papercode_offset_x = papercode_offset_x;
        this.papercode_offset_y = papercode_offset_y;
        this.screen_width = screen_width;
        this.screen_height = screen_height;

        // The page check runs before buffering, so a dot from a new page first closes the previous
        // page's stroke and then starts a fresh one.
        checkNotebookAndPageChange(newDot);

        if (DotType.isPenActionDown(dot.dotType)) {
            // The ids were already updated by the call above, so this call finds no change.
            checkNotebookAndPageChange(newDot);

            dotArray.add(dot);
            newDotArray.add(newDot);
            dotCount++;
        }
        else if (DotType.isPenActionMove(dot.dotType)) {

            // a move without a preceding down starts a new stroke with a synthetic down dot
            if (dotCount == 0) {
                Dot d1 = new Dot(dot.x, dot.y, dot.pressure, DotType.PEN_ACTION_DOWN.getValue(), dot.timestamp, dot.sectionId, dot.ownerId, dot.noteId, dot.pageId, dot.color, dot.penTipType, dot.tiltX, dot.tiltY, dot.twist);
                Dot d2 = new Dot(newDot.x, newDot.y, newDot.pressure, DotType.PEN_ACTION_DOWN.getValue(), newDot.timestamp, newDot.sectionId, newDot.ownerId, newDot.noteId, newDot.pageId, newDot.color, newDot.penTipType, newDot.tiltX, newDot.tiltY, newDot.twist);

                // The recursive call takes the down branch, buffering the synthetic pair and
                // making dotCount 1 before the move dot itself is added below.
                insert(d1,d2);
            }

            dotArray.add(dot);
            newDotArray.add(newDot);
            dotCount++;

        }
        else if (DotType.isPenActionUp(dot.dotType)) {

            // An up dot completes the stroke: it is buffered, then the whole buffer is converted
            // and cleared.
            dotArray.add(dot);
            newDotArray.add(newDot);
            dotCount++;

            insertStrokeDotsArray(dotArray, newDotArray);
        }
    }

    /**
     * Example: a stroke is buffered on page 5 and the next paired dot is on page 6. The ids switch
     * to page 6, an up pair is appended, and the page 5 stroke is flushed. Dots of any other type
     * only go through this check and are otherwise dropped.
     */
    private void checkNotebookAndPageChange(Dot dot) {
        boolean notebookIsChanging = false;

        if (currentSectionId != dot.sectionId || currentOwnerId != dot.ownerId || currentBookcodeId != dot.noteId || currentPageId != dot.pageId) {
            notebookIsChanging = true;

            currentSectionId = dot.sectionId;
            currentOwnerId = dot.ownerId;
            currentBookcodeId = dot.noteId;
            currentPageId = dot.pageId;
        }

        // close the pending stroke with synthetic up dots when the page changes
        if (notebookIsChanging && dotArray.size() > 0) {
            Dot lastDot = dotArray.get(dotArray.size() - 1);
            Dot lastNewDot = newDotArray.get(newDotArray.size() - 1);

            // The up dots copy the last buffered dot, so the stroke ends where it was cut off and
            // keeps the old page's ids rather than the new ones.
            Dot up = new Dot(lastDot.x, lastDot.y, lastDot.pressure, DotType.PEN_ACTION_UP.getValue(), lastDot.timestamp, lastDot.sectionId, lastDot.ownerId, lastDot.noteId,
                    lastDot.pageId, lastDot.color, lastDot.penTipType, lastDot.tiltX, lastDot.tiltY, lastDot.twist);
            Dot newUp = new Dot(lastNewDot.x, lastNewDot.y, lastNewDot.pressure, DotType.PEN_ACTION_UP.getValue(), lastNewDot.timestamp, lastNewDot.sectionId, lastNewDot.ownerId, lastNewDot.noteId,
                    lastNewDot.pageId, lastNewDot.color, lastNewDot.penTipType, lastNewDot.tiltX, lastNewDot.tiltY, lastNewDot.twist);

            dotArray.add(up);
            newDotArray.add(newUp);

            insertStrokeDotsArray(dotArray, newDotArray);
        }
    }

    /**
     * Converts the buffered dot pairs into one NNStroke, computes its mid, left and right outline,
     * adds it to PDFHelper and empties the buffers.
     */
    private void insertStrokeDotsArray(ArrayList<Dot> dotArray, ArrayList<Dot> newDotArray) {
        int sectionId = -1;
        int ownerId = -1;
        int pageId = -1;
        int book_id = -1;
        int page_number = -1;

        float[] x = new float[dotArray.size()];
        float[] y = new float[dotArray.size()];
        short[] force = new short[dotArray.size()];
        long[] ts = new long[dotArray.size()];

        float[] newX = new float[newDotArray.size()];
        float[] newY = new float[newDotArray.size()];
        short[] newForce = new short[newDotArray.size()];
        long[] newTS = new long[newDotArray.size()];

        for (int i=0; i < dotArray.size(); i++) {
            // Each iteration overwrites the ids, so the stroke takes the ids of the last raw dot;
            // pressure is narrowed to short.
            sectionId = dotArray.get(i).sectionId;
            ownerId = dotArray.get(i).ownerId;
            pageId = dotArray.get(i).pageId;
            book_id = dotArray.get(i).noteId;
            x[i] = dotArray.get(i).getX();
            y[i] = dotArray.get(i).getY();
            force[i] = (short)dotArray.get(i).getPressure();
            ts[i] = dotArray.get(i).getTimestamp();
        }

        for (int i=0; i < newDotArray.size(); i++) {
            // page_number comes from the last paired dot, and it keys the calibration lookup
            // below.
            page_number = newDotArray.get(i).pageId;
            newX[i] = newDotArray.get(i).getX();
            newY[i] = newDotArray.get(i).getY();
            newForce[i] = (short)newDotArray.get(i).getPressure();
            newTS[i] = newDotArray.get(i).getTimestamp();
        }

        GlobalValue gv = GlobalValue.getInstance();
        int color=-1 , penType=-1;
        float thickness = -1.0f;
        // Pen type, color and thickness are read from global settings at flush time; for any type
        // other than normal or highlight, color stays -1.
        penType = gv.gPenType;

        if (penType == GlobalValue.STROKE_TYPE_NORMAL) {
            color = gv.gColor;
            thickness = gv.gPenThickness;
        } else if (penType == GlobalValue.STROKE_TYPE_HIGHLIGHT) {
            color = gv.gHighlightColor;
            thickness = gv.gHighlightThickness;
        } else {
            thickness = gv.gEraserThickness;
        }

        NNStroke stroke = new NNStroke(thickness, color, x, y, force, ts, 0, dotArray.size(), penType);
        stroke.mNewX = newX;
        stroke.mNewY = newY;
        stroke.mNewForce = newForce;
        stroke.mNewTS = newTS;

        stroke.sectionId = sectionId;
        stroke.ownerId = ownerId;
        stroke.bookId = book_id;
        stroke.page_number = page_number;


        // check papercode 처리용
        if(sectionId == 3 && ownerId == 1013 && book_id ==2 ){
            float paperScale = CommonUtils.getPaperScalePlate(context,pageId);

            ConvertPoints cp = PathControl.getInstance().getControlPoints(stroke.mX, stroke.mY, stroke.mForce , paperScale, stroke.mThickness, false);
            // Example: scale 2, papercode_offset_x 10 and offsetX 100 give 2 * -10 + 100 = 80;
            // with paperScale 1.5, nScale is 2 * 1.5 = 3.
            float nOffsetX = scale * -papercode_offset_x + offsetX;
            float nOffsetY = scale * - papercode_offset_y + offsetY;
            float nScale = scale * paperScale;


            // The mid points are mapped into view coordinates using the page size from metadata.
            // Left and right are then rebuilt from the mapped mid, so cp.left and cp.right are not
            // used in this branch.
            stroke.mid  = PathControl.getInstance().changeMidPointByView(cp.mid, screen_width, screen_height,
                    MetadataCtrl.getInstance().getPageWidth(book_id, pageId),
                    MetadataCtrl.getInstance().getPageHeight(book_id, pageId),
                    nOffsetX,
                    nOffsetY,
                    nScale,
                    paperScale);
            stroke.left = PathControl.getInstance().makeLeftFromMid(stroke.mid, stroke.mThickness);
            stroke.right = PathControl.getInstance().makeRightFromMid(stroke.mid, stroke.mThickness);

        } else {
            CaliData calidata = PDFHelper.INSTANCE.getCalibrationData(stroke.page_number);

            float paperScale;
            // Pages without calibration data fall back to the A4 paper scale.
            if (calidata == null) {
                paperScale = CommonUtils.getPaperScaleA4(context);
            } else {
                paperScale = CommonUtils.getPaperScale(context, calidata);
            }
            NLog.d("insertStrokeDotsArray paperScale=" + paperScale);

            ConvertPoints cp = PathControl.getInstance().getControlPoints(stroke.mX, stroke.mY, stroke.mForce, paperScale, stroke.mThickness, false);
            stroke.mid = cp.mid;
            stroke.left = cp.left;
            stroke.right = cp.right;
        }

        PDFHelper.INSTANCE.addStroke(stroke);

        // The lists passed in are the instance buffers, so clearing them here empties the fields.
        // Resetting dotCount makes the next move without a down synthesize one.
        dotArray.clear();
        newDotArray.clear();
        dotCount = 0;
    }
}
