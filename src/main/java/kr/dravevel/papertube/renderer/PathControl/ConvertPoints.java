package kr.dravevel.papertube.renderer.PathControl;

import java.util.ArrayList;

/**
 * The control points of one stroke: the line through its dots and the two edges of the filled
 * outline, index-aligned.
 */
public class ConvertPoints {
    public ArrayList<ControlPoint> mid = new ArrayList<>();
    public ArrayList<ControlPoint> left;
    public ArrayList<ControlPoint> right;
}
