/*
 * Draws a horizontal brightness slider and turns touches on it into a color that is passed to a
 * listener. The view fills a bar with the current hue and saturation at the current brightness,
 * lays three bar images over it, and places a knob whose x position is proportional to brightness.
 * A touch down or move maps x to a value in (0, 1), writes it into the shared colorHsv array,
 * reports the new color and redraws. setColor and setColorBrightness change the same array from
 * outside. onSizeChanged must run before onDraw or onTouchEvent, because it creates the rectangles
 * both of them read.
 */
package kr.dravevel.papertube.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import kr.dravevel.papertube.R;
import kr.dravevel.papertube.renderer.GlobalValue;
import kr.dravevel.papertube.util.CommonUtils;
import kr.dravevel.sdk.util.NLog;

/**
 *
 * 슬라이더를 구성한다.
 *
 */
public class HSVValueSlider extends View {

	/**
	 * Reused for the filled bar; its color is reset from colorHsv on every draw.
	 */
	protected final Paint mSliderPaint = new Paint();
	static final int SLIDER_LEFT_IMG_WIDTH_DP = 5;
	static final int SLIDER_RIGHT_IMG_WIDTH_DP = 5;
	static final int SLIDER_CENTER_IMG_WIDTH_DP = 32;
	static final int SLIDER_IMG_HEIGHT_DP = 8;
	static final int CONTROL_IMG_DP = 22;
	static final int LAYOUT_HIGHT_DP = 22;
	static final float HIGHT_PADDING_DP = 7.5f;

	/**
	 * The bar bitmaps are decoded in init and replaced by rescaled copies in onSizeChanged, so
	 * each resize scales the current copy.
	 */
	private Bitmap sliderLeftBitmap;
	private Bitmap sliderCenterBitmap;
	private Bitmap sliderRightBitmap;
	private Bitmap controlBitmap;
	/**
	 * One pixel tall and as wide as the track between two half-knob margins; its width is the
	 * divisor that maps touch x to brightness.
	 */
	private Rect srcRect;
	private Rect dstRect;
	private int sliderLayoutWidth = 0;
	private int penColor = 0xFF191919;
	private HSVColorPickerDialogFragment.OnColorChangeListener listener;
	private int penType = 0;
	private int[] pixels;
	/**
	 * Hue, saturation and value shared by every method here; only index 2 is changed by the slider
	 * itself.
	 */
	float[] colorHsv = { 0f, 0f, 1.0f };

	public HSVValueSlider(Context context) {
		super(context);
		init();
	}

	public HSVValueSlider(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public HSVValueSlider(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {

		int btnContainerSize = CommonUtils.dpToPixel(getContext(), CONTROL_IMG_DP);

		controlBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.btn_page_color_control);
		sliderLeftBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_colorpicker_valuebar_l);
		sliderRightBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_colorpicker_valuebar_r);
		sliderCenterBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_colorpicker_valuebar_c);

		// Only the knob is scaled here; the bar images are scaled in onSizeChanged, because the
		// center piece depends on the view width.
		controlBitmap = Bitmap.createScaledBitmap(controlBitmap, btnContainerSize, btnContainerSize, false);

		mSliderPaint.setColor(Color.WHITE);
		mSliderPaint.setStrokeCap(Paint.Cap.SQUARE);
		mSliderPaint.setStyle(Paint.Style.FILL);
		mSliderPaint.setAntiAlias(true);

	}

	public void setListener(HSVColorPickerDialogFragment.OnColorChangeListener listener) {
		this.listener = listener;
	}

	public void setColor(int color) {
		// Replaces all three components, so the incoming color's own brightness moves the knob.
		Color.colorToHSV(color, colorHsv);
		NLog.d("HSVValueSlider setColor=" + Integer.toHexString(color));
		invalidate();

	}

	public void setColorBrightness(float brightness) {
		colorHsv[2] = brightness;

		invalidate();
	}

	public void setPenType(int penType) {
		this.penType = penType;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		int btnContainerSize = CommonUtils.dpToPixel(getContext(), CONTROL_IMG_DP);
		int sliderPaddingHeight = CommonUtils.dpToPixel(getContext(), 6.5f);

		// The fill shows the full current color, including the brightness the knob selects.
		mSliderPaint.setColor(Color.HSVToColor(colorHsv));
		canvas.drawRect(dstRect, mSliderPaint);
		canvas.drawBitmap(sliderLeftBitmap, 0 + btnContainerSize / 2, 0 + sliderPaddingHeight, null);
		canvas.drawBitmap(sliderCenterBitmap, 0 + btnContainerSize / 2 + CommonUtils.dpToPixel(getContext(), SLIDER_LEFT_IMG_WIDTH_DP), 0 + sliderPaddingHeight, null);
		canvas.drawBitmap(sliderRightBitmap, sliderLayoutWidth - btnContainerSize / 2 - CommonUtils.dpToPixel(getContext(), SLIDER_RIGHT_IMG_WIDTH_DP), 0 + sliderPaddingHeight, null);

		int width = srcRect.width();
		// The knob's left edge sits at width × value, so its center lands at the track start plus
		// that amount; with a 300 px track and value 0.5, controlX is 150.
		int controlX = (int) (width * colorHsv[2]);

		canvas.drawBitmap(controlBitmap, controlX, CommonUtils.dpToPixel(getContext(), 0), null);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		sliderLayoutWidth = w;
		int sliderPaddingHeight = CommonUtils.dpToPixel(getContext(), HIGHT_PADDING_DP);
		int controlHeight = CommonUtils.dpToPixel(getContext(), CONTROL_IMG_DP);
		// Both rectangles start and end half a knob in from the view edges, so the knob center can
		// reach either end of the track.
		srcRect = new Rect(0 + controlHeight / 2, sliderPaddingHeight, w - controlHeight / 2, sliderPaddingHeight + 1);
		dstRect = new Rect(0 + controlHeight / 2, sliderPaddingHeight - 2, w - controlHeight / 2, h - sliderPaddingHeight - 2);

		// 비트맵 사이즈 지정
		sliderLeftBitmap = Bitmap.createScaledBitmap(sliderLeftBitmap, CommonUtils.dpToPixel(getContext(), SLIDER_LEFT_IMG_WIDTH_DP), CommonUtils.dpToPixel(getContext(), SLIDER_IMG_HEIGHT_DP), false);
		// The center piece spans the view width minus one knob size and 8 dp, leaving room for the
		// end caps.
		sliderCenterBitmap = Bitmap.createScaledBitmap(sliderCenterBitmap, sliderLayoutWidth - controlHeight - CommonUtils.dpToPixel(getContext(), 4) - CommonUtils.dpToPixel(getContext(), 4), CommonUtils.dpToPixel(getContext(), SLIDER_IMG_HEIGHT_DP),
				false);
		sliderRightBitmap = Bitmap.createScaledBitmap(sliderRightBitmap, CommonUtils.dpToPixel(getContext(), SLIDER_RIGHT_IMG_WIDTH_DP), CommonUtils.dpToPixel(getContext(), SLIDER_IMG_HEIGHT_DP), false);

		pixels = new int[w - controlHeight];
	}

	@Override
	public boolean onTouchEvent(MotionEvent evt) {
		int action = evt.getActionMasked();
		// Other actions get the default handling; returning true for ACTION_DOWN is what keeps the
		// ACTION_MOVE events coming.
		if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE) {
			return super.onTouchEvent(evt);
		}

		int controlSize = CommonUtils.dpToPixel(getContext(), CONTROL_IMG_DP);
		float progress;

		int x = (int) evt.getX();

		// x is clamped to [half, half + width − 1]; with a 66 px knob and a 334 px track, x = 400
		// becomes 366, which gives progress 333/334, just below 1.
		x = Math.min(srcRect.width() - 1 + (controlSize / 2), x);
		x = Math.max(0 + (controlSize / 2), x);

		progress = (float) (x - (controlSize / 2)) / (float) srcRect.width();

		if (progress == 0) { // 0일때는 흑백이므로 예외적으로 0.01을 넣어준다.
			progress = 0.01f;
		}
		// The listener is called only when the value really changes, so repeated moves at the same
		// x send nothing.
		if (colorHsv[2] != progress) {
			colorHsv[2] = progress;
			if (listener != null) {
				if (penType == GlobalValue.STROKE_TYPE_NORMAL) {
					listener.colorChanged(Color.HSVToColor(colorHsv));
				} else { // 하이라이트 모드. 투명도를 주어서 반환한다.
					// HSVToColor returns an opaque color, so this mask keeps the RGB bits and sets
					// the alpha to 0x40.
					listener.colorChanged(Color.HSVToColor(colorHsv) & 0x40FFFFFF);
				}
			}
			invalidate();
		}

		return true;
	}
}
