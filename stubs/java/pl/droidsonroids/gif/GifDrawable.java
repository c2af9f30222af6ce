// Stand-in for pl.droidsonroids.gif.GifDrawable (android-gif-drawable decodes with a native library
// that can't load on the JVM). It shows the GIF's first frame, decoded by BitmapFactory; start and
// stop have no animation to run.
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.IOException;
import java.io.InputStream;

public class GifDrawable extends BitmapDrawable {
    public GifDrawable(Resources res, int id) throws Resources.NotFoundException, IOException {
        super(res, firstFrame(res, id));
    }

    private static Bitmap firstFrame(Resources res, int id) throws IOException {
        try (InputStream in = res.openRawResource(id)) {
            Bitmap frame = BitmapFactory.decodeStream(in);
            if (frame == null) {
                throw new IOException("Cannot decode GIF resource " + id);
            }
            return frame;
        }
    }

    /** Only the first frame is shown: nothing to animate. */
    public void start() {
    }

    /** Only the first frame is shown: nothing to stop. */
    public void stop() {
    }
}
