/*
 * Shows the countdown dialog for both media and runs the SWT event loop until it hides. It checks
 * for a seconds label followed by alternating USB and DVD labels, a run of at least 7 seconds, and
 * an empty shell at the end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class MyDialogTest extends TestBench {

	@Test
	public void theCountdownShowsALabelPerMediumEachRoundThenHides() {
		AlertUSB au = start();
		List<String> labels = dialogLabels(au, 2500);
		long begin = System.currentTimeMillis();

		au.alertDialog(AlertUSB.DEV_USB | AlertUSB.DEV_DVD);
		// The dialog advances only as the display dispatches events, so the test must pump them
		// itself.
		while (au.dialogShell.isVisible())
			if (!au.display.readAndDispatch())
				au.display.sleep();

		assertTrue(labels.get(0).matches(" +\\d sec\\. +"));
		assertTrue(labels.size() >= 3);
		for (int i = 1; i < labels.size(); i++)
			assertEquals(i % 2 == 1 ? "USB の忘れ物です" : "DVD の忘れ物です", labels.get(i));
		assertTrue(System.currentTimeMillis() - begin >= 7000);
		assertEquals(0, au.dialogShell.getChildren().length);
	}
}
