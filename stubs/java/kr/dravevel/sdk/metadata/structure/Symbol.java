// Stand-in for the pen maker's SDK (a Bluetooth smart pen device, not served), written from the
// app's callers: a symbol printed on a note page, a rectangle in the pen's units with an id, a
// name and a param (what the app does when the pen taps it). Read by MetadataCtrl from assets/nproj.
package kr.dravevel.sdk.metadata.structure;

public class Symbol {
    private final String id;
    private final String name;
    private final String param;
    private final float x;
    private final float y;
    private final float width;
    private final float height;

    public Symbol(String id, String name, String param, float x, float y, float width, float height) {
        this.id = id;
        this.name = name;
        this.param = param;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getParam() {
        return param;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    @Override
    public String toString() {
        return "Symbol{id=" + id + ", name=" + name + ", param=" + param + ", x=" + x + ", y=" + y
                + ", width=" + width + ", height=" + height + "}";
    }
}
