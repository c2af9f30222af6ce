// Stand-in for the pen maker's SDK (a Bluetooth smart pen device, not served), written from the
// app's callers: receives the pen's messages (PenCtrl.setListener).
package kr.dravevel.sdk.pen.penmsg;

public interface IPenMsgListener {
    void onReceiveMessage(String bluetoothAddress, PenMsg msg);
}
