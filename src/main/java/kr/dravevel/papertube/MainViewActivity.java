/*
 * Runs the note screen: it pages through note pages, shows a movable camera preview over them, and
 * records the whole display with microphone audio to an MP4 file. Pen events arrive as app
 * broadcasts handled by mReceiver. Dots move the pager to the page mapped for their page id, and
 * symbol actions work as a remote for pen type, thickness, colour, recording, camera and page
 * moves. Recording runs screenRecording, then initRecorder, then shareScreen or the screen-capture
 * consent result in onActivityResult, then a 3-2-1-GO countdown, then MediaRecorder.start;
 * stopping opens a preview dialog that can lead to an upload through getResultsFromApi. Pen
 * settings live in the GlobalValue singleton and stroke data in PDFHelper.INSTANCE, and a
 * main-looper handler refreshes the audio meter and elapsed time every 100 ms.
 */
package kr.dravevel.papertube;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.util.ExponentialBackOff;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;

import kr.dravevel.papertube.data.CaliData;
import kr.dravevel.papertube.dialog.CommonDialog;
import kr.dravevel.papertube.dialog.HSVColorPickerDialogFragment;
import kr.dravevel.papertube.dialog.RecordPreviewDialogFragment;
import kr.dravevel.papertube.dialog.ShareDialogFragment;
import kr.dravevel.papertube.dialog.UploadSettingDialogFragment;
import kr.dravevel.papertube.fragment.CalibrationFragment;
import kr.dravevel.papertube.fragment.PenConnectFragment;
import kr.dravevel.papertube.fragment.ViewFragment;
import kr.dravevel.papertube.renderer.GlobalValue;
import kr.dravevel.papertube.task.MakeFileWithStrokeTask;
import kr.dravevel.papertube.task.MakeFileWithStrokeTask.ShareFileType;
import kr.dravevel.papertube.util.CommonUtils;
import kr.dravevel.papertube.util.FileUtils;
import kr.dravevel.papertube.util.PDFHelper;
import kr.dravevel.papertube.util.PrefHelper;
import kr.dravevel.papertube.view.FixedFragmentStatePagerAdapter;
import kr.dravevel.papertube.view.HackyViewPager;
import kr.dravevel.papertube.view.Preview;
import kr.dravevel.papertube.view.VideoSurfaceTextureListener;
import kr.dravevel.sdk.ink.structure.Dot;
import kr.dravevel.sdk.pen.PenCtrl;
import kr.dravevel.sdk.pen.bluetooth.lib.ProtocolNotSupportedException;
import kr.dravevel.sdk.util.NLog;

/**
 * 페이지뷰 액티비티 클래스
 */
public class MainViewActivity extends FragmentActivity implements CalibrationFragment.OnCalibrationListener,
		View.OnClickListener, HSVColorPickerDialogFragment.OnPenChangeListener, ViewFragment.OnDrawableViewTapListener,
		ShareDialogFragment.OnShareAppSelectedListener, Preview.OnChangeCameraPreviewSizeListener,
		MakeFileWithStrokeTask.OnMakePDFListener {

	public static final String TAG = "main_view_activity";

	/**
	 * Note modes taken from the launching intent's key_mode_type extra. Only MODE_BLANK_NOTE
	 * allows the dark background. Only MODE_BLUE_PRINT makes checkCalibration block recording.
	 * MODE_PLATE_NOTE accepts dots from one fixed section, owner and note combination and no
	 * others.
	 */
	public static final int MODE_BLANK_NOTE = 0;
	public static final int MODE_PLATE_NOTE = 1;
	public static final int MODE_BLUE_PRINT = 2;

	/**
	 * Request codes for startActivityForResult and the permission callback; onActivityResult and
	 * onRequestPermissionsResult branch on these values, so each one must stay distinct from the
	 * others.
	 */
	public static final int REQUEST_ACCOUNT_PICKER = 4102;
	public static final int REQUEST_AUTHORIZATION = 4103;
	public static final int REQUEST_CAMERA = 4099;
	public static final int REQUEST_CAMERA_SCREEN_SHOT = 4116;
	public static final int REQUEST_CODE_GALLERY = 32;
	public static final int REQUEST_CODE_GALLERY_FOR_BACK = 33;
	public static final int REQUEST_CREATE_ACCOUNT = 4114;
	public static final int REQUEST_CREATE_CHANEL_YOUTUBE = 4112;
	public static final int REQUEST_ENABLE_LOCATION = 4115;
	public static final int REQUEST_GOOGLE_PLAY_SERVICES = 4104;
	public static final int REQUEST_PERMISSION_GET_ACCOUNTS = 4105;
	public static final int REQUEST_RECORDING = 4100;
	public static final int REQUEST_SHARE = 4113;

	/**
	 * Static, so it is shared with other classes. While it is true, mReceiver drops every incoming
	 * dot. It is set whenever a calibration fragment is added and cleared one second after
	 * onCalibration runs.
	 */
	public static boolean isCalibrationOn = false;

	/**
	 * Static and overwritten in every onCreate from the intent extra, so it always holds the mode
	 * of the most recently created instance.
	 */
	public static int modeNoteType = MODE_BLANK_NOTE;

	/**
	 * Camera preview helper. The lifecycle methods forward onResume, onPause and configuration
	 * changes to it, and onResume and onPause skip it while chkStartActivity is set.
	 */
	private Preview mPreview = null;

	private TextureView mCameraTextureView = null;
	private FirebaseAnalytics mFirebaseAnalytics;
	/**
	 * Screen-recording pipeline: the projection comes from the user's screen-capture consent, the
	 * virtual display mirrors the screen into the recorder's input surface, and the recorder
	 * writes the MP4. The recorder is created once and reset after each session.
	 */
	private VirtualDisplay mVirtualDisplay = null;
	private MediaRecorder mMediaRecorder = null;
	private MediaProjection mMediaProjection = null;
	private MediaProjectionManager mProjectionManager = null;

	private UploadSettingDialogFragment dialogFragment;

	// 드래그로 카메라 위치를 옮기고, 더블탭으로 전체화면과 썸네일을 전환한다
	private View.OnTouchListener cameraTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Touch coordinates are turned into parent coordinates by adding the layout's own
			// position, because event.getX alone is relative to a view that moves during the drag
			// and would skew the deltas.
			int action = event.getActionMasked();
			float touchX = mCameraLayout.getX() + event.getX();
			float touchY = mCameraLayout.getY() + event.getY();
			switch (action) {
			case MotionEvent.ACTION_DOWN: {
				prevX = touchX;
				prevY = touchY;
				// Double-tap test: a down within 500 ms of the previous single down counts as the
				// second tap, and firstDownTime is reset to 0 so a third quick tap starts a new
				// pair. Example: downs at 1000 and 1300 ms give 300 < 500, a double; a next down
				// at 1500 ms gives 1500 - 0, which is not below 500, so it is a single.
				long now = System.currentTimeMillis();
				if (now - firstDownTime < 500) {
					doubleClickOn = true;
					firstDownTime = 0;
				} else {
					doubleClickOn = false;
					firstDownTime = now;
				}
				return true;
			}
			case MotionEvent.ACTION_UP: {
				// The view switches on the up of the second tap. Going to full screen first saves
				// the thumbnail position in thumbX and thumbY so that the way back restores the
				// same spot.
				if (doubleClickOn) {
					Bundle bundle = new Bundle();
					bundle.putString("mac", PrefHelper.getInstance(getBaseContext()).getConnectedDevice());
					bundle.putBoolean("is_connecting", PenCtrl.getInstance().getPenStatus() == 4);
					if (isFullScreen) {
						thumbnailTextureView(thumbX, thumbY);
						bundle.putInt("kind", 6);
					} else {
						thumbX = mCameraLayout.getX();
						thumbY = mCameraLayout.getY();
						fullScreenTextureView();
						bundle.putInt("kind", 5);
					}
					bundle.putBoolean("is_recording", isRecording);
					// Paper-type label used in every analytics event here: blank_note, plate_note,
					// or the selected PDF's name in the other mode.
					bundle.putString("action_paper_type", modeNoteType == MODE_BLANK_NOTE ? "blank_note" : modeNoteType == MODE_PLATE_NOTE ? "plate_note" : PDFHelper.INSTANCE.getSelectPDF().getName());
					mFirebaseAnalytics.logEvent("action", bundle);
				}
				return true;
			}
			case MotionEvent.ACTION_MOVE: {
				// In full screen the camera fills the display, so dragging is ignored, but the
				// event is still consumed.
				if (isFullScreen) {
					return true;
				}
				float viewX = mCameraLayout.getX();
				float viewY = mCameraLayout.getY();
				NLog.d("xxx" + touchX + "yyy" + touchY + "prevX=" + prevX + "prevY=" + prevY + "viewX=" + viewX + "viewY=" + viewY);
				// New position is the view position minus the finger's movement since the last
				// event, clamped below to 0.
				float newX = viewX - (prevX - touchX);
				float newY = viewY - (prevY - touchY);
				if (newX < 0) {
					newX = 0;
				}
				if (newY < 0) {
					newY = 0;
				}
				// Upper clamp keeps the whole thumbnail on screen. Example: DISPLAY_WIDTH 2316 and
				// CAMERA_WIDTH 432 allow x from 0 to 1884.
				if (newX > DISPLAY_WIDTH - CAMERA_WIDTH) {
					newX = DISPLAY_WIDTH - CAMERA_WIDTH;
				}
				if (newY > DISPLAY_HEIGHT - CAMERA_HEIGHT) {
					newY = DISPLAY_HEIGHT - CAMERA_HEIGHT;
				}
				// The previous point is updated on every move, so each event applies only the new
				// part of the movement.
				prevX = touchX;
				prevY = touchY;
				mCameraLayout.setX(newX);
				mCameraLayout.setY(newY);
				return true;
			}
			// Other actions, such as cancel or extra pointers, are logged and not consumed.
			default:
				NLog.d("xxx" + (int) event.getX() + "yyy" + (int) event.getY());
				return false;
			}
		}
	};

	private VideoSurfaceTextureListener videoSurfaceTextureListener = null;

	private ImageView change_camera = null;
	private ImageView off_camera = null;
	private ImageView turnon_camera = null;
	private TextView text_amp = null;
	private TextView bottom_text_amp = null;
	private TextView text_record_time = null;
	private TextView bottom_text_record_time = null;

	private RelativeLayout bottom_camera_layout = null;

	/**
	 * True while the floating camera is shown and false while it is replaced by the bottom bar.
	 * mHandler uses it to choose which meter and timer text views to update.
	 */
	private boolean isVisibleCamera = true;

	private RelativeLayout ui_layout = null;
	private ImageButton button_home = null;
	private ImageButton button_pen = null;
	private ImageButton button_recording = null;
	private ImageButton button_calibration = null;
	private ImageButton button_title = null;
	private ImageButton button_export = null;
	private ImageButton button_camera = null;
	private ImageButton button_gallery = null;
	private ImageButton button_pause_resume = null;

	private ImageView add_logo = null;
	private ImageView logo_mark = null;
	/**
	 * Set when a logo image is chosen in onActivityResult.
	 */
	private boolean isLogoOn = false;

	private EditText edit_title = null;
	private TextView btn_done = null;
	private TextView btn_cancel = null;
	private EditText edit_subtitle = null;
	private TextView text_title = null;
	private TextView text_subtitle = null;

	private RelativeLayout action_layout = null;
	private ImageView action_image = null;

	private RelativeLayout stroke_thick_layout = null;
	private ImageView background_type = null;
	private ImageView stroke_type = null;
	private ImageView stroke_thick = null;

	private RelativeLayout title_layout = null;

	private ImageView image_watermark = null;
	private RelativeLayout record_ani_layout = null;
	private RelativeLayout record_stop_ani_layout = null;
	private TextView record_ani_text = null;

	private ImageView btn_resume = null;

	private TextureView texture_view = null;
	private HackyViewPager mViewPager = null;
	private MainViewFragmentAdapter mAdapter = null;
	private Context mContext = null;

	/**
	 * DISPLAY_* come from the real display metrics in onCreate. CONTENT_* are the measured size of
	 * layout_all after the first layout pass and stay 0 until then; initRecorder falls back to
	 * DISPLAY_* while either one is 0.
	 */
	private int DISPLAY_WIDTH = 0;
	private int DISPLAY_HEIGHT = 0;
	private int CONTENT_WIDTH = 0;
	private int CONTENT_HEIGHT = 0;
	private int SCREEN_DENSITY = 0;

	/**
	 * Current thumbnail size. changeCameraLayout and OnChangeCameraPreviewSize change it, and
	 * thumbnailTextureView applies it.
	 */
	private int CAMERA_WIDTH = 0;
	private int CAMERA_HEIGHT = 0;

	/**
	 * Starting thumbnail size set in onCreate; the max fields are twice these values and the min
	 * fields are half.
	 */
	private int CAMERA_WIDTH_DEFAULT = 0;
	private int CAMERA_HEIGHT_DEFAULT = 0;

	/**
	 * Gap between the thumbnail and the left and bottom screen edges when it is first placed.
	 */
	private int CAMERA_START_MARGIN = 0;

	private int CAMERA_WIDTH_MAX = 0;
	private int CAMERA_HEIGHT_MAX = 0;

	private int CAMERA_WIDTH_MIN = 0;
	private int CAMERA_HEIGHT_MIN = 0;

	private PenCtrl mPenCtrl = null;
	private boolean isRecording = false;

	private FrameLayout layout_all = null;
	private FrameLayout mCameraLayout = null;

	/**
	 * Last touch point in parent coordinates, used by the drag handler to work out the movement
	 * since the previous event.
	 */
	private float prevX = -1;
	private float prevY = -1;

	/**
	 * Time of the last single down, or 0 just after a double tap was detected.
	 */
	private long firstDownTime = 0;

	boolean doubleClickOn = false;
	/**
	 * When true the camera fills the screen; thumbX and thumbY keep the thumbnail position to
	 * return to.
	 */
	private boolean isFullScreen = false;
	private float thumbX = 0;
	private float thumbY = 0;

	/**
	 * OAuth scope list passed to the account credential built in onCreate and used by the upload
	 * dialog.
	 */
	public static final String[] SCOPES = { "https://www.googleapis.com/auth/youtube.upload" };

	private GoogleAccountCredential mCredential;

	/**
	 * chkStartActivity is set before launching the screen-capture consent or the share target.
	 * While it is set, onPause leaves the preview running, and the next onResume clears it instead
	 * of resuming the preview normally. initDevice is set when findMediaRecorderOptVar rebuilt the
	 * recorder; it makes that onResume call mPreview.onResume(true).
	 */
	private boolean chkStartActivity = false;
	private boolean initDevice = false;

	/**
	 * isReadying is true from the start of screenRecording until the countdown ends or the stop
	 * animation finishes. isSaving is true from the end of the stop animation until the preview
	 * dialog closes. Both guard the record button and the remote record command.
	 */
	private boolean isReadying = false;
	private boolean isSaving = false;

	/**
	 * Chooses between the dark-theme (btn_b_*) and light-theme (btn_m_*) drawables. onCreate
	 * forces it false outside blank-note mode.
	 */
	private boolean isBackgroundDark = false;

	private String mNotePath = null;

	/**
	 * Wall-clock time in ms when the recorder started, or 0 when idle; mHandler shows the elapsed
	 * time only while it is above 0.
	 */
	private long recordStartTime = 0;

	/**
	 * Length of the last recording in seconds, sent with the record analytics event.
	 */
	private long recordingTime = 0L;

	/**
	 * Number of handler ticks; every tenth tick (about once a second) refreshes the timer text.
	 */
	private long count = 0;

	/**
	 * Countdown step shared by both countdown listeners: it goes 1, 2, 3 as 2, 1 and GO are shown,
	 * and is set back to 0 when the fourth animation ends.
	 */
	private int startAniCount = 0;

	private ProgressDialog progressDialog = null;

	public static final int REQUEST_BLUETOOTH_ENABLE = 4101;

	/**
	 * Index of the shown pager page, kept up to date by onPageSelected and by dots that map to
	 * another page.
	 */
	private int curPageNumber = 0;

	/**
	 * Path of the MP4 written by the latest initRecorder call. destroyMediaProjection sends it to
	 * the media scanner, and the preview and upload dialogs read it.
	 */
	private String mOutputFilePath = "";

	/**
	 * Set when the exit dialog is confirmed during an active projection. destroyMediaProjection
	 * then leaves the callback registered, so the projection's onStop still arrives and finishes
	 * the activity.
	 */
	private boolean isBackHome = false;

	/**
	 * Cover title and subtitle shown for three seconds when a recording starts; written when the
	 * title panel's Done button is pressed.
	 */
	public String recordTitle = "";
	public String recordSubTitle = "";

	/**
	 * Makes the first close of the title panel, by Done or Cancel, run one calibration check when
	 * the pen status is 4.
	 */
	private boolean firstTitleSet = false;

	/**
	 * Lifecycle flags. The remote record command is ignored while isOnPause is set, and the
	 * shareScreen countdown only starts the recorder if isOnResume is still true.
	 */
	private boolean isOnResume = false;
	private boolean isOnPause = false;

	/**
	 * Set when the share target returns; the next onResume then hides the soft keyboard and clears
	 * it.
	 */
	private boolean isPDFShareResult = false;

	/**
	 * Keep a single alert on screen while dots keep arriving; each flag is cleared when its dialog
	 * is dismissed.
	 */
	private boolean isOnAlert = false;
	private boolean isOnExceedAlert = false;

	/**
	 * Alpha of the thumbnail camera, stepped by 0.25 between 0.25 and 1. Full screen shows alpha 1
	 * but keeps this value to restore on the way back.
	 */
	private float cameraTransparent = 1.0f;

	/**
	 * True while MediaRecorder is paused; pausing and resuming need API 24 or later.
	 */
	private boolean isPause = false;

	@Override
	protected void onRestart() {
		super.onRestart();
		NLog.d("MainViewActivity onRestart");

	}

	/**
	 * 액티비티가 생성될때 호출되는 메서드
	 * 
	 * @param savedInstanceState
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the display awake while notes are written or recorded; onDestroy clears the flag.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		NLog.d("MainViewActivity onCreate");

		setContentView(R.layout.activity_main_view);

		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		mPenCtrl = PenCtrl.getInstance();

		// Spinner that cannot be cancelled by back or by touching outside it.
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getString(R.string.plz_wait));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);

		// The mode and note path come from the launching intent, with blank-note mode as the
		// default.
		if (getIntent() != null) {
			modeNoteType = getIntent().getIntExtra("key_mode_type", MODE_BLANK_NOTE);
			mNotePath = getIntent().getStringExtra("key_note_file_path");
		}

		// The saved dark-background choice applies only in blank-note mode; every other mode
		// starts light.
		isBackgroundDark = PrefHelper.getInstance(this).isBackgroundDark();

		if(modeNoteType != MODE_BLANK_NOTE){
			isBackgroundDark = false;
		}

		// 배경 검정일때 기본 펜 색상을 하얀색으로 수정한다.
		if (isBackgroundDark) {
			GlobalValue.getInstance().gColor = Color.WHITE;
		} else {
			GlobalValue.getInstance().gColor = GlobalValue.DEFAULT_COLOR_DARK;
		}

		mContext = this;

		DisplayMetrics metrics = new DisplayMetrics();
		// getRealMetrics includes the system bars, so DISPLAY_* describe the full panel.
		getWindowManager().getDefaultDisplay().getRealMetrics(metrics);

		DISPLAY_WIDTH = metrics.widthPixels;
		DISPLAY_HEIGHT = metrics.heightPixels;

		int topBarHeight = 0;
		// Status bar height is read from the platform dimen resource; if the lookup fails the
		// height stays 0.
		int topBarResourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (topBarResourceId > 0) {
			topBarHeight = getResources().getDimensionPixelSize(topBarResourceId);
		}

		// Bars taller than 24 dp are taken off the width. Example: at 480 dpi the limit is
		// round(24 × 3) = 72 px, so an 84 px bar turns a width of 2400 into 2316.
		if (topBarHeight > Math.round((24 * (metrics.densityDpi / 160.0f)))) {
			DISPLAY_WIDTH -= topBarHeight;
		}
		int bottomBarHeight = 0;
		int hasNavBar = getResources().getIdentifier("config_showNavigationBar", "bool", "android");
		if (getResources().getBoolean(hasNavBar)) {
			int bottomBarResourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
			if (bottomBarResourceId > 0) {
				bottomBarHeight = getResources().getDimensionPixelSize(bottomBarResourceId);
			}
			NLog.d("DISPLAY_WIDTH=" + DISPLAY_WIDTH + ",DISPLAY_HEIGHT=" + DISPLAY_HEIGHT + "bottomBarHeight=" + bottomBarHeight);
		}

		NLog.d("DISPLAY_WIDTH=" + DISPLAY_WIDTH + ",DISPLAY_HEIGHT=" + DISPLAY_HEIGHT);

		// Thumbnail width is 144 dp, and its height keeps the display's aspect ratio. Example: at
		// density 3 the width is 432 px; with a 2316 × 1080 display the height is 1080 × 432 /
		// 2316 = 201 after integer division, so the max is 864 × 402 and the min is 216 × 100.
		CAMERA_START_MARGIN = CommonUtils.dpToPixel(mContext, 20);
		CAMERA_WIDTH_DEFAULT = CommonUtils.dpToPixel(mContext, 112 + 32);
		CAMERA_WIDTH = CAMERA_WIDTH_DEFAULT;
		CAMERA_HEIGHT_DEFAULT = DISPLAY_HEIGHT * CAMERA_WIDTH / DISPLAY_WIDTH;
		CAMERA_HEIGHT = CAMERA_HEIGHT_DEFAULT;
		CAMERA_HEIGHT_MAX = 2 * CAMERA_HEIGHT_DEFAULT;
		CAMERA_WIDTH_MAX = 2 * CAMERA_WIDTH_DEFAULT;

		CAMERA_WIDTH_MIN = CAMERA_WIDTH_DEFAULT / 2;
		CAMERA_HEIGHT_MIN = CAMERA_HEIGHT_DEFAULT / 2;

		SCREEN_DENSITY = metrics.densityDpi;
		// The projection manager is needed later to create the consent intent and to turn the
		// consent result into a MediaProjection.
		mProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);

		// One recorder instance is created here; recording paths reset it, or release it and build
		// a new one when preparing fails.
		mMediaRecorder = new MediaRecorder();

		// Must run after the size fields above, because it places and sizes the thumbnail from
		// them.
		findViewById();

		registerBroadcastReceiver();

		// The pager reads its page count from PDFHelper's calibration data list.
		initViewPager();

		// Without pen status 4, Bluetooth is turned on first. If enable() reports success, the
		// connect fragment is added 100 ms later; otherwise the system enable dialog is launched
		// and its result adds the fragment.
		if (mPenCtrl.getPenStatus() != 4) {
			BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (mBluetoothAdapter != null && mBluetoothAdapter.enable()) {
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						FragmentManager fm = getSupportFragmentManager();
						FragmentTransaction ft = fm.beginTransaction();
						PenConnectFragment newFragment = new PenConnectFragment();
						ft.add(newFragment, "connect");
						ft.setCustomAnimations(R.anim.fadein, R.anim.none);
						ft.addToBackStack(null);
						ft.commitAllowingStateLoss();
					}
				}, 100);
			} else {
				startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_BLUETOOTH_ENABLE);
			}

		} else {
			// With pen status 4 already reached, blueprint mode checks calibration at once.
			if (modeNoteType == MODE_BLUE_PRINT && mPenCtrl.getPenStatus() == 4) {
				checkCalibration();
			}
		}
		NLog.d("mPenCtrl.getConnectedDevice()=" + mPenCtrl.getConnectedDevice());

		// Starts the 100 ms handler loop that drives the audio meter and the timer.
		mHandler.sendEmptyMessageDelayed(0, 100);

		// Initialize credentials.
		mCredential = GoogleAccountCredential.usingOAuth2(getApplicationContext(), Arrays.asList(SCOPES)).setBackOff(new ExponentialBackOff());

	}

	/**
	 * 액티비티가 실행되너가 재실행 될때 호출되는 메서드
	 */
	@Override
	public void onResume() {
		super.onResume();
		// On API 28 and later the decor view consumes the system window insets after logging them,
		// so child views get no insets.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

			if (layout_all != null) {
				getWindow().getDecorView().setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
					@Override
					public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
						NLog.d("onApplyWindowInsets insets.getSystemWindowInsetTop=" + insets.getSystemWindowInsetTop() + ",insets.getSystemWindowInsetLeft()"
								+ insets.getSystemWindowInsetLeft() + ",insets.getSystemWindowInsetBottom()" + insets.getSystemWindowInsetBottom()
								+ ",insets.getSystemWindowInsetRight()" + insets.getSystemWindowInsetRight());
						NLog.d("onApplyWindowInsets insets.getStableInsetTop=" + insets.getStableInsetTop() + ",insets.getStableInsetLeft()" + insets.getStableInsetLeft()
								+ ",insets.getStableInsetBottom()" + insets.getStableInsetBottom() + ",insets.getStableInsetLeft()" + insets.getStableInsetRight());
						return insets.consumeSystemWindowInsets();
					}
				});
			}

		}

		// Coming back from a share target can leave the keyboard open, so it is hidden once.
		if (isPDFShareResult) {
			isPDFShareResult = false;
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(edit_title.getWindowToken(), 0);
		}

		// These flags are read by the record remote command and the countdown.
		isOnPause = false;
		isOnResume = true;

		NLog.d("onResume chkStartActivity=" + chkStartActivity + "initDevice=" + initDevice);
		// Returning from an activity this screen launched: the preview is resumed only if the
		// recorder was rebuilt meanwhile, and both flags are cleared.
		if (chkStartActivity) {
			chkStartActivity = false;
			if (initDevice) {
				initDevice = false;
				mPreview.onResume(true);
			}
		} else {
			// Normal resume path.
			mPreview.onResume(false);
		}

	}

	/**
	 * 액티비티가 일시정지할 때 호출되는 메서드
	 */
	@Override
	public void onPause() {
		super.onPause();
		isOnPause = true;
		NLog.d("onPause chkStartActivity=" + chkStartActivity);
		// The preview keeps running while the consent or share activity this screen launched is in
		// front.
		if (!chkStartActivity) {
			mPreview.onPause();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		isOnResume = false;
		// Leaving the screen while recording forces a stop; isForce goes to the analytics event
		// and the preview dialog.
		if (isRecording) {
			screenRecording(false, true);
		}

		NLog.d("MainViewActivity onStop");
	}

	@Override
	protected void onDestroy() {
		NLog.d("MainViewActivity onDestroy");
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Stops any projection and releases the recorder, then clears PDFHelper's stroke and scale
		// maps so the next note session starts empty.
		destroyMediaProjection();
		if (mMediaRecorder != null) {
			mMediaRecorder.release();
			mMediaRecorder = null;
		}
		PDFHelper.INSTANCE.strokeMap.clear();
		PDFHelper.INSTANCE.viewScaleInfoMap.clear();
		// Ends the 100 ms level-meter loop and the delayed posts, which would outlive the activity.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
		// The receiver registered in onCreate is removed here, after super.onDestroy.
		unRegisterBroadcastReceiver();
	}

	@Override
	public void onBackPressed() {
		// Back is swallowed during a recording so the session cannot be left half-written.
		if (!isRecording) {
			super.onBackPressed();
		}
	}

	public int getCurPageNumber() {
		return curPageNumber;
	}

	@Override
	public void onClick(View view) {
		// One handler for all toolbar and panel buttons, chosen by view id.
		switch (view.getId()) {
		case R.id.button_home: {
			AlertDialog.Builder dlg = new AlertDialog.Builder(mContext);
			dlg.setTitle(R.string.main_view_exit_dlg_title);
			dlg.setMessage(R.string.main_view_exit_dlg_msg);
			dlg.setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Without a projection the activity finishes at once. With one, isBackHome is
					// set and the projection is stopped, and MediaProjectionCallback.onStop
					// finishes it.
					if (mMediaProjection == null) {
						finish();
					} else {
						isBackHome = true;
						destroyMediaProjection();
					}
				}
			});
			dlg.setNegativeButton(R.string.cancel, null);
			dlg.create().show();
			break;
		}
		case R.id.button_calibration: {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			// The calibration dialog cannot be cancelled and works on the current page;
			// isCalibrationOn makes mReceiver drop dots until onCalibration clears it.
			CalibrationFragment newFragment = new CalibrationFragment();
			newFragment.setCancelable(false);
			newFragment.setOnCalibrationListener(this);
			newFragment.setPageIndex(curPageNumber);
			ft.add(newFragment, "calibration");
			ft.addToBackStack(null);
			ft.commitAllowingStateLoss();
			isCalibrationOn = true;
			break;
		}
		case R.id.button_pen: {
			// Pen status 4 offers a disconnect confirmation; any other status goes through the
			// same Bluetooth enable path as onCreate, without the delay or the animation.
			if (mPenCtrl.getPenStatus() == 4) {
				AlertDialog.Builder dlg = new AlertDialog.Builder(mContext);
				dlg.setTitle(R.string.main_view_disconnect_dlg_title);
				dlg.setMessage(R.string.main_view_disconnect_dlg_msg);
				dlg.setPositiveButton(R.string.disconnect, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						mPenCtrl.disconnect();
					}
				});
				dlg.setNegativeButton(R.string.cancel, null);
				dlg.create().show();

			} else {

				BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				if (mBluetoothAdapter != null && mBluetoothAdapter.enable()) {
					FragmentManager fm = getSupportFragmentManager();

					FragmentTransaction ft = fm.beginTransaction();

					PenConnectFragment newFragment = new PenConnectFragment();

					ft.add(newFragment, "connect");
					ft.addToBackStack(null);
					ft.commitAllowingStateLoss();

				} else {
					startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_BLUETOOTH_ENABLE);
				}
			}

			break;
		}
		case R.id.button_recording: {
			NLog.d("button_recording isRecording=" + isRecording + ",isSaving=" + isSaving + "isReadying=" + isReadying);
			// Taps are ignored while a start or stop is under way or the preview dialog is saving.
			if (isReadying) {
				return;
			}
			if (isSaving) {
				return;
			}
			// A start needs checkCalibration to return true; when it returns false it has already
			// scheduled the calibration dialog. A stop is always allowed.
			if (!isRecording) {
				if (checkCalibration()) {
					screenRecording(!isRecording);
				}
			} else {
				screenRecording(!isRecording);
			}
			break;
		}
		case R.id.button_title: {
			// Opens the editable title panel filled from recordTitle and recordSubTitle.
			showTitleLayout(false);
			break;
		}
		case R.id.button_export: {
			// Blank notes with no stroke pages have nothing to export, so only a toast is shown.
			int exportFileCount = PDFHelper.INSTANCE.strokeMap.size();
			if (modeNoteType == MODE_BLANK_NOTE && exportFileCount == 0) {
				CommonUtils.showToast(this, R.string.export_no_stroke);
				return;
			}
			// Remembered choice: index 0 is PDF, 1 is PNG and 2 is JPG.
			int selectedItem = PrefHelper.getInstance(this).getExportFileType();
			AlertDialog.Builder dlg = new AlertDialog.Builder(this);
			dlg.setTitle(R.string.dialog_export_title);
			dlg.setSingleChoiceItems(new CharSequence[] { getString(R.string.export_pdf), getString(R.string.export_png), getString(R.string.export_jpg) }, selectedItem,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int item) {
							PrefHelper.getInstance(MainViewActivity.this).setExportFileType(item);
							// The list index is used directly as the ordinal into
							// ShareFileType.values(), so the list order must match the enum's
							// declaration order.
							ShareFileType fileType = MakeFileWithStrokeTask.ShareFileType.values()[item];

							Bundle bundle = new Bundle();
							bundle.putString("export_paper_type", modeNoteType == MODE_BLANK_NOTE ? "blank_note" : modeNoteType == MODE_PLATE_NOTE ? "plate_note" : PDFHelper.INSTANCE.getSelectPDF().getName());
							bundle.putInt("export_type", item);
							mFirebaseAnalytics.logEvent("pdf_export", bundle);

							// After a format is picked, the share-app chooser opens; its choice
							// comes back through onSharedAppSelected.
							ShareDialogFragment.showShareAppsDlg(getSupportFragmentManager(), 1, fileType);
							dialog.dismiss();
							// Cleared so that screenRecording does not try to cancel a dialog that
							// has already closed.
							exportAlert = null;
						}
					});
			// Kept in a field so that starting a recording can cancel an open export dialog.
			exportAlert = dlg.create();
			exportAlert.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					exportAlert = null;
				}
			});
			exportAlert.show();
			break;
		}
		case R.id.button_camera: {
			Intent intent = new Intent(this, CameraActivity.class);
			// The camera activity's return always broadcasts a background image change, whatever
			// its result code.
			startActivityForResult(intent, REQUEST_CAMERA_SCREEN_SHOT);
			break;
		}
		case R.id.button_gallery: {
			// The picked image becomes the page background in onActivityResult.
			Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(intent, REQUEST_CODE_GALLERY_FOR_BACK);
			break;
		}
		case R.id.button_pause_resume: {

			// Pause and resume exist only on API 24 and later; on older versions the tap does
			// nothing. isPause changes only after the recorder call succeeds, so a failed call
			// leaves state and icon as they were.
			if (isPause) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					try {
						mMediaRecorder.resume();
						isPause = false;
						if (isBackgroundDark) {
							button_pause_resume.setBackgroundResource(R.drawable.btn_b_pause);
						} else {
							button_pause_resume.setBackgroundResource(R.drawable.btn_pause);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}

			else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					try {
						mMediaRecorder.pause();
						if (isBackgroundDark) {
							button_pause_resume.setBackgroundResource(R.drawable.btn_b_resume);
						} else {
							button_pause_resume.setBackgroundResource(R.drawable.btn_resume);
						}
						isPause = true;
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}
			break;
		}
		case R.id.btn_done:
			// Done keeps the typed cover text and closes the panel with its keyboard.
			title_layout.setVisibility(View.GONE);
			recordTitle = edit_title.getText().toString();
			recordSubTitle = edit_subtitle.getText().toString();
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(edit_title.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

			// The first close of the panel, by Done or Cancel, triggers one calibration check when
			// the pen status is 4.
			if (!firstTitleSet) {
				firstTitleSet = true;
				if (mPenCtrl.getPenStatus() == 4) {
					checkCalibration();
				}
			}

			break;
		case R.id.btn_cancel:
			// Cancel empties the edit fields but leaves recordTitle as it was; showTitleLayout
			// refills the fields from it next time.
			title_layout.setVisibility(View.GONE);
			edit_title.setText("");
			edit_subtitle.setText("");
			InputMethodManager imm2 = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm2.hideSoftInputFromWindow(edit_title.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

			if (!firstTitleSet) {
				firstTitleSet = true;
				if (mPenCtrl.getPenStatus() == 4) {
					checkCalibration();
				}
			}
			break;
		case R.id.background_type:
			// The toggle is saved and broadcast so the page fragments can redraw their background.
			isBackgroundDark = !isBackgroundDark;

			PrefHelper.getInstance(MainViewActivity.this).setBackgroundDark(isBackgroundDark);
			sendBroadcast(new Intent("kr.dravevel.papertube.broadcast.action.background_change"));
			// The indicator is resized with the current type's base size and gPenThickness.
			int pen_circle_size = CommonUtils.getPenCircleSize(mContext, 50, GlobalValue.getInstance().gPenThickness, GlobalValue.getInstance().gPenType);
			RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) stroke_thick.getLayoutParams();
			layoutParams2.width = pen_circle_size;
			layoutParams2.height = pen_circle_size;
			stroke_thick.setLayoutParams(layoutParams2);

			// Runs changePenType again with the current type so its icon and indicator use the
			// drawables for the new background.
			if (GlobalValue.getInstance().gPenType == GlobalValue.STROKE_TYPE_NORMAL) {
				changePenType(GlobalValue.STROKE_TYPE_NORMAL);
			} else if (GlobalValue.getInstance().gPenType == GlobalValue.STROKE_TYPE_HIGHLIGHT) {
				changePenType(GlobalValue.STROKE_TYPE_HIGHLIGHT);
			} else {
				changePenType(GlobalValue.STROKE_TYPE_ERASER);
			}

			// Every toolbar button is re-skinned; the record and pause buttons follow isRecording
			// and isPause so a running session keeps the right icons.
			if (isBackgroundDark) {
				background_type.setBackgroundResource(R.drawable.btn_switch_black);

				stroke_thick_layout.setBackgroundResource(R.drawable.i_indi_stroke_dark);

				button_home.setBackgroundResource(R.drawable.btn_b_home);
				if (isRecording) {
					button_recording.setBackgroundResource(R.drawable.btn_b_finish);
				} else {
					button_recording.setBackgroundResource(R.drawable.btn_b_record);
				}
				button_title.setBackgroundResource(R.drawable.btn_b_title);
				button_export.setBackgroundResource(R.drawable.btn_b_export);
				button_camera.setBackgroundResource(R.drawable.btn_b_camera);
				button_gallery.setBackgroundResource(R.drawable.btn_b_gallery);
				if (mPenCtrl.getPenStatus() == 4) {
					button_pen.setBackgroundResource(R.drawable.btn_b_pen);
				} else {
					button_pen.setBackgroundResource(R.drawable.btn_b_nopen);
				}
				if (isPause) {
					button_pause_resume.setBackgroundResource(R.drawable.btn_b_resume);
				} else {
					button_pause_resume.setBackgroundResource(R.drawable.btn_b_pause);
				}

			} else {
				background_type.setBackgroundResource(R.drawable.btn_switch_white);

				stroke_thick_layout.setBackgroundResource(R.drawable.i_indi_stroke_white);
				button_home.setBackgroundResource(R.drawable.btn_m_home);
				if (isRecording) {
					button_recording.setBackgroundResource(R.drawable.btn_m_finish);
				} else {
					button_recording.setBackgroundResource(R.drawable.btn_m_record);
				}
				button_title.setBackgroundResource(R.drawable.btn_m_title);
				button_export.setBackgroundResource(R.drawable.btn_m_export);
				button_camera.setBackgroundResource(R.drawable.btn_m_camera);
				button_gallery.setBackgroundResource(R.drawable.btn_m_gallery);
				if (mPenCtrl.getPenStatus() == 4) {
					button_pen.setBackgroundResource(R.drawable.btn_m_pen);
				} else {
					button_pen.setBackgroundResource(R.drawable.btn_m_nopen);
				}
				if (isPause) {
					button_pause_resume.setBackgroundResource(R.drawable.btn_resume);
				} else {
					button_pause_resume.setBackgroundResource(R.drawable.btn_pause);
				}

			}
			// Logs the background switch with the same fields as the other action events.
			Bundle bundle1 = new Bundle();
			bundle1.putString("mac", PrefHelper.getInstance(this).getConnectedDevice());
			bundle1.putBoolean("is_connecting", PenCtrl.getInstance().getPenStatus() == 4);
			if (isBackgroundDark) {
				bundle1.putInt("kind", 10);
			} else {
				bundle1.putInt("kind", 11);
			}
			bundle1.putBoolean("is_recording", isRecording);
			bundle1.putString("action_paper_type", modeNoteType == MODE_BLANK_NOTE ? "blank_note" : modeNoteType == MODE_PLATE_NOTE ? "plate_note" : PDFHelper.INSTANCE.getSelectPDF().getName());
			mFirebaseAnalytics.logEvent("action", bundle1);

			break;
		case R.id.stroke_type: {

			Bundle bundle = new Bundle();

			bundle.putString("mac", PrefHelper.getInstance(this).getConnectedDevice());
			bundle.putBoolean("is_connecting", PenCtrl.getInstance().getPenStatus() == 4);

			// Cycles normal to highlighter to eraser and back to normal; the kind value is logged
			// before the change.
			if (GlobalValue.getInstance().gPenType == GlobalValue.STROKE_TYPE_NORMAL) {
				bundle.putInt("kind", 1);
				changePenType(GlobalValue.STROKE_TYPE_HIGHLIGHT);
			} else if (GlobalValue.getInstance().gPenType == GlobalValue.STROKE_TYPE_HIGHLIGHT) {
				bundle.putInt("kind", 7);
				changePenType(GlobalValue.STROKE_TYPE_ERASER);
			} else {
				bundle.putInt("kind", 0);
				changePenType(GlobalValue.STROKE_TYPE_NORMAL);
			}
			bundle.putBoolean("is_recording", isRecording);
			bundle.putString("action_paper_type", modeNoteType == MODE_BLANK_NOTE ? "blank_note" : modeNoteType == MODE_PLATE_NOTE ? "plate_note" : PDFHelper.INSTANCE.getSelectPDF().getName());
			mFirebaseAnalytics.logEvent("action", bundle);

			break;
		}
		case R.id.stroke_thick_layout: {
			// The picker opens with the current type's colour and thickness and reports back
			// through colorChanged and thicknessChanged.
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();

			HSVColorPickerDialogFragment newFragment = new HSVColorPickerDialogFragment();
			Bundle bundle = new Bundle();
			bundle.putInt("key_pen_type", GlobalValue.getInstance().gPenType);
			bundle.putBoolean("key_is_recording", isRecording);
			bundle.putString("key_paper_type", modeNoteType == MODE_BLANK_NOTE ? "blank_note" : modeNoteType == MODE_PLATE_NOTE ? "plate_note" : PDFHelper.INSTANCE.getSelectPDF().getName());

			if (GlobalValue.getInstance().gPenType == GlobalValue.STROKE_TYPE_NORMAL) {
				bundle.putInt("key_init_color", GlobalValue.getInstance().gColor);
				bundle.putFloat("key_init_thickness", GlobalValue.getInstance().gPenThickness);
			} else if (GlobalValue.getInstance().gPenType == GlobalValue.STROKE_TYPE_HIGHLIGHT) {
				bundle.putInt("key_init_color", GlobalValue.getInstance().gHighlightColor);
				bundle.putFloat("key_init_thickness", GlobalValue.getInstance().gHighlightThickness);
			} else {
				// The eraser has no colour of its own, so gColor is passed with the eraser
				// thickness.
				bundle.putInt("key_init_color", GlobalValue.getInstance().gColor);
				bundle.putFloat("key_init_thickness", GlobalValue.getInstance().gEraserThickness);
			}

			newFragment.setOnPenChangeListener(this);
			newFragment.setArguments(bundle);
			ft.add(newFragment, "ColorPicker");
			ft.addToBackStack(null);
			ft.commitAllowingStateLoss();

			break;
		}
		case R.id.change_camera:

			Bundle bundle3 = new Bundle();
			bundle3.putString("mac", PrefHelper.getInstance(this).getConnectedDevice());
			bundle3.putBoolean("is_connecting", PenCtrl.getInstance().getPenStatus() == 4);
			// Which camera was in use is logged before the switch.
			if (mPreview.isFrontCamera()) {
				bundle3.putInt("kind", 4);
			} else {
				bundle3.putInt("kind", 3);
			}

			bundle3.putBoolean("is_recording", isRecording);
			bundle3.putString("action_paper_type", modeNoteType == MODE_BLANK_NOTE ? "blank_note" : modeNoteType == MODE_PLATE_NOTE ? "plate_note" : PDFHelper.INSTANCE.getSelectPDF().getName());
			mFirebaseAnalytics.logEvent("action", bundle3);

			// The preview handles the switch and may report a new size through
			// OnChangeCameraPreviewSize.
			mPreview.changeCamera();
			break;
		case R.id.off_camera:
			// Hides the floating camera and shows the bottom bar; from then on mHandler writes the
			// meter and time into the bottom views.
			mCameraLayout.startAnimation(AnimationUtils.loadAnimation(MainViewActivity.this, R.anim.fadeout));
			mCameraLayout.setVisibility(View.GONE);
			bottom_camera_layout.startAnimation(AnimationUtils.loadAnimation(MainViewActivity.this, R.anim.fadein));
			bottom_camera_layout.setVisibility(View.VISIBLE);
			isVisibleCamera = false;

			Bundle bundle4 = new Bundle();
			bundle4.putString("mac", PrefHelper.getInstance(this).getConnectedDevice());
			bundle4.putBoolean("is_connecting", PenCtrl.getInstance().getPenStatus() == 4);
			bundle4.putInt("kind", 8);
			bundle4.putBoolean("is_recording", isRecording);
			bundle4.putString("action_paper_type", modeNoteType == MODE_BLANK_NOTE ? "blank_note" : modeNoteType == MODE_PLATE_NOTE ? "plate_note" : PDFHelper.INSTANCE.getSelectPDF().getName());
			mFirebaseAnalytics.logEvent("action", bundle4);
			break;

		case R.id.turnon_camera:
			mCameraLayout.startAnimation(AnimationUtils.loadAnimation(MainViewActivity.this, R.anim.fadein));
			mCameraLayout.setVisibility(View.VISIBLE);
			bottom_camera_layout.startAnimation(AnimationUtils.loadAnimation(MainViewActivity.this, R.anim.fadeout));
			bottom_camera_layout.setVisibility(View.GONE);
			isVisibleCamera = true;

			Bundle bundle5 = new Bundle();
			bundle5.putString("mac", PrefHelper.getInstance(this).getConnectedDevice());
			bundle5.putBoolean("is_connecting", PenCtrl.getInstance().getPenStatus() == 4);
			bundle5.putInt("kind", 9);
			bundle5.putBoolean("is_recording", isRecording);
			bundle5.putString("action_paper_type", modeNoteType == MODE_BLANK_NOTE ? "blank_note" : modeNoteType == MODE_PLATE_NOTE ? "plate_note" : PDFHelper.INSTANCE.getSelectPDF().getName());
			mFirebaseAnalytics.logEvent("action", bundle5);
			break;

		case R.id.add_logo:
			// The logo can only be changed while not recording.
			if (isRecording) {
				return;
			}
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("image/*");
			// Multiple selection is allowed, but onActivityResult reads only data.getData().
			intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
			startActivityForResult(intent, REQUEST_CODE_GALLERY);

			break;

		}
	}

	@Override
	public void colorChanged(final Integer color) {
		NLog.d("colorChanged color=" + color);
		// Runs on the UI thread because mReceiver also calls it, and runOnUiThread runs it at once
		// when already on that thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The colour goes into gColor or gHighlightColor according to the current pen
				// type. For the eraser nothing is stored and only the dashed ring is redrawn for
				// the background.
				if (GlobalValue.getInstance().gPenType == GlobalValue.STROKE_TYPE_NORMAL) {
					stroke_thick.setBackgroundResource(R.drawable.circle_fill);
					GradientDrawable drawable = (GradientDrawable) stroke_thick.getBackground();
					GlobalValue.getInstance().gColor = color;
					drawable.setColor(color);
				} else if (GlobalValue.getInstance().gPenType == GlobalValue.STROKE_TYPE_HIGHLIGHT) {
					stroke_thick.setBackgroundResource(R.drawable.circle_fill);
					GradientDrawable drawable = (GradientDrawable) stroke_thick.getBackground();
					GlobalValue.getInstance().gHighlightColor = color;
					drawable.setColor(color);
				} else {
					if (isBackgroundDark) {
						stroke_thick.setBackgroundResource(R.drawable.circle_stroke_dash_white);
					} else {
						stroke_thick.setBackgroundResource(R.drawable.circle_stroke_dash_black);
					}
				}
			}
		});
	}

	@Override
	public void thicknessChanged(final float thickness) {
		NLog.d("thicknessChanged thickness=" + thickness);
		// Stores the thickness into the current type's slot and resizes the indicator circle from
		// it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (GlobalValue.getInstance().gPenType == GlobalValue.STROKE_TYPE_NORMAL) {
					GlobalValue.getInstance().gPenThickness = thickness;
				} else if (GlobalValue.getInstance().gPenType == GlobalValue.STROKE_TYPE_HIGHLIGHT) {
					GlobalValue.getInstance().gHighlightThickness = thickness;
				} else {
					// 지우개일 경우 값을 저장한다.
					GlobalValue.getInstance().gEraserThickness = thickness;
				}
				// 50 is the base size handed to CommonUtils.getPenCircleSize together with the
				// thickness and the type.
				int pen_circle_size = CommonUtils.getPenCircleSize(mContext, 50, thickness, GlobalValue.getInstance().gPenType);

				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) stroke_thick.getLayoutParams();
				layoutParams.width = pen_circle_size;
				layoutParams.height = pen_circle_size;
				stroke_thick.setLayoutParams(layoutParams);

			}
		});
	}

	private void changePenType(int penType) {
		// gPenType is written first because getPenCircleSize below is passed the new type.
		GlobalValue.getInstance().gPenType = penType;
		if (penType == GlobalValue.STROKE_TYPE_NORMAL) {
			if (isBackgroundDark) {
				stroke_type.setBackgroundResource(R.drawable.i_indi_pen_dark);
			} else {
				stroke_type.setBackgroundResource(R.drawable.i_indi_pen_white);
			}
			// Normal and highlighter show a filled circle in their own colour; the eraser shows a
			// dashed ring whose colour contrasts with the background.
			stroke_thick.setBackgroundResource(R.drawable.circle_fill);
			GradientDrawable drawable = (GradientDrawable) stroke_thick.getBackground();
			drawable.setColor(GlobalValue.getInstance().gColor);
			int pen_circle_size = CommonUtils.getPenCircleSize(mContext, 50, GlobalValue.getInstance().gPenThickness, GlobalValue.getInstance().gPenType);
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) stroke_thick.getLayoutParams();
			layoutParams.width = pen_circle_size;
			layoutParams.height = pen_circle_size;
			stroke_thick.setLayoutParams(layoutParams);
		} else if (penType == GlobalValue.STROKE_TYPE_HIGHLIGHT) {
			if (isBackgroundDark) {
				stroke_type.setBackgroundResource(R.drawable.i_indi_highlighter_dark);
			} else {
				stroke_type.setBackgroundResource(R.drawable.i_indi_highlighter_white);
			}
			stroke_thick.setBackgroundResource(R.drawable.circle_fill);
			GradientDrawable drawable = (GradientDrawable) stroke_thick.getBackground();
			drawable.setColor(GlobalValue.getInstance().gHighlightColor);
			int pen_circle_size = CommonUtils.getPenCircleSize(mContext, 50, GlobalValue.getInstance().gHighlightThickness, GlobalValue.getInstance().gPenType);
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) stroke_thick.getLayoutParams();
			layoutParams.width = pen_circle_size;
			layoutParams.height = pen_circle_size;
			stroke_thick.setLayoutParams(layoutParams);
		} else if (penType == GlobalValue.STROKE_TYPE_ERASER) {
			// Eraser size comes from gEraserThickness.
			if (isBackgroundDark) {
				stroke_type.setBackgroundResource(R.drawable.i_indi_eraser_dark);
				stroke_thick.setBackgroundResource(R.drawable.circle_stroke_dash_white);
			} else {
				stroke_type.setBackgroundResource(R.drawable.i_indi_eraser_white);
				stroke_thick.setBackgroundResource(R.drawable.circle_stroke_dash_black);
			}
			int pen_circle_size = CommonUtils.getPenCircleSize(mContext, 50, GlobalValue.getInstance().gEraserThickness, GlobalValue.getInstance().gPenType);
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) stroke_thick.getLayoutParams();
			layoutParams.width = pen_circle_size;
			layoutParams.height = pen_circle_size;
			stroke_thick.setLayoutParams(layoutParams);
		}
	}

	@Override
	public void onDrawableViewTap() {
		NLog.d("onDrawableViewTap ui_layout=" + ui_layout.getVisibility());
		// A tap on the page toggles the toolbar. INVISIBLE keeps the toolbar's space in the
		// layout, so its buttons return in the same places.
		if (ui_layout.getVisibility() == View.VISIBLE) {
			Animation fadeOut = AnimationUtils.loadAnimation(MainViewActivity.this, R.anim.fadeout);
			ui_layout.setVisibility(View.INVISIBLE);
			ui_layout.startAnimation(fadeOut);
			// The bottom camera bar follows the toolbar only while the floating camera is hidden.
			if (!isVisibleCamera) {
				bottom_camera_layout.startAnimation(AnimationUtils.loadAnimation(MainViewActivity.this, R.anim.fadeout));
				bottom_camera_layout.setVisibility(View.INVISIBLE);
			}
		} else {
			Animation fadeIn = AnimationUtils.loadAnimation(MainViewActivity.this, R.anim.fadein);
			ui_layout.setVisibility(View.VISIBLE);
			ui_layout.startAnimation(fadeIn);
			if (!isVisibleCamera) {
				bottom_camera_layout.startAnimation(AnimationUtils.loadAnimation(MainViewActivity.this, R.anim.fadein));
				bottom_camera_layout.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onSharedAppSelected(int share_type, ResolveInfo app, ShareFileType fileType) {
		NLog.d("onSharedAppSelected ");
		// The export files are built off the UI thread on the shared thread pool, and the result
		// comes back through onMakeComplete.
		MakeFileWithStrokeTask task = new MakeFileWithStrokeTask(this, app, this, modeNoteType, fileType);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			task.execute();
		}
	}

	@Override
	public void onMakeComplete(ArrayList<Uri> list, ResolveInfo app, ShareFileType fileType) {
		// Set before the share target opens so onPause keeps the preview running. The list must
		// hold at least one Uri: more than one gives ACTION_SEND_MULTIPLE, exactly one gives
		// ACTION_SEND with its first item.
		chkStartActivity = true;
		Intent shareIntent = new Intent();
		if (list.size() > 1) {
			shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
			shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, list);
		} else {
			shareIntent.setAction(Intent.ACTION_SEND);
			shareIntent.putExtra(Intent.EXTRA_STREAM, list.get(0));
		}

		if (fileType == ShareFileType.FILE_TYPE_PDF) {
			shareIntent.setType("application/pdf");
		} else if (fileType == ShareFileType.FILE_TYPE_PNG) {
			shareIntent.setType("image/png");
		} else {
			shareIntent.setType("image/jpeg");
		}

		// Limited to the package of the app picked in the share dialog.
		shareIntent.setPackage(app.activityInfo.packageName);
		startActivityForResult(shareIntent, REQUEST_SHARE);
	}

	@Override
	public void OnChangeCameraPreviewSize(final int width, final int height) {

		// Height follows the preview's aspect ratio at the current width. Example: width 432 and a
		// 1280 × 720 preview give 432 × 0.5625 = 243. The field changes at once on the calling
		// thread.
		CAMERA_HEIGHT = (int) (CAMERA_WIDTH * ((float) height / (float) width));
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// In full screen the layout is left alone; the new height is used when
				// thumbnailTextureView restores the thumbnail.
				if (!isFullScreen) {
					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(CAMERA_WIDTH, CAMERA_HEIGHT);
					mCameraLayout.setLayoutParams(layoutParams);
				}
			}
		});

		NLog.d("OnChangeCameraPreviewSize width=" + width + ",height=" + height);

	}

	/**
	 * 공유화면 종료시키는 내부 메서드
	 */
	private void stopScreenSharing() {

		// Without a virtual display it returns early, and the projection is not destroyed either.
		if (mVirtualDisplay == null) {
			return;
		}
		// The virtual display is released before the projection it draws from is stopped.
		mVirtualDisplay.release();
		destroyMediaProjection();
	}

	/**
	 * 프로젝션를 해제하는 메서드
	 */
	private void destroyMediaProjection() {
		if (mMediaProjection != null) {
			// With isBackHome set, the callback stays registered so that stop() still delivers
			// onStop, which finishes the activity.
			if (!isBackHome) {
				mMediaProjection.unregisterCallback(mMediaProjectionCallback);
			}
			mMediaProjection.stop();
			mMediaProjection = null;
		}
		// The media scanner is asked to index mOutputFilePath on every call, even when no
		// projection existed.
		File file = new File(mOutputFilePath);
		Intent intentMediaScanner = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		intentMediaScanner.setData(Uri.fromFile(file));
		MainViewActivity.this.sendBroadcast(intentMediaScanner);
		NLog.d("MediaProjection Stopped");
	}

	/**
	 * Open export-format dialog, or null while none is showing.
	 */
	private AlertDialog exportAlert = null;

	/**
	 * 녹화전에 캘리브레이션이 선행되었는지를 체크하는 메서드
	 * <p>
	 * 블루프린트모드일 경우에만 사용되며 일반 블랭크와 판지모드에서는 생략된다
	 * 
	 * @return 블루프린트모드일 경우 캘리브레이션이 되었으면 true 반환 안되었다면 false 반환 <br>
	 *         일반 블랭크와 판지모드에서는 항상 true
	 */
	private boolean checkCalibration() {
		// Only blueprint mode without calibration blocks. The dialog is added 500 ms later, but
		// isCalibrationOn is set at once so dots arriving in between are dropped.
		if (modeNoteType == MODE_BLUE_PRINT && !PDFHelper.INSTANCE.isCalibrated) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					FragmentManager fm = getSupportFragmentManager();
					FragmentTransaction ft = fm.beginTransaction();
					CalibrationFragment newFragmnet = new CalibrationFragment();
					newFragmnet.setOnCalibrationListener(MainViewActivity.this);
					newFragmnet.setCancelable(false);
					ft.add(newFragmnet, "calibration");
					ft.setCustomAnimations(R.anim.fadein, R.anim.none);
					ft.addToBackStack(null);
					ft.commitAllowingStateLoss();
				}
			}, 500);
			isCalibrationOn = true;
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 뷰페이저를 초기화하는 메서드
	 */
	private void initViewPager() {
		// The adapter's page count comes from PDFHelper's calibration data list.
		mAdapter = new MainViewFragmentAdapter(getSupportFragmentManager());
		mViewPager = findViewById(R.id.viewpager);
		mViewPager.setAdapter(mAdapter);
		mViewPager.setScrollDurationFactor(1);
		// Keeps one page on each side of the shown page alive.
		mViewPager.setOffscreenPageLimit(1);
		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {

				MainViewActivity.this.onPageChanged(position);
				NLog.d("onPageSelected" + position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				NLog.d("onPageScrolled");
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				NLog.d("onPageScrollStateChanged" + state);
			}
		});

	}

	private void onPageChanged(int position) {
		curPageNumber = position;
	}

	/**
	 * 액티비티안에 존재하는 화면요소를 초기화하는 메서드
	 * <p>
	 * 기본적으로 사용될 카메라의 사이즈를 설정하고 카메라 프리뷰를 생성한다<br>
	 * 버튼들을 초기화하며 저장된 설정(펜의 색상이나 펜의 굵기등)으로 표시를 초기화 한다
	 */
	private void findViewById() {
		// Starts the thumbnail at the bottom-left corner inside the margin. Example: height 1080,
		// camera 201 and margin 60 give y = 819.
		int cameraX = CAMERA_START_MARGIN;
		int cameraY = DISPLAY_HEIGHT - CAMERA_HEIGHT - CAMERA_START_MARGIN;
		layout_all = findViewById(R.id.layout_all);
		mCameraLayout = findViewById(R.id.layout_camera);
		mCameraTextureView = findViewById(R.id.cameraTextureView);
		// Non-opaque so the thumbnail alpha set later blends with the page below.
		mCameraTextureView.setOpaque(false);
		mCameraTextureView.setAlpha(1.0f);

		texture_view = findViewById(R.id.texture_view);
		videoSurfaceTextureListener = new VideoSurfaceTextureListener();
		// The second texture view gets its own surface listener.
		texture_view.setSurfaceTextureListener(videoSurfaceTextureListener);

		// The thumbnail size must be set before Preview is built, since Preview sizes its output
		// against this view.
		RelativeLayout.LayoutParams layoutpParams = new RelativeLayout.LayoutParams(CAMERA_WIDTH, CAMERA_HEIGHT);
		mCameraLayout.setLayoutParams(layoutpParams);
		mCameraLayout.setX(cameraX);
		mCameraLayout.setY(cameraY);

		// The activity is passed as the listener for preview size changes.
		mPreview = new Preview(this, mCameraTextureView, DISPLAY_WIDTH, DISPLAY_HEIGHT, this);

		// Drag and double-tap handling for the thumbnail.
		mCameraLayout.setOnTouchListener(cameraTouchListener);

		bottom_camera_layout = findViewById(R.id.bottom_camera_layout);
		turnon_camera = findViewById(R.id.turnon_camera);
		turnon_camera.setOnClickListener(this);

		text_amp = findViewById(R.id.text_amp);
		bottom_text_amp = findViewById(R.id.bottom_text_amp);
		text_record_time = findViewById(R.id.text_record_time);
		bottom_text_record_time = findViewById(R.id.bottom_text_record_time);

		change_camera = findViewById(R.id.change_camera);
		change_camera.setOnClickListener(this);

		off_camera = findViewById(R.id.off_camera);
		off_camera.setOnClickListener(this);

		ui_layout = findViewById(R.id.ui_layout);

		button_home = findViewById(R.id.button_home);
		button_home.setOnClickListener(this);

		button_pen = findViewById(R.id.button_pen);
		button_pen.setOnClickListener(this);

		button_recording = findViewById(R.id.button_recording);
		button_recording.setOnClickListener(this);

		button_calibration = findViewById(R.id.button_calibration);
		button_calibration.setOnClickListener(this);

		button_title = findViewById(R.id.button_title);
		button_title.setOnClickListener(this);

		button_export = findViewById(R.id.button_export);
		button_export.setOnClickListener(this);

		button_camera = findViewById(R.id.button_camera);
		button_camera.setOnClickListener(this);

		button_gallery = findViewById(R.id.button_gallery);
		button_gallery.setOnClickListener(this);

		button_pause_resume = findViewById(R.id.button_pause_resume);
		button_pause_resume.setOnClickListener(this);

		stroke_thick_layout = findViewById(R.id.stroke_thick_layout);
		stroke_thick_layout.setOnClickListener(this);

		image_watermark = findViewById(R.id.image_watermark);
		// Watermark choice: one image when no device is saved, and otherwise one of two images
		// picked by a PrefHelper flag that mReceiver updates on connect.
		if (PrefHelper.getInstance(this).getConnectedDevice() == null) {
			image_watermark.setBackgroundResource(R.drawable.i_watermark_n);
		} else if (PrefHelper.getInstance(this).isMoleskine()) {
			image_watermark.setBackgroundResource(R.drawable.i_watermark_moleskine);
		} else {
			image_watermark.setBackgroundResource(R.drawable.i_watermark_neo);
		}

		add_logo = findViewById(R.id.add_logo);
		add_logo.setOnClickListener(this);

		logo_mark = findViewById(R.id.logo_mark);

		// The logo image does not take input.
		logo_mark.setEnabled(false);

		background_type = findViewById(R.id.background_type);
		if (PrefHelper.getInstance(MainViewActivity.this).isBackgroundDark()) {
			background_type.setBackgroundResource(R.drawable.btn_switch_black);
		} else {
			background_type.setBackgroundResource(R.drawable.btn_switch_white);
		}
		// The background switch is offered only in blank-note mode, matching the rule in onCreate.
		if(modeNoteType == MODE_BLANK_NOTE){
			background_type.setVisibility(View.VISIBLE);
		}
		else{
			background_type.setVisibility(View.GONE);
		}
		
		background_type.setOnClickListener(this);

		stroke_type = findViewById(R.id.stroke_type);
		stroke_type.setOnClickListener(this);

		stroke_thick = findViewById(R.id.stroke_thick);

		// The indicator starts from the saved pen type, colour and thickness in GlobalValue.
		int pen_circle_size = -1;
		float thickness = -1;
		if (GlobalValue.getInstance().gPenType == GlobalValue.STROKE_TYPE_NORMAL) {
			stroke_thick.setBackgroundResource(R.drawable.circle_fill);
			GradientDrawable drawable = (GradientDrawable) stroke_thick.getBackground();
			drawable.setColor(GlobalValue.getInstance().gColor);
			thickness = GlobalValue.getInstance().gPenThickness;
		} else if (GlobalValue.getInstance().gPenType == GlobalValue.STROKE_TYPE_HIGHLIGHT) {
			stroke_thick.setBackgroundResource(R.drawable.circle_fill);
			GradientDrawable drawable = (GradientDrawable) stroke_thick.getBackground();
			drawable.setColor(GlobalValue.getInstance().gHighlightColor);
			thickness = GlobalValue.getInstance().gHighlightThickness;
		} else {
			if (isBackgroundDark) {
				stroke_thick.setBackgroundResource(R.drawable.circle_stroke_dash_white);
			} else {
				stroke_thick.setBackgroundResource(R.drawable.circle_stroke_dash_black);
			}
			thickness = GlobalValue.getInstance().gEraserThickness;
		}
		pen_circle_size = CommonUtils.getPenCircleSize(mContext, 50, thickness, GlobalValue.getInstance().gPenType);
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) stroke_thick.getLayoutParams();
		layoutParams.width = pen_circle_size;
		layoutParams.height = pen_circle_size;
		stroke_thick.setLayoutParams(layoutParams);

		// Same theme table as the background toggle in onClick; at startup the record button
		// always shows its idle icon.
		if (isBackgroundDark) {
			if (GlobalValue.getInstance().gPenType == GlobalValue.STROKE_TYPE_NORMAL) {
				stroke_type.setBackgroundResource(R.drawable.i_indi_pen_dark);
			} else if (GlobalValue.getInstance().gPenType == GlobalValue.STROKE_TYPE_HIGHLIGHT) {
				stroke_type.setBackgroundResource(R.drawable.i_indi_highlighter_dark);
			} else {
				stroke_type.setBackgroundResource(R.drawable.i_indi_eraser_dark);
			}

			stroke_thick_layout.setBackgroundResource(R.drawable.i_indi_stroke_dark);

			button_home.setBackgroundResource(R.drawable.btn_b_home);
			button_recording.setBackgroundResource(R.drawable.btn_b_record);
			button_title.setBackgroundResource(R.drawable.btn_b_title);
			button_export.setBackgroundResource(R.drawable.btn_b_export);
			button_camera.setBackgroundResource(R.drawable.btn_b_camera);
			button_gallery.setBackgroundResource(R.drawable.btn_b_gallery);
			if (mPenCtrl.getPenStatus() == 4) {
				button_pen.setBackgroundResource(R.drawable.btn_b_pen);
			} else {
				button_pen.setBackgroundResource(R.drawable.btn_b_nopen);
			}
			if (isPause) {
				button_pause_resume.setBackgroundResource(R.drawable.btn_b_resume);
			} else {
				button_pause_resume.setBackgroundResource(R.drawable.btn_b_pause);
			}

		} else {
			if (GlobalValue.getInstance().gPenType == GlobalValue.STROKE_TYPE_NORMAL) {
				stroke_type.setBackgroundResource(R.drawable.i_indi_pen_white);
			} else if (GlobalValue.getInstance().gPenType == GlobalValue.STROKE_TYPE_HIGHLIGHT) {
				stroke_type.setBackgroundResource(R.drawable.i_indi_highlighter_white);
			} else {
				stroke_type.setBackgroundResource(R.drawable.i_indi_eraser_white);
			}
			stroke_thick_layout.setBackgroundResource(R.drawable.i_indi_stroke_white);

			button_home.setBackgroundResource(R.drawable.btn_m_home);
			button_recording.setBackgroundResource(R.drawable.btn_m_record);
			button_title.setBackgroundResource(R.drawable.btn_m_title);
			button_export.setBackgroundResource(R.drawable.btn_m_export);
			button_camera.setBackgroundResource(R.drawable.btn_m_camera);
			button_gallery.setBackgroundResource(R.drawable.btn_m_gallery);
			if (mPenCtrl.getPenStatus() == 4) {
				button_pen.setBackgroundResource(R.drawable.btn_m_pen);
			} else {
				button_pen.setBackgroundResource(R.drawable.btn_m_nopen);
			}
			if (isPause) {
				button_pause_resume.setBackgroundResource(R.drawable.btn_resume);
			} else {
				button_pause_resume.setBackgroundResource(R.drawable.btn_pause);
			}

		}

		// The calibration button appears only in blueprint mode with pen status 4; mReceiver
		// changes it on later connection changes.
		if (modeNoteType == MODE_BLUE_PRINT) {
			if (mPenCtrl.getPenStatus() == 4) {
				button_calibration.setVisibility(View.VISIBLE);
			} else {
				button_calibration.setVisibility(View.GONE);
			}
		} else {
			button_calibration.setVisibility(View.GONE);
		}
		if (mPenCtrl.getPenStatus() == 4 && modeNoteType == MODE_BLANK_NOTE) {
			try {
				mPenCtrl.getConnectSubName();
			} catch (ProtocolNotSupportedException e) {
				e.printStackTrace();
			}
			button_camera.setVisibility(View.GONE);
			button_gallery.setVisibility(View.GONE);

		} else {
			button_camera.setVisibility(View.GONE);
			button_gallery.setVisibility(View.GONE);
		}

		record_ani_layout = findViewById(R.id.record_ani_layout);
		record_ani_text = findViewById(R.id.record_ani_text);
		record_stop_ani_layout = findViewById(R.id.record_stop_ani_layout);

		title_layout = findViewById(R.id.title_layout);
		// The title panel swallows every touch so the page beneath it gets no taps while the panel
		// is up.
		title_layout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		btn_done = findViewById(R.id.btn_done);
		btn_cancel = findViewById(R.id.btn_cancel);

		edit_title = findViewById(R.id.edit_title);
		edit_subtitle = findViewById(R.id.edit_subtitle);
		text_title = findViewById(R.id.text_title);
		text_subtitle = findViewById(R.id.text_subtitle);

		btn_done.setOnClickListener(this);
		btn_cancel.setOnClickListener(this);

		// Runs once after the first layout pass to record the real content size that the recorder
		// uses.
		layout_all.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Removed first so later layouts do not overwrite CONTENT_* again.
				layout_all.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				CONTENT_WIDTH = layout_all.getMeasuredWidth();
				CONTENT_HEIGHT = layout_all.getMeasuredHeight();

				NLog.d("before CONTENT_WIDTH=" + CONTENT_WIDTH + ",DISPLAY_WIDTH=" + DISPLAY_WIDTH + ",Build.MODEL=" + Build.MODEL + ",MANUFACTURER" + Build.MANUFACTURER);

				// On API 28 and later, a width within 20 dp of the display width is shrunk by one
				// pixel; otherwise a height within 20 dp is shrunk the same way. Example: content
				// 2316 against display 2300 becomes 2315.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
					if (CONTENT_WIDTH != DISPLAY_WIDTH) {
						if (Math.abs(CONTENT_WIDTH - DISPLAY_WIDTH) < CommonUtils.dpToPixel(mContext, 20)) {
							CONTENT_WIDTH = CONTENT_WIDTH - 1;
						}
					} else if (CONTENT_HEIGHT != DISPLAY_HEIGHT) {
						if (Math.abs(CONTENT_HEIGHT - DISPLAY_HEIGHT) < CommonUtils.dpToPixel(mContext, 20)) {
							CONTENT_HEIGHT = CONTENT_HEIGHT - 1;
						}
					}
				}
				NLog.d("CONTENT_WIDTH=" + CONTENT_WIDTH + ",DISPLAY_WIDTH=" + DISPLAY_WIDTH + "CONTENT_HEIGHT=" + CONTENT_HEIGHT + "DISPLAY_HEIGHT=" + DISPLAY_HEIGHT + ",Build.MODEL=" + Build.MODEL
						+ ",MANUFACTURER" + Build.MANUFACTURER);

			}
		});

		action_layout = findViewById(R.id.action_layout);
		action_image = findViewById(R.id.action_image);

	}

	/**
	 * 실제 넓이와 높이를 가져오는 메서드
	 * 
	 * @param context
	 * @return 넓이와 높이를 알 수 있는 Point클래스
	 */
	public static Point getRealScreenSize(Context context) {
		// Full panel size including system bars.
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Point size = new Point();

		// API 17 and later use getRealSize, API 14 to 16 read the raw size by reflection, and
		// anything older returns 0 × 0. A failed reflection call also leaves the fields at 0.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			display.getRealSize(size);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			try {
				size.x = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
				size.y = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
			} catch (IllegalAccessException e) {} catch (InvocationTargetException e) {} catch (NoSuchMethodException e) {}
		}

		return size;
	}

	/**
	 * 액티비티의 넓이와 높이를 가져오는 메서드
	 * 
	 * @param context
	 * @return 넓이와 높이를 알 수 있는 Point객체
	 */
	public static Point getAppUsableScreenSize(Context context) {
		// Display.getSize gives the area left for the app, without system decorations.
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		return size;
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		// Lets the preview react to rotation and other configuration changes.
		mPreview.onConfigurationChanged(config);
	}

	private void registerBroadcastReceiver() {
		// Four app-specific actions.
		IntentFilter intentFilter = new IntentFilter("kr.dravevel.papertube.broadcast.action.connection");
		intentFilter.addAction("kr.dravevel.papertube.broadcast.action.write_page_changed");
		intentFilter.addAction("kr.dravevel.papertube.broadcast.action.send_dot");
		intentFilter.addAction("kr.dravevel.papertube.broadcast.action.symbol_action");
		// RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
		ContextCompat.registerReceiver(this, mReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	private void showTitleLayout(boolean isRecordOn) {
		// Both the edit fields and the read-only labels are filled from the saved title, so either
		// mode shows the current text.
		edit_title.setText(recordTitle);
		edit_subtitle.setText(recordSubTitle);

		text_title.setText(recordTitle);
		text_subtitle.setText(recordSubTitle);

		// With isRecordOn the panel shows read-only labels with no buttons, as a cover at the
		// start of a recording. Otherwise it shows the editable form.
		if (isRecordOn) {
			btn_done.setVisibility(View.INVISIBLE);
			btn_cancel.setVisibility(View.INVISIBLE);

			edit_title.setVisibility(View.GONE);
			edit_subtitle.setVisibility(View.GONE);

			text_title.setVisibility(View.VISIBLE);
			text_subtitle.setVisibility(View.VISIBLE);

			// A cover counts as used when the title or the subtitle label holds text.
			if (recordTitle.length() > 0 || text_subtitle.length() > 0) {
				Bundle bundle = new Bundle();
				bundle.putBoolean("is_use_cover", true);
				mFirebaseAnalytics.logEvent("video_cover", bundle);

			}

		} else {
			btn_done.setVisibility(View.VISIBLE);
			btn_cancel.setVisibility(View.VISIBLE);

			edit_title.setVisibility(View.VISIBLE);
			edit_subtitle.setVisibility(View.VISIBLE);

			text_title.setVisibility(View.GONE);
			text_subtitle.setVisibility(View.GONE);
		}
		// The cover stays up for 3000 ms and then fades out. The editable form stays until Done or
		// Cancel.
		if (isRecordOn) {
			if (recordTitle.length() > 0 || text_subtitle.length() > 0) {
				title_layout.setVisibility(View.VISIBLE);
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						Animation fadeOut = AnimationUtils.loadAnimation(MainViewActivity.this, R.anim.fadeout);
						title_layout.setVisibility(View.GONE);
						title_layout.startAnimation(fadeOut);
					}
				}, 3000);
			}
		} else {
			title_layout.setVisibility(View.VISIBLE);
		}

	}

	private void unRegisterBroadcastReceiver() {
		// Must match the registration in onCreate; it runs once, from onDestroy.
		unregisterReceiver(mReceiver);
	}

	/**
	 * Bound to the main looper, so its view updates run on the UI thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Message 0 is the meter and timer tick.
			if (msg.what == 0) {
				if (mMediaRecorder != null) {
					// getMaxAmplitude gives the peak since the previous call. Each 3000 units make
					// one bar, capped at ten. Example: 16500 gives 5 bars; 40000 gives 13, cut to
					// 10.
					int amp = (mMediaRecorder.getMaxAmplitude() / 3000);

					String barText = "";
					for (int i = 0; i < amp; i++) {
						barText += "|";
					}
					if (barText.length() > 10) {
						barText = "||||||||||";
					}

					// The meter goes to whichever camera area is showing.
					if (isVisibleCamera) {
						text_amp.setText(barText);
					} else {
						bottom_text_amp.setText(barText);
					}

					// Wraps before overflow so the every-tenth-tick test keeps working.
					count++;
					if (count == Long.MAX_VALUE) {
						count = 0;
					}
					if (count % 10 == 0) {
						if (recordStartTime > 0) {
							// Elapsed seconds as zero-padded mm:ss. Example: 125 s gives 2 and 5,
							// shown as 02:05.
							long t = (System.currentTimeMillis() - recordStartTime) / 1000;
							String minute = t / 60 + "";
							String second = t % 60 + "";
							if (minute.length() == 1) {
								minute = "0" + minute;
							}
							if (second.length() == 1) {
								second = "0" + second;
							}

							if (isVisibleCamera) {
								text_record_time.setText(minute + ":" + second);
							} else {
								bottom_text_record_time.setText(minute + ":" + second);
							}
						}
					}
				}

			}
			// Reposts itself on every run, so once started in onCreate this 100 ms loop keeps
			// going whatever the message was, until onDestroy removes it.
			mHandler.sendEmptyMessageDelayed(0, 100);
		}
	};

	/**
	 * Handles pen connection changes, incoming dots, and symbol remote actions from the pen.
	 */
	BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("kr.dravevel.papertube.broadcast.action.connection")) {
				// The status extra defaults to -1, which neither branch handles.
				int status = intent.getIntExtra("kr.dravevel.papertube.broadcast.extra.status", -1);
				// Status 4 shows the no-pen icon and hides calibration.
				if (status == 4) {
					if (isBackgroundDark) {
						button_pen.setBackgroundResource(R.drawable.btn_b_nopen);
					} else {
						button_pen.setBackgroundResource(R.drawable.btn_m_nopen);

					}
					button_calibration.setVisibility(View.GONE);
				} else if (status == 5) {

					// Status 5 decides the device variant: protocol version 1 asks a CommonUtils
					// check on the connected device, other versions compare the connected sub-name
					// with one fixed string.
					boolean isSmartBook = false;

					if (PenCtrl.getInstance().getProtocolVersion() == 1) {
						isSmartBook = CommonUtils.isMoleskinePen1Device(PenCtrl.getInstance().getConnectedDevice());
					} else {
						try {
							isSmartBook = PenCtrl.getInstance().getConnectSubName().equals("Pen+ Ellipse");
						} catch (ProtocolNotSupportedException e) {
							e.printStackTrace();
						}
						// Protocol versions other than 1 also turn on hover reporting when the pen
						// supports it.
						try {
							if (mPenCtrl.isSupportHoverCommand()) {
								mPenCtrl.reqSetupPenHover(true);
							}
						} catch (ProtocolNotSupportedException e) {
							e.printStackTrace();
						}

						button_camera.setVisibility(View.GONE);
						button_gallery.setVisibility(View.GONE);
					}
					// The variant is saved and picks the watermark, matching the startup choice in
					// findViewById.
					PrefHelper.getInstance(MainViewActivity.this).setMoleskine(isSmartBook);
					if (isSmartBook) {
						image_watermark.setBackgroundResource(R.drawable.i_watermark_moleskine);
					} else {
						image_watermark.setBackgroundResource(R.drawable.i_watermark_neo);
					}
					if (isBackgroundDark) {
						button_pen.setBackgroundResource(R.drawable.btn_b_pen);
					} else {
						button_pen.setBackgroundResource(R.drawable.btn_m_pen);
					}

					// The indicator is redrawn for the current pen type, as in changePenType.
					if (GlobalValue.getInstance().gPenType == GlobalValue.STROKE_TYPE_NORMAL) {
						stroke_thick.setBackgroundResource(R.drawable.circle_fill);
						GradientDrawable drawable = (GradientDrawable) stroke_thick.getBackground();
						drawable.setColor(GlobalValue.getInstance().gColor);
					} else if (GlobalValue.getInstance().gPenType == GlobalValue.STROKE_TYPE_HIGHLIGHT) {
						stroke_thick.setBackgroundResource(R.drawable.circle_fill);
						GradientDrawable drawable = (GradientDrawable) stroke_thick.getBackground();
						drawable.setColor(GlobalValue.getInstance().gHighlightColor);
					} else {
						if (isBackgroundDark) {
							stroke_thick.setBackgroundResource(R.drawable.circle_stroke_dash_white);
						} else {
							stroke_thick.setBackgroundResource(R.drawable.circle_stroke_dash_black);
						}
					}
					// The calibration button is shown only in blueprint mode; checkCalibration
					// then asks for calibration if it is still missing.
					if (modeNoteType == MODE_BLUE_PRINT) {
						button_calibration.setVisibility(View.VISIBLE);
					} else {
						button_calibration.setVisibility(View.GONE);
					}
					checkCalibration();
				}
			} else if (intent.getAction().equals("kr.dravevel.papertube.broadcast.action.write_page_changed")) {
			} else if (intent.getAction().equals("kr.dravevel.papertube.broadcast.action.send_dot")) {
				// Null dots and dots arriving during calibration are dropped.
				Dot dot = intent.getParcelableExtra("dot");
				if (dot == null) {
					return;
				}
				if (isCalibrationOn) {
					return;
				}

				// Plate mode accepts only dots from the one fixed section, owner and note
				// combination and re-selects the current page for them; any other dot raises at
				// most one alert and is dropped.
				if (modeNoteType == MODE_PLATE_NOTE) {

					if (dot.sectionId == 3 && dot.ownerId == 1013 && dot.noteId == 2) {
						mViewPager.setScrollDurationFactor(1);
						mViewPager.setCurrentItem(curPageNumber, true);
					} else {
						if (!isOnAlert) {
							isOnAlert = true;
							String msg = getString(R.string.alert_plate);
							CommonDialog.showDlg(getSupportFragmentManager(), msg, getString(R.string.ok), null).setOnDismissListener(new CommonDialog.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									isOnAlert = false;
								}
							});
						}
						return;
					}
				} else {
					// The other modes refuse that same combination and show a mode-specific alert.
					if (dot.sectionId == 3 && dot.ownerId == 1013 && dot.noteId == 2) {
						if (!isOnAlert) {
							isOnAlert = true;
							String msg = modeNoteType == MODE_BLUE_PRINT ? getString(R.string.alert_blue) : getString(R.string.alert_blank);
							CommonDialog.showDlg(getSupportFragmentManager(), msg, getString(R.string.ok), null).setOnDismissListener(new CommonDialog.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									isOnAlert = false;
								}
							});
						}
						return;
					}

					// A page id without calibration data is mapped to a free slot first. When
					// mapping fails and no limit alert is up, an alert is shown and the dot is
					// dropped.
					if (PDFHelper.INSTANCE.getCalibrationData(dot.pageId) == null) {
						if (!PDFHelper.INSTANCE.mappingCalibrationData(dot.pageId)) {

							if (!isOnExceedAlert) {
								isOnExceedAlert = true;
								String msg = getString(R.string.alert_blank_limit_title) + "\n" + getString(R.string.alert_blank_limit_msg);
								CommonDialog.showDlg(getSupportFragmentManager(), msg, getString(R.string.ok), null).setOnDismissListener(new CommonDialog.OnDismissListener() {
									@Override
									public void onDismiss(DialogInterface dialog) {
										isOnExceedAlert = false;
									}
								});
								return;
							}
							// When the limit alert is already showing, the dot goes on to the
							// index lookup, and a -1 index drops it.
							NLog.e("Mapping Full!!!!");
						}
					}
					int pageIndex = PDFHelper.INSTANCE.getCalibrationDataPageIndex(dot.pageId);

					if (pageIndex == -1) {

						return;
					}

					// The pager moves only when the dot belongs to a different page.
					if (curPageNumber != pageIndex) {
						curPageNumber = pageIndex;

						mViewPager.setScrollDurationFactor(1);
						mViewPager.setCurrentItem(curPageNumber, true);
					}
				}

			}
			// 리모컨기능
			else if (intent.getAction().equals("kr.dravevel.papertube.broadcast.action.symbol_action")) {
				// Remote commands arrive as the symbol_para string and each one mirrors a toolbar
				// action.
				String atype = intent.getStringExtra("symbol_para");
				if (atype.equals("pen")) {

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							changePenType(GlobalValue.STROKE_TYPE_NORMAL);

						}
					});

				} else if (atype.equals("highlighter")) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							changePenType(GlobalValue.STROKE_TYPE_HIGHLIGHT);

						}
					});
				} else if (atype.equals("erase_brush")) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							changePenType(GlobalValue.STROKE_TYPE_ERASER);

						}
					});
				} else if (atype.equals("strokesize_1")) {
					// Preset sizes: normal pen 1, 3 and 6, highlighter 3, 8 and 15; the eraser
					// keeps its size.
					if (GlobalValue.getInstance().gPenType == GlobalValue.STROKE_TYPE_NORMAL) {
						thicknessChanged(1);
					} else if (GlobalValue.getInstance().gPenType == GlobalValue.STROKE_TYPE_HIGHLIGHT) {
						thicknessChanged(3);
					}

				} else if (atype.equals("strokesize_2")) {
					if (GlobalValue.getInstance().gPenType == GlobalValue.STROKE_TYPE_NORMAL) {
						thicknessChanged(3);
					} else if (GlobalValue.getInstance().gPenType == GlobalValue.STROKE_TYPE_HIGHLIGHT) {
						thicknessChanged(8);
					}

				} else if (atype.equals("strokesize_3")) {
					if (GlobalValue.getInstance().gPenType == GlobalValue.STROKE_TYPE_NORMAL) {
						thicknessChanged(6);
					} else if (GlobalValue.getInstance().gPenType == GlobalValue.STROKE_TYPE_HIGHLIGHT) {
						thicknessChanged(15);
					}

				} else if (atype.equals("strokesize_up")) {
					// Normal and highlighter grow by 1 up to their type maximum.
					float thickness;

					if (GlobalValue.getInstance().gPenType == GlobalValue.STROKE_TYPE_NORMAL) {
						thickness = GlobalValue.getInstance().gPenThickness + 1;
						if (thickness > GlobalValue.THICKNESS_MAX_TYPE_NORMAL) {
							thickness = GlobalValue.THICKNESS_MAX_TYPE_NORMAL;
						}
					} else if (GlobalValue.getInstance().gPenType == GlobalValue.STROKE_TYPE_HIGHLIGHT) {
						thickness = GlobalValue.getInstance().gHighlightThickness + 1;
						if (thickness > GlobalValue.THICKNESS_MAX_TYPE_HIGHLIGHT) {
							thickness = GlobalValue.THICKNESS_MAX_TYPE_HIGHLIGHT;
						}
					} else {
						// The eraser jumps to the next step among 10, 15, 30 and 60, then is
						// clamped to the eraser maximum. Example: 12 becomes 15, and 30 becomes 60
						// because 30 is not below 30.
						if (GlobalValue.getInstance().gEraserThickness < 10) {
							thickness = 10;
						} else if (GlobalValue.getInstance().gEraserThickness < 15) {
							thickness = 15;
						} else if (GlobalValue.getInstance().gEraserThickness < 30) {
							thickness = 30;
						} else if (GlobalValue.getInstance().gEraserThickness <= 60) {
							thickness = 60;
						} else {
							thickness = 0;
						}
						if (thickness > GlobalValue.THICKNESS_MAX_TYPE_ERASER) {
							thickness = GlobalValue.THICKNESS_MAX_TYPE_ERASER;
						}
					}
					thicknessChanged(thickness);

				} else if (atype.equals("strokesize_down")) {
					// Normal and highlighter shrink by 1, down to 1.
					float thickness;

					if (GlobalValue.getInstance().gPenType == GlobalValue.STROKE_TYPE_NORMAL) {
						thickness = GlobalValue.getInstance().gPenThickness - 1;
						if (thickness < 1) {
							thickness = 1;
						}
					} else if (GlobalValue.getInstance().gPenType == GlobalValue.STROKE_TYPE_HIGHLIGHT) {
						thickness = GlobalValue.getInstance().gHighlightThickness - 1;
						if (thickness < 1) {
							thickness = 1;
						}
					} else {
						// The eraser steps down through 30, 15, 10 and 5, never below 5. Example:
						// 20 becomes 15, 12 becomes 10, and 10 becomes 5.
						if (GlobalValue.getInstance().gEraserThickness > 30) {
							thickness = 30;
						} else if (GlobalValue.getInstance().gEraserThickness > 15) {
							thickness = 15;
						} else if (GlobalValue.getInstance().gEraserThickness > 10) {
							thickness = 10;
						} else if (GlobalValue.getInstance().gEraserThickness >= 5) {
							thickness = 5;
						} else {
							thickness = 0;
						}
						if (thickness < 5) {
							thickness = 5;
						}
					}

					thicknessChanged(thickness);
				} else if (atype.equals("red")) {

					// Each colour has a fully opaque pen value and a highlighter value with the
					// same RGB and a 0x40 alpha byte; the eraser's colour is left unchanged.
					if (GlobalValue.getInstance().gPenType == GlobalValue.STROKE_TYPE_NORMAL) {
						colorChanged(0xFFF15551);
					} else if (GlobalValue.getInstance().gPenType == GlobalValue.STROKE_TYPE_HIGHLIGHT) {
						colorChanged(0x40F15551);
					}

				} else if (atype.equals("yellow")) {
					if (GlobalValue.getInstance().gPenType == GlobalValue.STROKE_TYPE_NORMAL) {
						colorChanged(0xFFFED744);
					} else if (GlobalValue.getInstance().gPenType == GlobalValue.STROKE_TYPE_HIGHLIGHT) {
						colorChanged(0x40FED744);
					}
				} else if (atype.equals("green")) {
					if (GlobalValue.getInstance().gPenType == GlobalValue.STROKE_TYPE_NORMAL) {
						colorChanged(0xFF88C148);
					} else if (GlobalValue.getInstance().gPenType == GlobalValue.STROKE_TYPE_HIGHLIGHT) {
						colorChanged(0x4088C148);
					}
				} else if (atype.equals("lightblue")) {
					if (GlobalValue.getInstance().gPenType == GlobalValue.STROKE_TYPE_NORMAL) {
						colorChanged(0xFF76C0D7);

					} else if (GlobalValue.getInstance().gPenType == GlobalValue.STROKE_TYPE_HIGHLIGHT) {
						colorChanged(0x4076C0D7);

					}

				} else if (atype.equals("black")) {
					if (GlobalValue.getInstance().gPenType == GlobalValue.STROKE_TYPE_NORMAL) {
						colorChanged(0xFF000000);
					} else if (GlobalValue.getInstance().gPenType == GlobalValue.STROKE_TYPE_HIGHLIGHT) {
						colorChanged(0x40000000);
					}
				} else if (atype.equals("white")) {
					if (GlobalValue.getInstance().gPenType == GlobalValue.STROKE_TYPE_NORMAL) {
						colorChanged(0xFFFFFFFF);
					} else if (GlobalValue.getInstance().gPenType == GlobalValue.STROKE_TYPE_HIGHLIGHT) {
						colorChanged(0x40FFFFFF);
					}
				} else if (atype.equals("record")) {

					// The remote can only start a recording; it is ignored while saving, during a
					// start or stop, or while the activity is paused.
					if (isSaving) {
						return;
					}
					if (isReadying) {
						return;
					}
					if (isOnPause) {
						return;
					}
					if (!isRecording) {
						if (checkCalibration()) {
							screenRecording(!isRecording);
						}
					}

				} else if (atype.equals("finish")) {

					// Finish only stops a recording in progress.
					if (isReadying) {
						return;
					}
					if (isRecording) {
						screenRecording(false);
					}
				}

				else if (atype.equals("pause")) {

					if (isReadying) {
						return;
					}
					// Same as the pause button, but only during a recording that is not already
					// paused, and only on API 24 and later.
					if (isRecording && !isPause) {

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
							try {
								mMediaRecorder.pause();
								if (isBackgroundDark) {
									button_pause_resume.setBackgroundResource(R.drawable.btn_b_resume);
								} else {
									button_pause_resume.setBackgroundResource(R.drawable.btn_resume);
								}
								isPause = true;
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}

				} else if (atype.equals("resume")) {
					if (isReadying) {
						return;
					}
					if (isRecording && isPause) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
							try {
								mMediaRecorder.resume();
								isPause = false;
								if (isBackgroundDark) {
									button_pause_resume.setBackgroundResource(R.drawable.btn_b_pause);
								} else {
									button_pause_resume.setBackgroundResource(R.drawable.btn_pause);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}

				} else if (atype.equals("screen")) {
					// Same toggle as the double tap, without the analytics event.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (isFullScreen) {
								thumbnailTextureView(thumbX, thumbY);
							} else {
								thumbX = mCameraLayout.getX();
								thumbY = mCameraLayout.getY();
								fullScreenTextureView();
							}
						}
					});
				} else if (atype.equals("camera")) {
					// Same switch as the off_camera and turnon_camera buttons, with the flag
					// flipped afterwards.
					if (isVisibleCamera) {
						mCameraLayout.startAnimation(AnimationUtils.loadAnimation(MainViewActivity.this, R.anim.fadeout));
						mCameraLayout.setVisibility(View.GONE);
						bottom_camera_layout.startAnimation(AnimationUtils.loadAnimation(MainViewActivity.this, R.anim.fadein));
						bottom_camera_layout.setVisibility(View.VISIBLE);

					} else {
						mCameraLayout.startAnimation(AnimationUtils.loadAnimation(MainViewActivity.this, R.anim.fadein));
						mCameraLayout.setVisibility(View.VISIBLE);
						bottom_camera_layout.startAnimation(AnimationUtils.loadAnimation(MainViewActivity.this, R.anim.fadeout));
						bottom_camera_layout.setVisibility(View.GONE);

					}
					isVisibleCamera = !isVisibleCamera;
				} else if (atype.equals("previous")) {
					// Page moves are rate-limited to one per 500 ms through pageMoveTime. Example:
					// presses 300 ms apart move only once.
					long now = System.currentTimeMillis();
					if (now - pageMoveTime > PAGE_MOVE_INTERVAL) {
						mViewPager.setCurrentItem(curPageNumber - 1, true);
						pageMoveTime = now;
					}
				} else if (atype.equals("next")) {
					long now = System.currentTimeMillis();
					if (now - pageMoveTime > PAGE_MOVE_INTERVAL) {
						mViewPager.setCurrentItem(curPageNumber + 1, true);
						pageMoveTime = now;
					}
				} else if (atype.equals("camopacity_down")) {
					// Opacity changes only apply to the thumbnail, since full screen always uses
					// alpha 1.
					if (!isFullScreen) {
						changeCameraTransparent(false);
					}
				} else if (atype.equals("camopacity_up")) {
					if (!isFullScreen) {
						changeCameraTransparent(true);
					}
				} else if (atype.equals("image") || atype.equals("image;sound")) {
					// For image;sound the image name is the part of symbol_name before the first
					// semicolon, and at least two parts are required; otherwise the name stays
					// null and nothing is shown.
					String actionName = intent.getStringExtra("symbol_name");
					String imageName = null;
					if (atype.equals("image;sound")) {
						String[] splits = actionName.split(";");
						if (splits != null && splits.length >= 2) {
							imageName = splits[0];
						}
					} else {
						imageName = actionName;
					}

					// Image names are compared case-insensitively. img009 is anchored to the
					// bottom and every other name clears that rule; an unknown name keeps the
					// previous image.
					Animation scaleAnimation = AnimationUtils.loadAnimation(MainViewActivity.this, R.anim.scale_ani2);
					if (imageName == null) {
						return;
					}
					if (imageName.toLowerCase().equals("img009.png")) {
						action_image.setImageResource(R.drawable.img009);
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) action_layout.getLayoutParams();
						params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

						action_layout.setLayoutParams(params);
					} else {

						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) action_layout.getLayoutParams();
						params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);

						action_layout.setLayoutParams(params);

						if (imageName.toLowerCase().equals("img001.png")) {
							action_image.setImageResource(R.drawable.img001);
						} else if (imageName.toLowerCase().equals("img002.png")) {
							action_image.setImageResource(R.drawable.img002);
						} else if (imageName.toLowerCase().equals("img003.png")) {
							action_image.setImageResource(R.drawable.img003);
						} else if (imageName.toLowerCase().equals("img004.png")) {
							action_image.setImageResource(R.drawable.img004);
						} else if (imageName.toLowerCase().equals("img005.png")) {
							action_image.setImageResource(R.drawable.img005);
						} else if (imageName.toLowerCase().equals("img006.png")) {
							action_image.setImageResource(R.drawable.img006);
						} else if (imageName.toLowerCase().equals("img007.png")) {
							action_image.setImageResource(R.drawable.img007);
						} else if (imageName.toLowerCase().equals("img008.png")) {
							action_image.setImageResource(R.drawable.img008);
						} else if (imageName.toLowerCase().equals("img010.png")) {
							action_image.setImageResource(R.drawable.img010);
						} else if (imageName.toLowerCase().equals("img011.png")) {
							action_image.setImageResource(R.drawable.img011);
						} else if (imageName.toLowerCase().equals("img012.png")) {
							action_image.setImageResource(R.drawable.img012);
						} else if (imageName.toLowerCase().equals("img013.png")) {
							action_image.setImageResource(R.drawable.img013);
						} else if (imageName.toLowerCase().equals("img014.png")) {
							action_image.setImageResource(R.drawable.img014);
						} else if (imageName.toLowerCase().equals("img015.png")) {
							action_image.setImageResource(R.drawable.img015);
						} else if (imageName.toLowerCase().equals("img016.png")) {
							action_image.setImageResource(R.drawable.img016);
						} else if (imageName.toLowerCase().equals("img017.png")) {
							action_image.setImageResource(R.drawable.img017);
						} else if (imageName.toLowerCase().equals("img018.png")) {
							action_image.setImageResource(R.drawable.img018);
						} else if (imageName.toLowerCase().equals("img019.png")) {
							action_image.setImageResource(R.drawable.img019);
						} else if (imageName.toLowerCase().equals("img020.png")) {
							action_image.setImageResource(R.drawable.img020);
						}
					}

					// The overlay hides itself when the scale animation ends.
					scaleAnimation.setAnimationListener(new AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {

						}

						@Override
						public void onAnimationEnd(Animation animation) {
							action_layout.setVisibility(View.GONE);
						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}
					});
					action_layout.setVisibility(View.VISIBLE);
					action_image.startAnimation(scaleAnimation);
				}

				// Every symbol action that reaches this point is logged; branches that returned
				// early are not.
				Bundle bundle = new Bundle();
				bundle.putString("mac", PrefHelper.getInstance(getBaseContext()).getConnectedDevice());
				bundle.putBoolean("is_connecting", PenCtrl.getInstance().getPenStatus() == 4);
				bundle.putString("kind", atype);
				bundle.putBoolean("is_recording", isRecording);
				bundle.putInt("type", 0);
				bundle.putString("remote_paper_type", modeNoteType == MODE_BLANK_NOTE ? "blank_note" : modeNoteType == MODE_PLATE_NOTE ? "plate_note" : PDFHelper.INSTANCE.getSelectPDF().getName());

				mFirebaseAnalytics.logEvent("remote", bundle);

			}

		};
	};

	/**
	 * Time of the last remote page move, for the 500 ms limit.
	 */
	private long pageMoveTime = 0;

	private final long PAGE_MOVE_INTERVAL = 500;

	/*
	 * For Full Screen
	 */
	private void fullScreenTextureView() {
		// The preview is fitted inside the display at its own aspect ratio and centred.
		int originalViewWidth = DISPLAY_WIDTH;
		int originalViewHeight = DISPLAY_HEIGHT;

		int previewWidth = CAMERA_WIDTH;
		int previewHeight = CAMERA_HEIGHT;

		float ratioSurface = (float) originalViewHeight / (float) originalViewWidth;
		float ratioPreview = (float) previewHeight / (float) previewWidth;

		// 카메라 태두리 조절
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// The camera layout fills the screen at the origin, with full opacity.
		mCameraLayout.setLayoutParams(layoutParams);
		mCameraLayout.setX(0);
		mCameraLayout.setY(0);
		mCameraTextureView.setAlpha(1.0f);

		// Example: a 2316 × 1080 display has ratio 0.466 and a 432 × 243 preview has ratio 0.5625;
		// the display is relatively wider, so the else branch gives a width of 1080 / 0.5625 =
		// 1920 and the view is 1920 × 1080, centred.
		if (ratioSurface > ratioPreview) {
			int scaleHeight = (int) (ratioPreview * originalViewWidth);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(originalViewWidth, scaleHeight);
			params.gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;
			mCameraTextureView.setLayoutParams(params);
		} else {
			int scaleWidth = (int) (originalViewHeight / ratioPreview);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(scaleWidth, originalViewHeight);
			params.gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;
			mCameraTextureView.setLayoutParams(params);
		}

		isFullScreen = true;
	}

	private void changeCameraLayout(boolean enlarge) {
		// Size changes apply only to the thumbnail.
		if (isFullScreen) {
			return;
		}
		float preX = mCameraLayout.getX();
		float preY = mCameraLayout.getY();

		NLog.d("changeCameraLayout preX=" + preX + ",preY=" + preY);

		int preWidth = CAMERA_WIDTH;
		int preHeight = CAMERA_HEIGHT;

		if (enlarge) {
			// Each step adds or removes a quarter of the current size, and if either side passes
			// its limit both sides snap to that limit. Example: 432 × 243 grows to 540 × 303.
			CAMERA_WIDTH = CAMERA_WIDTH + CAMERA_WIDTH / 4;
			CAMERA_HEIGHT = CAMERA_HEIGHT + CAMERA_HEIGHT / 4;
			if (CAMERA_WIDTH >= CAMERA_WIDTH_MAX || CAMERA_HEIGHT >= CAMERA_HEIGHT_MAX) {
				CAMERA_WIDTH = CAMERA_WIDTH_MAX;
				CAMERA_HEIGHT = CAMERA_HEIGHT_MAX;

			}
		} else {
			CAMERA_WIDTH = CAMERA_WIDTH - CAMERA_WIDTH / 4;
			CAMERA_HEIGHT = CAMERA_HEIGHT - CAMERA_HEIGHT / 4;
			if (CAMERA_WIDTH <= CAMERA_WIDTH_MIN || CAMERA_HEIGHT <= CAMERA_HEIGHT_MIN) {
				CAMERA_WIDTH = CAMERA_WIDTH_MIN;
				CAMERA_HEIGHT = CAMERA_HEIGHT_MIN;
			}
		}
		// The position shifts by half the size change so the centre stays put. Example: 108 more
		// pixels of width move x left by 54.
		int newPlusX = CAMERA_WIDTH - preWidth;
		int newPlusY = CAMERA_HEIGHT - preHeight;

		float newX = preX - newPlusX / 2;
		float newY = preY - newPlusY / 2;

		int cameraWidth = CAMERA_WIDTH;
		int cameraHeight = CAMERA_HEIGHT;
		int displayWidth = DISPLAY_WIDTH;
		int displayHeight = DISPLAY_HEIGHT;

		// The result is then clamped so the thumbnail stays fully on screen.
		if (newX < 0) {
			newX = 0;
		} else if (newX + cameraWidth > displayWidth) {
			newX = displayWidth - cameraWidth;
		}

		if (newY < 0) {
			newY = 0;
		} else if (newY + cameraHeight > displayHeight) {
			newY = displayHeight - cameraHeight;
		}
		thumbnailTextureView(newX, newY);
	}

	private void changeCameraTransparent(boolean isUp) {
		// Moves the alpha in 0.25 steps between 0.25 and 1. Example: 1 goes to 0.75, then 0.5,
		// then 0.25, where it stops. Exact float comparison holds because every step value is
		// exactly representable.
		float currentT = cameraTransparent;

		if (isUp) {
			if (currentT == 1) {
				return;
			}

			cameraTransparent = cameraTransparent + 0.25f;
			if (cameraTransparent > 1) {
				cameraTransparent = 1.0f;
			}

		} else {
			if (currentT == 0.25f) {
				return;
			}
			cameraTransparent = currentT - 0.25f;
			if (cameraTransparent <= 0.25f) {
				cameraTransparent = 0.25f;
			}

		}
		// Applied right away to the thumbnail texture.
		mCameraTextureView.setAlpha(cameraTransparent);
	}

	/*
	 * For Mini Screen
	 */
	private void thumbnailTextureView(float posX, float posY) {
		// The texture fills the thumbnail layout again and gets back the alpha chosen by the user.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		mCameraTextureView.setLayoutParams(params);
		mCameraTextureView.setAlpha(cameraTransparent);

		// The thumbnail is rebuilt from the current CAMERA_* size at the given position.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(CAMERA_WIDTH, CAMERA_HEIGHT);
		mCameraLayout.setLayoutParams(layoutParams);
		mCameraLayout.setX(posX);
		mCameraLayout.setY(posY);
		isFullScreen = false;

	}

	public void screenRecording(boolean isRecord) {
		// The button stays disabled until the start or stop flow enables it again.
		button_recording.setEnabled(false);
		screenRecording(isRecord, false);
	}

	private boolean findMediaRecorderOptVar() {
		boolean bMediaRecorderCreate = false;
		// Stores 60 fps, then makes up to three attempts. Each attempt first takes one pixel off
		// CONTENT_WIDTH and re-prepares, and getSurface throws IllegalStateException when the
		// prepared setup cannot be used. Example: width 2314 is tried as 2313, then 2312, then
		// 2311, and the smaller width is kept afterwards.
		int frameRate = 60;
		PrefHelper.getInstance(mContext).setFrameRate(frameRate);

		int MAX_COUNT = 3;
		int iOptCount = MAX_COUNT;
		while (iOptCount > 0) {
			try {
				CONTENT_WIDTH--;
				initRecorder(PrefHelper.getInstance(mContext).getFrameRate());
				mMediaRecorder.getSurface();
				iOptCount = 0;
				bMediaRecorderCreate = true;

			} catch (IllegalStateException ex) {
				// After a failed attempt that is not the last, the recorder is rebuilt. initDevice
				// makes the next onResume restart the preview with true.
				NLog.d("mMediaRecorder.getSurface() null, retry initRecorder!!");
				iOptCount--;
				if (iOptCount > 0) {
					mMediaRecorder.reset();
					mMediaRecorder.release();
					mMediaRecorder = new MediaRecorder();
					initDevice = true;
				}
			}
		}
		return bMediaRecorderCreate;
	}

	public void screenRecording(boolean isRecord, final boolean isForce) {
		// Blocks further start or stop requests until the flow finishes.
		isReadying = true;
		if (isRecord) {
			// An open title panel is discarded, with its text and keyboard, before the recording
			// starts.
			if (title_layout.getVisibility() == View.VISIBLE) {
				title_layout.setVisibility(View.GONE);
				edit_title.setText("");
				edit_subtitle.setText("");
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(edit_title.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}

			if (exportAlert != null && exportAlert.isShowing()) {
				exportAlert.cancel();
			}

			// Prepares the recorder at the saved frame rate; a prepare failure shows up as
			// IllegalStateException from getSurface.
			initRecorder(PrefHelper.getInstance(mContext).getFrameRate());

			try {
				mMediaRecorder.getSurface();

			} catch (IllegalStateException ex) {
				NLog.d("mMediaRecorder.getSurface() null, retry initRecorder!!");

				// Fallback: the saved frame rate is halved with a floor of 15 (60 becomes 30) and
				// the recorder is rebuilt and prepared again. findMediaRecorderOptVar then stores
				// 60 and retries with one pixel less width each time.
				int frameRate = PrefHelper.getInstance(mContext).getFrameRate();
				frameRate = frameRate / 2;

				if (frameRate < 15) {
					frameRate = 15;
				}

				PrefHelper.getInstance(mContext).setFrameRate(frameRate);
				mMediaRecorder.reset();
				mMediaRecorder.release();
				mMediaRecorder = new MediaRecorder();
				boolean bMediaRecorderCreate = false;

				initRecorder(PrefHelper.getInstance(mContext).getFrameRate());
				bMediaRecorderCreate = findMediaRecorderOptVar();

				NLog.d("mMediaRecorder.getSurface() bMediaRecorderCreate=" + bMediaRecorderCreate);
				// No size the device takes was found: nothing is recorded, and the toolbar returns
				// to its idle state.
				if (!bMediaRecorderCreate) {
					mMediaRecorder.reset();
					isReadying = false;
					button_recording.setEnabled(true);
					CommonUtils.showToast(mContext, R.string.recording_failed);
					return;
				}
			}

			// Continues to the projection and the countdown.
			shareScreen();
		} else {

			try {
				// stop() throws a RuntimeException when no usable recording was produced, for
				// example when it is called very soon after start().
				mMediaRecorder.stop();

			} catch (RuntimeException runtimeException) {
				// Failure path: the toolbar returns to idle, the recorder is rebuilt, a failure
				// toast is shown, and the projection is torn down.
				isReadying = false;
				button_recording.setEnabled(true);
				if (isBackgroundDark) {
					button_recording.setBackgroundResource(R.drawable.btn_b_record);
				} else {
					button_recording.setBackgroundResource(R.drawable.btn_m_record);
				}
				button_title.setVisibility(View.VISIBLE);
				button_export.setVisibility(View.VISIBLE);
				button_pause_resume.setVisibility(View.GONE);
				text_record_time.setText("00:00");
				bottom_text_record_time.setText("00:00");
				recordingTime = (System.currentTimeMillis() - recordStartTime) / 1000;
				recordStartTime = 0;
				mMediaRecorder.reset();
				mMediaRecorder.release();
				mMediaRecorder = new MediaRecorder();

				isRecording = false;
				add_logo.setVisibility(View.VISIBLE);

				CommonUtils.showToast(mContext, R.string.recording_failed);
				NLog.d("screenRecording isRecording false");

				NLog.d("Stopping Recording :" + runtimeException.getMessage());
				stopScreenSharing();

				if (ui_layout.getVisibility() != View.VISIBLE) {
					Animation fadeIn = AnimationUtils.loadAnimation(MainViewActivity.this, R.anim.fadein);
					ui_layout.setVisibility(View.VISIBLE);
					ui_layout.startAnimation(fadeIn);

					if (!isVisibleCamera) {
						bottom_camera_layout.startAnimation(AnimationUtils.loadAnimation(MainViewActivity.this, R.anim.fadein));
						bottom_camera_layout.setVisibility(View.VISIBLE);
					}
				}

				NLog.d("Runtime Die");
				return;
			}

			// Success path: a stop animation plays first, and its end logs the session and opens
			// the preview dialog.
			Animation fadeIn = AnimationUtils.loadAnimation(MainViewActivity.this, R.anim.fadein);
			fadeIn.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					NLog.d("setAnimationListener onAnimationStart recordStop");
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					NLog.d("setAnimationListener onAnimationEnd recordStop");

					record_stop_ani_layout.setVisibility(View.GONE);

					// paper_count is the number of stroke pages in blank mode and the PDF page
					// count in the other modes.
					int strokeCount = PDFHelper.INSTANCE.strokeMap.size();
					// Saving lasts until the preview dialog calls onFinishPreview, which
					// re-enables the record button.
					isSaving = true;
					isReadying = false;

					isRecording = false;
					recordingTime = (System.currentTimeMillis() - recordStartTime) / 1000;

					Bundle bundle = new Bundle();
					bundle.putString("mac", PrefHelper.getInstance(getBaseContext()).getConnectedDevice());
					bundle.putBoolean("is_connecting", PenCtrl.getInstance().getPenStatus() == 4);
					bundle.putLong("time", recordingTime);
					bundle.putInt("bitrate", PrefHelper.getInstance(getBaseContext()).getBitRate());
					bundle.putString("save_folder", PrefHelper.getInstance(getBaseContext()).getSavePath());
					int paperCount = 0;
					String paperType = "";
					if (modeNoteType == MODE_BLANK_NOTE) {
						paperType = modeNoteType == MODE_BLANK_NOTE ? "blank_note" : modeNoteType == MODE_PLATE_NOTE ? "plate_note" : PDFHelper.INSTANCE.getSelectPDF().getName();
						paperCount = strokeCount;
					} else {
						paperType = modeNoteType == MODE_BLANK_NOTE ? "blank_note" : modeNoteType == MODE_PLATE_NOTE ? "plate_note" : PDFHelper.INSTANCE.getSelectPDF().getName();
						paperCount = PDFHelper.INSTANCE.getTotalPdfPage();
					}
					bundle.putString("paper_type", paperType);
					bundle.putString("camera_type", mPreview.isFrontCamera() ? "front" : "back");
					bundle.putInt("paper_count", paperCount);
					bundle.putBoolean("is_force", isForce);
					mFirebaseAnalytics.logEvent("record", bundle);
					NLog.d("screenRecording onAnimationEnd isRecording false");
					RecordPreviewDialogFragment.startDialogFragment(getSupportFragmentManager(), mOutputFilePath, strokeCount, modeNoteType, isForce, new RecordPreviewDialogFragment.OnFinishPreview() {

						@Override
						public void onFinishPreview(boolean isUpload) {

							isSaving = false;
							if (isBackgroundDark) {
								button_recording.setBackgroundResource(R.drawable.btn_b_record);
							} else {
								button_recording.setBackgroundResource(R.drawable.btn_m_record);
							}

							add_logo.setVisibility(View.VISIBLE);
							button_title.setVisibility(View.VISIBLE);
							button_export.setVisibility(View.VISIBLE);
							button_pause_resume.setVisibility(View.GONE);
							text_record_time.setText("00:00");
							bottom_text_record_time.setText("00:00");
							recordStartTime = 0;

							button_recording.setEnabled(true);

							if (ui_layout.getVisibility() != View.VISIBLE) {
								Animation fadeIn = AnimationUtils.loadAnimation(mContext, R.anim.fadein);
								ui_layout.setVisibility(View.VISIBLE);
								ui_layout.startAnimation(fadeIn);
								if (!isVisibleCamera) {
									bottom_camera_layout.startAnimation(AnimationUtils.loadAnimation(MainViewActivity.this, R.anim.fadein));
									bottom_camera_layout.setVisibility(View.VISIBLE);
								}
							}

							// Upload runs the Play Services and network checks and then opens the
							// upload dialog.
							if (isUpload) {
								getResultsFromApi();
							}

						}
					});
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}
			});
			record_stop_ani_layout.setVisibility(View.VISIBLE);
			record_stop_ani_layout.startAnimation(fadeIn);
			// The recorder is reset and the projection torn down right away, without waiting for
			// the animation.
			mMediaRecorder.reset();
			NLog.d("Stopping Recording");
			stopScreenSharing();
		}

	}

	private void shareScreen() {
		// With no projection yet, the consent screen is opened and onActivityResult carries on
		// with the same countdown.
		if (mMediaProjection == null) {
			chkStartActivity = true;
			startActivityForResult(mProjectionManager.createScreenCaptureIntent(), REQUEST_RECORDING);
			return;
		}

		// A kept projection is reused and only a new virtual display is made on the freshly
		// prepared surface.
		mVirtualDisplay = createVirtualDisplay();

		NLog.d("shareScreen");
		// Countdown: each onAnimationEnd raises startAniCount and chains the next animation with
		// this same listener, showing 3, 2, 1 and then GO.
		Animation countdownAnimation = AnimationUtils.loadAnimation(MainViewActivity.this, R.anim.scale_ani);
		countdownAnimation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				NLog.d("setAnimationListener onAnimationStart");
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				NLog.d("setAnimationListener onAnimationEnd startAniCount=" + startAniCount);
				startAniCount++;

				if (startAniCount == 1) {

					Animation nextAnimation = AnimationUtils.loadAnimation(MainViewActivity.this, R.anim.scale_ani);
					nextAnimation.setAnimationListener(this);
					record_ani_text.setText("2");
					record_ani_text.startAnimation(nextAnimation);
				} else if (startAniCount == 2) {

					Animation nextAnimation = AnimationUtils.loadAnimation(MainViewActivity.this, R.anim.scale_ani);
					nextAnimation.setAnimationListener(this);
					record_ani_text.setText("1");
					record_ani_text.startAnimation(nextAnimation);
				} else if (startAniCount == 3) {

					// The GO step uses a plain animation lasting 1000 ms, after a 100 ms start
					// offset.
					Animation nextAnimation = AnimationUtils.loadAnimation(MainViewActivity.this, R.anim.none);
					nextAnimation.setDuration(1000);
					nextAnimation.setStartOffset(100);
					nextAnimation.setAnimationListener(this);
					record_ani_text.setText("GO");
					record_ani_text.startAnimation(nextAnimation);
				} else {
					// The fourth end shows the cover title and starts recording 300 ms later.
					startAniCount = 0;
					record_ani_layout.setVisibility(View.GONE);
					showTitleLayout(true);
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {

							// If the activity is no longer resumed, the cover is hidden and the
							// recorder is not started.
							if (!isOnResume) {
								title_layout.setVisibility(View.GONE);
							} else {
								mMediaRecorder.start();
								recordStartTime = System.currentTimeMillis();
								isRecording = true;
								NLog.d("shareScreen onAnimationEnd isRecording true");
								isReadying = false;
								if (isBackgroundDark) {
									button_recording.setBackgroundResource(R.drawable.btn_b_finish);
								} else {
									button_recording.setBackgroundResource(R.drawable.btn_m_finish);
								}
								button_title.setVisibility(View.GONE);
								button_export.setVisibility(View.GONE);
								// The pause button appears only when the pause option is on and
								// the API level is 24 or higher.
								if (PrefHelper.getInstance(MainViewActivity.this).isPauseOn()) {
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
										button_pause_resume.setVisibility(View.VISIBLE);
										if (isBackgroundDark) {
											button_pause_resume.setBackgroundResource(R.drawable.btn_b_pause);
										} else {
											button_pause_resume.setBackgroundResource(R.drawable.btn_pause);
										}
									}
								}
							}
						}
					}, 300);

				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				NLog.d("setAnimationListener onAnimationRepeat=" + animation.getRepeatCount());
			}
		});
		record_ani_text.setText("3");
		record_ani_layout.setVisibility(View.VISIBLE);
		record_ani_text.startAnimation(countdownAnimation);
		// The logo button and the toolbar are hidden while the countdown and the recording run.
		add_logo.setVisibility(View.GONE);
		if (ui_layout.getVisibility() == View.VISIBLE) {
			Animation fadeOut = AnimationUtils.loadAnimation(MainViewActivity.this, R.anim.fadeout);
			ui_layout.setVisibility(View.INVISIBLE);
			ui_layout.startAnimation(fadeOut);
			if (!isVisibleCamera) {
				bottom_camera_layout.startAnimation(AnimationUtils.loadAnimation(MainViewActivity.this, R.anim.fadeout));
				bottom_camera_layout.setVisibility(View.INVISIBLE);
			}
		}

	}

	/**
	 * Created when consent is granted; destroyMediaProjection unregisters it unless the home-exit
	 * path is running.
	 */
	private MediaProjectionCallback mMediaProjectionCallback = null;

	/**
	 * Called when the projection stops. On the home-exit path it finishes the activity. Otherwise
	 * it stops any running recording, resets the timer, and tears down the virtual display and
	 * projection.
	 */
	private class MediaProjectionCallback extends MediaProjection.Callback {
		@Override
		public void onStop() {
			if (isBackHome) {
				MainViewActivity.this.finish();
				isBackHome = false;
			} else {
				if (isRecording) {
					isRecording = false;
					NLog.d("MediaProjectionCallback isRecording false");
					mMediaRecorder.stop();
					text_record_time.setText("00:00");
					bottom_text_record_time.setText("00:00");
					recordStartTime = 0;
					mMediaRecorder.reset();

					NLog.d("Recording Stopped");
				}
				mMediaProjection = null;
				stopScreenSharing();
			}
		}
	}

	private VirtualDisplay createVirtualDisplay() throws IllegalStateException {
		NLog.d("createVirtualDisplay DISPLAY_WIDTH=" + DISPLAY_WIDTH + ",DISPLAY_HEIGHT=" + DISPLAY_HEIGHT);

		// Mirrors the display at DISPLAY_* size and density into the recorder's input surface, so
		// it needs a prepared recorder and a non-null projection.
		return mMediaProjection.createVirtualDisplay("MainViewActivity", DISPLAY_WIDTH, DISPLAY_HEIGHT, SCREEN_DENSITY,
				DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mMediaRecorder.getSurface(), null, null);

	}

	/**
	 * Maps display rotation to degrees for the recorder's orientation hint.
	 */
	private static final SparseIntArray ORIENTATIONS = new SparseIntArray();
	static {
		ORIENTATIONS.append(Surface.ROTATION_0, 90);
		ORIENTATIONS.append(Surface.ROTATION_90, 0);
		ORIENTATIONS.append(Surface.ROTATION_180, 270);
		ORIENTATIONS.append(Surface.ROTATION_270, 180);
	}

	private void initRecorder() {
		initRecorder(PrefHelper.getInstance(mContext).getFrameRate());
	}

	/**
	 * Configures the recorder in the order MediaRecorder requires: sources, then output format,
	 * then file, size, encoders and rates, and prepare last.
	 */
	private void initRecorder(int frameRate) {
		try {
			// The save folder is created if it is missing, before the output path is set.
			File destFileDir = new File(PrefHelper.getInstance(this).getSavePath());
			if (!destFileDir.exists()) {
				destFileDir.mkdirs();
			}
			// The measured content size is used when known; the display size is the fallback
			// before the first layout.
			int videoWidth = CONTENT_WIDTH;
			int videoHeight = CONTENT_HEIGHT;
			if (videoWidth == 0 || videoHeight == 0) {
				videoWidth = DISPLAY_WIDTH;
				videoHeight = DISPLAY_HEIGHT;
			}
			NLog.d("initRecorder videoWidth=" + videoWidth + ",videoHeight=" + videoHeight);
			mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
			mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);// MP4형식
			// Every call makes a new file named from the bit rate and the current time, so retries
			// never reuse a path.
			mOutputFilePath = PrefHelper.getInstance(this).getSavePath() + File.separator + "video_bit_" + PrefHelper.getInstance(this).getBitRate() + "_" + System.currentTimeMillis() + ".mp4";
			mMediaRecorder.setOutputFile(mOutputFilePath);
			mMediaRecorder.setVideoSize(videoWidth, videoHeight);// 영상사이즈
			mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);// 코덱
			mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);// 오디오 코덱
			mMediaRecorder.setAudioSamplingRate(44100);// 오디오 샘플링 레이트
			mMediaRecorder.setAudioEncodingBitRate(96 * 1000);// 오디오 인코딩 레이트
			mMediaRecorder.setVideoEncodingBitRate(PrefHelper.getInstance(this).getBitRate());
			mMediaRecorder.setVideoFrameRate(frameRate);
			int rotation = getWindowManager().getDefaultDisplay().getRotation();
			int orientation = ORIENTATIONS.get(rotation + 90);
			mMediaRecorder.setOrientationHint(orientation);

			mMediaRecorder.prepare();

		} catch (IOException e) {
			// Only IOException from prepare is caught here; callers find out about a failed setup
			// through getSurface.
			e.printStackTrace();
		}
	}

	@Override
	public void onCalibration(Boolean calibrated) {
		NLog.d("onCalibration");
		// A successful calibration refreshes the pager; getItemPosition returns POSITION_NONE, so
		// every page is rebuilt with the new data.
		if (calibrated) {
			if (mAdapter != null) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mAdapter.notifyDataSetChanged();
					}
				});
			}

		} else {
			// A failed or cancelled calibration closes the screen while nothing is calibrated.
			if (!PDFHelper.INSTANCE.isCalibrated) {
				finish();
			}
		}
		// Dots stay blocked for one more second after calibration ends.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				isCalibrationOn = false;

			}
		}, 1000);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		NLog.d("MainView onActivityResult requestCode=" + requestCode + ",resultCode=" + resultCode);
		// Answer from the screen-capture consent screen.
		if (requestCode == REQUEST_RECORDING) {
			// On refusal the toolbar is restored, the prepared recorder is reset, and no recording
			// starts.
			if (resultCode != RESULT_OK) {
				button_recording.setEnabled(true);
				if (isBackgroundDark) {
					button_recording.setBackgroundResource(R.drawable.btn_b_record);
				} else {
					button_recording.setBackgroundResource(R.drawable.btn_m_record);
				}

				button_title.setVisibility(View.VISIBLE);
				button_export.setVisibility(View.VISIBLE);
				button_pause_resume.setVisibility(View.GONE);
				isReadying = false;

				mMediaRecorder.reset();

				stopScreenSharing();

				return;
			}
			// The callback is registered before the virtual display is made so a stop of the
			// projection is always reported.
			mMediaProjectionCallback = new MediaProjectionCallback();
			mMediaProjection = mProjectionManager.getMediaProjection(resultCode, data);
			mMediaProjection.registerCallback(mMediaProjectionCallback, null);
			mVirtualDisplay = createVirtualDisplay();
			// Same 3, 2, 1, GO countdown as shareScreen, except that the last step always starts
			// the recorder and enables the button again.
			Animation countdownAnimation = AnimationUtils.loadAnimation(MainViewActivity.this, R.anim.scale_ani);
			countdownAnimation.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					NLog.d("setAnimationListener onAnimationStart");
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					NLog.d("setAnimationListener onAnimationEnd startAniCount=" + startAniCount);
					startAniCount++;

					if (startAniCount == 1) {
						Animation nextAnimation = AnimationUtils.loadAnimation(MainViewActivity.this, R.anim.scale_ani);
						nextAnimation.setAnimationListener(this);
						record_ani_text.setText("2");
						record_ani_text.startAnimation(nextAnimation);
					} else if (startAniCount == 2) {
						Animation nextAnimation = AnimationUtils.loadAnimation(MainViewActivity.this, R.anim.scale_ani);
						nextAnimation.setAnimationListener(this);
						record_ani_text.setText("1");
						record_ani_text.startAnimation(nextAnimation);
					} else if (startAniCount == 3) {
						Animation nextAnimation = AnimationUtils.loadAnimation(MainViewActivity.this, R.anim.none);
						nextAnimation.setAnimationListener(this);
						nextAnimation.setDuration(1000);
						nextAnimation.setStartOffset(100);
						record_ani_text.setText("GO");
						record_ani_text.startAnimation(nextAnimation);
					} else {
						showTitleLayout(true);
						startAniCount = 0;
						record_ani_layout.setVisibility(View.GONE);
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								mMediaRecorder.start();

								button_recording.setEnabled(true);
								if (isBackgroundDark) {
									button_recording.setBackgroundResource(R.drawable.btn_b_finish);
								} else {
									button_recording.setBackgroundResource(R.drawable.btn_m_finish);
								}

								button_title.setVisibility(View.GONE);
								button_export.setVisibility(View.GONE);
								if (PrefHelper.getInstance(MainViewActivity.this).isPauseOn()) {
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
										button_pause_resume.setVisibility(View.VISIBLE);
										if (isBackgroundDark) {
											button_pause_resume.setBackgroundResource(R.drawable.btn_b_pause);
										} else {
											button_pause_resume.setBackgroundResource(R.drawable.btn_pause);
										}
									}
								}

								recordStartTime = System.currentTimeMillis();
								isRecording = true;
								isReadying = false;
								NLog.d("onActivityResult onAnimationEnd isRecording true");
							}
						}, 300);
					}
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
					NLog.d("setAnimationListener onAnimationRepeat=" + animation.getRepeatCount());
				}
			});
			record_ani_text.setText("3");
			record_ani_layout.setVisibility(View.VISIBLE);
			record_ani_text.startAnimation(countdownAnimation);
			add_logo.setVisibility(View.GONE);
			if (ui_layout.getVisibility() == View.VISIBLE) {
				Animation fadeOut = AnimationUtils.loadAnimation(MainViewActivity.this, R.anim.fadeout);
				ui_layout.setVisibility(View.INVISIBLE);
				ui_layout.startAnimation(fadeOut);
				if (!isVisibleCamera) {
					bottom_camera_layout.startAnimation(AnimationUtils.loadAnimation(MainViewActivity.this, R.anim.fadeout));
					bottom_camera_layout.setVisibility(View.INVISIBLE);
				}
			}

		} else if (requestCode == REQUEST_BLUETOOTH_ENABLE) {
			// Once Bluetooth is on, the pen connect dialog opens.
			if (resultCode == RESULT_OK) {
				FragmentManager fm = getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();

				PenConnectFragment newFragment = new PenConnectFragment();

				ft.add(newFragment, "connect");
				ft.addToBackStack(null);
				ft.commitAllowingStateLoss();
			}
		} else if (requestCode == REQUEST_GOOGLE_PLAY_SERVICES) {
			// Retries the upload flow once Play Services have been fixed.
			if (resultCode != RESULT_OK) {
				CommonUtils.showToast(this, "This app requires Google Play Services. Please install " + "Google Play Services on your device and relaunch this app.");
			} else {
				getResultsFromApi();
			}
		} else if (requestCode == REQUEST_SHARE) {
			// The share target has returned; onResume will hide the keyboard once more.
			isPDFShareResult = true;
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(edit_title.getWindowToken(), 0);
		} else if (requestCode == REQUEST_CODE_GALLERY) {
			// The picked image is shown on the logo mark; only the first Uri is used.
			if (resultCode == RESULT_OK) {
				Uri selectedImage = data.getData();
				if (selectedImage == null) {
					return;
				}

				isLogoOn = true;
				logo_mark.setImageURI(selectedImage);

			}
		} else if (requestCode == REQUEST_CODE_GALLERY_FOR_BACK) {
			// The picked image's file path is read from the media store, decoded, copied to
			// internal storage as camera.jpg, and then broadcast as the new background. Any
			// missing cursor, path or bitmap ends the handling quietly.
			if (resultCode == RESULT_OK) {
				Uri selectedImage = data.getData();
				if (selectedImage == null) {
					return;
				}

				NLog.d("selected uri: " + selectedImage);
				String[] filePathColumn = { MediaStore.Images.Media.DATA };

				Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
				if (cursor == null || !cursor.moveToFirst()) {
					if (cursor != null) {
						cursor.close();
					}
					return;
				}
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				String filePath = cursor.getString(columnIndex);
				cursor.close();

				if (filePath == null || filePath.isEmpty()) {
					return;
				}
				Bitmap selectedBitmap = BitmapFactory.decodeFile(filePath);
				if (selectedBitmap == null) {
					return;
				}
				FileUtils.copyFileInternalStorage(getBaseContext(), selectedBitmap, "camera.jpg");
				// The bitmap is recycled right after the copy since nothing else holds it.
				selectedBitmap.recycle();
				NLog.d("selected back image: " + filePath);
				sendBroadcast(new Intent("kr.dravevel.papertube.broadcast.action.background_image_change"));
			}
		} else if (requestCode == REQUEST_CAMERA_SCREEN_SHOT) {
			// The camera activity has already stored its image, so only the change broadcast is
			// needed.
			sendBroadcast(new Intent("kr.dravevel.papertube.broadcast.action.background_image_change"));

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The upload flow carries on only when the accounts permission is granted.
		if (requestCode == REQUEST_PERMISSION_GET_ACCOUNTS) {
			for (int index = 0; index < permissions.length; index++) {
				String permission = permissions[index];
				int grantResult = grantResults[index];
				if (permission.equals((Manifest.permission.GET_ACCOUNTS))) {
					if (grantResult == PackageManager.PERMISSION_GRANTED) {
						getResultsFromApi();
					} else {
						Toast.makeText(this, "Should have accounts permission to run", Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	private void getResultsFromApi() {
		// Checks Play Services, then connectivity, then opens the upload dialog with the
		// credential and the last recording's path.
		if (!isGooglePlayServicesAvailable()) {
			acquireGooglePlayServices();
		} else if (!isDeviceOnline()) {
			CommonUtils.showToast(this, "No network connection available.");
		} else {

			UploadSettingDialogFragment uploadFragment = new UploadSettingDialogFragment();
			Bundle bundle = new Bundle();
			bundle.putString("key_paper_type", modeNoteType == MODE_BLANK_NOTE ? "blank_note" : modeNoteType == MODE_PLATE_NOTE ? "plate_note" : PDFHelper.INSTANCE.getSelectPDF().getName());
			uploadFragment.setArguments(bundle);
			uploadFragment.setCredential(mCredential);
			uploadFragment.setFilePath(mOutputFilePath);
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(uploadFragment, "upload");
			ft.addToBackStack(null);
			ft.commitAllowingStateLoss();
		}
	}

	private boolean isDeviceOnline() {
		// Online means an active network that reports itself connected.
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		return (networkInfo != null && networkInfo.isConnected());
	}

	private boolean isGooglePlayServicesAvailable() {
		GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
		final int connectionStatusCode = apiAvailability.isGooglePlayServicesAvailable(this);
		return connectionStatusCode == ConnectionResult.SUCCESS;
	}

	private void acquireGooglePlayServices() {
		GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
		final int connectionStatusCode = apiAvailability.isGooglePlayServicesAvailable(this);
		// Only errors the user can resolve get the system dialog; its result returns as
		// REQUEST_GOOGLE_PLAY_SERVICES.
		if (apiAvailability.isUserResolvableError(connectionStatusCode)) {
			showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode);
		}
	}

	void showGooglePlayServicesAvailabilityErrorDialog(final int connectionStatusCode) {
		GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
		Dialog dialog = apiAvailability.getErrorDialog(this, connectionStatusCode, REQUEST_GOOGLE_PLAY_SERVICES);
		dialog.show();
	}

	/**
	 * Pages come from PDFHelper's calibration data list, with one ViewFragment per entry.
	 */
	private class MainViewFragmentAdapter extends FixedFragmentStatePagerAdapter {
		public MainViewFragmentAdapter(FragmentManager fm) {
			super(fm);
		}

		public ViewFragment getFragment(int position) {
			// The position must be a valid index into the calibration data list.
			CaliData caliData = PDFHelper.INSTANCE.getCaliDataList().get(position);
			ViewFragment fragment = ViewFragment.newInstance(position);
			NLog.d("MainViewFragmentAdapter getFragment position=" + position);
			if (fragment == null) {
				Log.e("MainViewFragmentAdapter", "adapter getFragment return null");
			}
			return fragment;
		}

		@Override
		public Fragment getItem(int position) {
			return getFragment(position);
		}

		@Override
		public int getCount() {
			// Page count always follows the current size of the calibration data list.
			return PDFHelper.INSTANCE.getCaliDataList().size();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			NLog.d("MainViewFragmentAdapter destroyItem");
			// Removed pages release their resources; an object of another type is only logged.
			super.destroyItem(container, position, object);
			try {
				ViewFragment fragment = (ViewFragment) object;
				fragment.clearResources();
			} catch (ClassCastException e) {
				e.printStackTrace();
			}
		}

		@Override
		public Parcelable saveState() {
			return super.saveState();
		}

		@Override
		public int getItemPosition(Object object) {
			// Returning POSITION_NONE makes notifyDataSetChanged rebuild every page rather than
			// reuse existing fragments.
			return POSITION_NONE;
		}
	}

}
