// Stand-in for the pen maker's SDK (a Bluetooth smart pen device, not served), written from the
// app's callers: only the service UUID version the app passes to PenCtrl.connect.
package kr.dravevel.sdk.pen.bluetooth;

public class BTLEAdt {
    public enum UUID_VER {
        VER_2,
        VER_5
    }
}
