/*
 * A pen stroke: thickness, colour, type and per-dot x, y, force and timestamp arrays copied from a
 * range of larger buffers. It also holds first and last timestamps, a delete flag, mid/left/right
 * control-point lists and page, section, owner and book ids. clone copies the dot arrays and ids
 * through the main constructor.
 */
package kr.dravevel.papertube.renderer;

import java.util.ArrayList;
import java.util.Arrays;

import kr.dravevel.papertube.renderer.PathControl.ControlPoint;

public final class NNStroke {
    public float mThickness;
    public int mColor;

    public int dot_count;
    public float[] mX;
    public float[] mY;
    public short[] mForce;
    public long[] mTS;

    public long ts_dot_start;
    public long ts_dot_end;

    public boolean isDelete = false;

    public NNStroke(float thickness, int color, float[] coords_x, float[] coords_y, short[] coords_forces, long[] coords_ts, int start_index, int end_index, int type) {
        this.mThickness = thickness;
        this.mColor = color;
        // end_index is exclusive: start 5 and end 9 give 4 dots from source indices 5–8.
        // copyOfRange throws if start exceeds end or the source length, and pads with zeros when
        // end runs past the source.
        dot_count = end_index - start_index;
        mX = Arrays.copyOfRange(coords_x, start_index, end_index);
        mY = Arrays.copyOfRange(coords_y, start_index, end_index);
        mForce = Arrays.copyOfRange(coords_forces, start_index, end_index);
        mTS = Arrays.copyOfRange(coords_ts, start_index, end_index);
        // For an empty range, both timestamps stay 0.
        if (dot_count > 0) {
            ts_dot_start = mTS[0];
            ts_dot_end = mTS[dot_count - 1];
        }
        isDelete = false;

        this.type = type;
    }

    /**
     * Integer thickness is widened to float and the type defaults to normal.
     */
    public NNStroke(int thickness, int color, float[] coords_x, float[] coords_y, short[] coords_forces, long[] coords_ts, int start_index, int end_index) {
        this(thickness, color, coords_x, coords_y, coords_forces, coords_ts, start_index, end_index, GlobalValue.STROKE_TYPE_NORMAL);
    }

    @Override
    public NNStroke clone(){
        // Builds new dot arrays from index 0 to dot_count. mNewX and mNewY are shared by
        // reference; mNewTS, mNewForce, isDelete and the control-point lists start fresh.
        NNStroke clonedStroke = new NNStroke(this.mThickness, this.mColor, this.mX, this.mY, this.mForce, this.mTS, 0, this.dot_count, this.type);
        clonedStroke.mNewX = this.mNewX;
        clonedStroke.mNewY = this.mNewY;
        clonedStroke.page_number = this.page_number;
        clonedStroke.sectionId = this.sectionId;
        clonedStroke.ownerId = this.ownerId;
        clonedStroke.bookId = this.bookId;
        clonedStroke.useDisplayCoordinate = this.useDisplayCoordinate;

        return clonedStroke;
    }

    public ArrayList<ControlPoint> mid = new ArrayList<>();
    public ArrayList<ControlPoint> left = new ArrayList<>();
    public ArrayList<ControlPoint> right = new ArrayList<>();

    public boolean useDisplayCoordinate = false;


    public float[] mNewX;
    public float[] mNewY;
    public long[] mNewTS;
    public short[] mNewForce;
    public int page_number;
    public int sectionId;
    public int ownerId;
    public int bookId;

    public int type;
}
