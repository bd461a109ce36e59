/*
 * Shows the alert in the modal dialog shell passed in. start() opens the shell with a countdown
 * label, then queues a UI-thread task that counts from 7 down to 0, adds coloured message labels
 * in the early rounds, then hides the shell and disposes its children. Hiding the shell is what
 * ends AlertUSB.loop. The colours and font are created once in the constructor and shared by every
 * label.
 */
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * ダイアログを表示する。
 */

public class MyDialog {
	private Display display;
	private Shell shell; // dialogShell
	private int device;
	private Label last;
	private Color colors[];
	private Font font;

	/**
	 * コンストラクタ
	 * @param shell 本体のシェル
	 */
	public MyDialog(Shell shell, int device) {
		display = shell.getDisplay();

		this.shell = shell;
		this.device = device;

		colors = new Color[] {
				new Color(display, 250, 0, 0),
				new Color(display, 100, 200, 100),
				new Color(display, 250, 250, 0),
				new Color(display, 200, 250, 250),
				new Color(display, 250, 0, 250),
		};

		FontData font0 = new FontData("MS ゴシック", 30, SWT.BOLD);
		font = new Font(display, font0);
	}

	/**
	 * ダイアログを表示し、残り秒数をカウントダウンする
	 */
	public void start() {
		shell.setText("AlertUSB");

		FillLayout layout = new FillLayout(SWT.VERTICAL);

		shell.setLayout(layout);

		last = new Label(shell, SWT.BORDER);
		last.setFont(font);

		shell.open();

		// The countdown runs on the UI thread and sleeps there about 8 s, so other events wait.
		// Each round handles the pending events after shell.update(), because on GTK 3
		// shell.update() alone does not paint.
		display.asyncExec(new Runnable() {

			public void run() {
				// Labels are added for cntsec 7 to 3, five rounds. The colour index runs 7%5=2, 1,
				// 0, 4, 3, so each of the five colours is used once.
				for (int cntsec = 7; cntsec >= 0; cntsec--) {
					last.setText("    " + cntsec + " sec.   ");

					if (cntsec > 2) { // 残り 2 秒以下ではラベルを追加しない
						addLabel(colors[cntsec % colors.length]);
					}

					shell.update();
					while (display.readAndDispatch());

					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				// Hiding the shell releases AlertUSB.loop. Disposing the children leaves the shell
				// empty, but the colours and font are not disposed here.
				shell.setVisible(false);

				for (Control component : shell.getChildren()) {
					component.dispose();
				}
			}
		});
	}

	/**
	 * 「〜の忘れ物です」表示メッセージの追加
	 * @param color 背景色
	 */
	private void addLabel(Color color) {
		// With both bits set (mask 3), each call adds two labels. shell.layout() then divides the
		// shell vertically among all its children.
		Label child;
		if ((device & AlertUSB.DEV_USB) != 0) {
			child = new Label(shell, SWT.CENTER | SWT.BORDER);
			child.setText("USB の忘れ物です");
			child.setFont(font);
			child.setBackground(color);
		}
		if ((device & AlertUSB.DEV_DVD) != 0) {
			child = new Label(shell, SWT.LEFT | SWT.BORDER);
			child.setText("DVD の忘れ物です");
			child.setFont(font);
			child.setBackground(color);
		}

		shell.layout();

	}
}
