// Host stand-in for the system's screen capture: a MediaProjection that needs no system service.
// Its virtual display is made by DisplayManager (which Robolectric runs), and stop() tells the
// registered callbacks, as the system does when a projection ends.
package kr.dravevel.papertube.host;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.LinkedHashMap;
import java.util.Map;

@Implements(MediaProjection.class)
public class ShadowMediaProjection {
    private DisplayManager displayManager;
    private final Map<MediaProjection.Callback, Handler> callbacks = new LinkedHashMap<>();

    @Implementation
    protected void __constructor__(Context context, IMediaProjection impl, DisplayManager displayManager) {
        this.displayManager = displayManager;
    }

    @Implementation
    protected void registerCallback(MediaProjection.Callback callback, Handler handler) {
        callbacks.put(callback, handler != null ? handler : new Handler(Looper.getMainLooper()));
    }

    @Implementation
    protected void unregisterCallback(MediaProjection.Callback callback) {
        callbacks.remove(callback);
    }

    @Implementation
    protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
            Surface surface, VirtualDisplay.Callback callback, Handler handler) {
        return displayManager.createVirtualDisplay(name, width, height, dpi, surface, flags, callback, handler);
    }

    @Implementation
    protected void stop() {
        for (Map.Entry<MediaProjection.Callback, Handler> entry : callbacks.entrySet()) {
            MediaProjection.Callback callback = entry.getKey();
            entry.getValue().post(callback::onStop);
        }
    }
}
