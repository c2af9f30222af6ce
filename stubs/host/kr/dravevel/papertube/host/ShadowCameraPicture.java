// Host stand-in for the camera's picture: Robolectric's Camera shadow hands an empty picture to
// takePicture's callbacks, so this shadow hands the JPEG callback a real JPEG instead: a plain frame
// of the preview size, as a camera looking at a plain surface would give. The app passes no shutter
// or raw callback.
package kr.dravevel.papertube.host;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

@Implements(Camera.class)
public class ShadowCameraPicture extends ShadowCamera {
    /** The colour of the frame the camera sees. */
    public static final int FRAME_COLOR = Color.rgb(200, 170, 120);

    @RealObject
    private Camera camera;

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        Bitmap frame = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
        frame.eraseColor(FRAME_COLOR);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
        jpeg.onPictureTaken(out.toByteArray(), camera);
    }
}
