// Stand-in for the monitoring agent: clock helpers.
package valvadex.util;

public class DateUtil {

	/** The monotonic clock in milliseconds. */
	public static long nanoToMillis() {
		return System.nanoTime() / 1000000L;
	}
}
