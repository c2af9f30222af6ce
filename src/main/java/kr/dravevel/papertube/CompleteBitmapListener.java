/*
 * Callback interface with one no-argument method signalling a completed bitmap.
 */
package kr.dravevel.papertube;

public interface CompleteBitmapListener {
    void onCompleteBitmap();
}
