/*
 * Holds the application's settings in a JFace PreferenceStore file and builds the settings dialog
 * whose pages edit them. The constructor picks the file name and sets defaults, load() reads the
 * file and copies the three slider values into fields, and the other getters read the store
 * directly. Test buttons on the pages store the current editor values before calling back into
 * AlertUSB, so a test uses what is on screen without Apply. Update polls the dedicated hardware
 * and keeps the sound page's status label in step until the shell is disposed.
 */
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.ComboFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.FileFieldEditor;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.preference.ScaleFieldEditor;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class Preference extends Thread {
	private PreferenceStore ps;
	/**
	 * Cached copies of the slider settings, set by load() and by the scale listeners and returned
	 * by their getters instead of the store.
	 */
	private int noticeSoundLen;
	private int noticeSoundCyc;
	private int noticeAudioVol;
	public AlertUSB alertUSB;
	/**
	 * Labels on the network page showing the expanded URL and the outcome of a test request.
	 */
	private Label netAddrExtract;
	private Label netAccessResult;
	private Shell shell;
	private PreferenceDialog dialog;
	/**
	 * Groups built by NoticeSoundPage; Update reads gHard, so that page must have built its
	 * controls before Update runs.
	 */
	private Group gDialog, gBeep, gHard;
	// 通知
	public class NoticeSoundPage extends FieldEditorPreferencePage {
		private NoticeSoundPage() {
			super("AlertUSB - 一般通知", FieldEditorPreferencePage.GRID);
		}
		
		/**
		 * Builds a group holding a checkbox bound to key pn, a test button wired to l, and an
		 * empty label; callers reach the button as child 1 and the label as child 2, so this
		 * creation order must stay.
		 */
		private Group createNoticeGroup(String title, String pn, SelectionListener l) {
			Group g = new Group(getFieldEditorParent(), SWT.SHADOW_IN);
			g.setText(title);
			BooleanFieldEditor bfe = new BooleanFieldEditor(pn, "通知する", g);
			addField(bfe);
			Button b = new Button(g, SWT.PUSH);
			b.setText("テスト");
			b.addSelectionListener(l);
			new Label(g, SWT.NONE);
			g.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			return g;
		}
		
		protected void createFieldEditors() {
			// ダイアログ
			gDialog = createNoticeGroup("ダイヤログ", "notice.dialog", new SelectionAdapter() {
				public void widgetSelected(SelectionEvent arg0) {
					alertUSB.alertDialog(AlertUSB.DEV_USB);
				}
			});
			
			gBeep  = createNoticeGroup("BEEP回路", "notice.beep", new SelectionAdapter() {
				public void widgetSelected(SelectionEvent arg0) {
					alertUSB.alertBeep(AlertUSB.DEV_USB);
				}
			});
			Label l = (Label)gBeep.getChildren()[2];
			// Without a beep driver the label says so and the test button is disabled, while the
			// checkbox stays editable.
			if(new Beep().isReady()) {
				l.setText("ドライバあり");
			} else {
				l.setText("ドライバなし");
				gBeep.getChildren()[1].setEnabled(false);
			}
			
			// Windowsの場合
			gHard = createNoticeGroup("専用ハード", "notice.hard", new SelectionAdapter() {
				public void widgetSelected(SelectionEvent arg0) {
					alertUSB.alertHard(AlertUSB.DEV_USB);
				}
			});
			// Windowsの場合
			l = (Label)gHard.getChildren()[2];
			if(new Hard().isReady()) {
				l.setText("ハード接続");
			} else {
				l.setText("ハードなし");
				gHard.getChildren()[1].setEnabled(false);
			}

			// 通知音
			Group g = new Group(getFieldEditorParent(), SWT.SHADOW_IN);
			g.setText("BEEP/専用ハード/sin波共通");
			GridData gd = new GridData(GridData.FILL_HORIZONTAL);
			gd.horizontalSpan=3;
			g.setLayoutData(gd);

			// Range 0 to 5000 ms, step 50, page step 500; the label shows the cached value, which
			// is the stored one only if load() ran before the dialog opened.
			ScaleFieldEditor sfe = new ScaleFieldEditor(
					"notice.sound.len", 
					String.format("発音時間 %4d(ms) ", noticeSoundLen), 
					g, 0, 5000, 50, 500);

			Scale scale = sfe.getScaleControl();
			// Updates the cached value and the label as soon as the slider moves, before the page
			// is applied.
			scale.addSelectionListener(new SelectionAdapter(){
				public void widgetSelected(SelectionEvent ev){
					noticeSoundLen = scale.getSelection();
					sfe.setLabelText(String.format("発音時間 %4d(ms)", noticeSoundLen));
				}
			});

			addField(sfe);

			// Range 10 to 1000 ms, step 5, page step 100.
			ScaleFieldEditor sfeCyc = new ScaleFieldEditor("notice.sound.cyc", 
					String.format("断続周期 %4d(ms)", noticeSoundCyc), 
					g, 10, 1000, 5, 100);

			Scale scaleCyc = sfeCyc.getScaleControl();
			scaleCyc.addSelectionListener(new SelectionAdapter(){
				public void widgetSelected(SelectionEvent ev){
					noticeSoundCyc = scaleCyc.getSelection();
					sfeCyc.setLabelText(String.format("断続周期 %4d(ms)", noticeSoundCyc));
				}
			});

			addField(sfeCyc);
			
		}
		
		/**
		 * Sets three columns after the base class has built the editors, so the three notice
		 * groups share a row and the common sound group, spanning three columns, sits below.
		 */
		protected Control createContents(Composite parent) {
			Composite pc = (Composite)super.createContents(parent);
			GridLayout gridLayout = new GridLayout();
			gridLayout.numColumns = 3;
			pc.setLayout( gridLayout );

			return pc;
		}
	}
	
	// オーディオ
	public class NoticeAudioPage extends FieldEditorPreferencePage {
		private NoticeAudioPage() {
			super("AlertUSB - オーディオ", FieldEditorPreferencePage.GRID);
		}
		protected void createFieldEditors() {
			BooleanFieldEditor bfe = new BooleanFieldEditor("notice.audio", "通知する", getFieldEditorParent());
			addField(bfe);

			// Audio デバイスの取得
			String mn[][]= Audio.getMixerNames(true);
			// Row 0 is a default entry with an empty value; each mixer name serves as both label
			// and stored value, so an empty notice.audio.dev selects the default device.
			String t[][] = new String[mn.length+1][2];
			t[0][0] = "既定";
			t[0][1] = "";
			for(int i=0;i<mn.length;i++) {
				t[i+1][0] = mn[i][0];
				t[i+1][1] = mn[i][0];
			}

			// ボリュームコントロールデバイスの取得
			String mnMix[][]= Audio.getMixerNames(false);
			String tMix[][] = new String[mnMix.length+1][2];
			tMix[0][0] = "既定";
			tMix[0][1] = "";
			for(int i=0;i<mnMix.length;i++) {
				tMix[i+1][0] = mnMix[i][0];
				tMix[i+1][1] = mnMix[i][0];
			}
			ComboFieldEditor cfp = new ComboFieldEditor("notice.audio.dev", "再生デバイス", t, getFieldEditorParent());
			addField(cfp);
			ComboFieldEditor cfm = new ComboFieldEditor("notice.audio.mix", "ボリュームコントロールデバイス", tMix, getFieldEditorParent());
			addField(cfm);

			// ボリューム
			ScaleFieldEditor sfe = new ScaleFieldEditor("notice.audio.vol", "ボリューム  "+noticeAudioVol+" ", getFieldEditorParent(), 0,100,1,1);
			Scale scale = sfe.getScaleControl();
			
			scale.addSelectionListener(new SelectionAdapter(){
				public void widgetSelected(SelectionEvent ev){
					noticeAudioVol = scale.getSelection();
					sfe.setLabelText("ボリューム  "+noticeAudioVol);
				}
			});
			
			addField(sfe);

			// USB再生ファイル
			createFileGroup("USBメモリの警告", "notice.audio.usb", cfp, cfm, AlertUSB.DEV_USB);

			// DVD/CD再生ファイル
			createFileGroup("DVD/CDメディアの警告", "notice.audio.dvd", cfp, cfm, AlertUSB.DEV_DVD);
		}

		/**
		 * Adds a WAV file chooser bound to pn and a test button; the button stores both device
		 * combos and this file field first, so alertAudio(device) reads the values currently on
		 * screen.
		 */
		private void createFileGroup(String t, String pn, ComboFieldEditor cfp, ComboFieldEditor cfm, int device) {
			String[] ex = {"*.wav","*.*"};

			Group g = new Group(getFieldEditorParent(), SWT.SHADOW_IN);
			g.setText(t);

			FileFieldEditor ff = new FileFieldEditor(pn, "音声ファイル", g);
			ff.setFileExtensions(ex);
			addField(ff);
			Button b = new Button(g, SWT.PUSH);
			b.setText("テスト");
			b.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent arg0) {
					cfp.store();
					cfm.store();
					ff.store();

					alertUSB.alertAudio(device);
				}
			});
			new Label(g, SWT.NONE).setText("ファイルを省略するとsin波になります");

			new Label(g, SWT.NONE);
			GridData gd = new GridData(GridData.FILL_HORIZONTAL);
			gd.horizontalSpan=3;
			g.setLayoutData(gd);
		}
	}
	
	// ネット
	public class NoticeNetPage extends FieldEditorPreferencePage {
		private NoticeNetPage() {
			super("AlertUSB - ネット通知", FieldEditorPreferencePage.GRID);
		}
		
		protected void createFieldEditors() {
			// 通知するか
			BooleanFieldEditor e0 = new BooleanFieldEditor("notice.net", "通知する", getFieldEditorParent());
			addField(e0);

			// 実際に送るURL
			ComboFieldEditor cfe = new ComboFieldEditor("notice.net.proto", "プロトコル",
					new String[][] {
							{"http", "http://"},
							{"https", "https://"},
					}
				, getFieldEditorParent());
			addField(cfe);
			StringFieldEditor sfe = new StringFieldEditor("notice.net.addr", "アドレス", getFieldEditorParent());
			addField(sfe);

			Button b = new Button(getFieldEditorParent(), SWT.PUSH);
			netAddrExtract = new Label(getFieldEditorParent(), SWT.BORDER);
			Button t = new Button(getFieldEditorParent(), SWT.PUSH);
			netAccessResult = new Label(getFieldEditorParent(), SWT.BORDER);

			b.setText("環境変数展開");
			t.setText("テスト");
			// Both buttons store protocol and address before asking AlertUSB for the URL, so the
			// shown expansion matches the fields even before Apply.
			b.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					cfe.store();
					sfe.store();
					netAddrExtract.setText(alertUSB.getNetURL(AlertUSB.DEV_USB));
					netAddrExtract.pack();
				}
			});
			t.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					cfe.store();
					sfe.store();
					netAddrExtract.setText(alertUSB.getNetURL(AlertUSB.DEV_USB));
					netAddrExtract.pack();
					netAccessResult.setText("通信中");
					netAccessResult.pack();
					// The listener fires from the request thread when the fetch ends; on failure
					// the failure text is appended to the result label.
					alertUSB.alertNet(AlertUSB.DEV_USB, new ResultListener() {
						public void finished(boolean result, Object message) {
							System.out.println(result);
							if(result) {
								netAccessResult.setText("成功");
							} else {
								netAccessResult.setText("失敗"+message);
							}
							netAccessResult.pack();
							
						}
					});
				}
			});
			// Read-only help on the variables the shell expansion in Net.extractEnv provides.
			Text msg = new Text(getFieldEditorParent(), SWT.MULTI);
			msg.setEditable(false);
			msg.setText("\n"+
					"アドレスには bat と同じ環境変数が使えます。\n"+
					"例：\n"+
					"%USERNAME% →ユーザ名\n"+
					"%COMPUTERNAME% →ホスト名\n"+
					"\n"+
					"見つけたメディアをあらわす特殊な変数もあります。\n"+
					"%FIND_DEV% →:USB:DVD:\n"+
					"%FIND_DRV% →:D:E:Q:\n"+
					"");
			GridData gd = new GridData(GridData.FILL_HORIZONTAL);
			gd.horizontalSpan=3;
			msg.setLayoutData(gd);
			msg.pack();
		}
	}
	
	// USB
	public class WatchPage extends FieldEditorPreferencePage {
		private Label lUSB;
		private Label lDVD;
		
		private WatchPage() {
			super("AlertUSB - 監視デバイス", FieldEditorPreferencePage.GRID);
		}
		
		protected void createFieldEditors() {
			addField(new BooleanFieldEditor("watch.usb", "USBメモリ", getFieldEditorParent()));
			addField(new BooleanFieldEditor("watch.dvd", "CD/DVDドライブ", getFieldEditorParent()));

			new Label(getFieldEditorParent(), SWT.CENTER);
			new Label(getFieldEditorParent(), SWT.CENTER).setText("デバイスの存在するドライブレターを列挙します。");
			Button b = new Button(getFieldEditorParent(), SWT.PUSH);
			b.setText("更新");
			// Each click queries DeviceList afresh; lUSB and lDVD are assigned just below, before
			// any click can reach this code.
			b.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					lUSB.setText("USB: "+new DeviceList().getAllDevices(AlertUSB.DEV_USB));
					lDVD.setText("DVD: "+new DeviceList().getAllDevices(AlertUSB.DEV_DVD));
				}
			});
			lUSB = new Label(getFieldEditorParent(), SWT.LEFT);
			lDVD = new Label(getFieldEditorParent(), SWT.LEFT);
			lUSB.setText("USB: 更新ボタンを押してください");
			lDVD.setText("DVD: 更新ボタンを押してください");
		}
	}
	
	// バージョン情報
	public class AboutPage extends FieldEditorPreferencePage {
		private AboutPage() {
			super("AlertUSB - about", FieldEditorPreferencePage.GRID);
		}
		
		protected void createFieldEditors() {
			// Read-only text with version, credits and command-line options.
			Text msg = new Text(getFieldEditorParent(), SWT.MULTI);
			msg.setEditable(false);
			msg.setText(
					"Version "+AlertUSB.VERSION+"\n"+
					"https://tools.example/AlertUSB/\n"+
					"\n"+
					"(C) Taro Example, \n"+
					"Alex Sample (inpout32.dll), \n"+
					"Chris Demo (wave sound BEEP), \n"+
					"KSL Embedded (USB HID access), \n"+
					"Jordan Placeholder (JNA), \n"+
					"Eclipse Foundation Software (SWT)\n"+
					"\n"+
					"usage: java -jar AlertUSB.jar [options]\n"+
					"/CHECK    : メディアが存在すれば警告する\n"+
					"/USB      : USB が存在する場合の警告動作を行う\n"+
					"/DVD      : DVD が存在する場合の警告動作を行う\n"+
					"/HELP     : ヘルプメッセージを表示する\n"+
					"no option : 環境設定\n"+
					"");
			msg.pack();
		}
	}

	/**
	 * True when the file separator is '/'; it chooses the shell in Net.extractEnv and the beep
	 * default.
	 */
	public static final boolean isUnix = File.separatorChar=='/';

	public Preference(AlertUSB alertUSB, Shell shell) {
		this.alertUSB = alertUSB;
		this.shell = shell;
		
		String jcp = System.getProperty("java.class.path");
		
		String cfn;
		// A class path of one .jar names the config file after it, so "/opt/AlertUSB.jar" becomes
		// "/opt/AlertUSB.rc"; otherwise AlertUSB.rc is used relative to the working directory.
		if(!jcp.contains(File.pathSeparator) && jcp.endsWith(".jar")) {
			cfn = jcp.replaceFirst("jar$", "rc");
		} else {
			cfn = "AlertUSB.rc";
		}
		System.out.println("config file : "+cfn);
		
		// デフォルト値の設定
		ps = new PreferenceStore(cfn);
		
		// 全環境でのデフォルト値
		ps.setDefault("notice.dialog", true);
		ps.setDefault("notice.audio", true);
		ps.setDefault("notice.beep", true);
		ps.setDefault("notice.sound.len", 2500);
		ps.setDefault("notice.sound.cyc", 100);
		ps.setDefault("notice.audio.vol", 50);
		ps.setDefault("notice.net.proto", "http://");
		// Keys with no default here, such as notice.hard, notice.net and watch.dvd, read as false,
		// and string keys as empty.
		ps.setDefault("watch.usb", true);
		
		// 環境ごとのデフォルト値
		if(isUnix) {
			// Platform defaults are set after the shared ones, so on Unix notice.beep ends up
			// false.
			setDefaultUnix();
		} else {
			setDefaultWin();
		}
	}
	
	private void setDefaultUnix() {
		ps.setDefault("notice.beep", false);
	}
	
	private void setDefaultWin() {
		
	}

	public static boolean isUnix(){
		return isUnix;
	}
	
	public boolean noticeDialog(){
		return ps.getBoolean("notice.dialog");
	}
	
	public boolean noticeAudio(){
		return ps.getBoolean("notice.audio");
	}

	// オーディオデバイス名
	public String noticeAudioDev(){
		return ps.getString("notice.audio.dev");
	}

	public String noticeAudioMix(){
		return ps.getString("notice.audio.mix");
	}

	public int noticeAudioVol(){
		return noticeAudioVol;
	}
	
	public String noticeAudioUSB(){
		return ps.getString("notice.audio.usb");
	}

	public String noticeAudioDVD(){
		return ps.getString("notice.audio.dvd");
	}

	public boolean noticeBeep(){
		return ps.getBoolean("notice.beep");
	}

	public boolean noticeHard(){
		return ps.getBoolean("notice.hard");
	}

	public int noticeSoundLen(){
		return noticeSoundLen;
	}

	public int noticeSoundCyc(){
		return noticeSoundCyc;
	}

	public boolean noticeNet(){
		return ps.getBoolean("notice.net");
	}

	public String noticeNetProto(){
		return ps.getString("notice.net.proto");
	}
	
	public String noticeNetAddr(){
		return ps.getString("notice.net.addr");
	}
	
	public boolean watchUSB(){
		return ps.getBoolean("watch.usb");
	}
	
	public boolean watchDVD(){
		return ps.getBoolean("watch.dvd");
	}

	/**
	 * Fills the cached slider fields even when reading fails, so they fall back to the defaults;
	 * returns false for a missing file, as on first run, or a read error.
	 */
	public boolean load() {
		boolean r = true;
		try {
			ps.load();
		} catch (FileNotFoundException e) {
			r = false;
		} catch (IOException e) {
			e.printStackTrace();
			r = false;
		}
		
		noticeSoundLen = ps.getInt("notice.sound.len");
		noticeSoundCyc = ps.getInt("notice.sound.cyc");
		noticeAudioVol = ps.getInt("notice.audio.vol");
		return r;
	}
	
	/**
	 * ダイヤログを開く
	 */
	public void open() {
		// Pages appear in the order added, and the dialog edits ps directly.
		PreferenceManager pm = new PreferenceManager();
		pm.addToRoot(new PreferenceNode("notice-sound", new NoticeSoundPage()));
		pm.addToRoot(new PreferenceNode("notice-audio", new NoticeAudioPage()));
		pm.addToRoot(new PreferenceNode("notice-net", new NoticeNetPage()));
		pm.addToRoot(new PreferenceNode("watch", new WatchPage()));
		pm.addToRoot(new PreferenceNode("about", new AboutPage()));
		
		// 設定画面を開く
		dialog = new PreferenceDialog(shell, pm);
		dialog.setPreferenceStore(ps);
		dialog.open();
	}
	
	/**
	 * Polls the hardware every 500 ms until the shell is disposed, touching the group only when
	 * the state changes; sc holds the last shown state (1 on, 0 off) and starts at 1, so an absent
	 * device is shown on the first pass. On Unix the hardware always counts as absent.
	 */
	class Update extends Thread {
		@Override
		public void run() {
			int sc = 1; // ステータス初期値はオン
			while(!shell.isDisposed()) {
				System.out.println("running...");

				Label l = (Label)gHard.getChildren()[2];
				if(isUnix() || !new Hard().isReady()) {
					// ハードウェアオフの場合
					if(sc!=0) {
						l.setText("ハードなし");
						gHard.getChildren()[1].setEnabled(false);
						gHard.redraw();
						sc = 0;
					}
				} else {
					if(sc==0) {
						l.setText("ハード接続");
						gHard.getChildren()[1].setEnabled(true);
						gHard.redraw();
						sc = 1;
					}
				}

				try {
					sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			System.out.println("running... stopped");
		}
	}
}
