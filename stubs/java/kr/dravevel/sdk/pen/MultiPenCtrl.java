// Stand-in for the pen maker's SDK (a Bluetooth smart pen device, not served), written from the
// app's callers: only the check the app makes on a pen found by the BLE scan.
package kr.dravevel.sdk.pen;

import kr.dravevel.sdk.pen.bluetooth.BLENotSupportedException;

public class MultiPenCtrl {
    private static MultiPenCtrl instance;

    public static synchronized MultiPenCtrl getInstance() {
        if (instance == null) {
            instance = new MultiPenCtrl();
        }
        return instance;
    }

    /** True when a pen with this SPP address is switched on (PenDevice.turnOn) and so can be connected. */
    public boolean isAvailableDevice(String sppAddress) throws BLENotSupportedException {
        return PenDevice.find(sppAddress) != null;
    }
}
