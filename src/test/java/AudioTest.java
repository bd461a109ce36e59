import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Test;

public class AudioTest extends TestBench {
	private final File played = new File(DEVICES, "sound.raw");

	/** A WAV file of a tone, as a user would set it for USB or DVD. */
	private static File wav(String name, int millis) throws Exception {
		File file = new File(DEVICES, name);
		AudioInputStream tone = new WaveBeep(8000, 440, millis);
		// The tone is at 8000 Hz, so 8 frames per millisecond cut the endless WaveBeep stream to
		// the asked length; for example, 300 ms gives 2400 frames.
		AudioSystem.write(new AudioInputStream(tone, tone.getFormat(), 8 * millis), AudioFileFormat.Type.WAVE, file);
		return file;
	}

	/** What the device got from the alert's sound; it starts a new file each time it opens. */
	private byte[] play(AlertUSB au, int device) throws Exception {
		au.alertAudio(device);
		// The join is needed because playback runs on au.audio; reading sooner could find the file
		// incomplete.
		au.audio.join();
		return Files.readAllBytes(played.toPath());
	}

	@Test
	public void theToneOrTheWavFileOfTheMediumReachesTheChosenDevice() throws Exception {
		String[][] devices = Audio.getMixerNames(true);
		assertEquals("null [default]", devices[0][0]);
		File usb = wav("usb.wav", 300);
		settings("notice.audio.dev=" + devices[0][0], "notice.sound.len=200", "notice.sound.cyc=100",
				"notice.audio.usb=" + usb, "notice.audio.dvd=" + wav("dvd.wav", 600));
		AlertUSB au = start();

		byte[] usbFile = Files.readAllBytes(usb.toPath());
		assertArrayEquals(Arrays.copyOfRange(usbFile, usbFile.length - 9600, usbFile.length), play(au, AlertUSB.DEV_USB));
		assertEquals(19200, play(au, AlertUSB.DEV_DVD).length);
		// Emptying notice.audio.usb and reloading makes USB fall back to the tone, whose output is
		// only checked to be nonempty.
		settings("notice.audio.usb=");
		au.preference.load();
		assertTrue(play(au, AlertUSB.DEV_USB).length > 0);
	}

	@Test
	public void aMissingWavFileLeavesTheOtherNoticesRunning() throws Exception {
		// The WAV path does not exist, yet the printout and beep must still happen.
		settings("notice.dialog=false", "notice.beep=true", "notice.audio.usb=/no/such.wav");
		AlertUSB au = start();

		String out = output(() -> au.alert(AlertUSB.DEV_USB));

		assertTrue(out.startsWith("USB!!!\n"));
		assertTrue(device("speaker").startsWith("on 880\noff\n"));
	}

	@Test
	public void soundAuditListsTheDefaultMixerWithItsLines() {
		// SoundAudit prints the OS and Java version, then each mixer with its lines and their
		// controls, each level indented two more spaces.
		String out = output(() -> SoundAudit.main(new String[0]));

		assertTrue(out.startsWith("OS: "));
		assertTrue(out.contains("Java: " + System.getProperty("java.version")));
		assertTrue(out.contains("Mixer 0: Direct Audio Device: null, null, null [null [default]]\n"));
		assertTrue(out.contains("  Source Port: interface SourceDataLine"));
		assertTrue(out.contains("    Control: Master Gain (float: from -80.0 to 6.0206)"));
	}
}
