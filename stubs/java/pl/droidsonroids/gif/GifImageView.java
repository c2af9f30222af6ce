// Stand-in for pl.droidsonroids.gif.GifImageView (android-gif-drawable, whose native decoder can't
// load on the JVM): a plain ImageView, inflated from layouts; it shows the GifDrawable it is given.
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {
    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
