package com.jalridor.tunerlibrary;

import android.graphics.Color;

/**
 * DefaultTunerSkin in light colours: dark letters on white.
 */
public class DefaultLightTunerSkin extends DefaultTunerSkin {

	public DefaultLightTunerSkin() {
		backgroundPaint.setColor(Color.WHITE);
		foregroundPaint.setColor(Color.BLACK);
	}
}
