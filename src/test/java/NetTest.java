/*
 * Tests alertNet against a local HTTP server that is started before each test and stopped after
 * it. The callback appends each result flag and message to results in call order.
 */
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class NetTest extends TestBench {
	private HttpServer server;
	private String address;
	private final List<Object> results = new ArrayList<>();

	@Before
	public void startServer() throws Exception {
		server = server(new ArrayList<>());
		address = "127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private void test(AlertUSB au) {
		au.alertNet(AlertUSB.DEV_USB, (result, message) -> {
			results.add(result);
			results.add(message);
		});
	}

	@Test
	public void theExpandedUrlIsFetchedAndItsBodyHandedOn() throws Exception {
		drive("E-removable", true);
		settings("notice.net.addr=" + address + "/alert?dev=$FIND_DEV&drv=$FIND_DRV");
		AlertUSB au = start();

		assertEquals("http://" + address + "/alert?dev=:USB:&drv=:E:", au.getNetURL(AlertUSB.DEV_USB));
		test(au);
		assertEquals(List.of(true, "got /alert?dev=:USB:&drv=:E:"), results);
	}

	@Test
	public void aMalformedOrUnreachableAddressFailsWithTheReason() throws Exception {
		settings("notice.net.proto=nonsense://", "notice.net.addr=" + address);
		AlertUSB au = start();
		// An unknown protocol fails before any connection, with "MalformedURL".
		test(au);
		server.stop(0);
		settings("notice.net.proto=http://", "notice.net.addr=" + address);
		au.preference.load();
		test(au);

		assertEquals(List.of(false, "MalformedURL", false, "IOException"), results);
	}
}
