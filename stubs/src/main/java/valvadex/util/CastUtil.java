// Stand-in for the monitoring agent: lenient conversions.
package valvadex.util;

public class CastUtil {

	/** A number, or decimal text; anything else is 0. */
	public static long clong(Object value) {
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		if (value instanceof String) {
			try {
				return Long.parseLong(((String) value).trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}
		return 0;
	}
}
