// Stand-in for the pen maker's SDK (a Bluetooth smart pen device, not served), written from the
// app's callers: reads what a pen puts in its BLE advertisement (the raw scan record). The pen
// advertises, in its manufacturer-specific data (AD type 0xFF), its classic (SPP) Bluetooth
// address as 6 bytes, most significant first, followed by one colour-code byte
// (see PenDevice.scanRecord).
package kr.dravevel.sdk.util;

import java.util.Locale;

public class UuidUtil {
    private static final int AD_MANUFACTURER_DATA = 0xFF;

    /** The pen's SPP address ("9C:7B:D2:05:00:01") from its scan record, or null when absent. */
    public static String changeAddressFromLeToSpp(byte[] scanRecord) {
        byte[] data = manufacturerData(scanRecord);
        if (data == null || data.length < 6) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            if (i > 0) sb.append(':');
            sb.append(String.format(Locale.US, "%02X", data[i] & 0xFF));
        }
        return sb.toString();
    }

    /** The colour code the pen advertises after its address, or -1 when absent. */
    public static int getColorCodeFromUUID(byte[] scanRecord) {
        byte[] data = manufacturerData(scanRecord);
        if (data == null || data.length < 7) {
            return -1;
        }
        return data[6] & 0xFF;
    }

    /** The data of the first manufacturer-specific AD structure: each structure is length, type, data. */
    private static byte[] manufacturerData(byte[] scanRecord) {
        if (scanRecord == null) {
            return null;
        }
        int i = 0;
        while (i + 1 < scanRecord.length) {
            int length = scanRecord[i] & 0xFF;
            if (length == 0 || i + 1 + length > scanRecord.length) {
                break;
            }
            if ((scanRecord[i + 1] & 0xFF) == AD_MANUFACTURER_DATA) {
                byte[] data = new byte[length - 1];
                System.arraycopy(scanRecord, i + 2, data, 0, length - 1);
                return data;
            }
            i += 1 + length;
        }
        return null;
    }
}
