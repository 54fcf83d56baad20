package com.jalridor.tunerlibrary;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;

import java.text.DecimalFormat;

/**
 * The default skin, light letters on black: the target letter between its two neighbours, the
 * detected frequency, and a needle that swings from the last to the new angle over the frames of
 * an animation. Base class of the Simple and Future skins.
 */
public class DefaultTunerSkin extends TunerSkin {

	// Offsets in drawPitchLetter units, where 1 is half the width.
	protected float sideLettersPosition = 0.45f;
	// The needle's angle at either end of its scale, in radians.
	protected float maxAngle = 1.0f;
	protected Paint gradientPaint;

	public DefaultTunerSkin() {
		animationEnabled = true;
		gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	}

	@Override
	public void updateWidthAndHeight(int width, int height) {
		super.updateWidthAndHeight(width, height);
		gradientPaint.setTextSize(height * 0.12f);
		foregroundPaint.setStrokeWidth(height * 0.02f);
		highlightPaint.setStrokeWidth(height * 0.02f);
		invalidPaint.setStrokeWidth(height * 0.02f);
		// brightest at w/2, darkest at w/5 and 4w/5
		gradientPaint.setShader(new LinearGradient(width / 5, 0, width / 2, 0, invalidPaint.getColor(),
				foregroundPaint.getColor(), Shader.TileMode.MIRROR));
	}

	/**
	 * Draws a letter centred at offset (1 is half the width) from the middle, at y (a fraction of
	 * the height), in paint while the tuner is valid and in invalidPaint when it is not.
	 */
	protected void drawPitchLetter(Canvas c, String letter, float offset, float y, boolean valid, Paint paint) {
		Paint p = paint;
		if (!valid) {
			p = invalidPaint;
			p.setTextSize(paint.getTextSize());
		}
		p.setTextAlign(Paint.Align.CENTER);
		c.drawText(letter, width / 2f * (1 + offset), height * y, p);
	}

	@Override
	public void draw(Canvas c, GuitarTuner tuner) {
		draw(c, tuner, 0, 1);
	}

	@Override
	public void draw(Canvas c, GuitarTuner tuner, int frameNumber, int frameCount) {
		c.drawRect(0, 0, width, height, backgroundPaint);
		boolean valid = tuner.isValid();
		int index = tuner.getTargetPitchIndex();
		drawPitchLetter(c, tuner.pitchLetterFromIndex(index), 0, 0.8f, valid, gradientPaint);
		drawPitchLetter(c, tuner.pitchLetterFromIndex(index - 1), -sideLettersPosition, 0.8f, valid, gradientPaint);
		drawPitchLetter(c, tuner.pitchLetterFromIndex(index + 1), sideLettersPosition, 0.8f, valid, gradientPaint);

		Paint paint = !valid ? invalidPaint : tuner.isTuned() ? highlightPaint : foregroundPaint;
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(height * 0.08f);
		c.drawText(new DecimalFormat("###.# Hz").format(tuner.getDetectedFrequency()), width / 2f, height * 0.7f, paint);

		float oldAngle = needleAngle(tuner.getLastDetectedFrequency(), tuner.getLastTargetFrequency());
		float newAngle = needleAngle(tuner.getDetectedFrequency(), tuner.getTargetFrequency());
		float angle = oldAngle + (frameNumber + 1f) / frameCount * (newAngle - oldAngle);
		float length = height * 0.4f;
		c.drawCircle(width / 2f, height * 0.5f, height * 0.02f, paint);
		c.drawLine(width / 2f, height * 0.5f, width / 2f + (float) Math.sin(angle) * length,
				height * 0.5f - (float) Math.cos(angle) * length, paint);
	}

	// a quarter tone off the target reaches the end of the scale
	private float needleAngle(float frequency, float target) {
		float angle = (float) (maxAngle / (Math.pow(2, 1 / 24.0) - 1) * (frequency / target - 1));
		return Math.max(-maxAngle, Math.min(maxAngle, angle));
	}
}
