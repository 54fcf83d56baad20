package com.jalridor.weartuner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.jalridor.tunerlibrary.GuitarTuner;
import com.jalridor.tunerlibrary.Microphone;

import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The start command (see README), not a test: surefire's name patterns skip it. Robolectric is the
 * Android host: this grants RECORD_AUDIO, plays the WAV file -Dwav (16-bit mono PCM at 8000 Hz)
 * as the microphone, starts the launcher Activity, runs the main looper until the engine has
 * stopped at the end of the file, prints what the tuner shows and writes the screen to -Dpng.
 * -Dqualifiers sets the screen, e.g. w400dp-h400dp-round.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		if (System.getProperty("qualifiers") != null) {
			RuntimeEnvironment.setQualifiers(System.getProperty("qualifiers"));
		}
		Application application = RuntimeEnvironment.getApplication();
		shadowOf(application).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
		Microphone.play(readWav(System.getProperty("wav")));

		Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		MainActivity activity = (MainActivity) Robolectric.buildActivity(launcher, launch).setup().get();
		while (activity.engine.isAlive()) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
			Thread.sleep(30);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		ShadowAudioRecord.clearSource();

		GuitarTuner tuner = activity.tuner;
		System.out.printf("note %s, %.1f Hz, %s, %s%n", tuner.pitchLetterFromIndex(tuner.getTargetPitchIndex()),
				tuner.getDetectedFrequency(), tuner.isTuned() ? "in tune" : "not in tune", tuner.isValid() ? "valid" : "not valid");
		if (System.getProperty("png") != null) {
			View screen = activity.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream(System.getProperty("png"))) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
	}

	// the samples of the WAV file's data chunk
	private static short[] readWav(String path) throws Exception {
		ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(Paths.get(path))).order(ByteOrder.LITTLE_ENDIAN);
		int chunk = 12;
		while (!new String(wav.array(), chunk, 4, "US-ASCII").equals("data")) {
			chunk += 8 + wav.getInt(chunk + 4);
		}
		short[] samples = new short[wav.getInt(chunk + 4) / 2];
		wav.position(chunk + 8);
		wav.asShortBuffer().get(samples);
		return samples;
	}
}
