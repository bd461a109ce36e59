/*
 * Lists drives of a requested kind that currently hold media, through the Windows Kernel32 API via
 * JNA. kernel32 is a static field set by each constructor; if JNA or the native library cannot
 * load, it stays null and getAllDevices returns an empty string. mediaExists counts a drive as
 * holding media when GetDiskFreeSpaceEx succeeds on its root.
 */
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.Kernel32Util;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.ptr.LongByReference;

public class DeviceList {
	private static Kernel32 kernel32;

	public DeviceList() {
		try {
			kernel32 = Kernel32.INSTANCE;
		} catch (NoClassDefFoundError e) {
		} catch (UnsatisfiedLinkError e) {
		}
	}

	/**
	 * 指定したタイプのデバイス一覧を取得する。
	 * @param devType 取得したいデバイスのタイプ(USBかDVD等)
	 * @return タイプが一致したデバイス個々の文字のリスト。
	 */
	public String getAllDevices(int devType) {
		if (kernel32 == null)
			return "";
		String ldrivestrs = "";
		int type = 0;

		if (devType == AlertUSB.DEV_USB)
			type = WinBase.DRIVE_REMOVABLE;
		if (devType == AlertUSB.DEV_DVD)
			type = WinBase.DRIVE_CDROM;

		for (String filename : Kernel32Util.getLogicalDriveStrings())
			if (kernel32.GetDriveType(filename) == type && mediaExists(filename)) {
				// Roots are concatenated without separators, e.g. "E:\F:\", because callers only
				// test the length.
				ldrivestrs += filename;
			}

		return ldrivestrs;
	}

	/**
	 * メディアが挿入されているかを調べる。
	 * @param letter ドライブのルートフォルダ
	 * @return 成功：そのドライブにメディアがある。
	 */
	private boolean mediaExists(String letter) {
		LongByReference freeBytesAvailable = new LongByReference();
		LongByReference totalNumberOfBytes = new LongByReference();
		LongByReference totalNumberOfFreeBytes = new LongByReference();
		return kernel32.GetDiskFreeSpaceEx(letter, freeBytesAvailable, totalNumberOfBytes,
				totalNumberOfFreeBytes);
	}

	/**
	 * 未実装：本来は、メディアの取り出しを行う。
	 * @param letter デバイス文字
	 */
	public void eject(String letter) {
	}

}
