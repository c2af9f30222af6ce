// Stand-in for the pen maker's SDK (a Bluetooth smart pen device, not served), written from the
// app's callers: the connected pen speaks protocol 1, which lacks the command asked for. Declared
// where the app catches it; this stand-in's pens speak protocol 2, so it is never thrown.
package kr.dravevel.sdk.pen.bluetooth.lib;

public class ProtocolNotSupportedException extends Exception {
}
