/*
 * Detects removable media through command-line options and raises every alert enabled in
 * Preference, or opens the preference dialog when started with no arguments. Options are folded
 * into a bit mask (USB = 1, DVD = 2) that alert() hands to each channel. The dialog's countdown
 * runs as a task on the SWT display, Net runs synchronously through syncExec, and Audio, Beep and
 * Hard run on their own threads. alert() then pumps SWT events until the modal dialog shell is
 * hidden, disposes the display, and polls until those threads end.
 */
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * 
 * 実行可能なメディアの存在を検知した場合に、アラームを呼び出す。 パラメータによって検知の仕方も選択できる。
 */
public class AlertUSB {
	public static final String VERSION = "20240527";

	/**
	 * Printed for /HELP and after any unrecognised option; getExistDev upper-cases each argument
	 * first, so options match case-insensitively.
	 */
	public static final String USAGE_MESSAGE =
			"usage: java -jar AlertUSB.jar [options]" +
					"\n/CHECK    : メディアが存在すれば警告する" +
					"\n/USB      : USB が存在する場合の警告動作を行う" +
					"\n/DVD      : DVD が存在する場合の警告動作を行う" +
					"\n/HELP     : ヘルプメッセージを表示する" +
					"\nno option : 環境設定" +
					"\n";
	/**
	 * Device flags are ORed into one mask, so 3 means both USB and DVD.
	 */
	public static final int DEV_USB = 1;
	public static final int DEV_DVD = 2;

	public Display display;
	public Shell shell;
	/**
	 * MyDialog hides this shell when its countdown ends, and that is the condition loop() waits
	 * for.
	 */
	public Shell dialogShell;

	public Preference preference;
	public Audio audio;
	public Beep beep;
	public Hard hard;
	public Net net;

	public static void main(String[] args) {
		AlertUSB au = new AlertUSB(new Display());

		if (args.length == 0) {
			au.config();
		} else {
			// An empty mask from the options makes alert return at once, so nothing is shown.
			au.alert(au.getExistDev(args));
		}
		System.out.println("AlertUSB finished.");
	}

	/**
	 * コンストラクタ
	 * 
	 * @param display
	 */
	public AlertUSB(Display display) {
		this.display = display;
		shell = new Shell(display);
		dialogShell = new Shell(shell, SWT.SYSTEM_MODAL); // モーダル画面shell

		preference = new Preference(this, shell);
		// Preferences must be loaded before getExistDev, because /CHECK reads watchUSB and
		// watchDVD.
		preference.load();
	}

	/**
	 * 環境設定
	 */
	public void config() {
		preference.open();
	}

	/**
	 * 起動引数による検知
	 * 
	 * @param args
	 * @return
	 */
	public int getExistDev(String[] args) {
		// Bits accumulate across all arguments: "/usb /dvd" gives 1|2 = 3. /CHECK sets a bit only
		// when that device is watched and media is present. /HELP and unknown options add nothing,
		// and parsing continues with the remaining arguments.
		int device = 0;
		for (String param : args) {
			param = param.toUpperCase();
			if (param.equals("/CHECK")) {
				if (preference.watchUSB() && existsUSB())
					device |= DEV_USB;
				if (preference.watchDVD() && existsDVD())
					device |= DEV_DVD;
			} else if (param.equals("/USB")) {
				device |= DEV_USB;
			} else if (param.equals("/DVD")) {
				device |= DEV_DVD;
			} else if (param.equals("/HELP")) {
				System.out.println(USAGE_MESSAGE);
			} else {
				System.out.println("Unknown option : " + param);
				System.out.println(USAGE_MESSAGE);
			}
		}
		return device;
	}

	/**
	 * USB の存在チェック
	 * 
	 * @return
	 */
	public boolean existsUSB() {
		DeviceList dl = new DeviceList();
		// getAllDevices concatenates the root paths of matching drives that hold media, so an
		// empty string means none, including when Kernel32 could not be loaded.
		return dl.getAllDevices(DEV_USB).length() > 0;
	}

	/**
	 * DVD の存在チェック
	 * 
	 * @return
	 */
	public boolean existsDVD() {
		DeviceList dl = new DeviceList();
		return dl.getAllDevices(DEV_DVD).length() > 0;
	}

	/**
	 * アラートの呼び出し。アラートが選択されていれば、並行動作する。
	 * 
	 * @param device
	 */
	public void alert(int device) {
		// Returning here skips loop(), so the display is not disposed on this path.
		if (device == 0) {
			return;
		}

		alertConsole(device);

		if (preference.noticeDialog())
			alertDialog(device); // ダイアログ

		if (preference.noticeAudio())
			alertAudio(device); // 音 or サウンド
		if (preference.noticeBeep())
			alertBeep(device); // 音 or サウンド

		if (preference.noticeHard())
			alertHard(device); // 光 or Hard元を点灯

		if (preference.noticeNet())
			alertNet(device); // ネット

		// If the dialog alert is off, dialogShell was never opened, so loop() only disposes the
		// display.
		loop();

		// Waiting after the event loop lets sound and light finish their cycles before main prints
		// its last line.
		waitForThread();
	}

	/**
	 * コンソール表示によるアラート
	 * 
	 * @param device
	 */
	public void alertConsole(int device) {
		if ((device & DEV_USB) != 0) {
			System.out.println("USB!!!");
		}
		if ((device & DEV_DVD) != 0) {
			System.out.println("DVD!!!");
		}
	}

	/**
	 * ダイアログによるアラート
	 * 
	 * @param device
	 */
	public void alertDialog(int device) {
		new MyDialog(dialogShell, device).start(); // ダイアログ表示
	}

	/**
	 * 音をアラートとして鳴らす。
	 * 
	 * @param device
	 */
	public void alertAudio(int device) {
		int total = preference.noticeSoundLen();
		int msec = preference.noticeSoundCyc();
		int volume = preference.noticeAudioVol();
		String targetName = preference.noticeAudioDev();
		String mixerName = preference.noticeAudioMix();
		// Only a mask of exactly DEV_USB picks the USB sound file; DVD alone or both (3) use the
		// DVD file.
		String soundFile = (device == DEV_USB ? preference.noticeAudioUSB() : preference.noticeAudioDVD());
		if (soundFile.isEmpty()) {
			// total / msec is the number of cycles, in integer division, so a cycle of 0 ms throws
			// ArithmeticException. For example, 3000 and 500 give 6.
			audio = new Audio(targetName, mixerName, volume, total / msec, msec);
		} else {
			audio = new Audio(targetName, mixerName, volume, soundFile);
		}
		audio.start(); // 音出力
	}

	/**
	 * ビープ音をアラートとして鳴らす。
	 * 
	 * @param device
	 */
	public void alertBeep(int device) {
		int total = preference.noticeSoundLen();
		int msec = preference.noticeSoundCyc();
		beep = new Beep(total / msec, msec);
		beep.start();
	}

	/**
	 * HardストライプをビコビコさせてLEDでアラートする。
	 * 
	 * @param device
	 */
	public void alertHard(int device) {
		int total = preference.noticeSoundLen();
		int msec = preference.noticeSoundCyc();
		hard = new Hard(total / msec, msec);
		hard.start();
	}

	/**
	 * ネットワークアラート
	 * 
	 * @param device
	 */
	public void alertNet(int device) {
		net = new Net(device, preference, null);
		// syncExec runs Net on the UI thread and blocks until it returns.
		display.syncExec(net);
	}

	/**
	 * ネットワークアラート
	 * 
	 * @param device
	 */
	public void alertNet(int device, ResultListener listener) {
		net = new Net(device, preference, listener);
		display.syncExec(net);
	}

	/**
	 * ネットワークのテスト用
	 * @param device
	 * @return
	 */
	public String getNetURL(int device) {
		// The Net object is built only to read its URL and is never run; it still replaces the net
		// field.
		net = new Net(device, preference, null);

		return net.getURL();
	}

	/**
	 * 同期を取りながらループ処理
	 */
	public void loop() {
		// This is the standard SWT read/sleep cycle. Afterwards the display is disposed, so no SWT
		// calls may follow in this process.
		while (dialogShell.isVisible()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		display.dispose();
	}

	/**
	 * 待ち合わせ
	 */
	public void waitForThread() {
		// The check repeats every 100 ms. A null field means that alert was never started. An
		// interruption is printed and the polling continues.
		while (audio != null && audio.isAlive()
				|| beep != null && beep.isAlive()
				|| hard != null && hard.isAlive()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
