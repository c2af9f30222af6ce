package kr.dravevel.papertube.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.view.TextureView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import kr.dravevel.sdk.util.NLog;

/**
 * The camera screen's preview (CameraActivity): a Preview on the back camera whose size
 * callback runs on the UI thread, plus takePicture. The picture is turned upright and scaled to
 * the preview size as displayed, so the saved JPEG shows exactly the frame the user saw and the
 * activity can crop it with the preview's coordinates.
 */
public class CameraView extends Preview {

    public interface OnChangeCameraPreviewSizeListener extends Preview.OnChangeCameraPreviewSizeListener {
    }

    public interface OnSnapShotCompleteListener {
        void OnSnapShotComplete();
    }

    private final Activity mActivity;
    private final OnSnapShotCompleteListener mSnapShotListener;
    private final File mSaveFile;

    /**
     * saveFile: the JPEG written by takePicture.
     */
    public CameraView(Activity activity, TextureView textureView, int displayWidth, int displayHeight,
                      OnChangeCameraPreviewSizeListener sizeListener, OnSnapShotCompleteListener snapShotListener, File saveFile) {
        super(activity, textureView, displayWidth, displayHeight, sizeListener, false);
        mActivity = activity;
        mSnapShotListener = snapShotListener;
        mSaveFile = saveFile;
    }

    @Override
    protected void onPreviewSizeChanged(final int width, final int height) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CameraView.super.onPreviewSizeChanged(width, height);
            }
        });
    }

    /**
     * Takes a picture, saves it and then calls OnSnapShotComplete. Nothing happens without an
     * open camera; a picture that can't be decoded or saved is not reported.
     */
    public void takePicture() {
        if (mCamera == null) {
            return;
        }
        mCamera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                boolean saved = savePicture(data);
                // takePicture stops the preview.
                if (mCamera != null) {
                    mCamera.startPreview();
                }
                if (saved && mSnapShotListener != null) {
                    mSnapShotListener.OnSnapShotComplete();
                }
            }
        });
    }

    private boolean savePicture(byte[] data) {
        Bitmap picture = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
        if (picture == null) {
            NLog.d("CameraView picture not decoded");
            return false;
        }

        Matrix matrix = new Matrix();
        matrix.postRotate(getPictureRotation());
        Bitmap upright = Bitmap.createBitmap(picture, 0, 0, picture.getWidth(), picture.getHeight(), matrix, true);

        Bitmap shown = upright;
        if (mPreviewWidth > 0 && mPreviewHeight > 0) {
            shown = Bitmap.createScaledBitmap(upright, mPreviewWidth, mPreviewHeight, true);
        }

        boolean saved = false;
        try (FileOutputStream out = new FileOutputStream(mSaveFile)) {
            saved = shown.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
        NLog.d("CameraView saved=" + saved + " " + mSaveFile + " W:" + shown.getWidth() + " H:" + shown.getHeight());

        if (shown != upright) {
            shown.recycle();
        }
        if (upright != picture) {
            upright.recycle();
        }
        picture.recycle();
        return saved;
    }
}
