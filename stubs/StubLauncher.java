import java.util.Map;

import com.sun.jna.Function;
import com.sun.jna.Library;
import com.sun.jna.win32.W32APIOptions;

/**
 * Stand-in host (see README): starts AlertUSB on the stand-ins of stubs/. JNA on Linux refuses the
 * stdcall convention that jna-platform's Kernel32 and UsbHidCommunication's Hid and Setupapi ask
 * for, so the C convention is put into W32APIOptions.UNICODE_OPTIONS before Kernel32 is first
 * touched. Needs --add-opens java.base/java.util=ALL-UNNAMED.
 */
public class StubLauncher {
	public static void main(String[] args) throws ReflectiveOperationException {
		useCConvention();
		AlertUSB.main(args);
	}

	@SuppressWarnings("unchecked")
	public static void useCConvention() throws ReflectiveOperationException {
		java.lang.reflect.Field m = W32APIOptions.UNICODE_OPTIONS.getClass().getDeclaredField("m");
		m.setAccessible(true);
		((Map<String, Object>) m.get(W32APIOptions.UNICODE_OPTIONS)).put(Library.OPTION_CALLING_CONVENTION,
				Function.C_CONVENTION);
	}
}
