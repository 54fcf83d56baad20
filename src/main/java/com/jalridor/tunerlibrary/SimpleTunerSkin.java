/*
 * Draws a tuner screen with a tinted background bitmap, three scrolling pitch letters, a frequency
 * label and a needle, all from a GuitarTuner's state. Constructor colours, then
 * updateWidthAndHeight or setRound, set the paints and the scaled bitmap; each frame's draw call
 * reads the tuner and animates between the last and the new target. The target fields carry over
 * between frames, so an invalid reading leaves letters and needle where they were. Alpha changes
 * on the shared paints during a frame are undone at its end.
 */
package com.jalridor.tunerlibrary;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;

import java.text.DecimalFormat;

public class SimpleTunerSkin extends DefaultTunerSkin {

	private Bitmap scaledBackground;
	private Resources resources;
	private float targetFrequency = 50;
	private float lastTargetFrequency = 50;
	private int targetPitchIndex = 0;
	private int lastTargetPitchIndex = 0;
	private int foreground;
	private Paint tintedPaint;

	public SimpleTunerSkin(Resources resources, int foreground, int highlight, int background) {
		this.resources = resources;
		this.sideLettersPosition = 0.45f;
		this.maxAngle = 1.0f;
		this.foreground = foreground;
		foregroundPaint.setColor(foreground);
		highlightPaint.setColor(highlight);
		backgroundPaint.setColor(background);
		
		// paint used to tint
		tintedPaint = new Paint();
		// Multiplies each bitmap channel by the foreground colour, so white pixels of the
		// background take on that colour.
		ColorFilter filter = new LightingColorFilter(foreground, 1);
		tintedPaint.setColorFilter(filter);
		
		tintedPaint.setTextSize(height * 0.2f);
        tintedPaint.setAntiAlias(true);
        
	}

	@Override
	public void updateWidthAndHeight(int width, int height) {
		super.updateWidthAndHeight(width, height);
		
		foregroundPaint.setTextSize(height * 0.15f);
		foregroundPaint.setStrokeWidth(0.5f);
		invalidPaint.setTextSize(height * 0.15f);
		highlightPaint.setTextSize(height * 0.15f);
		
		gradientPaint.setTextSize(height * 0.12f);
		// With MIRROR tiling the text goes from dark gray at width/5 to full foreground at the
		// centre and back to dark gray at 4*width/5.
		gradientPaint.setShader(new LinearGradient(width/5, 0, width/2, 0, Color.DKGRAY, foreground, Shader.TileMode.MIRROR));
		
		// The bitmap is scaled to the exact view size, so it must be rebuilt after every resize.
		loadBackground();
		
		
	}

	@Override
	public void setRound(boolean round) {
		super.setRound(round);
		loadBackground();
		
	}
	
	private void loadBackground() {
		// Bitmap.createScaledBitmap rejects zero sizes, so nothing is loaded before the first real
		// size arrives.
		if (width>0 && height>0) {
			if (round) {
				scaledBackground = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(resources, R.drawable.simple_skin), width, height, false);
			} else {
				scaledBackground = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(resources, R.drawable.simple_skin), width, height, false);
			}
		}
	}

	
	@Override
	public void draw(Canvas c, GuitarTuner tuner) {
		// A one-frame cycle gives (frameNumber+1)/framesPerCycle = 1, so the needle lands directly
		// on its new angle.
		draw(c, tuner, 0, 1);
	}
	
	@Override
	public void draw(Canvas c, GuitarTuner tuner, int frameNumber, int framesPerCycle) {
		c.drawRect(0, 0, width, height, backgroundPaint);
		
		if (scaledBackground != null) {
			c.drawBitmap(scaledBackground, 0, 0, tintedPaint);
		}
		
		// When the reading is invalid, the fields keep the previous frame's targets.
		if (tuner.isValid()) {
			targetFrequency = tuner.getTargetFrequency();
			lastTargetFrequency = tuner.getLastTargetFrequency();
			targetPitchIndex = tuner.getTargetPitchIndex();
			lastTargetPitchIndex = tuner.frequencyToPitchIndex(lastTargetFrequency);
		}
		
		// gradient for non increment/decrement scroll
		float letterOffset = 0;
		if (targetPitchIndex == lastTargetPitchIndex + 1) {
			// A one-step upward change slides the letters left; with 10 frames, frame 4 gives
			// -5/10*0.45 = -0.225.
			letterOffset = -(float) (frameNumber + 1) / framesPerCycle * sideLettersPosition;
		} else if (targetPitchIndex == lastTargetPitchIndex - 1) {
			letterOffset = (float) (frameNumber + 1) / framesPerCycle * sideLettersPosition;
		} else if (targetPitchIndex != lastTargetPitchIndex) {
		
			// tmp runs from -1 to almost 1, so alpha is 255 at frame 0, 0 at the midpoint and
			// rises again, fading letters out and in across a jump of more than one step.
			float tmp = 2.0f*frameNumber/framesPerCycle - 1.0f;
			int alpha = (int) (255 * tmp * tmp);
			gradientPaint.setAlpha(alpha);
			foregroundPaint.setAlpha(alpha);
		}
		
		String centerLetter, leftLetter, rightLetter;
		if (frameNumber < framesPerCycle / 2.0f) {
			// first half of the animation
			centerLetter = tuner.pitchLetterFromIndex(lastTargetPitchIndex);
			leftLetter = tuner.pitchLetterFromIndex(lastTargetPitchIndex-1);
			rightLetter = tuner.pitchLetterFromIndex(lastTargetPitchIndex+1);
		} else {
			// second half of the animation
			centerLetter = tuner.pitchLetterFromIndex(targetPitchIndex);
			leftLetter = tuner.pitchLetterFromIndex(targetPitchIndex-1);
			rightLetter = tuner.pitchLetterFromIndex(targetPitchIndex+1);
			
			// At the midpoint the letters switch to the new pitch, so the offset shifts by one
			// letter slot; with 10 frames, frame 5 gives -0.27+0.45 = 0.18, easing to 0 at frame
			// 9.
			if (letterOffset > 0) {
				// the letters move to the right, and the offset is reset
				letterOffset -= sideLettersPosition;
			} else if (letterOffset < 0) {
				// the letters move to the left, and the offset is reset
				letterOffset += sideLettersPosition;
			}
		}
		
		// draw three pitch letters (current target letter and half steps left and right from target letter)
		drawPitchLetter(c, centerLetter, letterOffset, 0.8f, true, gradientPaint);
		drawPitchLetter(c, leftLetter, letterOffset - sideLettersPosition, 0.8f, true, gradientPaint);
		drawPitchLetter(c, rightLetter, letterOffset + sideLettersPosition, 0.8f, true, gradientPaint);
		
		// draw a nice decimal formatted Hz text (e.g. 440.0 Hz)
		float detectedFrequency = tuner.getDetectedFrequency();
		float yPos = height * 0.7f;
		// Keeps at most one decimal, so 82.41 Hz shows as "82.4 Hz".
		String text = new DecimalFormat("###.# Hz").format(detectedFrequency);
		Rect bounds = new Rect();
		gradientPaint.getTextBounds(text, 0, text.length(), bounds);
		int labelPosition = width / 2;
		gradientPaint.setTextAlign(Paint.Align.CENTER);
		c.drawText(text, 0, text.length(), labelPosition, yPos, gradientPaint);

		// original meter tick angle = the maximum angle where the tick is still drawn 
		float newAngle = (float)(maxAngle / (Math.pow(2, 1.0f / 24) - 1) * (tuner.getDetectedFrequency() / targetFrequency - 1));
		float oldAngle = (float)(maxAngle / (Math.pow(2, 1.0f / 24) - 1) * (tuner.getLastDetectedFrequency() / lastTargetFrequency - 1));
		
		float animationSpan = newAngle - oldAngle;
		// Octave jumps of exactly 12 keep the plain span, because the needle's position relative
		// to the target does not wrap.
		if (targetPitchIndex > lastTargetPitchIndex && targetPitchIndex - lastTargetPitchIndex != 12) {
			// target pitch changed upward without octave change (e.g. E2 -> F2), needle jumps to other end
			animationSpan += 2*maxAngle;
		} else if (targetPitchIndex < lastTargetPitchIndex && lastTargetPitchIndex - targetPitchIndex != 12) {
			// target pitch changed downward without octave change (e.g. E2 -> D#2), needle jumps to other end
			animationSpan -= 2*maxAngle;
		}
		
		// Linear interpolation that reaches oldAngle + animationSpan on the last frame.
		float angle = oldAngle + (float) (frameNumber+1) / framesPerCycle * animationSpan;
		
		//jumps to other side
		if (angle > maxAngle) {
			// Wrapping brings an overshoot in from the opposite end, matching the 2*maxAngle added
			// above.
			angle -= 2*maxAngle;
		} else if (angle < -maxAngle) {
			angle += 2*maxAngle;
		}
		
		float x = (float)Math.sin(angle)*height * 0.5f;
		
		// At angle 0 the tip is at height - 0.9*height = 0.1*height, straight above the pivot at
		// 0.5*height.
		float y = height * 0.05f + (float)Math.cos(angle)*height * 0.85f;
		
		c.drawCircle(width/2, 0.5f * height, 0.01f*height, tuner.isTuned() ? highlightPaint : foregroundPaint);
		foregroundPaint.setStyle(Paint.Style.STROKE);
		foregroundPaint.setStrokeWidth(10);
		highlightPaint.setStyle(Paint.Style.STROKE);
		highlightPaint.setStrokeWidth(10);
		c.drawLine(width/2, height * 0.5f, width/2 + x, height - y, tuner.isTuned() ? highlightPaint : foregroundPaint);

		// reset alpha for next redraw cycle
		gradientPaint.setAlpha(255);
		foregroundPaint.setAlpha(255);
	}
}
