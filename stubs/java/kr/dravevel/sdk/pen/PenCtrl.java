// Stand-in for the pen maker's SDK (a Bluetooth smart pen device, not served), written from the
// app's callers: the phone's side of the link to one pen. The pen itself is played by PenDevice.
package kr.dravevel.sdk.pen;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import kr.dravevel.sdk.ink.structure.Dot;
import kr.dravevel.sdk.pen.bluetooth.BLENotSupportedException;
import kr.dravevel.sdk.pen.bluetooth.BTLEAdt;
import kr.dravevel.sdk.pen.bluetooth.lib.ProtocolNotSupportedException;
import kr.dravevel.sdk.pen.penmsg.IPenDotListener;
import kr.dravevel.sdk.pen.penmsg.IPenMsgListener;
import kr.dravevel.sdk.pen.penmsg.PenMsg;
import kr.dravevel.sdk.util.NLog;

/**
 * The app's link to one pen (a singleton). Like a real pen, the pen's messages and dots come
 * after the call that caused them has returned: they are posted to the main looper, in the order
 * the pen sends them, and reach the registered listeners there (under Robolectric: when the test
 * idles the main looper).
 *
 * Message types (PenMsg.penMsgType; the content is a JSON object):
 *   1 connection try, 2 connected, 3 connection failure (no such pen switched on),
 *   16 pen info {"device_name", "sub_name", "pen_fw_version"},
 *   81 password request {"retry_count", "reset_count"}, 38 password illegal ("0000" entered),
 *   5 authorised {"pen_password"} (no key for a pen without password), 4 disconnected,
 *   34 firmware progress {"total_size", "sent_size"}, 35 firmware success, 36 firmware failure
 *   (file unreadable), 37 firmware upgrade suspended.
 *   A connect sends 1, 2, 16, then 81 when the pen has a password, else 5.
 * getPenStatus(): 1 disconnected, 2 connecting, 3 connected and waiting for the password,
 *   4 connected and authorised.
 */
public class PenCtrl {
    static final int STATUS_DISCONNECTED = 1;
    static final int STATUS_CONNECTING = 2;
    static final int STATUS_CONNECTED = 3;
    static final int STATUS_AUTHORIZED = 4;

    /** Wrong passwords a pen allows (reset_count of message 81). */
    private static final int RESET_COUNT = 10;
    /** A firmware file goes to the pen in this many parts, one every UPGRADE_PART_MS of looper time. */
    private static final int UPGRADE_PARTS = 10;
    private static final long UPGRADE_PART_MS = 50;

    private static PenCtrl instance;

    private IPenMsgListener msgListener;
    private IPenDotListener dotListener;
    private Handler handler;
    /** Tokens of the pending posts: those of the link and those of a firmware upgrade. */
    private final Object linkToken = new Object();
    private final Object upgradeToken = new Object();

    private int status = STATUS_DISCONNECTED;
    /** The pen being connected or connected, else null. */
    private PenDevice pen;
    private boolean upgrading;

    public static synchronized PenCtrl getInstance() {
        if (instance == null) {
            instance = new PenCtrl();
        }
        return instance;
    }

    public void setListener(IPenMsgListener listener) {
        msgListener = listener;
    }

    public void setDotListener(IPenDotListener listener) {
        dotListener = listener;
    }

    /** The link is the same either way here. */
    public void setLeMode(boolean leMode) {
    }

    public void connect(String sppAddress) {
        open(sppAddress);
    }

    public void connect(String sppAddress, String leAddress, BTLEAdt.UUID_VER version, short appType, String reqProtocolVer)
            throws BLENotSupportedException {
        open(sppAddress);
    }

    private void open(String address) {
        if (status != STATUS_DISCONNECTED) {
            NLog.w("PenCtrl connect " + address + ": already linked to a pen (status " + status + ")");
            return;
        }
        final PenDevice found = PenDevice.find(address);
        status = STATUS_CONNECTING;
        pen = found;
        post(() -> send(address, 1, "{}"));
        if (found == null) {
            post(() -> {
                status = STATUS_DISCONNECTED;
                pen = null;
                send(address, 3, "{}");
            });
            return;
        }
        post(() -> {
            status = STATUS_CONNECTED;
            send(address, 2, "{}");
        });
        post(() -> send(address, 16, json("device_name", found.deviceName, "sub_name", found.subName,
                "pen_fw_version", found.firmwareVersion)));
        post(() -> {
            if (found.password != null) {
                send(address, 81, json("retry_count", found.retryCount, "reset_count", RESET_COUNT));
            } else {
                status = STATUS_AUTHORIZED;
                send(address, 5, "{}");
            }
        });
    }

    /** Answers the pen's password request: 5 when right, 81 with one more retry when wrong, 38 for "0000". */
    public void inputPassword(final String password) {
        if (status != STATUS_CONNECTED) {
            NLog.w("PenCtrl inputPassword: no pen waiting for a password");
            return;
        }
        final PenDevice p = pen;
        post(() -> {
            if ("0000".equals(password)) {
                send(p.address, 38, "{}");
            } else if (password.equals(p.password)) {
                p.retryCount = 0;
                status = STATUS_AUTHORIZED;
                send(p.address, 5, json("pen_password", password));
            } else {
                p.retryCount++;
                send(p.address, 81, json("retry_count", p.retryCount, "reset_count", RESET_COUNT));
            }
        });
    }

    public void disconnect() {
        if (status == STATUS_DISCONNECTED) {
            return;
        }
        final String address = pen != null ? pen.address : null;
        clear();
        post(() -> send(address, 4, "{}"));
    }

    /** Drops the link and whatever the pen had not delivered yet, without a message. */
    public void clear() {
        handler().removeCallbacksAndMessages(linkToken);
        handler().removeCallbacksAndMessages(upgradeToken);
        upgrading = false;
        status = STATUS_DISCONNECTED;
        pen = null;
    }

    public int getPenStatus() {
        return status;
    }

    /** The connected pen's (SPP) address, or null. */
    public String getConnectedDevice() {
        return linked() ? pen.address : null;
    }

    /** Every pen speaks protocol 2. */
    public int getProtocolVersion() {
        return linked() ? 2 : 0;
    }

    public String getFirmwareVer() throws ProtocolNotSupportedException {
        return linked() ? pen.firmwareVersion : null;
    }

    /** The pen's model code, e.g. "NWP-F30" (the firmware list is keyed by it). */
    public String getConnectDeviceName() throws ProtocolNotSupportedException {
        return linked() ? pen.deviceName : null;
    }

    /** The pen's model name as shown to the user. */
    public String getConnectSubName() throws ProtocolNotSupportedException {
        return linked() ? pen.subName : null;
    }

    /** The adapter of the current link; this stand-in answers for it itself. */
    public PenCtrl getCurrentAdt() {
        return this;
    }

    /** Every pen hovers. */
    public boolean isSupportHoverCommand() throws ProtocolNotSupportedException {
        return linked();
    }

    /** The stand-in pen sends only the dots a run writes: nothing to turn on. */
    public void reqSetupPenHover(boolean on) {
    }

    /** The stand-in pen writes on every note. */
    public void reqAddUsingNote(int[] sectionIds, int[] ownerIds) {
    }

    /**
     * Sends the firmware file to the pen in UPGRADE_PARTS parts, one every UPGRADE_PART_MS: a 34 after
     * each part, then 35; the pen then holds the file (PenDevice.firmware) and reports fwVersion.
     * An unreadable file gives 36.
     */
    public void upgradePen2(File fwFile, final String fwVersion) throws ProtocolNotSupportedException {
        if (status != STATUS_AUTHORIZED) {
            NLog.w("PenCtrl upgradePen2: no pen connected");
            return;
        }
        final PenDevice p = pen;
        final byte[] data;
        try {
            data = Files.readAllBytes(fwFile.toPath());
        } catch (IOException e) {
            NLog.e("PenCtrl upgradePen2: can't read " + fwFile, e);
            post(() -> send(p.address, 36, "{}"));
            return;
        }
        upgrading = true;
        long start = SystemClock.uptimeMillis();
        for (int i = 1; i <= UPGRADE_PARTS; i++) {
            final int sent = (int) ((long) data.length * i / UPGRADE_PARTS);
            final boolean last = i == UPGRADE_PARTS;
            handler().postAtTime(() -> {
                p.firmware = Arrays.copyOf(data, sent);
                send(p.address, 34, json("total_size", data.length, "sent_size", sent));
                if (last) {
                    upgrading = false;
                    p.firmwareVersion = fwVersion;
                    send(p.address, 35, "{}");
                }
            }, upgradeToken, start + i * UPGRADE_PART_MS);
        }
    }

    /** Stops a running upgrade; the parts not sent yet stay unsent. */
    public void suspendPenUpgrade() {
        if (!upgrading) {
            return;
        }
        handler().removeCallbacksAndMessages(upgradeToken);
        upgrading = false;
        final String address = pen.address;
        post(() -> send(address, 37, "{}"));
    }

    // ---- the pen's side (called by PenDevice) ----

    /** A dot from the pen: delivered when that pen is connected and authorised. */
    boolean penDot(PenDevice from, final Dot dot) {
        if (from != pen || status != STATUS_AUTHORIZED) {
            NLog.w("PenCtrl: dot from " + from.address + " dropped, the pen is not connected");
            return false;
        }
        post(() -> {
            if (dotListener != null) {
                dotListener.onReceiveDot(from.address, dot);
            }
        });
        return true;
    }

    /** Any message from the pen, delivered as it is (the link's status is left alone). */
    void penMessage(PenDevice from, int penMsgType, String content) {
        post(() -> send(from.address, penMsgType, content));
    }

    // ---- helpers ----

    private boolean linked() {
        return pen != null && (status == STATUS_CONNECTED || status == STATUS_AUTHORIZED);
    }

    private void send(String address, int penMsgType, String content) {
        NLog.d("PenCtrl message " + penMsgType + " " + content);
        if (msgListener != null) {
            msgListener.onReceiveMessage(address, new PenMsg(penMsgType, content));
        }
    }

    private void post(Runnable r) {
        handler().postAtTime(r, linkToken, SystemClock.uptimeMillis());
    }

    private Handler handler() {
        Looper main = Looper.getMainLooper();
        if (handler == null || handler.getLooper() != main) {
            handler = new Handler(main);
        }
        return handler;
    }

    /** A JSON object's text from key, value pairs. */
    private static String json(Object... keyValues) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < keyValues.length; i += 2) {
                o.put((String) keyValues[i], keyValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o.toString();
    }
}
