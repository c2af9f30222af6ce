// Stand-in for the pen maker's SDK (a Bluetooth smart pen device, not served): the pen's side,
// which the SDK does not have. A run (a test, or the start program under Robolectric) plays the pen
// with it: switch a pen on so the app can find and connect it, then write dots and send messages.
// Everything the pen sends reaches the app's listeners through PenCtrl, on the main looper.
package kr.dravevel.sdk.pen;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import kr.dravevel.sdk.ink.structure.Dot;
import kr.dravevel.sdk.ink.structure.DotType;

/**
 * One pen. Example:
 * <pre>
 *   PenDevice pen = new PenDevice("9C:7B:D2:05:00:01", "NWP-F30", "1.62", "1234").turnOn();
 *   // ... the app scans (scanRecord()) and connects, the password is entered ...
 *   pen.down(3, 27, 600, 1, 20f, 30f, 200);
 *   pen.move(25f, 32f, 200);
 *   pen.up(30f, 34f, 0);
 *   pen.tap(3, 27, 161, 1, 15f, 15f);   // a tap on a printed symbol
 * </pre>
 */
public class PenDevice {
    /** The service UUID the pen advertises over BLE (the app's scan filter, BTLEAdt.UUID_VER.VER_5). */
    private static final UUID SERVICE_UUID = UUID.fromString("4f99f138-9d53-5bfa-9e50-b147491afe68");

    private static final Map<String, PenDevice> switchedOn = new HashMap<>();
    private static long lastTimestamp;

    /** Classic (SPP) Bluetooth address, upper case, e.g. "9C:7B:D2:05:00:01"; the app keys everything by it. */
    public final String address;
    /** Model code, e.g. "NWP-F30": PenCtrl.getConnectDeviceName, "device_name" of message 16. */
    public String deviceName;
    /** Model name shown to the user ("Pen+ Ellipse" makes the app use the smart-book watermark). */
    public String subName;
    public String firmwareVersion;
    /** Four digits, or null for a pen without password. */
    public String password;
    /** Wrong passwords since the last right one. */
    public int retryCount;

    /** The firmware bytes received by upgradePen2 (a prefix while sending, the whole file at the end). */
    public byte[] firmware;

    private int sectionId, ownerId, noteId, pageId;

    public PenDevice(String address, String deviceName, String firmwareVersion, String password) {
        this.address = address.toUpperCase(Locale.US);
        this.deviceName = deviceName;
        this.subName = deviceName;
        this.firmwareVersion = firmwareVersion;
        this.password = password;
    }

    /** Switches the pen on: from now on it can be found and connected. */
    public PenDevice turnOn() {
        synchronized (switchedOn) {
            switchedOn.put(address, this);
        }
        return this;
    }

    /** The switched-on pen with this address, or null. */
    static PenDevice find(String address) {
        synchronized (switchedOn) {
            return address == null ? null : switchedOn.get(address.toUpperCase(Locale.US));
        }
    }

    /**
     * The pen's BLE advertisement (raw scan record): flags; the service UUID (128-bit, little endian);
     * manufacturer data = the SPP address's 6 bytes and a colour code byte (read by UuidUtil);
     * the complete local name (deviceName).
     */
    public byte[] scanRecord() {
        byte[] name = deviceName.getBytes(StandardCharsets.UTF_8);
        byte[] record = new byte[3 + 18 + 9 + 2 + name.length];
        int i = 0;
        record[i++] = 2;
        record[i++] = 0x01;
        record[i++] = 0x06;
        record[i++] = 17;
        record[i++] = 0x07;
        long lsb = SERVICE_UUID.getLeastSignificantBits();
        long msb = SERVICE_UUID.getMostSignificantBits();
        for (int b = 0; b < 8; b++) record[i++] = (byte) (lsb >>> (8 * b));
        for (int b = 0; b < 8; b++) record[i++] = (byte) (msb >>> (8 * b));
        record[i++] = 8;
        record[i++] = (byte) 0xFF;
        for (String part : address.split(":")) record[i++] = (byte) Integer.parseInt(part, 16);
        record[i++] = 0;
        record[i++] = (byte) (name.length + 1);
        record[i++] = 0x09;
        System.arraycopy(name, 0, record, i, name.length);
        return record;
    }

    /** Pen down at (x, y) on a page, in the pen's units with the note's margin; pressure 0..255. */
    public boolean down(int sectionId, int ownerId, int noteId, int pageId, float x, float y, int pressure) {
        this.sectionId = sectionId;
        this.ownerId = ownerId;
        this.noteId = noteId;
        this.pageId = pageId;
        return write(DotType.PEN_ACTION_DOWN, x, y, pressure);
    }

    /** A move on the page of the last down. */
    public boolean move(float x, float y, int pressure) {
        return write(DotType.PEN_ACTION_MOVE, x, y, pressure);
    }

    /** Pen up on the page of the last down. */
    public boolean up(float x, float y, int pressure) {
        return write(DotType.PEN_ACTION_UP, x, y, pressure);
    }

    /** Down and up at one point, as when ticking a printed symbol. */
    public boolean tap(int sectionId, int ownerId, int noteId, int pageId, float x, float y) {
        return down(sectionId, ownerId, noteId, pageId, x, y, 200) && up(x, y, 200);
    }

    /** Any message (PenMsg type and JSON content), delivered as it is. */
    public void message(int penMsgType, String content) {
        PenCtrl.getInstance().penMessage(this, penMsgType, content);
    }

    /** Returns false when the pen is not connected. */
    private boolean write(DotType type, float x, float y, int pressure) {
        return PenCtrl.getInstance().penDot(this, new Dot(x, y, pressure, type.getValue(), nextTimestamp(), sectionId, ownerId, noteId, pageId, 0, 0, 0, 0, 0));
    }

    /** The pen's clock in ms, never the same twice (the app tells strokes apart by their first dot's time). */
    private static synchronized long nextTimestamp() {
        lastTimestamp = Math.max(System.currentTimeMillis(), lastTimestamp + 1);
        return lastTimestamp;
    }
}
