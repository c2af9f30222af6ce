package kr.dravevel.papertube.renderer.PathControl;

import java.util.ArrayList;

import kr.dravevel.papertube.renderer.StrokeDrawer;

/**
 * Turns the dots of a stroke into smooth control points: the mid line through the dots and the
 * left and right edges at half the stroke width on either side. Each point gets Catmull-Rom
 * handles, so consecutive points are joined by cubics (out handle of one, in handle of the next).
 * Coordinates are paper units times the paper scale (page pixels at view scale 1).
 */
public class PathControl {

    private static PathControl instance;

    private PathControl() {
    }

    public static synchronized PathControl getInstance() {
        if (instance == null) {
            instance = new PathControl();
        }
        return instance;
    }

    /**
     * @param x          dot x in paper units
     * @param y          dot y in paper units
     * @param force      pen force of each dot, 0-255
     * @param paperScale page pixels per paper unit
     * @param thickness  pen thickness as the stroke stores it
     * @param fixedWidth true gives every point the width of force 255, as StrokeDrawer's line
     *                   renderers use; false follows each dot's force
     */
    public ConvertPoints getControlPoints(float[] x, float[] y, short[] force, float paperScale, float thickness, boolean fixedWidth) {
        ConvertPoints points = new ConvertPoints();
        for (int i = 0; i < x.length; i++) {
            // A dot repeating the previous position adds nothing to the line and has no direction,
            // so it is skipped. A stroke of one position keeps a single point.
            if (i > 0 && x[i] == x[i - 1] && y[i] == y[i - 1]) {
                continue;
            }
            float pressure = StrokeDrawer.getPressureFactor(fixedWidth ? 255 : force[i]);
            points.mid.add(new ControlPoint(x[i] * paperScale, y[i] * paperScale, pressure, paperScale));
        }
        setHandles(points.mid);
        points.left = makeLeftFromMid(points.mid, thickness);
        points.right = makeRightFromMid(points.mid, thickness);
        return points;
    }

    /**
     * Moves the mid line as ViewFragment.convertViewDot moves a dot: the paper position is spread
     * over the screen size (x * screenWidth / pageWidth), then the view's offset and total scale
     * are taken off. The result is again in paper units times paperScale. The map is affine, so
     * the handles are moved with the same formula.
     */
    public ArrayList<ControlPoint> changeMidPointByView(ArrayList<ControlPoint> mid, int screenWidth, int screenHeight, float pageWidth, float pageHeight,
                                                     float offsetX, float offsetY, float scale, float paperScale) {
        ArrayList<ControlPoint> result = new ArrayList<>();
        for (ControlPoint p : mid) {
            ControlPoint v = new ControlPoint(
                    viewValue(p.x, paperScale, screenWidth, pageWidth, offsetX, scale),
                    viewValue(p.y, paperScale, screenHeight, pageHeight, offsetY, scale),
                    p.pressure, paperScale);
            v.inX = viewValue(p.inX, paperScale, screenWidth, pageWidth, offsetX, scale);
            v.inY = viewValue(p.inY, paperScale, screenHeight, pageHeight, offsetY, scale);
            v.outX = viewValue(p.outX, paperScale, screenWidth, pageWidth, offsetX, scale);
            v.outY = viewValue(p.outY, paperScale, screenHeight, pageHeight, offsetY, scale);
            result.add(v);
        }
        return result;
    }

    private float viewValue(float value, float paperScale, int screenSize, float pageSize, float offset, float scale) {
        float paper = value / paperScale;
        float screen = paper * screenSize / pageSize;
        return (screen - offset) / scale * paperScale;
    }

    /**
     * The left edge (seen in the direction of writing, y pointing down) of the stroke around the
     * mid line.
     */
    public ArrayList<ControlPoint> makeLeftFromMid(ArrayList<ControlPoint> mid, float thickness) {
        return makeEdgeFromMid(mid, thickness, 1);
    }

    public ArrayList<ControlPoint> makeRightFromMid(ArrayList<ControlPoint> mid, float thickness) {
        return makeEdgeFromMid(mid, thickness, -1);
    }

    /**
     * Each mid point is moved along its normal by half the stroke width there. The width is the
     * one StrokeDrawer gives a line: getScaledPenThickness(thickness, paperScale) times the
     * point's pressure factor, in page pixels at view scale 1.
     */
    private ArrayList<ControlPoint> makeEdgeFromMid(ArrayList<ControlPoint> mid, float thickness, int side) {
        ArrayList<ControlPoint> edge = new ArrayList<>();
        int n = mid.size();
        for (int i = 0; i < n; i++) {
            ControlPoint p = mid.get(i);
            ControlPoint prev = mid.get(Math.max(i - 1, 0));
            ControlPoint next = mid.get(Math.min(i + 1, n - 1));

            // direction of the line at p, from the previous point to the next
            float dx = next.x - prev.x;
            float dy = next.y - prev.y;
            if (dx == 0 && dy == 0) {
                // the line turns straight back at p: take the direction it came in
                dx = p.x - prev.x;
                dy = p.y - prev.y;
            }
            float len = (float) Math.sqrt(dx * dx + dy * dy);
            // A single point has no direction; its edges lie above and below it.
            float nx = 0;
            float ny = -1;
            if (len > 0) {
                nx = dy / len;
                ny = -dx / len;
            }

            float halfWidth = StrokeDrawer.getScaledPenThickness(thickness, p.paperScale) * p.pressure / 2f;
            edge.add(new ControlPoint(p.x + side * nx * halfWidth, p.y + side * ny * halfWidth, p.pressure, p.paperScale));
        }
        setHandles(edge);
        return edge;
    }

    /**
     * Catmull-Rom handles: the tangent at a point is the difference of its neighbours over their
     * index distance (one-sided at the ends), and the handles lie a third of it before (in) and
     * after (out) the point.
     */
    private void setHandles(ArrayList<ControlPoint> points) {
        int n = points.size();
        for (int i = 0; i < n; i++) {
            ControlPoint p = points.get(i);
            int iPrev = Math.max(i - 1, 0);
            int iNext = Math.min(i + 1, n - 1);
            if (iPrev == iNext) {
                continue;
            }
            ControlPoint prev = points.get(iPrev);
            ControlPoint next = points.get(iNext);
            float tx = (next.x - prev.x) / (iNext - iPrev);
            float ty = (next.y - prev.y) / (iNext - iPrev);
            p.inX = p.x - tx / 3f;
            p.inY = p.y - ty / 3f;
            p.outX = p.x + tx / 3f;
            p.outY = p.y + ty / 3f;
        }
    }
}
