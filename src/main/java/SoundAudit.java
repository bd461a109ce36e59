/*
 * Lists every audio mixer the Java sound system reports and the controls on its lines, printing
 * all of it to standard output after a header with the operating system and Java runtime. main
 * walks the mixers in order, opens each line it can inspect and passes every control to
 * AnalyzeControl, which returns a one-line text, or several lines for a compound control. An
 * exception on a single line is printed and that line is skipped; any other exception ends the
 * listing.
 */
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.BooleanControl;
import javax.sound.sampled.Clip;
import javax.sound.sampled.CompoundControl;
import javax.sound.sampled.Control;
import javax.sound.sampled.EnumControl;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;

public class SoundAudit {

	public static void main(String[] args) {
		try {
			System.out.println("OS: " + System.getProperty("os.name") + " " + System.getProperty("os.version")+"/"+ System.getProperty("os.arch") +
					"\nJava: " + System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")\n");

			// Mixer counter; the post-increment in the print below makes the first mixer number 0.
			int MixerIdx = 0;
			for (Mixer.Info mixerInfo : AudioSystem.getMixerInfo()) {
				System.out.println("Mixer " + MixerIdx++ + ": " + mixerInfo.getDescription() + " [" + Audio.deMessyCode(mixerInfo.getName()) + "]");
				Mixer mixer = AudioSystem.getMixer(mixerInfo);
				
				// Only the number of the mixer's own controls is printed; those controls are not
				// analyzed.
				System.out.println("自身 "+mixer.getControls().length);

				System.out.println("入力 "+mixer.getSourceLineInfo().length);
				// A line that cannot be had or opened, such as a busy one, is reported and skipped;
				// the line is closed however its analysis ends.
				for (Line.Info portInfo : mixer.getSourceLineInfo()) {
					try (Line line = mixer.getLine(portInfo)) {
						// Clip lines are neither opened nor analyzed, only reported as unknown;
						// every other source line is opened before its controls are read.
						if (!(line instanceof Clip)) {
							line.open();
							System.out.println("  Source Port: " + Audio.deMessyCode(portInfo.toString()));
							for (Control control : line.getControls())
								System.out.println(AnalyzeControl(control));
						} else {
							System.out.println("  unknown Line " + portInfo);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				System.out.println("出力 "+mixer.getTargetLineInfo().length);
				for (Line.Info portInfo : mixer.getTargetLineInfo()) {
					// Target lines are matched by class name, so only Port lines are obtained and
					// opened; any other kind is reported as unknown.
					if (portInfo.getLineClass().getName().equals("javax.sound.sampled.Port")) {
						try (Line line = mixer.getLine(portInfo)) {
							line.open();
							System.out.println("  Target Port: " + Audio.deMessyCode(portInfo.toString()));
							for (Control control : line.getControls())
								System.out.println(AnalyzeControl(control));
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						System.out.println("  unknown Line " + portInfo);
					}
				}
				System.out.println();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 *　音声ライン（Control）を解析して報告する。
	 * 
	 * @param control　検出されたControl インスタンス
	 * @return　解析結果
	 */
	public static String AnalyzeControl(Control control) {
		String result = "";
		String controlType = Audio.deMessyCode(control.getType().toString());
		
		if (control instanceof BooleanControl) {
			result = "    Control: " + controlType + " (boolean)";
		} else if (control instanceof CompoundControl) {
			// The header goes straight to standard output while member lines collect in result, so
			// it appears before the members once the caller prints the return value.
			System.out.println("    Control: " + controlType + " (compound - values below)");
			for (Control subControl : ((CompoundControl) control).getMemberControls())
				result += "  " + AnalyzeControl(subControl) + "\n";
			// Drops only the newline after the last member, so the caller's println adds no empty
			// line.
			result = result.replaceFirst("\n$", ""); // remove trailing '\n'
		} else if (control instanceof EnumControl) {
			result = "    Control:" + controlType + " (enum: " + control.toString() + ")";
		} else if (control instanceof FloatControl) {
			result = "    Control: " + controlType + " (float: from " + ((FloatControl) control).getMinimum() + " to "
					+ ((FloatControl) control).getMaximum() + ")";
		} else {
			result = "    Control: unknown type";
		}
		return result;
	}
}
