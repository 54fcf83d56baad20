package com.jalridor.tunerlibrary;

/**
 * In-place radix-2 complex FFT of n points (n a power of two) over two float arrays, the real and
 * the imaginary parts.
 */
public class FFT {
    private final int n;
    private final float[] cos;
    private final float[] sin;

    public FFT(int n) {
        this.n = n;
        cos = new float[n / 2];
        sin = new float[n / 2];
        for (int i = 0; i < n / 2; i++) {
            cos[i] = (float) Math.cos(-2 * Math.PI * i / n);
            sin[i] = (float) Math.sin(-2 * Math.PI * i / n);
        }
    }

    /**
     * Applies a Hann window to the samples in front of the zero padding, so the padding stays zero.
     */
    public void applyWindow(float[] re, float[] im) {
        int length = n;
        while (length > 0 && re[length - 1] == 0 && im[length - 1] == 0) length--;
        for (int i = 0; i < length; i++) {
            float w = (float) (0.5 - 0.5 * Math.cos(2 * Math.PI * i / (length - 1)));
            re[i] *= w;
            im[i] *= w;
        }
    }

    public void fft(float[] re, float[] im) {
        // bit-reversal permutation
        for (int i = 1, j = 0; i < n; i++) {
            int bit = n >> 1;
            for (; (j & bit) != 0; bit >>= 1) j ^= bit;
            j |= bit;
            if (i < j) {
                float t = re[i]; re[i] = re[j]; re[j] = t;
                t = im[i]; im[i] = im[j]; im[j] = t;
            }
        }
        for (int size = 2; size <= n; size <<= 1) {
            int half = size / 2, step = n / size;
            for (int start = 0; start < n; start += size) {
                for (int k = 0; k < half; k++) {
                    int a = start + k, b = a + half;
                    float tr = re[b] * cos[k * step] - im[b] * sin[k * step];
                    float ti = re[b] * sin[k * step] + im[b] * cos[k * step];
                    re[b] = re[a] - tr; im[b] = im[a] - ti;
                    re[a] += tr; im[a] += ti;
                }
            }
        }
    }
}
