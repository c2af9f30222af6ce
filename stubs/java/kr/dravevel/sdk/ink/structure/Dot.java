// Stand-in for the pen maker's SDK (a Bluetooth smart pen device, not served), written from the
// app's callers: one dot the pen reports. The app reads the public fields, copies dots with the
// copy and full constructors, and sends them in an Intent ("dot" extra), so it is Parcelable.
package kr.dravevel.sdk.ink.structure;

import android.os.Parcel;
import android.os.Parcelable;

public class Dot implements Parcelable {
    /** Position in the pen's units on the page (one unit is 56 dots at 600 dpi), with the note's margin. */
    public float x;
    public float y;
    /** 0..255 (the app indexes a 256-entry pressure table with it). */
    public int pressure;
    /** A DotType value. */
    public int dotType;
    public long timestamp;
    public int sectionId;
    public int ownerId;
    public int noteId;
    public int pageId;
    public int color;
    /** 0 for the writing tip; symbols react only to that tip. */
    public int penTipType;
    public int tiltX;
    public int tiltY;
    public int twist;

    public Dot(float x, float y, int pressure, int dotType, long timestamp, int sectionId, int ownerId, int noteId, int pageId,
               int color, int penTipType, int tiltX, int tiltY, int twist) {
        this.x = x;
        this.y = y;
        this.pressure = pressure;
        this.dotType = dotType;
        this.timestamp = timestamp;
        this.sectionId = sectionId;
        this.ownerId = ownerId;
        this.noteId = noteId;
        this.pageId = pageId;
        this.color = color;
        this.penTipType = penTipType;
        this.tiltX = tiltX;
        this.tiltY = tiltY;
        this.twist = twist;
    }

    public Dot(Dot dot) {
        this(dot.x, dot.y, dot.pressure, dot.dotType, dot.timestamp, dot.sectionId, dot.ownerId, dot.noteId, dot.pageId,
                dot.color, dot.penTipType, dot.tiltX, dot.tiltY, dot.twist);
    }

    protected Dot(Parcel in) {
        this(in.readFloat(), in.readFloat(), in.readInt(), in.readInt(), in.readLong(), in.readInt(), in.readInt(), in.readInt(),
                in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt());
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public int getPressure() {
        return pressure;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as the Parcel constructor reads.
        dest.writeFloat(x);
        dest.writeFloat(y);
        dest.writeInt(pressure);
        dest.writeInt(dotType);
        dest.writeLong(timestamp);
        dest.writeInt(sectionId);
        dest.writeInt(ownerId);
        dest.writeInt(noteId);
        dest.writeInt(pageId);
        dest.writeInt(color);
        dest.writeInt(penTipType);
        dest.writeInt(tiltX);
        dest.writeInt(tiltY);
        dest.writeInt(twist);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Dot> CREATOR = new Creator<Dot>() {
        @Override
        public Dot createFromParcel(Parcel in) {
            return new Dot(in);
        }

        @Override
        public Dot[] newArray(int size) {
            return new Dot[size];
        }
    };
}
