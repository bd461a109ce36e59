import com.sun.jna.Library;
import com.sun.jna.Native;

/**
 * Beepを鳴らす
 */
public class Beep extends Thread {
	public static int SOUND_FREQ = 880;
	private int times;
	private int msec;
	private InpOut32 inpOut32;

	/**
	 * InpOut32.dll/InpOutx64.dll を使用して、
	 * ビープ音を鳴らす。
	 */
	interface InpOut32 extends Library {
		/**
		 * The DLL loads on first use of the interface. A missing DLL surfaces as
		 * UnsatisfiedLinkError or NoClassDefFoundError in the constructor.
		 */
		InpOut32 INSTANCE = Native.loadLibrary("InpOut32",
				InpOut32.class);

		/**
		 * bool IsInpOutDriverOpen()
		 * Return  : boolean値 TRUE はドライバが使用できるという意味で FALSE は使用できない
		 * purpose : Driverがロードされているか、もしくは通常動作しているかどうかを調べる
		 *
		 * bool IsXP64Bit()
		 * Return  : boolean値 TRUE はdll(InpOutx64.dll)が64bitシステムで動作しているという意味 FALSE はそうでないという意味
		 * purpose : 64bitの環境で動いてるか否か判別するため
		 *
		 * short Inp32(short PortAddress)
		 * PortAddress - the absolute address of the port
		 * ポートから1バイトデータ(byte)を読み込む
		 * purpose : 指定ポートの値を読み取る
		 *
		 * void Out32(short PortAddress, short Data)
		 * PortAddress - the absolute address of the port
		 * Data - the value to be written
		 * ポートに1バイトデータ(byte)を出力する
		 */
		void Out32(short PortAddress, short Data);

		short Inp32(short PortAddress);

		boolean IsInpOutDriverOpen();

		boolean IsXP64Bit();

	}

	interface InpOutx64 extends InpOut32 {
		InpOutx64 INSTANCE = Native.loadLibrary("InpOutx64",
				InpOutx64.class);
	}

	/**
	 * 一度ビコンと鳴らす。
	 */
	public Beep() {
		this(1, 1);
	}

	/**
	 * 指定回数だけ鳴らす。
	 * {@code msec} が精度に影響を及ぼす。
	 * @param times 鳴らす回数
	 * @param msec 間隔(ms)
	 */
	public Beep(int times, int msec) {
		this.times = times;
		this.msec = msec;

		try {
			// The 64-bit DLL is tried first, then the 32-bit one. The first whose driver reports
			// open is kept; otherwise inpOut32 stays null and run() does nothing.
			inpOut32 = InpOutx64.INSTANCE;
		} catch (NoClassDefFoundError e) {
			e.printStackTrace();
		} catch (java.lang.UnsatisfiedLinkError e) {
		}
		if (isReady()) {
			System.out.println("loaded InpOutx64");
			return;
		}

		try {
			inpOut32 = InpOut32.INSTANCE;
		} catch (NoClassDefFoundError e) {
			e.printStackTrace();
		} catch (java.lang.UnsatisfiedLinkError e) {
		}
		if (isReady()) {
			System.out.println("loaded InpOut32");
			return;
		}

		inpOut32 = null;
		System.out.println("failed to load InpOut32/64 DLL, no BEEP.");

	}

	/**
	 * ビープ音を出力する。
	 */
	public void run() {
		if (!isReady())
			return;
		try {
			int i = 0;
			for (; i < times; i++) {
				beepStart(SOUND_FREQ);
				// Each cycle is two thirds sound and one third silence: 300 ms gives 200 on and
				// 100 off.
				sleep(msec * 2 / 3);
				beepStop();
				sleep(msec / 3);
			}
		} catch (InterruptedException e) {
			// The speaker is switched off on interrupt so it is not left sounding.
			beepStop();
		}
	}

	// ベル文字での警告
	public void AsciiBell() {
		System.out.print((char) 0x07);
		System.out.flush();
	}

	// kernel32.dll での警告 (Windows のみ)
	interface Kernel32 extends Library {
		// dwFreq は視聴可能な範囲(37 〜 32767)で設定する。
		boolean Beep(int dwFreq, int dwDuration);

		void Sleep(int dwMilliseconds);

		Kernel32 INSTANCE = Native.loadLibrary("kernel32", Kernel32.class);

	}

	public void beepKernel32() {
		Kernel32 kernel32 = Kernel32.INSTANCE;

		// Kernel32 Beep and Sleep block the caller, so this takes about 1.5 s.
		kernel32.Beep(698, 500);
		kernel32.Sleep(500);
		kernel32.Beep(698, 500);
	}

	/**
	 * ビープ音の出力開始。マザーボードのビープスピーカーが鳴る。
	 * @param freq 880Hz が A 音。
	 */
	public void beepStart(int freq) {
		// PIT の基本クロック(1193180Hz)を分周して周波数を決める。
		int dwFreq = 0x1234DC / freq;

		// Turn on the speaker:
		// [port 0x61]: System speaker の制御。
		//   Bit 1: speaker data enable
		//   Bit 0: Timer gate (0 to disable timer or 1 to enable);
		inpOut32.Out32((short) 0x61, (short) (inpOut32.Inp32((short) 0x61) | 0b011));

		// Program the timer:
		// [port 0x43]: PIT chip の状態(Channel)を決める。
		//   Bit 7-6: Select the PIT channel; 2: channel 2 (gate to speaker).
		//   Bit 5-4: Read/Load counter; 3: LSB + MSB
		//   Bit 3-1: Mode for the channel; 3: square-wave mode
		//   Bit 0: Binary Program; 0: 16 bit binary counter
		inpOut32.Out32((short) 0x43, (short) 0b10110110);

		// Set the frequency:
		// [port 0x42]: カウンター値(分周率)決める。
		inpOut32.Out32((short) 0x42, (short) (dwFreq & 0xFF)); //LSB
		// The divisor must go low byte first, then high byte, as set by mode 0b10110110. 880 Hz
		// gives 1193180 / 880 = 1355 (0x054B), sent as 0x4B then 0x05. The divisor must fit in 16
		// bits, so freq must be at least 19 Hz, and 0 divides by zero.
		inpOut32.Out32((short) 0x42, (short) (dwFreq >> 8)); //MSB
	}

	/**
	 * ビープ音の出力停止。
	 * {@code beepStart(int freq)} と対応する。
	 */
	public void beepStop() {
		// Turn off the speaker:
		inpOut32.Out32((short) 0x61, (short) (inpOut32.Inp32((short) 0x61) & 0b1111_1100));
	}

	/**
	 * inpOut32.dll/InpOutx64.dllがロード可能かを調べる。
	 * @return ロード可能ならtrue。
	 */
	public boolean isReady() {
		if (inpOut32 == null)
			return false;

		// Ready means a DLL loaded and its driver reports open.
		return inpOut32.IsInpOutDriverOpen();
	}

}
