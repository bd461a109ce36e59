import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class DevicesTest extends TestBench {

	@Test
	public void drivesHoldingMediaAreListedByTypeAndGiveFindDrv() throws Exception {
		drive("E-removable", true);
		drive("F-removable", false);
		drive("G-removable", true);
		drive("Q-cdrom", true);
		drive("D-fixed", true);
		settings("notice.net.addr=host/$FIND_DRV");

		// F is empty and D is fixed, so only E and G count, each given as a letter, colon and
		// backslash.
		assertEquals("E:\\G:\\", new DeviceList().getAllDevices(AlertUSB.DEV_USB));
		assertEquals("Q:\\", new DeviceList().getAllDevices(AlertUSB.DEV_DVD));
		assertEquals("http://host/:E:G:Q:", start().getNetURL(AlertUSB.DEV_USB | AlertUSB.DEV_DVD));
	}

	@Test
	public void theLightBlinksWhilePluggedIn() throws Exception {
		File light = new File(DEVICES, "hid-1352-0121");
		assertFalse(new Hard().isReady());
		light.createNewFile();
		assertTrue(new Hard().isReady());

		// Two cycles give four 65-byte reports, shown as hex pairs and alternating light on (ff)
		// and off (00).
		new Hard(2, 30).run();

		String[] reports = device(light.getName()).split("\n");
		assertEquals(4, reports.length);
		for (int i = 0; i < 4; i++) {
			assertEquals(65, reports[i].split(" ").length);
			assertTrue(reports[i].startsWith(i % 2 == 0 ? "00 20 01 ff 02 00" : "00 20 01 00 02 00"));
		}
		light.delete();
		assertFalse(new Hard().isReady());
	}

	@Test
	public void theBeepSwitchesTheSpeakerOnAt880HzAndOff() throws Exception {
		Beep beep = new Beep(2, 30);
		assertTrue(beep.isReady());

		beep.run();

		assertEquals("on 880\noff\non 880\noff\n", device("speaker"));
	}
}
