// Stand-in for the monitoring agent: address helpers.
package valvadex.util;

public class IPUtil {

	/** Dotted IPv4 text to its 4 bytes; anything else gives 4 zero bytes. */
	public static byte[] toBytes(String ip) {
		byte[] out = new byte[4];
		if (ip == null) {
			return out;
		}
		String[] parts = ip.split("\\.");
		if (parts.length != 4) {
			return out;
		}
		try {
			for (int i = 0; i < 4; i++) {
				out[i] = (byte) Integer.parseInt(parts[i]);
			}
		} catch (NumberFormatException e) {
			return new byte[4];
		}
		return out;
	}
}
