// Stand-in for the pen maker's SDK (a Bluetooth smart pen device, not served), written from the
// app's callers: the kind of a dot (Dot.dotType holds getValue()).
package kr.dravevel.sdk.ink.structure;

public enum DotType {
    PEN_ACTION_DOWN(0),
    PEN_ACTION_MOVE(1),
    PEN_ACTION_UP(2),
    PEN_ACTION_HOVER(3);

    private final int value;

    DotType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static boolean isPenActionDown(int dotType) {
        return dotType == PEN_ACTION_DOWN.value;
    }

    public static boolean isPenActionMove(int dotType) {
        return dotType == PEN_ACTION_MOVE.value;
    }

    public static boolean isPenActionUp(int dotType) {
        return dotType == PEN_ACTION_UP.value;
    }

    public static boolean isPenActionHover(int dotType) {
        return dotType == PEN_ACTION_HOVER.value;
    }
}
