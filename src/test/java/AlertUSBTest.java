import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class AlertUSBTest extends TestBench {

	@Test
	public void helpAndUnknownOptionsPrintTheUsageInAnyCaseAndAlertNothing() {
		String out = output(() -> AlertUSB.main(new String[] { "/help", "/Help", "/nothing" }));

		// A split with limit -1 keeps trailing empty pieces, so the piece count minus one is the
		// number of usage lines printed: one for each of the three options, whatever their case.
		assertEquals(3, out.split("usage: java -jar AlertUSB.jar", -1).length - 1);
		assertTrue(out.contains("Unknown option : /NOTHING\n" + AlertUSB.USAGE_MESSAGE));
		assertFalse(out.contains("!!!"));
	}

	@Test
	public void repeatedAndCombinedOptionsGiveTheMaskOfTheMediaNamed() throws Exception {
		drive("E-removable", true);
		AlertUSB au = start();

		assertEquals(AlertUSB.DEV_USB, au.getExistDev(new String[] { "/USB", "/usb" }));
		assertEquals(AlertUSB.DEV_USB | AlertUSB.DEV_DVD, au.getExistDev(new String[] { "/dvd", "/USB", "/DVD" }));
		// Drive E holds a medium, so /CHECK also finds USB, and OR-ing it with /USB still gives
		// DEV_USB.
		assertEquals(AlertUSB.DEV_USB, au.getExistDev(new String[] { "/CHECK", "/USB" }));
	}

	@Test
	public void checkAlertsOnlyForAWatchedDriveTypeHoldingAMedium() throws Exception {
		drive("E-removable", false);
		drive("Q-cdrom", true);
		AlertUSB au = start();
		// E is removable but empty, and CD/DVD drives are not watched by default, so the disc in Q
		// is not reported.
		assertEquals(0, au.getExistDev(new String[] { "/check" }));

		// F is created after start, so getExistDev must look at the drives each time it is called.
		drive("F-removable", true);
		assertEquals(AlertUSB.DEV_USB, au.getExistDev(new String[] { "/check" }));
	}

	@Test
	public void usbAlertReachesEveryNotice() throws Exception {
		List<String> requests = new ArrayList<>();
		HttpServer server = server(requests);
		new File(DEVICES, "hid-1352-0121").createNewFile();
		settings("notice.dialog=true", "notice.audio=true", "notice.beep=true", "notice.hard=true",
				"notice.net=true", "notice.net.addr=127.0.0.1:" + server.getAddress().getPort() + "/alert?dev=$FIND_DEV",
				"notice.sound.len=300", "notice.sound.cyc=100");
		AlertUSB au = start();
		// The timer is set before alert runs, so it reads the labels 2.5 s into the dialog's
		// countdown.
		List<String> labels = dialogLabels(au, 2500);

		String out = output(() -> au.alert(au.getExistDev(new String[] { "/USB" })));
		server.stop(0);

		assertTrue(out.startsWith("USB!!!\n"));
		assertTrue(labels.contains("USB の忘れ物です"));
		assertTrue(device("sound.raw").length() > 0);
		assertTrue(device("speaker").startsWith("on 880\noff\n"));
		assertTrue(device("hid-1352-0121").startsWith("00 20 01 ff 02 00"));
		// $FIND_DEV expands to ":USB:" for the USB mask.
		assertEquals(List.of("/alert?dev=:USB:"), requests);
	}
}
