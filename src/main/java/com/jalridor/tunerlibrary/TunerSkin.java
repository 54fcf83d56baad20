package com.jalridor.tunerlibrary;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

/**
 * Base class for tuner skins. It holds the shared paints and the view size, and also acts as the
 * registry of the built-in skins by index.
 */
public abstract class TunerSkin {
	
	protected Paint backgroundPaint;
	protected Paint foregroundPaint;
	protected Paint highlightPaint;
	protected Paint invalidPaint;
	protected int width;
	protected int height;
	protected boolean round = false;
	protected int desiredRefreshRate = 30; //in ms, 0 means do not animate
	protected boolean animationEnabled = false; // the skin specific animation setting

	public TunerSkin() {
		backgroundPaint = new Paint();
		backgroundPaint.setColor(Color.BLACK);
		foregroundPaint = new Paint();
		foregroundPaint.setColor(Color.WHITE);
		foregroundPaint.setAntiAlias(true);
		highlightPaint = new Paint();
		highlightPaint.setColor(Color.RED);
		highlightPaint.setAntiAlias(true);
		invalidPaint = new Paint();
		invalidPaint.setColor(Color.GRAY);
		invalidPaint.setAntiAlias(true);
		
	}

	/**
	 * Drawn with the size last passed to updateWidthAndHeight.
	 */
	public abstract void draw(Canvas c, GuitarTuner tunerView);
	
	/**
	 * Subclasses call this first, so width and height are set before they size their paints.
	 */
	public void updateWidthAndHeight(int width, int height) {
		this.width = width;
		this.height = height;
	}
	
	public void setRound(boolean round) {
		this.round = round;
	}
	
	/**
	 * Configures the desired time period in milliseconds between refresh of the screen.
	 * 
	 * When set to 0 or any negative number, animation is disabled.
	 * 
	 * By default the desired refresh rate is 30ms.
	 * When an animated tuner skin is used, this value should be set to the rate where the animation looks best.
	 * 
	 * @param refreshRateInMs the new refresh rate
	 */
	public void setDesiredRefreshRate(int refreshRateInMs) {
		desiredRefreshRate = refreshRateInMs;
	}
	
	public int getDesiredRefreshRate() {
		return desiredRefreshRate;
	}
	
	/**
	 * Returns the effective animation setting, which takes into account that the animation cannot be enabled with a zero or negative desired refresh rate.
	 */
	public boolean isAnimationEnabled() {
		return animationEnabled && desiredRefreshRate > 0;
	}
	
	/**
	 * Draws an animated frame to the Canvas c
	 * 
	 * The default skin does not support animation at all and simply delegates to the normal draw method.
	 * 
	 * @param c The canvas to draw on
	 * @param tuner the tuner View instance
	 * @param frameNumber the number of the animation frame (0 <= frameNumber < frameCount)
	 * @param frameCount the number of frames in the animation
	 */
	public void draw(Canvas c, GuitarTuner tuner, int frameNumber, int frameCount) {
		// Logged on every animated frame of a skin that does not override this method.
		Log.w("TunerSkin", "draw: Animated draw is not supported by this skin!");
		draw(c, tuner);
	}
	
	/**
	 * Must match the indices 0 to 7 handled by the three lookups below.
	 */
	public static int getTunerSkinCount() {
		return 8;
	}
	
	/**
	 * Returns a new instance on every call, or null for an index outside 0 to 7.
	 */
	public static TunerSkin getTunerSkinInstance(int skinIndex, Activity activity) {
		TunerSkin result = null;
		switch (skinIndex) {
		case 0:
			// The arguments are foreground, highlight and background colours. Each name follows
			// the foreground colour, while the thumbnail for the same index is named after the
			// background colour.
			result = new SimpleTunerSkin(activity.getResources(), Color.WHITE, Color.GREEN, Color.BLACK);
			break;
		case 1:
			result = new SimpleTunerSkin(activity.getResources(), Color.RED, Color.BLUE, Color.BLACK);
			break;
		case 2:
			result = new SimpleTunerSkin(activity.getResources(), Color.BLUE, Color.GREEN, Color.BLACK);
			break;
		case 3:
			result = new SimpleTunerSkin(activity.getResources(), Color.BLACK, Color.GREEN, Color.WHITE);
			break;	
		case 4:
			result = new FutureWhiteTunerSkin(activity.getResources());
			break;
		case 5:
			result = new FutureTunerSkin(activity.getResources());
			break;
		case 6:
			result = new DefaultTunerSkin();
			break;
		case 7:
			result = new DefaultLightTunerSkin();
			break;
		}
		
		return result;
	}
	
	public static int getTunerSkinThumbnailResource(int skinIndex, boolean round) {
		// -1 for an index outside 0 to 7.
		int result = -1;
		switch (skinIndex) {
		case 0:
			result = round ? R.drawable.thum_simple_black_round : R.drawable.thum_simple_black;
			break;
		case 1:
			result = round ? R.drawable.thum_simple_red_round : R.drawable.thum_simple_red;
			break;
		case 2:
			result = round ? R.drawable.thum_simple_blue_round : R.drawable.thum_simple_blue;
			break;
		case 3:
			result = round ? R.drawable.thum_simple_white_round : R.drawable.thum_simple_white;
			break;
		case 4:
			result = round ? R.drawable.thumb_futurewhite_tuner_skin_round : R.drawable.thumb_futurewhite_tuner_skin_rect;
			break;
		case 5:
			result = round ? R.drawable.thumb_future_tuner_skin_round : R.drawable.thumb_future_tuner_skin_rect;
			break;
		case 6:
			result = round ? R.drawable.thumbnail_default_skin_round : R.drawable.thumbnail_default_skin_rect;
			break;
		case 7:
			result = round ? R.drawable.thumbnail_defaultwhite_skin_round : R.drawable.thumbnail_defaultwhite_skin_rect;
			break;
		}
		
		return result;
	}
	
	public static String getTunerSkinName(int skinIndex) {
		// null for an index outside 0 to 7.
		String result = null;
		switch (skinIndex) {
		case 0:
			result = "Simple White";
			break;
		case 1:
			result = "Simple Red";
			break;
		case 2:
			result = "Simple Blue";
			break;
		case 3:
			result = "Simple Black";
			break;
		case 4:
			result = "Ultimate Light";
			break;
		case 5:
			result = "Ultimate Dark";
			break;
		case 6:
			result = "Normal Dark";
			break;
		case 7:
			result = "Normal Light";
			break;
		}
		
		return result;
	}
}
