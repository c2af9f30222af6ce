package kr.dravevel.papertube.renderer.PathControl;

/**
 * One point of a stroke outline with its two Bezier handles: "in" on the side of the previous
 * point and "out" on the side of the next one. Coordinates are page pixels at view scale 1, that
 * is paper units times the paper scale; the getters turn them into view pixels as
 * value * scale + offset, with the view scale and offset the StrokeDrawer draws with.
 */
public class ControlPoint {
    float x, y;
    float inX, inY;
    float outX, outY;

    /**
     * Pressure factor of this point (StrokeDrawer.getPressureFactor of its force) and the paper
     * scale its coordinates are in; together with the pen thickness they give the stroke width.
     */
    float pressure;
    float paperScale;

    ControlPoint(float x, float y, float pressure, float paperScale) {
        this.x = x;
        this.y = y;
        this.inX = x;
        this.inY = y;
        this.outX = x;
        this.outY = y;
        this.pressure = pressure;
        this.paperScale = paperScale;
    }

    public float getX(float scale, float offset) {
        return x * scale + offset;
    }

    public float getY(float scale, float offset) {
        return y * scale + offset;
    }

    public float getInX(float scale, float offset) {
        return inX * scale + offset;
    }

    public float getInY(float scale, float offset) {
        return inY * scale + offset;
    }

    public float getOutX(float scale, float offset) {
        return outX * scale + offset;
    }

    public float getOutY(float scale, float offset) {
        return outY * scale + offset;
    }

    /**
     * Distance in view pixels between this point and another, both placed with the same scale and
     * offsets (the offsets cancel out).
     */
    public float getDistance(ControlPoint other, float scale, float xOff, float yOff) {
        return (float) Math.hypot(x - other.x, y - other.y) * scale;
    }
}
