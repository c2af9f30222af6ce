/*
 * Shows a full-screen camera preview, masks both sides so only an A4-proportioned centre column is
 * visible, and on a tap captures a photo, crops it to that column and stores the crop before
 * closing with RESULT_OK. CameraView reports the preview size through OnChangeCameraPreviewSize,
 * which sets the crop width, height and side margin. OnSnapShotComplete later reads those same
 * fields to cut the image, so the size callback must have run before a capture is cropped. The
 * file path handed to CameraView is the same "camera.jpg" on external storage that is decoded
 * after the snapshot.
 */
package kr.dravevel.papertube;

import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;

import java.io.File;

import kr.dravevel.papertube.util.FileUtils;
import kr.dravevel.papertube.view.CameraView;
import kr.dravevel.sdk.util.NLog;

public class CameraActivity extends FragmentActivity implements CameraView.OnChangeCameraPreviewSizeListener, CameraView.OnSnapShotCompleteListener {

    public static final int REQUEST_CAMERA = 0x1003;

    // normal values
    private int DISPLAY_WIDTH;
    /**
     * Physical display size in pixels, taken once in onCreate and passed to CameraView.
     */
    private int DISPLAY_HEIGHT;
    private int SCREEN_DENSITY;

    //CameraActivity : Camera SurfaceTexture
    private TextureView mCameraTextureView;
    private CameraView mPreview;
    private Bitmap imageBitmap = null;
    /**
     * Crop rectangle in preview pixels, written by OnChangeCameraPreviewSize and read by
     * OnSnapShotComplete; all three stay 0 until the first size callback.
     */
    private int CONTENT_WIDTH;
    private int CONTENT_HEIGHT;
    private int MARGIN_CONTENT_WIDTH;

    private ConstraintLayout layout_camera;
    private View left_black_view;
    private View right_black_view;
    private ImageView capture_image;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        // getRealMetrics reports the whole physical display, including system bar areas, not just
        // the app window.
        getWindowManager().getDefaultDisplay().getRealMetrics(displaymetrics);
        this.DISPLAY_WIDTH = displaymetrics.widthPixels;
        this.DISPLAY_HEIGHT = displaymetrics.heightPixels;

        setContentView(R.layout.activity_camera);

        layout_camera = findViewById(R.id.layout_camera);
        left_black_view = findViewById(R.id.left_black_view);
        right_black_view = findViewById(R.id.right_black_view);
        // This path must match the one decoded in OnSnapShotComplete, since the capture is read
        // back from it.
        File savePath = new File(Environment.getExternalStorageDirectory() + File.separator + "camera.jpg");

        NLog.d("Size = DISPLAY_WIDTH="+DISPLAY_WIDTH+",DISPLAY_HEIGHT="+DISPLAY_HEIGHT);
        mCameraTextureView = findViewById(R.id.cameraTextureView);
        // This activity is passed as both the preview-size listener and the snapshot listener, so
        // CameraView drives the two callbacks below.
        mPreview = new CameraView(this, mCameraTextureView, DISPLAY_WIDTH, DISPLAY_HEIGHT, this, this, savePath);
        capture_image = findViewById(R.id.capture_image);
        capture_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPreview.takePicture();
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        NLog.d("onResume");
        // The preview is resumed and paused only while the camera layout is visible, so the two
        // calls stay paired.
        if(layout_camera.getVisibility()==View.VISIBLE) {
            mPreview.onResume(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        NLog.d("onPause");
        if(layout_camera.getVisibility()==View.VISIBLE) {
            mPreview.onPause();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mPreview.onConfigurationChanged(newConfig);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The camera screen closes when the first requested permission is denied, or when the
        // request was cancelled (empty results).
        if(grantResults.length == 0 || grantResults[0] == PackageManager.PERMISSION_DENIED){
            finish();
            return;
        }
    }

    @Override
    public void OnChangeCameraPreviewSize(int width, int height) {
        CONTENT_HEIGHT = height;
        // Width follows the 210:297 ratio of an A4 sheet. For example, a 1920x1080 preview gives
        // 1080*210/297 = 763 after integer division, and a margin of (1920-763)/2 = 578.
        // Multiplying before dividing keeps the precision that dividing first would lose.
        CONTENT_WIDTH = CONTENT_HEIGHT*210/297;
        MARGIN_CONTENT_WIDTH = (width-CONTENT_WIDTH)/2;
        // Both black side views are set to the margin width, so together they cover everything
        // outside the centre column that will be cropped.
        ViewGroup.LayoutParams param = left_black_view.getLayoutParams();
        param.width = MARGIN_CONTENT_WIDTH;
        left_black_view.setLayoutParams(param);

        param = right_black_view.getLayoutParams();
        param.width = MARGIN_CONTENT_WIDTH;
        right_black_view.setLayoutParams(param);

        NLog.d("Size = OnChangeCameraPreviewSize width="+width+",height="+height+"CONTENT_WIDTH="+CONTENT_WIDTH+",CONTENT_HEIGHT="+CONTENT_HEIGHT);
    }

    @Override
    public void OnSnapShotComplete() {

        CameraActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread because the callback may come from another thread and the
                // code below finishes the activity.
                imageBitmap = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory() + File.separator + "camera.jpg");
                // Crop coordinates are in preview pixels, so the decoded image must be at least
                // MARGIN_CONTENT_WIDTH+CONTENT_WIDTH wide and CONTENT_HEIGHT tall. Otherwise
                // Bitmap.createBitmap throws IllegalArgumentException.
                Bitmap newBitmap = Bitmap.createBitmap(imageBitmap, MARGIN_CONTENT_WIDTH, 0, CONTENT_WIDTH, CONTENT_HEIGHT);
                // The cropped image is handed to FileUtils under the name "camera.jpg", which is
                // the result the caller picks up.
                FileUtils.copyFileInternalStorage(getBaseContext(), newBitmap, "camera.jpg");
                NLog.d("Size = OnSnapShotComplete imageBitmap W:"+imageBitmap.getWidth()+"H:"+imageBitmap.getHeight()+"newBitmap W:"+newBitmap.getWidth()+",H:"+newBitmap.getHeight());
                // Both bitmaps are recycled only after the save, which frees their pixel memory.
                // The field is then nulled so it never points at a recycled bitmap.
                imageBitmap.recycle();
                newBitmap.recycle();
                imageBitmap = null;
                // The caller sees RESULT_OK only after the crop has been stored.
                setResult(RESULT_OK);
                finish();
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
