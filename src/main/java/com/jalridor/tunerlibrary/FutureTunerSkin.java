/*
 * Draws a tuner face on a Canvas: a scaled background bitmap, three scrolling pitch letters and a
 * needle whose angle shows how far the detected frequency is from the target pitch.
 * updateWidthAndHeight and setRound reload the bitmap once a positive size is known. The
 * four-argument draw renders frame frameNumber of a transition lasting slowdownFactor frames,
 * moving letters and needle from the tuner's last target and detected values to its current ones.
 * Paint alpha changed during a frame is reset before draw returns, because the paints persist
 * between calls.
 */
package com.jalridor.tunerlibrary;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;

public class FutureTunerSkin extends DefaultTunerSkin {

    /**
     * Built by loadBackground at the view's exact size, so draw can blit it at 0,0 without
     * scaling; stays null until a positive width and height are known.
     */
    private Bitmap scaledBackground;
    private Resources resources;

    /**
     * The inherited layout and paint fields are set here, before any size is known; the Resources
     * are kept so the background can be decoded later.
     */
    public FutureTunerSkin(Resources res) {
        resources = res;
        sideLettersPosition = 0.45f;
        maxAngle = 1.0f;

        foregroundPaint.setColor(Color.CYAN);
        highlightPaint.setColor(Color.GREEN);
    }

    @Override
    public void updateWidthAndHeight(int w, int h) {
        super.updateWidthAndHeight(w,h);

        // Letter and paint sizes scale with the height, so they follow the view on every resize.
        foregroundPaint.setTextSize(h*0.15f);
        foregroundPaint.setStrokeWidth(0.5f);
        invalidPaint.setTextSize(h*0.15f);
        highlightPaint.setTextSize(h*0.15f);

        gradientPaint.setTextSize(h*0.12f);
        // The gradient runs from dark gray at w/5 to cyan at w/2, and MIRROR reflects it back to
        // dark gray at 4w/5, so the centre letter is bright and the side letters fade.
        Shader shader = new LinearGradient(w/5, 0, w/2, 0, Color.DKGRAY, Color.CYAN, Shader.TileMode.MIRROR );
        gradientPaint.setShader(shader);

        loadBackground();
    }

    @Override
    public void setRound(boolean round) {
        super.setRound(round);
        loadBackground();
    }

    /**
     * A zero size would make createScaledBitmap fail, so nothing is loaded until both dimensions
     * are positive.
     */
    private void loadBackground() {
        if (width > 0 && height > 0) {
            if (round) {
                scaledBackground = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(resources,R.drawable.future_tuner_skin),width,height,false);
            } else {
                scaledBackground = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(resources,R.drawable.future_tuner_skin),width,height,false);
            }
        }
    }


    @Override
    public void draw(Canvas c, GuitarTuner tuner) {
        // A one-frame transition: frame 0 of 1 puts the needle straight at the new angle.
        draw(c, tuner, 0, 1);
    }

    @Override
    public void draw(Canvas c, GuitarTuner tuner, int frameNumber, int slowdownFactor) {
        // Clear background
        c.drawRect(0,0,width,height,backgroundPaint);

        // Draw background
        if (scaledBackground != null) {
            c.drawBitmap(scaledBackground, 0, 0, backgroundPaint);
        }

        if (tuner.isValid()) {
            float targetFrequency = tuner.getTargetFrequency();
            float lastTargetFrequency = tuner.getLastTargetFrequency();
            int targetPitchIndex = tuner.getTargetPitchIndex();
            int lastTargetPitchIndex = tuner.frequencyToPitchIndex(lastTargetFrequency);

            float sideLettersOffset = 0.0f;
            // A move of one pitch scrolls the letters sideways; by the last frame the offset
            // reaches a full sideLettersPosition. Larger jumps fade instead.
            if (targetPitchIndex == lastTargetPitchIndex+1) {
                // Target moved one pitch up: scroll the pitch letters
                sideLettersOffset = - (frameNumber+1.0f)/slowdownFactor * sideLettersPosition;
            } else if (targetPitchIndex == lastTargetPitchIndex-1) {
                // Target moved one pitch down: scroll the pitch letters the other way
                sideLettersOffset = + (frameNumber+1.0f)/slowdownFactor * sideLettersPosition;
            } else if (targetPitchIndex != lastTargetPitchIndex) {
                // Example with slowdownFactor 10: frame 0 gives tmp -1 and full opacity 255, frame
                // 5 gives 0 and full transparency, frame 9 gives 0.8 and opacity 163.
                float tmp = 2.0f * frameNumber/(float)slowdownFactor - 1.0f; // scale from -1 to 1
                int opacity = (int) (255.0f * (tmp * tmp));
                gradientPaint.setAlpha(opacity);
                foregroundPaint.setAlpha(opacity);
            }
            // Draw pitches
            String centerLetter, leftLetter, rightLetter;
            // Letters switch from the last target to the new one at the halfway frame, which is
            // where a fade is fully transparent.
            if (frameNumber < slowdownFactor/2.0f) {
                centerLetter = tuner.pitchLetterFromIndex(lastTargetPitchIndex);
                leftLetter =tuner.pitchLetterFromIndex(lastTargetPitchIndex-1);
                rightLetter = tuner.pitchLetterFromIndex(lastTargetPitchIndex+1);
            } else {
                centerLetter = tuner.pitchLetterFromIndex(targetPitchIndex);
                leftLetter = tuner.pitchLetterFromIndex(targetPitchIndex-1);
                rightLetter = tuner.pitchLetterFromIndex(targetPitchIndex+1);
                // correct the letter's position when they scrolled before the new target_pitch was set
                if (sideLettersOffset > 0) sideLettersOffset -= sideLettersPosition;
                else if (sideLettersOffset < 0) sideLettersOffset += sideLettersPosition;
            }
            drawPitchLetter(c, centerLetter, sideLettersOffset, 0.8f, true, gradientPaint);
            drawPitchLetter(c, leftLetter, sideLettersOffset-sideLettersPosition, 0.8f, true, gradientPaint);
            drawPitchLetter(c, rightLetter, sideLettersOffset+sideLettersPosition, 0.8f, true, gradientPaint);

            // Calculate new meter angle
            float newAngle = (float) (maxAngle/(Math.pow(2.0,1.0f/24.0f)-1.0) * (tuner.getDetectedFrequency() / targetFrequency - 1.0f));
            // 2^(1/24) - 1 is about 0.0293, so a frequency a quarter tone sharp gives exactly
            // +maxAngle. Example: target 440 Hz, detected about 452.9 Hz gives 1.0.
            float oldAngle = (float) (maxAngle/(Math.pow(2.0,1.0f/24.0f)-1.0) * (tuner.getLastDetectedFrequency() / lastTargetFrequency - 1.0f));
            // adapt the angle difference when the target pitch changed
            float angleDiff = newAngle - oldAngle;
            // When the target steps up (but not by an exact octave), the needle keeps moving right
            // past the edge and wraps round. Example: old angle 0.9, new -0.9, so the difference
            // is -1.8 + 2 = 0.2; it ends at 1.1, which is folded back to -0.9.
            if (targetPitchIndex > lastTargetPitchIndex && targetPitchIndex-lastTargetPitchIndex!=12) {
                angleDiff += 2.0f*maxAngle;
            } else if (targetPitchIndex < lastTargetPitchIndex && lastTargetPitchIndex-targetPitchIndex!=12) {
                angleDiff -= 2.0f*maxAngle;
            }

            // Moves linearly from the old angle; on the last frame (frameNumber+1 equal to
            // slowdownFactor) it reaches the full difference.
            float angle = oldAngle + (frameNumber+1)/(float) slowdownFactor * angleDiff;
            // normalize to max_angle
            if (angle > maxAngle) {
                angle -= 2.0f*maxAngle;
            } else if (angle < -maxAngle) {
                angle += 2.0f*maxAngle;
            }
            // Angle 0 gives topX 0 and topY 0.9h, so the tip is at y = 0.1h, straight up; a
            // positive angle tilts the needle to the right.
            float topX = (float) Math.sin(angle) * height * 0.5f;
            float topY = height*0.05f + (float) Math.cos(angle) * height * 0.85f;

            // Draw the arrow
            c.drawCircle(width/2,height*0.5f,height*0.01f, (tuner.isTuned()) ? highlightPaint : foregroundPaint);
            foregroundPaint.setStyle(Paint.Style.STROKE);
            foregroundPaint.setStrokeWidth(10);
            highlightPaint.setStyle(Paint.Style.STROKE);
            highlightPaint.setStrokeWidth(10);
            c.drawLine(width/2, height*0.5f, width/2+topX, height-topY, (tuner.isTuned()) ? highlightPaint : foregroundPaint);

            // Restore opacity
            gradientPaint.setAlpha(255);
            // The shared paints keep their alpha, so a fade would otherwise dim later frames.
            foregroundPaint.setAlpha(255);
        }
    }
}
