/*
 * Opens the settings window through config and works it from a display timer. It then checks that
 * a confirmed change is written to AlertUSB.rc and read by a fresh AlertUSB. The timer fires while
 * config runs the dialog, so the callback finds the dialog among the display's shells.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.junit.Test;

public class PreferenceTest extends TestBench {

	@Test
	public void theSettingsWindowKeepsAConfirmedValueForTheNextStart() throws Exception {
		AlertUSB au = start();
		assertFalse(au.preference.watchDVD());
		assertEquals(50, au.preference.noticeAudioVol());
		// A one-element array lets the lambda hand the page count back.
		int[] pages = new int[1];
		au.display.timerExec(1000, () -> {
			PreferenceDialog dialog = null;
			for (Shell shell : au.display.getShells())
				if (shell.getData() instanceof PreferenceDialog)
					dialog = (PreferenceDialog) shell.getData();
			try {
				Tree tree = dialog.getTreeViewer().getTree();
				pages[0] = tree.getItemCount();
				// The fourth page, index 3, holds the CD/DVD drive check button.
				dialog.getTreeViewer().setSelection(new StructuredSelection(tree.getItem(3).getData()));
				click(find(dialog.getShell(), "CD/DVDドライブ"));
			} finally {
				click(dialog.getShell().getDefaultButton());
			}
		});
		au.config();
		// The display is disposed before start() creates a new one, since SWT allows one Display
		// per thread.
		au.display.dispose();

		assertEquals(5, pages[0]);
		assertTrue(Files.readString(SETTINGS.toPath()).contains("watch.dvd=true"));
		assertTrue(start().preference.watchDVD());
	}

	/**
	 * Searches depth first and returns the first Button with exactly this text, or null if there
	 * is none.
	 */
	private static Button find(Composite parent, String text) {
		for (Control child : parent.getChildren()) {
			if (child instanceof Button && text.equals(((Button) child).getText()))
				return (Button) child;
			Button found = child instanceof Composite ? find((Composite) child, text) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	private static void click(Button button) {
		// The selection is set before the event, so a listener reading the check button sees it
		// checked.
		button.setSelection(true);
		button.notifyListeners(SWT.Selection, null);
	}
}
