package com.jalridor.tunerlibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * The tuner View. AudioProcessingEngine hands it the spectrum of each frame of samples; it finds
 * the pitch, the nearest semitone and how far off it is, and draws them through its TunerSkin.
 */
public class GuitarTuner extends View {
    private static final String[] LETTERS = {"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"};
    private static final float MIN_FREQUENCY = 60;
    private static final float MAX_FREQUENCY = 1200;
    private static final int HARMONICS = 3;
    // Log magnitudes more than this far below the peak count as the floor.
    private static final float FLOOR_DEPTH = 4;
    // A valid peak stands this far (in log10 units, 20 dB) above the mean of the spectrum.
    private static final float MIN_PEAK_HEIGHT = 1;
    private static final double TUNED_CENTS = 5;

    private TunerSkin skin;
    private boolean valid = false;
    private boolean tuned = false;
    private float detectedFrequency = 440;
    private float lastDetectedFrequency = 440;
    private float targetFrequency = 440;
    private float lastTargetFrequency = 440;
    private int targetPitchIndex = frequencyToPitchIndex(440);
    private int frameNumber = 0;
    private int frameCount = 1;
    private final Runnable nextFrame = this::invalidate;

    public GuitarTuner(Context context) {
        super(context);
    }

    public GuitarTuner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public synchronized void setTunerSkin(TunerSkin skin) {
        this.skin = skin;
        skin.updateWidthAndHeight(getWidth(), getHeight());
        postInvalidate();
    }

    @Override
    protected synchronized void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (skin != null) skin.updateWidthAndHeight(w, h);
    }

    @Override
    protected synchronized void onDraw(Canvas c) {
        if (skin == null) return;
        if (!skin.isAnimationEnabled()) {
            skin.draw(c, this);
            return;
        }
        skin.draw(c, this, frameNumber, frameCount);
        if (frameNumber < frameCount - 1) {
            frameNumber++;
            removeCallbacks(nextFrame);
            postDelayed(nextFrame, skin.getDesiredRefreshRate());
        }
    }

    /**
     * Finds the pitch in a frame of log10 magnitudes: bin i lies at i * sampleRate / (2 * mag.length)
     * Hz, and frameRate frames arrive per second. Returns false only for input it cannot process.
     */
    public synchronized boolean processFFTSamples(float[] mag, int sampleRate, float frameRate) {
        if (mag == null || mag.length == 0 || sampleRate <= 0) return false;
        float binWidth = sampleRate / (2.0f * mag.length);
        int from = Math.max(1, (int) (MIN_FREQUENCY / binWidth));
        int to = Math.min((int) (MAX_FREQUENCY / binWidth), (mag.length - 1) / HARMONICS);

        float max = Float.NEGATIVE_INFINITY;
        for (int i = from; i <= to * HARMONICS; i++) max = Math.max(max, mag[i]);
        float floor = max - FLOOR_DEPTH;
        // Harmonic product spectrum over the log magnitudes; the fundamental itself must stand
        // above the floor, which keeps a pure tone from being taken for its own subharmonic.
        int best = -1;
        float bestScore = Float.NEGATIVE_INFINITY;
        double sum = 0;
        for (int i = from; i <= to; i++) {
            sum += Math.max(mag[i], floor);
            if (mag[i] <= floor) continue;
            float score = 0;
            for (int h = 1; h <= HARMONICS; h++) score += Math.max(mag[h * i], floor);
            if (score > bestScore) {
                bestScore = score;
                best = i;
            }
        }
        lastDetectedFrequency = detectedFrequency;
        lastTargetFrequency = targetFrequency;
        valid = best > 0 && mag[best] - sum / (to - from + 1) > MIN_PEAK_HEIGHT;
        if (valid) {
            // the top of the peak near the chosen bin, refined by a parabola through three bins
            int peak = best;
            while (peak < to && mag[peak + 1] > mag[peak]) peak++;
            while (peak > from && mag[peak - 1] > mag[peak]) peak--;
            float left = mag[peak - 1], centre = mag[peak], right = mag[peak + 1];
            float denominator = left - 2 * centre + right;
            float shift = denominator < 0 ? 0.5f * (left - right) / denominator : 0;
            detectedFrequency = (peak + shift) * binWidth;
            targetPitchIndex = frequencyToPitchIndex(detectedFrequency);
            targetFrequency = pitchIndexToFrequency(targetPitchIndex);
            tuned = Math.abs(1200 * Math.log(detectedFrequency / targetFrequency) / Math.log(2)) < TUNED_CENTS;
        }
        if (skin != null && skin.getDesiredRefreshRate() > 0) {
            frameCount = Math.max(1, (int) (1000 / frameRate / skin.getDesiredRefreshRate()));
        }
        frameNumber = 0;
        postInvalidate();
        return true;
    }

    /**
     * The semitone of a frequency, one apart per half tone: 69 is A4 (440 Hz), 0 is C-1.
     */
    public int frequencyToPitchIndex(float frequency) {
        return (int) Math.round(69 + 12 * Math.log(frequency / 440.0) / Math.log(2));
    }

    private float pitchIndexToFrequency(int index) {
        return (float) (440 * Math.pow(2, (index - 69) / 12.0));
    }

    public String pitchLetterFromIndex(int index) {
        return LETTERS[Math.floorMod(index, 12)];
    }

    public synchronized boolean isValid() {
        return valid;
    }

    public synchronized boolean isTuned() {
        return tuned;
    }

    public synchronized float getDetectedFrequency() {
        return detectedFrequency;
    }

    public synchronized float getLastDetectedFrequency() {
        return lastDetectedFrequency;
    }

    public synchronized float getTargetFrequency() {
        return targetFrequency;
    }

    public synchronized float getLastTargetFrequency() {
        return lastTargetFrequency;
    }

    public synchronized int getTargetPitchIndex() {
        return targetPitchIndex;
    }
}
