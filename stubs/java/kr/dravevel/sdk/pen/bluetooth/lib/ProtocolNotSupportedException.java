// Stand-in for the pen maker's SDK (a Bluetooth smart pen device, not served), written from the
// app's callers: the connected pen speaks protocol 1, which lacks the command asked for.
package kr.dravevel.sdk.pen.bluetooth.lib;

public class ProtocolNotSupportedException extends Exception {
    public ProtocolNotSupportedException(String message) {
        super(message);
    }
}
