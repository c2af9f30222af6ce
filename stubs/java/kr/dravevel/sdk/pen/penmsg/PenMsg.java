// Stand-in for the pen maker's SDK (a Bluetooth smart pen device, not served), written from the
// app's callers: one message from the pen, a type number and a JSON content (see PenCtrl for the
// types this stand-in sends).
package kr.dravevel.sdk.pen.penmsg;

import org.json.JSONException;
import org.json.JSONObject;

public class PenMsg {
    public int penMsgType;
    public String content;

    public PenMsg(int penMsgType, String content) {
        this.penMsgType = penMsgType;
        this.content = content;
    }

    /** The content as a JSON object, or null when it is not one. */
    public JSONObject getContentByJSONObject() {
        try {
            return new JSONObject(content);
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }
}
