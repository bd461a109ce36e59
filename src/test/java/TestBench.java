import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.junit.After;
import org.junit.Before;

import com.sun.net.httpserver.HttpServer;

/**
 * Base of the tests: the stand-in devices of STUB_DEVICES and the settings file AlertUSB.rc are
 * laid out anew for each test, and the program reaches the stand-ins as stubs/run starts it.
 */
public abstract class TestBench {
	static final File DEVICES = new File(System.getenv("STUB_DEVICES"));
	static final File SETTINGS = new File("AlertUSB.rc");

	static {
		try {
			StubLauncher.useCConvention();
		} catch (ReflectiveOperationException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Before
	public void clearDevicesAndSettings() throws IOException {
		if (DEVICES.exists())
			Files.walk(DEVICES.toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile)
					.forEach(File::delete);
		new File(DEVICES, "C-fixed").mkdirs(); // the system drive, which every Windows PC has
		SETTINGS.delete();
	}

	@After
	public void disposeDisplay() {
		Display display = Display.getCurrent();
		if (display != null)
			display.dispose();
	}

	/** A drive LETTER-TYPE, with a medium in or not. */
	static void drive(String name, boolean medium) throws IOException {
		File folder = new File(DEVICES, name);
		folder.mkdir();
		if (medium)
			Files.writeString(new File(folder, "file.txt").toPath(), "data");
	}

	static void settings(String... lines) throws IOException {
		Files.write(SETTINGS.toPath(), String.join("\n", lines).getBytes(StandardCharsets.ISO_8859_1));
	}

	/** A stand-in device file, empty if it is not there. */
	static String device(String name) throws IOException {
		File file = new File(DEVICES, name);
		return file.exists() ? Files.readString(file.toPath(), StandardCharsets.ISO_8859_1) : "";
	}

	static AlertUSB start() {
		return new AlertUSB(new Display());
	}

	/** What the action prints on System.out. */
	static String output(Runnable action) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(bytes, true, StandardCharsets.UTF_8));
		try {
			action.run();
		} finally {
			System.setOut(out);
		}
		return bytes.toString(StandardCharsets.UTF_8);
	}

	/** A server on 127.0.0.1 that notes each request's URI and answers "got URI". */
	static HttpServer server(List<String> requests) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestURI().toString());
			byte[] body = ("got " + exchange.getRequestURI()).getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}

	/** The texts of the dialog's labels as they stand the given time after the display next runs. */
	static List<String> dialogLabels(AlertUSB au, int millis) {
		List<String> labels = new ArrayList<>();
		au.display.timerExec(millis, () -> {
			for (Control label : au.dialogShell.getChildren())
				labels.add(((Label) label).getText());
		});
		return labels;
	}
}
