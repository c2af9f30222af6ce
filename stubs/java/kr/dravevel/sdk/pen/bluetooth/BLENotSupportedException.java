// Stand-in for the pen maker's SDK (a Bluetooth smart pen device, not served), written from the
// app's callers: the phone can't do Bluetooth LE. Declared where the app catches it; this
// stand-in never throws it.
package kr.dravevel.sdk.pen.bluetooth;

public class BLENotSupportedException extends Exception {
}
