/*
 * Robolectric tests of pitch detection from samples to result. Microphone feeds samples to a fresh
 * AudioProcessingEngine thread, which stops at the short read at their end, and the assertions
 * read what the GuitarTuner then holds. Within one test the tuner is shared, so a later listen
 * sees the earlier detection as the last one. Other tests cover the engine on silence and on
 * repeated failures, the semitone arithmetic and short2float.
 */
package com.jalridor.tunerlibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class TunerTest {
	private final GuitarTuner tuner = new GuitarTuner(RuntimeEnvironment.getApplication());

	@After
	public void clearMicrophone() {
		// The audio source provider is static, so each test removes the one Microphone installed.
		ShadowAudioRecord.clearSource();
	}

	// Plays the samples through a new engine into the tuner; the short read at their end stops it.
	private void listen(short[] samples) throws InterruptedException {
		Microphone.play(samples);
		AudioProcessingEngine engine = new AudioProcessingEngine(tuner);
		engine.start();
		engine.join(60000);
		assertFalse(engine.isAlive());
	}

	private String letter() {
		return tuner.pitchLetterFromIndex(tuner.getTargetPitchIndex());
	}

	@Test
	public void findsTheNearestNoteAndWhetherItIsInTune() throws Exception {
		listen(Microphone.tone(440, 8192));
		assertEquals("A", letter());
		assertEquals(440, tuner.getDetectedFrequency(), 0.5);
		assertTrue(tuner.isValid());
		assertTrue(tuner.isTuned());

		// 440 * 2^(20/1200) ≈ 445.1 Hz, still nearest A but beyond the 5-cent limit, and the first
		// listen's 440 Hz becomes the last detection.
		listen(Microphone.tone(440 * Math.pow(2, 20 / 1200.0), 4096));
		assertEquals("A", letter());
		assertEquals(445.1, tuner.getDetectedFrequency(), 0.5);
		assertEquals(440, tuner.getLastDetectedFrequency(), 0.5);
		assertEquals(440, tuner.getTargetFrequency(), 0.01);
		assertTrue(tuner.isValid());
		assertFalse(tuner.isTuned());
	}

	@Test
	public void findsALowStringWhoseFundamentalIsWeak() throws Exception {
		// E2 with its fundamental 38 dB below its second and third harmonics
		short[] samples = new short[4096];
		for (int i = 0; i < samples.length; i++) {
			double phase = 2 * Math.PI * 82.41 * i / 8000;
			// Amplitudes of 100 and 8000 differ by a factor of 80, under 2 log units, so the weak
			// fundamental stays within the 4-unit floor depth and can still be chosen.
			samples[i] = (short) (100 * Math.sin(phase) + 8000 * Math.sin(2 * phase) + 8000 * Math.sin(3 * phase));
		}
		listen(samples);
		assertEquals("E", letter());
		assertEquals(82.41, tuner.getDetectedFrequency(), 0.2);
		assertTrue(tuner.isTuned());
	}

	@Test
	public void silenceIsNotValidHoldsTheDisplayAndKeepsTheEngineRunning() throws Exception {
		listen(Microphone.tone(440, 4096));
		ShadowAudioRecord.clearSource(); // Robolectric's own microphone: zeros, at once
		AudioProcessingEngine engine = new AudioProcessingEngine(tuner);
		engine.start();
		Thread.sleep(1000);
		assertTrue(engine.isAlive());
		// Zeros give no valid peak, so the current frequencies keep their last values. Because
		// each frame copies current into last, last then equals current.
		assertFalse(tuner.isValid());
		assertEquals(440, tuner.getDetectedFrequency(), 0.5);
		assertEquals(tuner.getDetectedFrequency(), tuner.getLastDetectedFrequency(), 0);
		assertEquals(tuner.getTargetFrequency(), tuner.getLastTargetFrequency(), 0);

		engine.stopProcessing();
		engine.join(10000);
		assertFalse(engine.isAlive());
	}

	@Test
	public void elevenFailedFramesInARowStopTheEngine() throws Exception {
		// A one-element array lets the anonymous subclass count calls, and the test expects the
		// engine to give up after 11 false returns.
		int[] calls = {0};
		GuitarTuner failing = new GuitarTuner(RuntimeEnvironment.getApplication()) {
			@Override
			public boolean processFFTSamples(float[] mag, int sampleRate, float frameRate) {
				calls[0]++;
				return false;
			}
		};
		AudioProcessingEngine engine = new AudioProcessingEngine(failing);
		engine.start();
		engine.join(60000);
		assertFalse(engine.isAlive());
		assertEquals(11, calls[0]);
	}

	@Test
	public void pitchIndicesAreSemitonesWithALetterEach() {
		int a4 = tuner.frequencyToPitchIndex(440);
		assertEquals(a4 - 12, tuner.frequencyToPitchIndex(220));
		assertEquals(a4 + 1, tuner.frequencyToPitchIndex(466.16f));
		assertEquals("E", tuner.pitchLetterFromIndex(tuner.frequencyToPitchIndex(82.41f)));
		// floorMod keeps negative indices within 0..11, so -1 is B and -12 is C.
		assertEquals("B", tuner.pitchLetterFromIndex(-1));
		assertEquals("C", tuner.pitchLetterFromIndex(-12));
	}

	@Test
	public void short2floatConvertsOnlyWhatBothArraysHold() {
		float[] out = {9, 9, 9};
		// -32768 maps to -1 and 16384 to 0.5, a division by 32768, and the third slot lies beyond
		// the input and keeps its 9.
		new AudioProcessingEngine(tuner).short2float(new short[] {-32768, 16384}, out);
		assertArrayEquals(new float[] {-1, 0.5f, 9}, out, 0);
	}
}
