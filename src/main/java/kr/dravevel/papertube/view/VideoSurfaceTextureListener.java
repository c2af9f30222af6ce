package kr.dravevel.papertube.view;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import kr.dravevel.sdk.util.NLog;

/**
 * Listener of the viewer's texture_view. Nothing is drawn into that view; its surface is only
 * followed, and released when the view lets it go.
 */
public class VideoSurfaceTextureListener implements TextureView.SurfaceTextureListener {

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        NLog.d("VideoSurfaceTextureListener available width=" + width + ",height=" + height);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        NLog.d("VideoSurfaceTextureListener size changed width=" + width + ",height=" + height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
