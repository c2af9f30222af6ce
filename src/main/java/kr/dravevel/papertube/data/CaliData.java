/*
 * A calibrated note rectangle: an offset (dx, dy), a signed width and height, and a page id. The
 * signs of width and height pick one of four orientations. The getters turn that into an origin
 * and a positive size, and convertDot maps a pen dot into the matching frame. The Parcelable
 * methods write and read the five stored values in one fixed order.
 */
package kr.dravevel.papertube.data;

import android.os.Parcel;
import android.os.Parcelable;

import kr.dravevel.papertube.util.Constants;
import kr.dravevel.sdk.ink.structure.Dot;

public class CaliData implements Parcelable {
    public float dx = Constants.DEFAULT_NOTE_DX;
    public float dy = Constants.DEFAULT_NOTE_DY;
    public float width = Constants.DEFAULT_NOTE_WIDTH;
    public float height = Constants.DEFAULT_NOTE_HEIGHT;
    public int nPageId = -1;

    /**
     * Set only by the five-value constructor. It is not written to the parcel, so a copy read back
     * from a Parcel has it false.
     */
    public boolean bCheckSize = false;

    public CaliData() {

    }

    public CaliData(float dx, float dy, float width, float height, int nPageId) {
        this.dx = dx;
        this.dy = dy;
        this.width = width;
        this.height = height;
        this.nPageId = nPageId;
        bCheckSize = true;
    }

    /**
     * The else branch also catches any case where width or height is zero. Example: width -30 and
     * height 40 returns dy, and width 50 and height -20 returns 0.
     */
    public float getDX() {
        if (width > 0 && height > 0) {
            return dx;
        } else if (width < 0 && height < 0) {
            return 0;
        } else if (width > 0 && height < 0) {
            return 0;
        } else {
            return dy;
        }
    }

    public float getDY() {
        if (width > 0 && height > 0) {
            return dy;
        } else if (width < 0 && height < 0) {
            return 0;
        } else if (width > 0 && height < 0) {
            return dx;
        } else {
            return 0;
        }
    }

    /**
     * With one sign negative, the sides swap. Example: width 80 and height -120 gives getWidth 120
     * and getHeight 80. Both negative: -200 and -100 gives 200 and 100.
     */
    public float getWidth() {
        if (width > 0 && height > 0) {
            return width;
        } else if (width < 0 && height < 0) {
            return -width;
        } else if (width > 0 && height < 0) {
            return -height;
        } else {
            return height;
        }
    }

    public float getHeight() {
        if (width > 0 && height > 0) {
            return height;
        } else if (width < 0 && height < 0) {
            return -height;
        } else if (width > 0 && height < 0) {
            return width;
        } else {
            return -width;
        }
    }

    /**
     * Reads the values in exactly the order writeToParcel writes them. Reordering either method
     * would mix up the fields.
     */
    public CaliData(Parcel in) {
        dx = in.readFloat();
        dy = in.readFloat();
        width = in.readFloat();
        height = in.readFloat();
        nPageId = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(dx);
        dest.writeFloat(dy);
        dest.writeFloat(width);
        dest.writeFloat(height);
        dest.writeInt(nPageId);
    }

    public String toString() {
        return "dx: " + dx + " dy: " + dy + " width: " + width + " height: " + height + " pageid: " + nPageId;
    }

    public static final Creator<CaliData> CREATOR = new Creator<CaliData>() {
        @Override
        public CaliData createFromParcel(Parcel in) {
            return new CaliData(in);
        }

        @Override
        public CaliData[] newArray(int size) {
            return new CaliData[size];
        }
    };

    /**
     * Builds the result from the given dot and changes only that result. With both size values
     * negative, the point is mirrored against the offset: dx 100, dy 60 and dot (30, 20) gives
     * (70, 40).
     */
    public Dot convertDot(Dot dot) {
        Dot dotConverted = new Dot(dot);

        if (width > 0 && height > 0) {

        } else if (width < 0 && height < 0) {
            dotConverted.x = dx - dotConverted.x;
            dotConverted.y = dy - dotConverted.y;
        } else if (width > 0 && height < 0) {
            // Width positive and height negative: dy 60 and dot (30, 20) gives x = 60 - 20 = 40
            // and y = 30.
            float x = dotConverted.x;
            dotConverted.x = dy - dotConverted.y;
            dotConverted.y = x;
        } else {
            // Every other sign case, zero included: dx 100 and dot (30, 20) gives x = 20 and y =
            // 70.
            float x = dotConverted.x;
            dotConverted.x = dotConverted.y;
            dotConverted.y = dx - x;
        }

        return dotConverted;
    }
}
