/*
 * A horizontal slider view for choosing pen thickness: it draws a track filled with an HSV color
 * and a knob whose position is a fraction from 0 to 1 of the track length. setThickness turns an
 * absolute thickness into that fraction according to the pen type, and touch handling turns a
 * touch x back into a thickness that is reported to the listener. onSizeChanged must run before
 * onDraw or onTouchEvent, because it creates srcRect and dstRect and scales the track bitmaps to
 * the view width. setColor and setColorBrightness change only the track fill color.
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

public class ThicknessValueSlider extends View {

	static final int LAYOUT_HIGHT_DP = 22;
	static final int SLIDER_RIGHT_IMG_WIDTH_DP = 5;
	static final int SLIDER_CENTER_IMG_WIDTH_DP = 32;
	static final int SLIDER_LEFT_IMG_WIDTH_DP = 5;
	static final int SLIDER_IMG_HEIGHT_DP = 8;
	static final int CONTROL_IMG_DP = 22;
	static final float HIGHT_PADDING_DP = 7.5F;

	/**
	 * The color starts as white (hue 0, saturation 0, value 1); setColor replaces all three parts,
	 * while setColorBrightness replaces only the value.
	 */
	float[] colorHsv = new float[] { 0.0f, 0.0f, 1.0f };
	
	private int sliderLayoutWidth = 0;
	private Bitmap controlBitmap;
	private Bitmap sliderLeftBitmap;
	private Bitmap sliderRightBitmap;
	private Bitmap sliderCenterBitmap;

	protected final Paint mSliderPaint = new Paint();
	private int[] pixels;
	private Rect srcRect, dstRect;
	/**
	 * This is the knob position as a fraction of srcRect's width, from 0 to 1.
	 */
	private float thicknessValue = 0;
	private HSVColorPickerDialogFragment.OnThicknessChangeListener listener;
	
	private int penType = 0;
	private int penColor = 0xFF191919;
	/**
	 * This holds the thickness with its per-type starting offset removed, on the same scale
	 * setThickness and onTouchEvent use for comparison.
	 */
	private float penThickness = 1;

	public ThicknessValueSlider(Context context) {
		super(context);
		init();
	}

	public ThicknessValueSlider(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	public ThicknessValueSlider(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		int btnSize = CommonUtils.dpToPixel(getContext(), CONTROL_IMG_DP);
		controlBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.btn_page_color_control);
		sliderLeftBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_colorpicker_valuebar_l);

		sliderRightBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_colorpicker_valuebar_r);
		sliderCenterBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_colorpicker_valuebar_c);
		
		controlBitmap = Bitmap.createScaledBitmap(controlBitmap, btnSize, btnSize, false);
		
		mSliderPaint.setColor(0xFFFFFFFF);
		mSliderPaint.setStrokeCap(Paint.Cap.SQUARE);
		mSliderPaint.setStyle(Paint.Style.FILL);
		mSliderPaint.setAntiAlias(true);
	}
	
	public void setListener(HSVColorPickerDialogFragment.OnThicknessChangeListener listener){
		this.listener = listener;
	}
	
	/*
	 * 펜 타입설정
	 * type : 0 (0~7), 1 (0~14), 그 외 (0~55)
	 * */ 
	public void setThickness(float value, int type) {
		// Each branch subtracts the type's starting offset and divides by that type's range. For
		// example, a value of 4.5 with type 0 gives penThickness 3.5 and thicknessValue 3.5 / 7 =
		// 0.5.
		penType = type;
		if (type == 0) {
			penThickness = value - 1;
			if(penThickness == 0){
				thicknessValue = 0;
			}else{
				thicknessValue = (value - 1) / 7f;
			}
		} else if (type == 1) {
			penThickness = value - 1;
			if(penThickness == 0){
				thicknessValue = 0;
			}else{
				thicknessValue = (value - 1) / 14f;
			}
		} else {
			penThickness = value - 5;
			if(penThickness == 0){
				thicknessValue = 0;
			}else{
				thicknessValue = (value - 5) / 55f ;
			}
		}
	}

	public void setColor(int color) {
		Color.colorToHSV(color, colorHsv);
		
		NLog.d("ThicknessValueSlider setColor="+Integer.toHexString(color));
		
		invalidate();
	}
	
	public void setColorBrightness(float brightness) {
		colorHsv[2] = brightness;

		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {

		int btnWidth = CommonUtils.dpToPixel(getContext(), CONTROL_IMG_DP);
		int leftIndent = CommonUtils.dpToPixel(getContext(), HIGHT_PADDING_DP - 1);
		mSliderPaint.setColor(Color.HSVToColor(colorHsv));
		
		// The color rectangle is drawn first so that the three track bitmaps drawn after it sit on
		// top of it.
		canvas.drawRect(dstRect, mSliderPaint);
		canvas.drawBitmap(sliderLeftBitmap, btnWidth / 2, leftIndent, null);
		canvas.drawBitmap(sliderCenterBitmap, btnWidth / 2 + CommonUtils.dpToPixel(getContext(), SLIDER_LEFT_IMG_WIDTH_DP), leftIndent, null);
		canvas.drawBitmap(sliderRightBitmap, sliderLayoutWidth - btnWidth / 2 - CommonUtils.dpToPixel(getContext(), SLIDER_RIGHT_IMG_WIDTH_DP), leftIndent, null);
		
		// The knob bitmap is btnWidth wide and the track starts at btnWidth / 2, so drawing its
		// left edge at fraction × width puts its center exactly on the track position.
		int leftPosition = (int) (srcRect.width() * thicknessValue);
		int topIndent = CommonUtils.dpToPixel(getContext(), 0f);
		canvas.drawBitmap(controlBitmap, leftPosition, topIndent, null);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		this.sliderLayoutWidth = w;
		
		int indent = CommonUtils.dpToPixel(getContext(), HIGHT_PADDING_DP);
		int btnWidth = (CommonUtils.dpToPixel(getContext(), CONTROL_IMG_DP));

		// This rectangle is one pixel tall and is used only for its width, which is the track
		// length w − btnWidth.
		srcRect = new Rect(0 + (btnWidth / 2), indent, w - (btnWidth / 2), indent + 1);
		dstRect = new Rect(0 + (btnWidth / 2), indent - 2, w - (btnWidth / 2), h - indent - 2);
		
		sliderLeftBitmap = Bitmap.createScaledBitmap(sliderLeftBitmap, CommonUtils.dpToPixel(getContext(), SLIDER_LEFT_IMG_WIDTH_DP), CommonUtils.dpToPixel(getContext(), SLIDER_IMG_HEIGHT_DP), false);
		// The center piece fills the space between the two end caps. It uses one dp less than each
		// cap's width, so the pieces overlap slightly.
		sliderCenterBitmap = Bitmap.createScaledBitmap(sliderCenterBitmap, sliderLayoutWidth - btnWidth - CommonUtils.dpToPixel(getContext(), SLIDER_LEFT_IMG_WIDTH_DP - 1) - CommonUtils.dpToPixel(getContext(), SLIDER_RIGHT_IMG_WIDTH_DP - 1), CommonUtils.dpToPixel(getContext(), SLIDER_IMG_HEIGHT_DP), false);
		sliderRightBitmap = Bitmap.createScaledBitmap(sliderRightBitmap, CommonUtils.dpToPixel(getContext(), SLIDER_RIGHT_IMG_WIDTH_DP), CommonUtils.dpToPixel(getContext(), SLIDER_IMG_HEIGHT_DP), false);
		pixels = new int[w - btnWidth];
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {

		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_DOWN:
			int btnWidth = CommonUtils.dpToPixel(getContext(), CONTROL_IMG_DP);
			int valueX = (int) event.getX();
			// The x value is clamped to the track and then shifted to start at 0. For example,
			// with btnWidth 44 and a track width of 200, x = 10 becomes 0 and x = 300 becomes 199.
			valueX = Math.max(btnWidth/2, Math.min(btnWidth/2 + srcRect.width() - 1, valueX)) - btnWidth/2;
			float value = valueX / (float)srcRect.width();
			// Clamping caps the fraction at (width − 1) / width, for example 199 / 200 = 0.995, so
			// values close to the end snap to 1.
			if(value > 0.99f){
				value = 1f;
			}
			
			// Moves that land on the same fraction end here without redrawing or notifying the
			// listener.
			if(value == thicknessValue){
				return true;
			}
			thicknessValue = value;
			float currentThickness;
			int pow = 10;
			if(penType == GlobalValue.STROKE_TYPE_NORMAL){
				currentThickness = thicknessValue  * 7;
			}else if(penType == GlobalValue.STROKE_TYPE_HIGHLIGHT){
				currentThickness = thicknessValue  * 14;
			}else{
				currentThickness = thicknessValue  * 55;
			}
			// Truncates to one decimal place: 0.43 × 7 = 3.01 becomes 30, which becomes 3.0.
			currentThickness = (int)(currentThickness * pow);
			currentThickness /= pow;
			
			if (listener != null) {
				// The listener hears only about actual changes. It receives the thickness with the
				// offset added back: 5 for the eraser type and 1 for the others.
				if(currentThickness != penThickness){
					penThickness = currentThickness;
					if(penType == GlobalValue.STROKE_TYPE_ERASER){  //펜 타입 2는 값이 5부터 시작
						listener.thicknessChanged(5 + currentThickness);
					}else{
						listener.thicknessChanged(1 + currentThickness);
					}
				}
			}
			NLog.d("onTouchEvent value="+thicknessValue);
			invalidate();

			return true;

		default:
			break;
		}
		return super.onTouchEvent(event);
	}

}
