package com.jalridor.tunerlibrary;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Plays samples (8000 Hz, 16-bit mono) into Robolectric's AudioRecord, the microphone here: they
 * are read once through, and the read at their end comes back short.
 */
public class Microphone {

	public static void play(short[] samples) {
		// Robolectric asks the provider for a source on every read, so the one source is handed out
		ShadowAudioRecord.AudioRecordSource source = new ShadowAudioRecord.AudioRecordSource() {
			private int position = 0;

			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
				int count = Math.min(size, samples.length - position);
				System.arraycopy(samples, position, data, offset, count);
				position += count;
				return count;
			}
		};
		ShadowAudioRecord.setSourceProvider(record -> source);
	}

	public static short[] tone(double frequency, int count) {
		short[] samples = new short[count];
		for (int i = 0; i < count; i++) {
			samples[i] = (short) (16000 * Math.sin(2 * Math.PI * frequency * i / 8000));
		}
		return samples;
	}
}
