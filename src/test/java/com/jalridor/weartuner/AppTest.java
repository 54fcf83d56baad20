/*
 * Robolectric tests of the app module: the launcher fed a Microphone tone, the engine's life
 * across the permission grant and onPause, the round trip through the skin chooser, and the mPrefs
 * settings helper. The tests read MainActivity's package-private tuner and engine fields directly,
 * and clear the static audio source after each test.
 */
package com.jalridor.weartuner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.widget.ListView;
import android.widget.TextView;

import com.jalridor.tunerlibrary.AudioProcessingEngine;
import com.jalridor.tunerlibrary.FutureTunerSkin;
import com.jalridor.tunerlibrary.GuitarTuner;
import com.jalridor.tunerlibrary.Microphone;
import com.jalridor.tunerlibrary.TunerSkin;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
	private static final String RECORD_AUDIO = android.Manifest.permission.RECORD_AUDIO;
	private final Application application = RuntimeEnvironment.getApplication();

	@After
	public void clearMicrophone() {
		ShadowAudioRecord.clearSource();
	}

	@Test
	public void theLauncherShowsTheNoteThatTheMicrophoneHears() throws Exception {
		// Granting before setup lets onResume start the engine at once. The tone ends with a short
		// read that stops the engine, so join returns.
		shadowOf(application).grantPermissions(RECORD_AUDIO);
		Microphone.play(Microphone.tone(82.41, 8192));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.engine.join(60000);
		assertFalse(activity.engine.isAlive());
		GuitarTuner tuner = activity.tuner;
		assertEquals("E", tuner.pitchLetterFromIndex(tuner.getTargetPitchIndex()));
		assertTrue(tuner.isValid());
	}

	@Test
	public void theEngineStartsOnceRecordingIsGrantedAndStopsOnPause() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		// Without the permission, onResume only requests it, so engine is still null.
		assertNull(activity.engine);
		assertArrayEquals(new String[] {RECORD_AUDIO}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

		shadowOf(application).grantPermissions(RECORD_AUDIO);
		// The callback is called directly, as after a grant. The engine then runs on the silent
		// default source until pause calls stopProcessing.
		activity.onRequestPermissionsResult(0, new String[] {RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_GRANTED});
		AudioProcessingEngine engine = activity.engine;
		Thread.sleep(500); // the engine is listening to Robolectric's silent microphone
		assertTrue(engine.isAlive());
		controller.pause();
		engine.join(10000);
		assertFalse(engine.isAlive());
	}

	@Test
	@Config(qualifiers = "w400dp-h400dp-round")
	public void aSkinPickedInTheChooserDrawsWhenTheTunerResumes() throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// The click starts SkinChooserActivity through the listener, and getNextStartedActivity
		// hands that intent to the chooser's controller.
		main.get().tuner.performClick();
		main.pause();
		SkinChooserActivity chooser = Robolectric.buildActivity(SkinChooserActivity.class,
				shadowOf(main.get()).getNextStartedActivity()).setup().get();

		ListView list = chooser.getListView();
		assertEquals(8, list.getAdapter().getCount());
		for (int i = 0; i < 8; i++) {
			TextView row = (TextView) list.getAdapter().getView(i, null, list);
			assertEquals(TunerSkin.getTunerSkinName(i), row.getText().toString());
			// The round qualifier makes isScreenRound true, so each row must carry the round
			// thumbnail.
			assertEquals(TunerSkin.getTunerSkinThumbnailResource(i, true), shadowOf(row.getCompoundDrawables()[0]).getCreatedFromResId());
		}
		// Row 5 is Ultimate Dark, a FutureTunerSkin in the registry, and the click stores 5 and
		// finishes the chooser.
		shadowOf(list).performItemClick(5);
		assertTrue(chooser.isFinishing());

		main.resume();
		// The tuner has no getter for its skin, so reflection reads the private field that
		// onResume set.
		Field skin = GuitarTuner.class.getDeclaredField("skin");
		skin.setAccessible(true);
		assertEquals(FutureTunerSkin.class, skin.get(main.get().tuner).getClass());
	}

	@Test
	public void settingsAreKeptInTheSettingsFile() {
		// A missing string key reads as "default" with no fallback, or as the fallback when one is
		// given.
		assertEquals("default", mPrefs.getStringPref(application, "name"));
		assertEquals("given", mPrefs.getStringPref(application, "name", "given"));
		mPrefs.setStringPref(application, "name", "E standard");
		mPrefs.setIntPref(application, "skin", 3);
		mPrefs.setFloatPref(application, "a4", 442.5f);
		mPrefs.setLongPref(application, "time", 1L << 40);
		assertEquals("E standard", mPrefs.getStringPref(application, "name"));
		assertEquals(3, mPrefs.getIntPref(application, "skin", 6));
		assertEquals(442.5f, mPrefs.getFloatPref(application, "a4", 440), 0);
		assertEquals(1L << 40, mPrefs.getLongPref(application, "time", 0));
		// The int written through mPrefs is found in the SharedPreferences named settings.
		assertEquals(3, application.getSharedPreferences("settings", 0).getInt("skin", 6));
	}
}
