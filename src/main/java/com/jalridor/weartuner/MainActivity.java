/*
 * Shows a GuitarTuner as the whole screen and feeds it from an AudioProcessingEngine only while
 * the activity is resumed. Each onResume rebuilds the stored skin for the screen's shape and hands
 * it to the tuner. It then either starts the engine or asks for RECORD_AUDIO, in which case a
 * grant starts it in onRequestPermissionsResult. The engine field stays null until recording is
 * allowed, and onPause stops the engine and clears the field, so the next resume makes a fresh
 * one.
 */
package com.jalridor.weartuner;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.jalridor.tunerlibrary.AudioProcessingEngine;
import com.jalridor.tunerlibrary.GuitarTuner;
import com.jalridor.tunerlibrary.TunerSkin;

/**
 * The launcher: the whole screen is the tuner, fed by the microphone while the screen is shown.
 * A tap on it opens the skin chooser.
 */
public class MainActivity extends Activity {
	private static final String RECORD_AUDIO = android.Manifest.permission.RECORD_AUDIO;

	GuitarTuner tuner;
	AudioProcessingEngine engine;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tuner = new GuitarTuner(this);
		// The skin picked in the chooser takes effect only in the onResume that runs when this
		// activity comes back.
		tuner.setOnClickListener(v -> startActivity(new Intent(this, SkinChooserActivity.class)));
		setContentView(tuner);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 6 is DefaultTunerSkin
		TunerSkin skin = TunerSkin.getTunerSkinInstance(mPrefs.getIntPref(this, "skin", 6), this);
		skin.setRound(getResources().getConfiguration().isScreenRound());
		tuner.setTunerSkin(skin);
		if (checkSelfPermission(RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
			startEngine();
		} else {
			requestPermissions(new String[] {RECORD_AUDIO}, 0);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// An empty result, as a cancelled request gives, leaves the engine off until the next
		// resume asks again.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			startEngine();
		}
	}

	private void startEngine() {
		// The null check keeps a resume and a permission result from starting two engines on one
		// tuner.
		if (engine == null) {
			engine = new AudioProcessingEngine(tuner);
			engine.start();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (engine != null) {
			engine.stopProcessing();
			engine = null;
		}
	}
}
