package kr.dravevel.papertube.util;

import android.graphics.Bitmap;
import android.util.Log;

/**
 * Single instance. Each converter only reads the source and returns a new ARGB_8888 bitmap of the
 * same size.
 */
public enum BitmapConverter {
	INSTANCE;

	
	final String TAG = "BitmapConverter";


	/**
	 * Class sole constructor.
	 */
	private BitmapConverter() {
	}


	public Bitmap convertBlueBitmap(Bitmap source) {
		return applyFilter(source, Filter.A3);
	} // end convertBlueBitmap.



	/**
	 * Convert bitmap image color.
	 * 
	 * @param source
	 *            : A bitmap that will be converted color.
	 * @param filter
	 *            : A filter to convert color.
	 * @return : The converted bitmap.
	 */
	private Bitmap applyFilter(Bitmap source, Filter filter) {
		int bitmapWidth = source.getWidth();
		int bitmapHeight = source.getHeight();
		int scanWidth = source.getWidth();

		Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);

		int[] pixelArray = new int[bitmapWidth * bitmapHeight];
		// The stride equals the width, so rows sit back to back in the array with no padding.
		source.getPixels(pixelArray, 0, scanWidth, 0, 0, bitmapWidth, bitmapHeight);

		for (int i = 0; i < pixelArray.length; i++) {
			switch (filter) {
				case S1:
					pixelArray[i] = convertRGB_S1(pixelArray[i]); // Use S1 filter to change color.
					break;
				case A1:
					pixelArray[i] = convertRGB_A1(pixelArray[i]);
					break;
				case A2:
					pixelArray[i] = convertRGB_A2(pixelArray[i]);
					break;
				case A3:
					pixelArray[i] = convertRGB_A3(pixelArray[i]);
					break;
				default: break;
			}
		}

		bitmap.setPixels(pixelArray, 0, scanWidth, 0, 0, bitmapWidth, bitmapHeight);
		return bitmap;
	} // end applyFilter.

	
	private void printHex(int color) {
		Log.d(TAG, Integer.toHexString(color));
	} // end printHex
	

	
	/**
	 * Test image of 1000 × 1400 pixels in four bands of 350 rows: a grey ramp, then full red, full
	 * green and full blue. In each band the other channels ramp from 0 to 249 across each row.
	 */
	private Bitmap colorMap() {
		Bitmap bf = Bitmap.createBitmap(1000, 1400, Bitmap.Config.ARGB_8888);
		int[] data = new int[1000 * 1400];
		
		Log.d(TAG, "Pixcel value: " + data[0]);

		for(int i=0; i<data.length; i++) {
			int temp = ((i%1000))/4;

			if(i < 0.25 * data.length) 
				data[i] = 0xFF000000 | temp << 16 | temp << 8 | temp;
			else if(i < 0.5 * data.length) 
				data[i] = 0xFFFF0000 | temp << 8 | temp;
			else if(i < 0.75 * data.length) 
				data[i] = 0xFF008000 | 0x0000FF00 | temp << 16 | temp;
			else 
				data[i] = 0xFF0000FF | temp << 16 | temp << 8;

		}
		bf.setPixels(data, 0, 1000, 0, 0, 1000, 1400);
		
		return bf;
	} // end colorMap.
	
	
	private void colorTest() {
		// Input RGB pixel data. Alpha always exists 0xff.
		int[] test = {0xff_FF_00_00, 0xff_00_FF_00, 0xff_00_00_FF, 0xff_FF_FF_00, 0xff_00_FF_FF}; // red, green, blue, yellow, cyan

		for(int i=0; i<test.length; i++) {
			int color = test[i];
			Log.d(TAG, "color Change");
			printHex(color);
			color = convertRGB_A1(color);
			printHex(color);
		}
	} // end colorTest.
	
	
	
	/**
	 * Only pixels with alpha 0 become opaque white; partly transparent pixels keep their value.
	 */
	private Bitmap removeAlpha(Bitmap source) {
		int bitmapWidth = source.getWidth();
		int bitmapHeight = source.getHeight();
		int scanWidth = source.getWidth();

		Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);

		int[] pixelArray = new int[bitmapWidth * bitmapHeight];
		source.getPixels(pixelArray, 0, scanWidth, 0, 0, bitmapWidth, bitmapHeight);

		for (int i = 0; i < pixelArray.length; i++) {
			int alpha = (pixelArray[i] >> 24) & 0xFF;
			if( alpha == 0 ) {
				pixelArray[i] = 0xffffffff;
			}
		}

		bitmap.setPixels(pixelArray, 0, scanWidth, 0, 0, bitmapWidth, bitmapHeight);
		return bitmap;
	}


	/**
	 * Conversion type A.
	 * 
	 * @param rgb
	 *            : Input color value.
	 * @return :
	 */
	private int convertRGB_A1(int rgb) {
		int alpha = rgb >> 24 & (0xff);
		int red = rgb >> 16 & (0xff);
		int green = rgb >> 8 & (0xff);
		int blue = rgb >> 0 & (0xff);

		// The three weights sum to 1, so the result stays in 0..255. Example: pure red gives (int)
		// 54.2 = 54, so the output is 0xFF36FF36.
		int temp = (int) ( 0.2126f * red + 0.7152f * green + 0.0722f * blue );
		// green channel is always saturated
		return (alpha == 0) ? 0xffffffff : (alpha << 24 & 0xff000000)
		| (temp << 16 & 0x00ff0000) | 0x0000ff00 | (temp << 0 & 0x000000ff);
	}	


	/**
	 * Conversion type B(Blue).
	 * 
	 * @param rgb
	 *            : Input color value.
	 * @return :
	 */
	private int convertRGB_A3(int rgb) {
		final float val = 111.0f;

		// shift out desired value
		int alpha = rgb >> 24 & (0xff);
		int red = rgb >> 16 & (0xff);
		int green = rgb >> 8 & (0xff);
		int blue = rgb >> 0 & (0xff);

		// Weighted luminance of the RGB values
		float temp = 0.2126f * red + 0.7152f * green + 0.0722f * blue;
		// Luminance is squeezed into 111..238. Black gives 111 and white gives 238, so no pixel
		// stays dark.
		temp /= 2;
		temp += val;

		int br = (int) temp; 

		// Ties go to the else branch, and a dominant channel within 10 of blue yields the blue
		// tint. Example: grey 128 gives br = 64 + 111 = 175, so the result is (175,175,255).
		if (red < green) { 
			if (green > blue + 10) {
				red = br;
				blue = br;
				green = 255;
			} else {
				red = br;
				green = br;
				blue = 255;
			}
		} else {		
			if (red > blue + 10) {
				green = br;
				blue = br;
				red = 255;
			} else {
				red = br;
				green = br;
				blue = 255;
			}
		}

		return (alpha == 0) ? 0xffffffff : (alpha << 24 & 0xff000000) | (red << 16 & 0x00ff0000)
		| (green << 8 & 0x00_00_ff_00) | (blue & 0x000000ff);
	}	

	

	/**
	 * Conversion type C(Green + cmyk).
	 *
	 * @param rgb
	 *            : Input color value.
	 * @return :
	 */
	private int convertRGB_S1(int rgb) {
		final float threshold = 0.0f;
		final float extreme_threshold = 1.0f;

		// shift out desired value
		int alpha = (rgb >> 24) & (0xff);
		int r = (rgb >> 16) & (0xff);
		int g = (rgb >> 8) & (0xff);
		int b = (rgb >> 0) & (0xff);

		int red = r;
		int green = g;
		int blue = b;

		// k is the minimum of c, m and y, that is 1 − max(r,g,b)/255. It is 1 only for pure black
		// and 0 when any channel is 255; k = 0 leaves the pixel unchanged.
		float c = 1 - r / 255f;
		float m = 1 - g / 255f;
		float y = 1 - b / 255f;

		// conversion to 0~1.0
		float k = c < 1 ? c : 1;
		k = m < k ? m : k;
		k = y < k ? y : k;


		// y = k == 1; r,g,b : 50,50,200 (darkblue)
		if( k >= extreme_threshold ) {
			red = 50;
			green = 50;
			blue = 200;
		} 
		else if( k > threshold )// y = k > 0;
		{
			float temp = 0.2126f * r + 0.7152f * g + 0.0722f * b;
			if( temp >= 204 ) {
				red = 255;
				green = 255;
				blue = 255;
			}
			else if ( temp <= 100.0f ) {
				red = (int) temp; // convert to gray scale
				blue = 200;
				green = red;
			}
			else if( blue == green && green == red || k > 0.1f ) {
				// && binds before ||. Greys, or any pixel whose brightest channel is under about
				// 229 (k > 0.1), become (lum, lum, 255), and the rest keep their colour.
				red = (int) temp; // convert to gray scale
				blue = 0xff;
				green = red;
			} 
		}

		return (alpha == 0) ? 0xffffffff : (alpha << 24 & 0xff000000)
		| (red << 16 & 0x00ff0000) | (green << 8 & 0xff00) | (blue & 0x000000ff);
	}

	/**
	 * Every routine maps alpha 0 to opaque white and keeps any other alpha.
	 */
	enum Filter {
		S1, A1, A2, A3
	}

	int convertRGB_A2(int rgb) {
		final float val = 0.27f;

		int alpha = rgb >> 24 & (0xff);
		// 0.27 × 255 truncates to 68, and 68 + 187 = 255, so each channel lands in 187..255 and
		// never overflows its byte. Example: 128 gives 34 + 187 = 221.
		int red = (int) (val * ((rgb >> 16 & (0xff))));
		int green = (int) (val * ((rgb >> 8 & (0xff))));
		int blue = (int) (val * ((rgb >> 0 & (0xff))));

		red += 187;
		green += 187;
		blue += 187;
		
		// add the alpha value in most left bits
		return (alpha == 0) ? 0xffffffff : (alpha << 24 & 0xff000000)
		| (red << 16 & 0x00ff0000) | (green << 8 & 0xff00) | (blue << 0 & 0x000000ff);
	}
}
