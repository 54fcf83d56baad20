package com.jalridor.tunerlibrary;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

/**
 * This class is included in the GuitarTuner library. It uses Android APIs to sample the
 * audio samples from the microphone and passes the FFT samples to the GuitarTuner
 * class for further analysis.
 */

public class AudioProcessingEngine extends Thread {
    private static final String LOGTAG = "AudioProcessingEngine";
    private static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    private static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_FRONT;
    private static final int RECORDER_SAMPLERATE = 8000;
    private static final int RECORDER_ELEMENT_SIZE = 2;
    private static final int BUFFER_SIZE = 4096;
    private volatile boolean stopRequested = true;
    private int failCounter = 0;
    private AudioRecord audioRecord;
    private GuitarTuner guitarTuner;

    private short[] audioBuffer;
    private float[] realSamples;
    private float[] imagSamples;
    private float[] mag;
    private FFT fftInstance;
    private static final int FFT_SIZE = 32768;
    private float maxAmplitude;


    private float [] lookupTable;
   
    /**
     * Maps each 16-bit sample to a float in [-1, 1) by table lookup: index = sample + 32768, so
     * -32768 becomes -1.0 and 16384 becomes 0.5.
     */
    private void createLookupTable() {
        lookupTable = new float[65536];
        for (int i=0; i<lookupTable.length; i++) {
            lookupTable[i] = (i - 32768.0f) / 32768.0f;
        }
    }

    /**
     * Converts only min(in.length, out.length) samples. Entries of out past that point are left as
     * they were.
     */
    public void short2float(short[] in, float[] out) {
        for (int i = 0; i < Math.min(in.length,out.length); i++) {
            out[i] = lookupTable[in[i]+32768];
        }
    }

    public AudioProcessingEngine( GuitarTuner tuner ) {
        guitarTuner = tuner;
        createLookupTable();
        fftInstance = new FFT(FFT_SIZE);
    }

    public void stopProcessing() {
        stopRequested = true;
    }

    /**
     * The flag is reset here, so a stopProcessing() call made before run() begins has no effect.
     */
    public void run() {
        stopRequested = false;
        Log.i(LOGTAG,"run: AudioProcessingEngine '" + getName() + "' started.");
        int internalBufferSize = AudioRecord.getMinBufferSize(RECORDER_SAMPLERATE, RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING);
        Log.d(LOGTAG,"constructor: min. buffer size is "+internalBufferSize);
        // The buffer is twice the larger of the platform minimum and one read of 4096 samples
        // (8192 bytes), so it is at least 16384 bytes.
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, RECORDER_SAMPLERATE, RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING, 2 * Math.max(internalBufferSize, BUFFER_SIZE*RECORDER_ELEMENT_SIZE));
        // sizeInBytes: int: the total size (in bytes) of the buffer where audio data is written to during the recording.
        // New audio data can be read from this buffer in smaller chunks than this size. See getMinBufferSize(int, int, int)
        // to determine the minimum required buffer size for the successful creation of an AudioRecord instance.
        // Using values smaller than getMinBufferSize() will result in an initialization failure.
        audioBuffer = new short[BUFFER_SIZE];
        realSamples = new float[FFT_SIZE];
        imagSamples = new float[FFT_SIZE];
        // Holds only the lower half of the bins, since the spectrum of a real input is mirrored
        // around the middle.
        mag = new float[FFT_SIZE/2];
        if(audioRecord.getState()==AudioRecord.STATE_INITIALIZED) {
            audioRecord.startRecording();

            while( !stopRequested ) {
                if( audioRecord.read(audioBuffer, 0, audioBuffer.length) == audioBuffer.length ) {
                    // Calculate FFT
                    Log.d(LOGTAG, "run: audioBuffer: "+audioBuffer[0]+", "+audioBuffer[1]+", "+audioBuffer[2]+", ..., "+audioBuffer[500]);
                    // These arrays still hold the previous frame's FFT output. Zeroing them turns
                    // entries 4096..32767 into zero padding behind the 4096 new samples.
                    for (int i=0; i<realSamples.length; i++) {
                        realSamples[i] = 0.0f; imagSamples[i]=0.0f;
                    }
                    short2float(audioBuffer,realSamples);
                    fftInstance.applyWindow(realSamples,imagSamples);
                    fftInstance.fft(realSamples,imagSamples);
                    // Calculate magnitude
                    for (int i=0; i<realSamples.length/2; i++) {
                        float rs = realSamples[i]/32768.0f; rs*=rs;
                        float im = imagSamples[i]/32768.0f; im*=im;
                        mag[i] = (float) Math.log10(Math.sqrt(rs+im));
                    }

                    // Call processFFTSamples()
                    if (!guitarTuner.processFFTSamples( mag, RECORDER_SAMPLERATE, (float) RECORDER_SAMPLERATE / BUFFER_SIZE )) failCounter++;
                    else failCounter = 0;
                    // Any success resets the counter, so this stops only after 11 failed frames in
                    // a row.
                    if (failCounter>10) {
                        Log.w(LOGTAG,"run: Calling processFFTSamples() failed 10 times in a row. stop.");
                        stopRequested = true;
                    }
                } else {
                    // Any short read ends the loop, including a negative error code from read().
                    Log.e(LOGTAG,"run: Error while reading from AudioRecord. stop.");
                    stopRequested = true;
                    break;
                }
            }

            // Reached on every exit from the loop, whether the stop was requested or caused by an
            // error.
            audioRecord.stop();
            audioRecord.release();
            Log.i(LOGTAG,"run: AudioProcessingEngine '" + getName() + "' stopped");
            stopRequested = true;
        } else {
            Log.e(LOGTAG,"run: audioRecord is null or not initialized! Abort!");
            audioRecord.release();
            stopRequested = true;
        }
    }
}
