/*
 * Builds the notification URL from the stored protocol and address, expands environment variables
 * in it by echoing it through the platform shell, and fetches it on its own thread. extractEnv
 * sets FIND_DEV and FIND_DRV for the child shell, so the address can refer to the media kinds and
 * drives that were found. run() passes the joined response or a failure text to the ResultListener
 * and keeps the same text for getResult().
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

public class Net extends Thread{
	private Preference preference;
	/**
	 * Bit mask of AlertUSB.DEV_* flags; each set bit adds that media kind to FIND_DEV and
	 * FIND_DRV.
	 */
	private int device=0;			// デバイス情報

	private ResultListener rl;
	private String result;

	public Net(int device, Preference preference, ResultListener rl){
		this.device = device;
		this.preference = preference;
		this.rl = rl;
	}

	// 設定URL文字列を作る
	public String getURL(){
		String proto = preference.noticeNetProto();
		String addr = preference.noticeNetAddr();
		return Net.extractEnv(device, proto+addr);
	}

	// 通信結果のリスナーを設定する
	public void addResultListener(ResultListener rl) {
		this.rl = rl;
	}

	/**
	 * Both strings start as ":" and gain an entry per set bit, so USB and DVD together give dev
	 * ":USB:DVD:". Only the first output line is used; on no output, IOException or interruption
	 * the text comes back unchanged.
	 */
	public static String extractEnv(int device, String et){
		String dev = ":";
		String drv = ":";
		if((device & AlertUSB.DEV_USB)!=0) {
			dev += "USB:";
			drv += new DeviceList().getAllDevices(AlertUSB.DEV_USB);
		}
		if((device & AlertUSB.DEV_DVD)!=0) {
			dev += "DVD:";
			drv += new DeviceList().getAllDevices(AlertUSB.DEV_DVD);
		}
		// バックスラッシュを除去
		drv = drv.replaceAll("\\\\", "");

		System.out.println("dev = "+dev);
		System.out.println("drv = "+drv);

		try {
			ProcessBuilder pb;
			if(Preference.isUnix) {
				pb = new ProcessBuilder("sh", "-c", "echo \"" + et + "\"");
			} else {
				pb = new ProcessBuilder("cmd", "/c", "echo " + et);

			}

			Map<String,String> env = pb.environment();
			env.put("FIND_DEV", dev);
			env.put("FIND_DRV", drv);

			Process process = pb.start();
			process.waitFor();

			// 実行結果を取得
			InputStream is = process.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			String r = reader.readLine();
			reader.close();
			if(r!=null)
				et=r;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return et;
	}

	// 通信結果の取得
	public String getResult(){
		return result;
	}

	// 通信スレッド
	@Override
	public void run() {
		URL url;
		try {
			url = new URL(getURL());
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
			result = "MalformedURL";
			if(rl!=null)
				rl.finished(false, result);
			return;
		}

		// Lines are joined with ", ", so a body of "a" then "b" gives "a, b"; the listener runs on
		// this thread, not the caller's.
		result = "";
		try (BufferedReader br = new BufferedReader(new InputStreamReader(url.openStream()))) {
			String str;
			while ((str = br.readLine()) != null) {
				if(result.length()>0)
					result += ", ";
				result += str;
				System.err.println(str);
			}
			if(rl!=null)
				rl.finished(true, result);
		} catch (IOException e) {
			e.printStackTrace();
			if(rl!=null)
				rl.finished(false, "IOException");
		}
	}
}
