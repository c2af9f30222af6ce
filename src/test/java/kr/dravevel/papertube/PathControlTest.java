package kr.dravevel.papertube;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;

import kr.dravevel.papertube.renderer.GlobalValue;
import kr.dravevel.papertube.renderer.NNStroke;
import kr.dravevel.papertube.renderer.StrokeDrawer;
import kr.dravevel.papertube.renderer.PathControl.ControlPoint;
import kr.dravevel.papertube.renderer.PathControl.ConvertPoints;
import kr.dravevel.papertube.renderer.PathControl.PathControl;

import static org.junit.Assert.assertEquals;

/** The control points of a stroke as DotInsert and DrawablePage make them and StrokeDrawer draws them. */
@RunWith(RobolectricTestRunner.class)
public class PathControlTest {
    private static final float PAPER_SCALE = 6.38564f;
    private static final float E = 1e-3f;

    @Before
    public void pressureTables() {
        GlobalValue.getInstance();
    }

    @Test
    public void midRunsThroughTheDotsAndTheEdgesLieHalfTheWidthOnEitherSide() {
        // Rightwards, then down; the second dot repeats the first (no direction: dropped).
        ConvertPoints cp = PathControl.getInstance().getControlPoints(new float[]{10, 10, 20, 30, 30}, new float[]{5, 5, 5, 5, 15},
                new short[]{100, 100, 200, 200, 255}, PAPER_SCALE, 2f, false);
        assertEquals(4, cp.mid.size());
        assertEquals(4, cp.left.size());
        assertEquals(4, cp.right.size());
        assertEquals(20 * PAPER_SCALE, cp.mid.get(1).getX(1, 0), E);
        assertEquals(5 * PAPER_SCALE, cp.mid.get(1).getY(1, 0), E);

        // Writing rightwards (y down), the left edge is above the line; the width follows each dot's force.
        float width = StrokeDrawer.getScaledPenThickness(2f, PAPER_SCALE);
        ControlPoint left = cp.left.get(1), right = cp.right.get(1);
        assertEquals(cp.mid.get(1).getY(1, 0) - width * StrokeDrawer.getPressureFactor(200) / 2, left.getY(1, 0), E);
        assertEquals(cp.mid.get(1).getX(1, 0), left.getX(1, 0), E);
        assertEquals(width * StrokeDrawer.getPressureFactor(200), left.getDistance(right, 1, 0, 0), E);
        assertEquals(width * StrokeDrawer.getPressureFactor(100), cp.left.get(0).getDistance(cp.right.get(0), 1, 0, 0), E);
        // Writing downwards at the end, the left edge is to the right (x larger).
        assertEquals(cp.mid.get(3).getX(1, 0) + width * StrokeDrawer.getPressureFactor(255) / 2, cp.left.get(3).getX(1, 0), E);
    }

    @Test
    public void handlesMakeTheCubicBetweenTwoPointsFollowTheDots() {
        // Evenly spaced dots on a line: out of one point and in of the next sit at its thirds, so
        // StrokeDrawer's cubicTo between them is the straight segment.
        ConvertPoints cp = PathControl.getInstance().getControlPoints(new float[]{0, 3, 6, 9}, new float[]{0, 0, 0, 0},
                new short[]{200, 200, 200, 200}, 1f, 2f, false);
        for (int i = 0; i < 3; i++) {
            assertEquals(3 * i + 1, cp.mid.get(i).getOutX(1, 0), E);
            assertEquals(3 * i + 2, cp.mid.get(i + 1).getInX(1, 0), E);
            assertEquals(0, cp.mid.get(i).getOutY(1, 0), E);
        }
    }

    @Test
    public void changeMidPointByViewMovesThePointsAsViewFragmentConvertsADot() {
        // ViewFragment.convertViewDot: x * screenWidth / pageWidth, less the offset, over the total scale.
        int screenW = 1280, screenH = 800;
        float pageW = 88.582596f, pageH = 125.2811f, offX = -35f, offY = 12f, scale = 2.5f * PAPER_SCALE;
        ConvertPoints cp = PathControl.getInstance().getControlPoints(new float[]{20, 40}, new float[]{30, 60},
                new short[]{200, 200}, PAPER_SCALE, 2f, false);
        ArrayList<ControlPoint> mid = PathControl.getInstance().changeMidPointByView(cp.mid, screenW, screenH, pageW, pageH, offX, offY, scale, PAPER_SCALE);
        assertEquals((40 * screenW / pageW - offX) / scale * PAPER_SCALE, mid.get(1).getX(1, 0), E);
        assertEquals((60 * screenH / pageH - offY) / scale * PAPER_SCALE, mid.get(1).getY(1, 0), E);
        // The handles move with their points: the cubic stays the straight segment.
        assertEquals(mid.get(0).getX(1, 0) + (mid.get(1).getX(1, 0) - mid.get(0).getX(1, 0)) / 3, mid.get(0).getOutX(1, 0), E);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aFountainPenStrokeDrawnUpToATimeEndsAtTheLastDotWrittenByThen() {
        // Five dots 20 px apart at scale 1000, written at 100, 200, ... 500 ms; drawn up to 300 ms.
        NNStroke s = new NNStroke(0.06f, Color.BLACK, new float[]{0.01f, 0.03f, 0.05f, 0.07f, 0.09f}, new float[]{0.05f, 0.05f, 0.05f, 0.05f, 0.05f},
                new short[]{255, 255, 255, 255, 255}, new long[]{100, 200, 300, 400, 500}, 0, 5, 0);
        StrokeDrawer drawer = new StrokeDrawer();
        drawer.setStroke(s);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        drawer.redrawFountainPen(new Canvas(bitmap), 1000, 0, 0, s, paint, 300);
        assertEquals(Color.BLACK, bitmap.getPixel(30, 50));
        assertEquals(0, bitmap.getPixel(70, 50));
    }
}
