// Stand-in for the monitoring agent: the agent log, written to stderr.
package valvadex.agent;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger {

	public static void println(String message) {
		System.err.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " [valvadex] " + message);
	}

	public static void println(String id, String message) {
		println("[" + id + "] " + message);
	}

	public static void println(String id, Throwable t) {
		println(id, stack(t));
	}

	/** The count only says how many frames the caller cares about; the whole stack is logged. */
	public static void println(String id, int count, Throwable t) {
		println(id, t);
	}

	private static String stack(Throwable t) {
		if (t == null) {
			return "null";
		}
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString().trim();
	}
}
