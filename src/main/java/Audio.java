/*
 * Plays the sound alert on its own thread, either as a generated tone repeated a number of times
 * or as one pass through a sound file. run() first resolves two mixers by their names after
 * deMessyCode: one whose volume controls are set and whose mute is released, and one whose Clip
 * plays the sound. getSpecifiedControls opens each target line of a mixer, collects controls of
 * the requested type (descending into compound controls), and closes the line again. getMixerNames
 * builds name, description, vendor and version rows for mixers offering Clip sources or Port
 * targets.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.BooleanControl;
import javax.sound.sampled.Clip;
import javax.sound.sampled.CompoundControl;
import javax.sound.sampled.Control;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.Port;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * 音のアラート。
 * ステレオミキサーと出力先を選択可能。
 */
public class Audio extends Thread {
	/**
	 * Both are public and mutable, and are read only when the tone constructor builds its
	 * WaveBeep, so changes affect later instances only.
	 */
	public static int SAMPLING_RATE = 48000;
	public static int SOUND_FREQ = 880;
	private String targetName;
	private String mixerName;
	private int volume = 50;
	private int times;
	private int msec;
	private String file;

	private AudioInputStream audio;

	// EUC-JP(MS932)コードの判定に使用(1byte代チェック用)
	private static final byte HIGH_BIT = (byte) 0b1100_0000;

	/**
	 * コンストラクタ。ビープ音を指定秒数だけ鳴らす。
	 * {@code msec} が精度に影響を及ぼす。
	 * @param targetName オーディオ出力デバイス
	 * @param mixerName ボリューム制御対象のオーディオデバイス
	 * @param volume ボリューム
	 * @param times 鳴らす回数
	 * @param msec 間隔(ms)
	 */
	public Audio(String targetName, String mixerName, int volume, int times, int msec) {
		this.targetName = targetName;
		this.mixerName = mixerName;
		this.volume = volume;
		this.times = times;
		this.msec = msec;
		// The tone lasts half a cycle, and run() sleeps a full cycle per round. For example, msec
		// 500 gives 250 ms of tone followed by 250 ms of silence.
		audio = new WaveBeep(SAMPLING_RATE, SOUND_FREQ, msec / 2); // 無音と鳴動の比は 1:1 とする。
	}

	/**
	 * コンストラクタ。起動引数で指定されたサウンドファイルを一度だけ鳴らす。
	 * @param targetName オーディオ出力デバイス
	 * @param mixerName ボリューム制御対象のオーディオデバイス
	 * @param volume ボリューム
	 * @param file .wavファイル
	 */
	public Audio(String targetName, String mixerName, int volume, String file) {
		this.targetName = targetName;
		this.mixerName = mixerName;
		this.volume = volume;
		// times stays 0, so run() plays the file once. If reading fails, audio stays null and
		// run() returns without sound.
		this.file = file;
		try {
			audio = AudioSystem.getAudioInputStream(new File(file));
		} catch (UnsupportedAudioFileException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 指定したデバイスの情報を検索する
	 * @param mixer デバイス名
	 * @return 検索成功：Mixer.Info、検索失敗：null
	 */
	public Mixer.Info getMixerInfoByName(String mixer) {
		// Returns the first mixer whose converted name equals the argument, or null when none
		// matches.
		Mixer.Info[] mi = AudioSystem.getMixerInfo();
		for (int i = 0; i < mi.length; i++) {
			if (deMessyCode(mi[i].getName()).equals(mixer))
				return mi[i];
		}

		return null;
	}

	/**
	 * true keeps mixers with at least one Clip source line; false keeps those with a Port target
	 * line. Lines that cannot be obtained are skipped.
	 */
	public static String[][] getMixerNames(boolean isSourceOrTarget) {
		ArrayList<String[]> list = new ArrayList<>();
		Mixer.Info[] infos = AudioSystem.getMixerInfo();
		for (Mixer.Info info : infos) {
			String name = deMessyCode(info.getName());
			String desc = deMessyCode(info.getDescription());
			String vend = deMessyCode(info.getVendor());
			String vers = deMessyCode(info.getVersion());
			Mixer mixer = AudioSystem.getMixer(info);
			boolean ok = false;
			if (isSourceOrTarget) {
				// Source を得る
				for (Line.Info linfo : mixer.getSourceLineInfo()) {
					try {
						Line line2 = mixer.getLine(linfo);
						if (line2 instanceof Clip) {
							ok = true;
						}
					} catch (LineUnavailableException e) {
					}
				}
			} else {
				// Target を得る
				for (Line.Info linfo : mixer.getTargetLineInfo()) {
					try {
						Line line2 = mixer.getLine(linfo);
						if (line2 instanceof Port) {
							ok = true;
						}
					} catch (LineUnavailableException e) {
					}
				}
			}

			if (ok)
				list.add(new String[] {
						name,
						desc,
						vend,
						vers
				});
		}

		String[][] outputList = new String[list.size()][4];
		list.toArray(outputList);

		return outputList;
	}

	/**
	 * 音の出力
	 */
	public void run() {
		// A sound file that could not be read leaves nothing to play.
		if (audio == null)
			return;
		// A null mixi, whether the name is empty or not found, makes AudioSystem.getMixer return
		// the system default mixer. A missing volume mixer therefore does not stop playback.
		Mixer.Info mixi = null;

		if (!mixerName.isEmpty()) {
			// 音量調節するデバイス
			mixi = getMixerInfoByName(mixerName);
			if (mixi == null) {
				System.out.println("No device for mixer " + mixerName);
			}
		}

		Mixer.Info mi = null;
		// With an empty target name, mi stays null and getClip uses the default mixer. A name that
		// is given but not found ends run() with no sound.
		if (!targetName.isEmpty()) {
			// 音を再生するデバイス
			mi = getMixerInfoByName(targetName);
			if (mi == null) {
				System.out.println("No device for target " + targetName);
				return;
			}
		}

		try {
			Mixer mixer = AudioSystem.getMixer(mixi);
			ArrayList<Control> controls;

			// mixer 対するボリューム設定
			controls = getSpecifiedControls(mixer, FloatControl.Type.VOLUME);
			for (Control ctrl : controls) {
				FloatControl volCtrl = (FloatControl) ctrl;
				System.out.println("setVolume : " + volCtrl);
				// Volume maps linearly onto the control's range: with minimum 0, maximum 1 and
				// volume 50, the value set is 0.5.
				volCtrl.setValue(
						volCtrl.getMinimum()
						+ (volume / 100.0f) * (volCtrl.getMaximum() - volCtrl.getMinimum()));
			}

			// mixer に対するミュート解除
			controls = getSpecifiedControls(mixer, BooleanControl.Type.MUTE);
			for (Control ctrl : controls) {
				BooleanControl muteCtrl = (BooleanControl) ctrl;
				System.out.println("unsetMute : " + muteCtrl);
				muteCtrl.setValue(false);
			}

			// 再生するデバイスを選択するために target を使う
			Clip clip = AudioSystem.getClip(mi);
			clip.open(audio);

			// times is above 0 only for the tone constructor. Each round rewinds the clip, starts
			// it and sleeps one full cycle.
			if (times > 0) {
				System.out.println("sin wave " + msec + "(ms) * " + times);
				for (int i = 0; i < times; i++) {
					clip.setFramePosition(0); // loop のために必要
					clip.start();
					sleep(msec);
				}
			} else {
				System.out.println("Sound file \"" + file + "\"");
				clip.start();
				// The clip length is converted from microseconds to milliseconds and slept off, so
				// close() does not cut playback short.
				sleep(clip.getMicrosecondLength() / 1000);
			}

			clip.close();

		} catch (LineUnavailableException e) {
			e.printStackTrace();

		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace(); // 日本語の mixer か target がある？
		} catch (NegativeArraySizeException e) {
			;
		}
	}

	/**
	 * Any line that fails to open or report is skipped silently. The collected controls belong to
	 * lines that are already closed when the caller sets them.
	 */
	private static ArrayList<Control> getSpecifiedControls(Mixer mixer, final Control.Type controlType) {
		System.out.println("setSpecifiedFloatControl: mixer = " + mixer);
		ArrayList<Control> specificControls = new ArrayList<>();

		for (Line.Info line : mixer.getTargetLineInfo()) {
			try {
				// 以下のデバイス情報を取得する(getLine)ときに、
				// 音入力デバイスをオープンしているので、音がなっているときはトラブる。
				Line l = mixer.getLine(line);
				String lineInfo = deMessyCode(line.toString());
				String mixerName = deMessyCode(mixer.getMixerInfo().getName());
				System.out.println("search mixer = " + mixerName + "; line = " + lineInfo);

				l.open();

				getSpecifiedControls(specificControls,
						l.getControls(), controlType);

				l.close();

			} catch (Exception e) {
			}
		}

		return specificControls;
	}

	/**
	 * controls に controlType のコントロールを追加する。
	 * Control が CompoundControl の場合は、再帰で member control の処理を行う。
	 */
	private static void getSpecifiedControls(ArrayList<Control> controls,
			Control[] toAdd, final Control.Type controlType) {
		for (Control control : toAdd) {
			if (control instanceof CompoundControl) {
				getSpecifiedControls(controls,
						((CompoundControl) control).getMemberControls(), controlType);
			} else if (control.getType() == controlType) {
				controls.add(control);
				System.out.println(" found ctrl = " + control);
			}
		}
	}

	/**
	 * 文字化けを解消するために削除
	 * @param input 変換対象
	 * @return 変換結果
	 */
	public static String deMessyCode(String input) {
		// Java 1.10以上なら、変換不要
		String[] sversion = System.getProperty("java.version").split("\\.");
		// "1.8.0_291" gives 1 and 8, so conversion runs; "11.0.2" or "17" returns the input
		// unchanged. For "17" the second part is never read, because the first test is already
		// true.
		if (Integer.parseInt(sversion[0]) > 1
				|| Integer.parseInt(sversion[0]) == 1 && Integer.parseInt(sversion[1]) >= 10) {
			return input;
		}

		String fileEncoding = System.getProperty("file.encoding");
		// Each byte matching HIGH_BIT in its top two bits is merged with the byte after it into
		// one written byte, and both are consumed; other bytes are copied as they are. The result
		// is decoded with file.encoding. Under MS932, such a byte in second-to-last position stops
		// the loop and drops the last two bytes.
		byte[] bytes = input.getBytes(Charset.forName("UTF-8")); // UTF-8と仮定して処理する。
		ByteArrayOutputStream bo = new ByteArrayOutputStream(input.length());
		for (int i = 0; i < bytes.length; i++) {
			if ((byte) (bytes[i] & ~0b0011_1111) == HIGH_BIT) {// EUC-JP(MS932)は 1byte 目がこの条件になる。
				if (i == bytes.length - 2) {
					if (fileEncoding.equalsIgnoreCase("MS932")) {
						// UTF-8→MS932 で消えるバイトがある(見える文字が減る)。
						// EUC-JP(MS932)の 1byte 目で配列の最終インデックスになる場合、2byte 目がない文字になる。
						break; // 最後の1文字を消す。
					}
				}
				// EUC-JP(MS932)の2byte 目操作で 1 byte 目を結合
				bo.write((bytes[i] << 6) | (((bytes[i + 1] << 2) >>> 2)));
				i++; // 2byte 目は 1byte 目の変更に使用しているので、次のループの変更対象からはずす。
			} else {
				bo.write(bytes[i]);
			}
		}
		return new String(bo.toByteArray(), Charset.forName(fileEncoding));
	}
}
