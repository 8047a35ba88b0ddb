// Stand-in for the monitoring agent: the texts behind the hashes that steps carry.
package valvadex.agent.data;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DataTextAgent {

	public static final DataTextAgent METHOD = new DataTextAgent();
	public static final DataTextAgent HTTPC_URL = new DataTextAgent();
	public static final DataTextAgent HTTPC_HOST = new DataTextAgent();

	private final Map<Integer, String> texts = new ConcurrentHashMap<Integer, String>();

	public void add(int hash, String text) {
		if (text != null) {
			texts.put(hash, text);
		}
	}

	public String get(int hash) {
		return texts.get(hash);
	}
}
