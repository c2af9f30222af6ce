/*
 * Singleton holding the current pen settings (type, thickness, colour, alpha), two debug paints
 * and lookup tables that map pen force 0–255 to pressure factors. The static
 * initPressureRecalculatorFactors, also run by the private constructor, fills four 256-entry
 * tables. It points both active tables at the F110 strong table, which is shaped by lineProfile.
 * setPressureFactor later switches the normal factor to the linear F110 table. The static getters
 * need one of these to have run first, because the active tables start null.
 */
package kr.dravevel.papertube.renderer;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;

public class GlobalValue {
	
	// Drawing spec
	public static final int MAX_STROKE_POINTS = 1024;
	public static final int STROKE_TYPE_NORMAL = 0;
	public static final int STROKE_TYPE_HIGHLIGHT = 1;
	public static final int STROKE_TYPE_ERASER = 2;
	public static final int DEFAULT_COLOR_DARK = 0xff191919;
	public static final int DEFAULT_HIGHLIGHT_COLOR_DARK = 0x400000ff;

	public static final int DEFAULT_COLOR_LIGHT = 0xffffffff;
	public static final int DEFAULT_HIGHLIGHT_COLOR_LIGHT = 0x40ff0000;
	public static final float DEFAULT_NORMAL_THICKNESS = 2.0f;
	public static final float DEFAULT_HIGHLIGHT_THICKNESS = 6.0f;
	public static final float DEFAULT_ERASER_THICKNESS = 15.0f;
	public static final float THICKNESS_MAX_TYPE_NORMAL = 8;
	public static final float THICKNESS_MAX_TYPE_HIGHLIGHT = 15;
	public static final float THICKNESS_MAX_TYPE_ERASER = 60;
	
	public int gPenType = 0;
	public float gPenThickness = DEFAULT_NORMAL_THICKNESS;
	public float gHighlightThickness = DEFAULT_HIGHLIGHT_THICKNESS;
	public float gEraserThickness = DEFAULT_ERASER_THICKNESS;
	public int gColor = DEFAULT_COLOR_LIGHT;
	public int gHighlightColor = DEFAULT_HIGHLIGHT_COLOR_LIGHT;
	public int gPenAlpha = 255;
	
	public Paint mDebugLinePaint = new Paint();
	public Paint mDebugCirclePaint = new Paint();
	
	/**
	 * Selects the F110 strong curve; it is read only while the tables are built, so a change takes
	 * effect after initPressureRecalculatorFactors runs again.
	 */
	public static int lineProfile = 5;

	private GlobalValue() {
		// stroke struct
		
		gPenType = STROKE_TYPE_NORMAL;
		gPenThickness = DEFAULT_NORMAL_THICKNESS;
		// Overrides the light default from the field initializer, so a new instance starts with
		// the dark colour.
		gColor = DEFAULT_COLOR_DARK;
		
		initDrawingFactors();
		
		initPressureRecalculatorFactors();
	}
	
	private static float[] mPressureFactor;
	private static float[] mPressureFactor_F100e = new float[256];
	private static float[] mPressureFactorStrong_F100e = new float[256];
	private static float[] mPressureFactor_F110 = new float[256];
	private static float[] mPressureFactorStrong_F110 = new float[256];
	
	/**
	 * Makes the normal factor the identity table (factor equals force) and the strong factor the
	 * F110 curve.
	 */
	public void setPressureFactor() {
		mPressureFactor = mPressureFactor_F110;
		mPressureFactorStrong = mPressureFactorStrong_F110;
	}
	
	
	/**
	 * The force must be 0–255; any other value throws ArrayIndexOutOfBoundsException.
	 */
	public static float getPressureFactor(int force) {
		return mPressureFactor[force];
	}
	
	private static float[] mPressureFactorStrong;
	public static float getPressureFactorStrong(int force) {
		return mPressureFactorStrong[force];
	}

    public static void initPressureRecalculatorFactors() {
		for(int i = 0; i < 256; i++) {
			// Step table for the F100e factor below. For example, i = 130 falls in the 0.4 band,
			// giving (int)(0.4 × 255) = 102.
			float forceProportion = (i < 60) ? 0.1f : (i < 100) ? 0.2f : (i < 120) ? 0.3f : (i < 140) ? 0.4f : (i < 165) ? 0.5f : (i < 180) ? 0.7f : (i < 190) ? 0.8f : 0.95f;
			// Square-root curve: i = 100 gives 160, and i = 255 gives about 255.5.
			mPressureFactorStrong_F100e[i] = (float)Math.sqrt(i) * 16.0f;
			mPressureFactor_F100e[i] = (int)(forceProportion * 255);

			if (i < 50) {
				mPressureFactorStrong_F110[i] = 30.0f;
			} else {
				// Integer arithmetic: i = 90 gives 180 / 3 = 60.
				mPressureFactorStrong_F110[i] = i * 2 / 3;
			}

			// Each profile below overwrites the value just computed. The default profile 5 gives
			// 30 + i/2, for example 30 at i = 0 and 130 at i = 200.
			if (lineProfile == 1) {
				if (i * 2 > 255) mPressureFactorStrong_F110[i] = 255;
				else
					mPressureFactorStrong_F110[i] = i * 2;
			} else if (lineProfile == 2) {
				if (i < 50) {
					mPressureFactorStrong_F110[i] = 50;
				} else {
					mPressureFactorStrong_F110[i] = i;
				}
			} else if (lineProfile == 3) {
				if (i < 50) {
					mPressureFactorStrong_F110[i] = 25;
				} else {
					mPressureFactorStrong_F110[i] = i / 2;
				}
			} else if (lineProfile == 4) {
				if (i < 50) {
					mPressureFactorStrong_F110[i] = 100;
				} else {
					mPressureFactorStrong_F110[i] = i * 2;
				}
			} else if (lineProfile == 5) {// 얇은 선표현 설정
				mPressureFactorStrong_F110[i] = 30 + (i / 2);
			} else if (lineProfile == 6) {
				mPressureFactorStrong_F110[i] = 30 + (i * 2 / 3);
			}

			mPressureFactor_F110[i] = i;
		}
		// Both active tables share the strong curve until setPressureFactor is called.
		mPressureFactor = mPressureFactorStrong_F110;
		mPressureFactorStrong = mPressureFactorStrong_F110;
    }
    
    private void initDrawingFactors() {

		mDebugLinePaint.setStrokeWidth(0.1f);
		mDebugLinePaint.setColor(Color.BLACK);
		mDebugLinePaint.setAlpha(255);
		mDebugLinePaint.setAntiAlias(true);

		mDebugCirclePaint.setColor(Color.RED);
		mDebugCirclePaint.setStyle(Style.FILL);
		mDebugCirclePaint.setDither(false);
		mDebugCirclePaint.setAntiAlias(true);
		mDebugCirclePaint.setAlpha(110);
	}

	private static GlobalValue instance;

	/**
	 * Synchronized lazy creation, so concurrent first calls still build only one instance.
	 */
	public static synchronized GlobalValue getInstance() {
		if (instance == null) {
			instance = new GlobalValue();
		}
		return instance;
	}
}
