// Stand-in for the pen maker's SDK (a Bluetooth smart pen device, not served), written from the
// app's callers: receives the pen's dots (PenCtrl.setDotListener).
package kr.dravevel.sdk.pen.penmsg;

import kr.dravevel.sdk.ink.structure.Dot;

public interface IPenDotListener {
    void onReceiveDot(String bluetoothAddress, Dot dot);
}
