import java.io.ByteArrayInputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public final class WaveBeep extends AudioInputStream {

	private static final int SAMPLE_SIZE_IN_BITS = 16;
	private static final int CHANNELS = 2;
	/**
	 * 2 channels × 2 bytes = 4 bytes per frame.
	 */
	private static final int FRAME_SIZE = CHANNELS * (SAMPLE_SIZE_IN_BITS / 8);
	private static final boolean LITTLE_ENDIAN = false;
	private static final float VOLUME = 0.7f;

	// Utility constants
	private static final int BYTE_MASK = 0xFF;
	private static final int BYTE_SIZE = 8;

	private static final long MILLISECS_PER_SEC = 1000;

	/**
	 * Constructs an AudioInputStream that generates a sine wave.
	 * 
	 * @param sampleRate
	 *            samples per second
	 * @param frequency
	 *            Hz
	 * @param lengthInMillis
	 *            length of the tone in milliseconds
	 */
	public WaveBeep(float sampleRate, float frequency, long lengthInMillis) {
		super(new ByteArrayInputStream(createData(sampleRate, frequency, lengthInMillis)),
				new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, sampleRate, SAMPLE_SIZE_IN_BITS, CHANNELS, FRAME_SIZE,
						sampleRate, LITTLE_ENDIAN),
				AudioSystem.NOT_SPECIFIED);
	}

	/**
	 * Creates sine wave.
	 * 
	 * @param sampleRate
	 *            samples per second
	 * @param frequency
	 *            in Hz
	 * @param lengthInMillis
	 *            length of the tone in milliseconds
	 * @return byte array with the sine wave
	 */
	private static byte[] createData(float sampleRate, float frequency, long lengthInMillis) {

		// 0.7 × 2^15 = 22937.6, so peaks round to ±22938, inside the signed 16-bit range.
		float maxAmplitude = VOLUME * (float) Math.pow(2, SAMPLE_SIZE_IN_BITS - 1);

		// The cycle is rounded to whole samples, so at 44100 Hz a 440 Hz tone gets 100 samples and
		// sounds at 441 Hz. A frequency above twice the sample rate rounds this to 0, and the
		// modulo below then throws ArithmeticException.
		int samplesPerCycle = Math.round(sampleRate / frequency);
		// For example, 44100 Hz for 500 ms gives 22050 frames, or 88200 bytes.
		int lengthInFrames = Math.round(sampleRate * lengthInMillis / MILLISECS_PER_SEC);
		int lengthInBytes = lengthInFrames * FRAME_SIZE;

		byte[] data = new byte[lengthInBytes];
		final int numberOfSamples = lengthInBytes / FRAME_SIZE;
		for (int sampleNo = 0; sampleNo < numberOfSamples; sampleNo++) {
			// Determine portion of cycle that has been completed (0..1)
			float cycle = sampleNo % samplesPerCycle;
			float cycleProportion = cycle / samplesPerCycle;

			// Generate sample
			int sampleValue = Math.round(maxAmplitude * (float) (Math.sin(cycleProportion * 2 * Math.PI)));

			// Add single sample to data, low byte first, same value on both channels
			int dataIdx = sampleNo * FRAME_SIZE;
			byte b1 = (byte) (sampleValue & BYTE_MASK);
			// Shifting and masking keeps bits 8 to 15, so a negative sample keeps its
			// two's-complement high byte.
			byte b2 = (byte) ((sampleValue >>> BYTE_SIZE) & BYTE_MASK);

			data[dataIdx + 0] = b1;
			data[dataIdx + 1] = b2;
			data[dataIdx + 2] = b1;
			data[dataIdx + 3] = b2;
		}

		return data;
	}
}
