// Stand-in for the monitoring agent: the hash under which texts are sent instead of the text.
package valvadex.util;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

public class HashUtil {

	public static int hash(String text) {
		if (text == null) {
			return 0;
		}
		CRC32 crc = new CRC32();
		crc.update(text.getBytes(StandardCharsets.UTF_8));
		return (int) crc.getValue();
	}
}
