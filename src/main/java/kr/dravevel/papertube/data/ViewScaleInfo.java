/*
 * Holds a view's integer width and height with a float scale and x and y offsets; it has no logic.
 */
package kr.dravevel.papertube.data;

public class ViewScaleInfo {
    public int width;
    public int height;
    public float scale;
    public float offsetX;
    public float offsetY;
}
