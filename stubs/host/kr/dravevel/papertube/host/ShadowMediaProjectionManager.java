// Host stand-in for the system's screen capture: Robolectric's MediaProjectionManager gives no
// projection (getMediaProjection returns null), so this shadow gives one for a granted consent,
// as the system does for the intent that its consent screen returns.
package kr.dravevel.papertube.host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(MediaProjectionManager.class)
public class ShadowMediaProjectionManager {
    @RealObject
    private MediaProjectionManager realManager;

    @Implementation
    protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
        if (resultCode != Activity.RESULT_OK || resultData == null) {
            return null;
        }
        Context context = ReflectionHelpers.getField(realManager, "mContext");
        return new MediaProjection(context, null, context.getSystemService(DisplayManager.class));
    }
}
