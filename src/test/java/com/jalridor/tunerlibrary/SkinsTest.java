/*
 * Robolectric tests of the skin registry and of drawing from GuitarTuner through its skins, with
 * native graphics so drawn pixels can be read back. The frame method feeds the tuner a synthetic
 * spectrum instead of audio, and highlightPixels renders a skin and counts pixels in its highlight
 * colour. The animation test plays the host by hand on the paused main looper and records which
 * draws the skin receives.
 */
package com.jalridor.tunerlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SkinsTest {
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	// A frame of log magnitudes as the engine makes them, with one peak on the given bin (of 0.244 Hz)
	private static void frame(GuitarTuner tuner, int bin) {
		// At 8000 Hz, 16384 bins give a bin width of 8000 / 32768 ≈ 0.244 Hz, so bin 1802 lies at
		// about 439.9 Hz.
		float[] mag = new float[16384];
		Arrays.fill(mag, -8);
		// With equal neighbours the parabola's shift is 0, so the detected frequency is exactly
		// bin times bin width. The peak at -1 stands about 4 log units above the mean, which is
		// clamped to the floor of -5, so the frame is valid.
		mag[bin - 1] = mag[bin + 1] = -1.1f;
		mag[bin] = -1;
		tuner.processFFTSamples(mag, 8000, 8000 / 4096f);
	}

	@Test
	public void registryListsEightSkins() {
		String[] names = {"Simple White", "Simple Red", "Simple Blue", "Simple Black", "Ultimate Light", "Ultimate Dark", "Normal Dark", "Normal Light"};
		Class<?>[] classes = {SimpleTunerSkin.class, SimpleTunerSkin.class, SimpleTunerSkin.class, SimpleTunerSkin.class,
				FutureWhiteTunerSkin.class, FutureTunerSkin.class, DefaultTunerSkin.class, DefaultLightTunerSkin.class};
		assertEquals(8, TunerSkin.getTunerSkinCount());
		Set<Integer> thumbnails = new HashSet<>();
		for (int i = 0; i < 8; i++) {
			assertEquals(names[i], TunerSkin.getTunerSkinName(i));
			assertEquals(classes[i], TunerSkin.getTunerSkinInstance(i, activity).getClass());
			for (boolean round : new boolean[] {false, true}) {
				thumbnails.add(TunerSkin.getTunerSkinThumbnailResource(i, round));
				assertNotNull(activity.getDrawable(TunerSkin.getTunerSkinThumbnailResource(i, round)));
			}
		}
		// Thumbnails for 8 skins in 2 shapes go into a set, and a size of 16 means no two share a
		// resource.
		assertEquals(16, thumbnails.size());
		// Indices just outside 0..7 on each side give null names and instances and a thumbnail of
		// -1.
		for (int i : new int[] {-1, 8}) {
			assertNull(TunerSkin.getTunerSkinName(i));
			assertEquals(-1, TunerSkin.getTunerSkinThumbnailResource(i, true));
			assertNull(TunerSkin.getTunerSkinInstance(i, activity));
		}
	}

	// Draws the tuner through every frame of a four-frame animation; returns the pixels of the last
	// frame in the highlight colour.
	private static int highlightPixels(TunerSkin skin, GuitarTuner tuner) {
		Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// The still draw comes first, then frames 0 to 3 of 4. In DefaultTunerSkin, frame 3 puts
		// the needle at the new angle, since (3 + 1) / 4 is 1.
		skin.draw(canvas, tuner);
		for (int frame = 0; frame < 4; frame++) {
			skin.draw(canvas, tuner, frame, 4);
		}
		int count = 0;
		for (int y = 0; y < 200; y++) {
			for (int x = 0; x < 200; x++) {
				// Only exact colour matches count, so anti-aliased edges in blended colours are
				// left out.
				if (bitmap.getPixel(x, y) == skin.highlightPaint.getColor()) count++;
			}
		}
		return count;
	}

	@Test
	public void everySkinShowsItsHighlightOnlyWhenInTune() {
		for (int i = 0; i < 8; i++) {
			TunerSkin skin = TunerSkin.getTunerSkinInstance(i, activity);
			skin.updateWidthAndHeight(200, 200);
			GuitarTuner tuner = new GuitarTuner(activity);
			frame(tuner, 1802); // 439.9 Hz: A, in tune
			assertTrue(skin.getClass().getName(), highlightPixels(skin, tuner) > 0);
			frame(tuner, 1931); // 471.4 Hz: A# 20 cents sharp, one step up: the letters scroll
			// A# 20 cents sharp is beyond the 5-cent tuned limit, so isTuned is false and no
			// highlight pixel may appear.
			assertEquals(skin.getClass().getName(), 0, highlightPixels(skin, tuner));
			frame(tuner, 1100); // 268.6 Hz: C 46 cents sharp, several steps down: the letters fade
			assertEquals(skin.getClass().getName(), 0, highlightPixels(skin, tuner));
			// With all bins at negative infinity the floor is negative infinity too, so no bin is
			// above it. best stays -1 and the frame is invalid, and the last draw only has to
			// complete.
			float[] silence = new float[16384];
			Arrays.fill(silence, Float.NEGATIVE_INFINITY);
			tuner.processFFTSamples(silence, 8000, 8000 / 4096f);
			highlightPixels(skin, tuner);
		}
	}

	@Test
	public void animatedSkinsGetEveryFrameBetweenTwoDetections() {
		List<String> draws = new ArrayList<>();
		List<Long> times = new ArrayList<>();
		TunerSkin skin = new DefaultTunerSkin() {
			@Override
			public void draw(Canvas c, GuitarTuner tuner) {
				draws.add("still");
			}

			@Override
			public void draw(Canvas c, GuitarTuner tuner, int frameNumber, int frameCount) {
				draws.add(frameNumber + "/" + frameCount);
				times.add(SystemClock.uptimeMillis());
			}
		};
		GuitarTuner tuner = new GuitarTuner(activity);
		activity.setContentView(tuner);
		tuner.setTunerSkin(skin);
		Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
		// Settling layout and the pending invalidate, then drawing once directly, leaves the view
		// clean, so only draws caused by the next detection are recorded.
		shadowOf(Looper.getMainLooper()).idle();
		tuner.draw(canvas);

		// 8000 / 4096 detections a second, a frame every 30 ms between them
		draws.clear();
		times.clear();
		// 1000 / (8000 / 4096) is 512 ms between detections, and 512 / 30 gives 17 frames,
		// numbered 0 to 16.
		frame(tuner, 1802);
		List<String> expected = new ArrayList<>();
		for (int i = 0; i < 17; i++) {
			expected.add(i + "/17");
		}
		// the host's part: drawing the view whenever it asks for it
		for (int ms = 0; ms < 1000; ms += 10) {
			// After each frame, onDraw posts the next invalidate after the refresh delay. This
			// loop draws only when the view is dirty, over 1000 ms of looper time, enough for all
			// 17 frames.
			if (tuner.isDirty()) tuner.draw(canvas);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
		assertEquals(expected, draws);
		// Each gap is at least the 30 ms delay, and the 10 ms looper steps can add a little to it.
		for (int i = 1; i < times.size(); i++) {
			long gap = times.get(i) - times.get(i - 1);
			assertTrue("frames " + times, gap >= 30 && gap < 60);
		}

		// The test expects a zero refresh rate to put the skin on its single still draw.
		skin.setDesiredRefreshRate(0);
		draws.clear();
		frame(tuner, 1802);
		shadowOf(Looper.getMainLooper()).idle();
		tuner.draw(canvas);
		assertEquals(List.of("still"), draws);
	}
}
