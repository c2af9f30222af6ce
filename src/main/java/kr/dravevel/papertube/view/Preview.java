package kr.dravevel.papertube.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;

import java.io.IOException;
import java.util.List;

import kr.dravevel.sdk.util.NLog;

/**
 * Camera preview shown in a TextureView (the viewer's camera thumbnail). The camera is opened in
 * onResume and released in onPause; its preview goes to the TextureView as soon as the view's
 * surface is available. The preview size is the supported size closest to the display's shape
 * and size, and is reported, as shown on screen (swapped when the preview is turned a quarter),
 * through OnChangeCameraPreviewSizeListener each time a camera is opened.
 */
public class Preview implements TextureView.SurfaceTextureListener {

    public interface OnChangeCameraPreviewSizeListener {
        void OnChangeCameraPreviewSize(int width, int height);
    }

    private final Context mContext;
    private final TextureView mTextureView;
    private final int mDisplayWidth;
    private final int mDisplayHeight;
    private final OnChangeCameraPreviewSizeListener mSizeListener;

    protected Camera mCamera = null;
    /** The open camera's facing and mounting. */
    private Camera.CameraInfo mCameraInfo;
    private boolean mFrontCamera;

    /**
     * Size of the preview as displayed, after the display orientation turn.
     */
    protected int mPreviewWidth = 0;
    protected int mPreviewHeight = 0;

    /**
     * Starts with the front camera (the presenter) when the device has one.
     */
    public Preview(Context context, TextureView textureView, int displayWidth, int displayHeight, OnChangeCameraPreviewSizeListener listener) {
        this(context, textureView, displayWidth, displayHeight, listener, true);
    }

    protected Preview(Context context, TextureView textureView, int displayWidth, int displayHeight, OnChangeCameraPreviewSizeListener listener, boolean frontCamera) {
        mContext = context;
        mTextureView = textureView;
        mDisplayWidth = displayWidth;
        mDisplayHeight = displayHeight;
        mSizeListener = listener;
        mFrontCamera = frontCamera;
        mTextureView.setSurfaceTextureListener(this);
    }

    public boolean isFrontCamera() {
        return mFrontCamera;
    }

    /**
     * Switches between the front and the back camera. A device with only one camera keeps it.
     */
    public void changeCamera() {
        mFrontCamera = !mFrontCamera;
        closeCamera();
        openCamera();
    }

    /**
     * Opens the camera if it is closed. With reset, an open camera is released and opened again.
     */
    public void onResume(boolean reset) {
        NLog.d("Preview onResume reset=" + reset);
        if (reset) {
            closeCamera();
        }
        if (mCamera == null) {
            openCamera();
        }
    }

    public void onPause() {
        NLog.d("Preview onPause");
        closeCamera();
    }

    /**
     * The display may have turned: the preview is turned with it and its size reported again.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        if (mCamera == null) {
            return;
        }
        turnPreview(mCamera.getParameters().getPreviewSize());
    }

    private void openCamera() {
        int cameraId = findCamera(mFrontCamera);
        if (cameraId == -1) {
            NLog.d("Preview no camera");
            return;
        }
        try {
            mCamera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            // In use by another app or not allowed.
            NLog.d("Preview Camera.open failed " + e);
            mCamera = null;
            return;
        }
        mCameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, mCameraInfo);
        mFrontCamera = mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;

        Camera.Parameters params = mCamera.getParameters();
        Camera.Size size = choosePreviewSize(params.getSupportedPreviewSizes());
        if (size == null) {
            size = params.getPreviewSize();
        }
        params.setPreviewSize(size.width, size.height);
        mCamera.setParameters(params);
        turnPreview(size);

        if (mTextureView.isAvailable()) {
            startPreview(mTextureView.getSurfaceTexture());
        }
    }

    private void closeCamera() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * The first camera facing the wanted way, or else the first camera; -1 with none.
     */
    private int findCamera(boolean front) {
        int count = Camera.getNumberOfCameras();
        int wanted = front ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == wanted) {
                return i;
            }
        }
        return count > 0 ? 0 : -1;
    }

    /**
     * Camera sizes are landscape, so the display is compared as landscape too. The size whose
     * shape is nearest the display's wins; among sizes of the same shape, the one whose width is
     * nearest the display's.
     */
    private Camera.Size choosePreviewSize(List<Camera.Size> sizes) {
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        int targetWidth = Math.max(mDisplayWidth, mDisplayHeight);
        int targetHeight = Math.min(mDisplayWidth, mDisplayHeight);
        float targetRatio = targetHeight > 0 ? (float) targetWidth / targetHeight : 0;

        Camera.Size best = null;
        float bestRatioDiff = Float.MAX_VALUE;
        int bestWidthDiff = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            float ratioDiff = Math.abs((float) size.width / size.height - targetRatio);
            int widthDiff = Math.abs(size.width - targetWidth);
            if (ratioDiff < bestRatioDiff - 0.01f
                    || (Math.abs(ratioDiff - bestRatioDiff) <= 0.01f && widthDiff < bestWidthDiff)) {
                best = size;
                bestRatioDiff = ratioDiff;
                bestWidthDiff = widthDiff;
            }
        }
        return best;
    }

    /**
     * Clockwise turn of the preview for the display's rotation (Camera.setDisplayOrientation).
     */
    private int getDisplayOrientation() {
        int degrees = getDisplayRotationDegrees();
        if (mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // The front preview is mirrored.
            return (360 - (mCameraInfo.orientation + degrees) % 360) % 360;
        }
        return (mCameraInfo.orientation - degrees + 360) % 360;
    }

    /**
     * Clockwise turn that makes a picture upright for the display's rotation
     * (Camera.Parameters.setRotation).
     */
    protected int getPictureRotation() {
        int degrees = getDisplayRotationDegrees();
        if (mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (mCameraInfo.orientation + degrees) % 360;
        }
        return (mCameraInfo.orientation - degrees + 360) % 360;
    }

    private int getDisplayRotationDegrees() {
        int rotation = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * Turns the preview of the given camera size for the display and reports its size as shown.
     */
    private void turnPreview(Camera.Size size) {
        int orientation = getDisplayOrientation();
        mCamera.setDisplayOrientation(orientation);
        if (orientation == 90 || orientation == 270) {
            mPreviewWidth = size.height;
            mPreviewHeight = size.width;
        } else {
            mPreviewWidth = size.width;
            mPreviewHeight = size.height;
        }
        onPreviewSizeChanged(mPreviewWidth, mPreviewHeight);
    }

    /**
     * Hands the displayed preview size to the listener, on the calling thread.
     */
    protected void onPreviewSizeChanged(int width, int height) {
        NLog.d("Preview size width=" + width + ",height=" + height);
        if (mSizeListener != null) {
            mSizeListener.OnChangeCameraPreviewSize(width, height);
        }
    }

    private void startPreview(SurfaceTexture surfaceTexture) {
        try {
            mCamera.setPreviewTexture(surfaceTexture);
            mCamera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        if (mCamera != null) {
            startPreview(surface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (mCamera != null) {
            mCamera.stopPreview();
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
