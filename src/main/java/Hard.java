/**
 * ハードストライプアクセスを点滅させてアラートする
 */
public class Hard extends Thread {
	/**
	 * These IDs select which HID device the light commands go to.
	 */
	static final short VENDOR_ID = 0x1352;
	static final short PRODUCT_ID = 0x0121;
	private UsbHidCommunication usb = null;

	private byte[] buffer;
	private int bufferLen;
	private int times;
	private int msec;

	/**
	 * 一度だけ点る。
	 */
	public Hard() {
		this(1, 1);
	}

	/**
	 * 指定回数だけ点る。
	 * {@code msec} が精度に影響を及ぼす。
	 * @param times 点滅回数
	 * @param msec 点滅時間間隔(ms)
	 */
	public Hard(int times, int msec) {
		this.times = times;
		this.msec = msec;

		try {
			usb = new UsbHidCommunication(false);
			usb.SetVendorID(VENDOR_ID);
			usb.SetProductID(PRODUCT_ID);
		} catch (UnsatisfiedLinkError e) {
		} catch (NoClassDefFoundError e) {
		}
	}

	/**
	 * The handle is opened only as a probe and closed again before returning.
	 */
	public boolean isReady() {
		if (usb == null)
			return false;
		if (!usb.getHIDHandle())
			return false;
		usb.CloseHIDDevice();
		return true;
	}

	/**
	 * 光を点滅させる。
	 * 使用ハードストライプは、クーラーマスターのCORE1。
	 * ストライプ６番目を光らせるコマンドは、{0x00, 0x20, 0x01, 0xFF, 0x02, 0x00}。
	 * 6番目を消灯する場合は、{0x00, 0x20, 0x01, 0x00, 0x02, 0x00}となる。
	 */
	public void run() {
		if (usb == null)
			return;
		if (!usb.getHIDHandle())
			return;

		// The buffer is sized to the input report length, and send() writes index 64, so the
		// report must be at least 65 bytes long.
		bufferLen = usb.GetInputReportLength();
		buffer = new byte[bufferLen];

		try {
			for (int i = 0; i < times; i++) {
				lightOn();
				// The same timing as Beep: two thirds lit, one third dark.
				sleep(msec * 2 / 3);
				lightOff();
				sleep(msec / 3);
			}
		} catch (InterruptedException e) {
			// The light is switched off on interrupt so it is not left lit.
			lightOff();
			e.printStackTrace();
		}

		// The handle is closed even after an interrupt, because the exception is caught inside the
		// try.
		usb.CloseHIDDevice();
	}

	public void lightOn() {
		send(0b1111_1111, 0x00);
	}

	public void lightOff() {
		send(0x00, 0x00);
	}

	private void send(final int data1, final int data2) {

		buffer[0] = 0x00;
		buffer[1] = 0x20;
		buffer[2] = 0x01;

		// 0xFF turns the light on and 0x00 turns it off.
		buffer[3] = (byte) data1; // 6番目のストライプを光らせる。
		buffer[4] = 0x02;
		buffer[5] = (byte) data2; // 6番目のストライプを消灯するデータを入れる。

		buffer[64] = 0x00;

		usb.writeFile(buffer);
	}

}
