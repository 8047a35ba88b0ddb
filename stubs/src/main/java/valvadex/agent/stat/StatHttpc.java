// Stand-in for the monitoring agent: outgoing call statistics by service, url, host and port.
package valvadex.agent.stat;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StatHttpc {

	private static final StatHttpc instance = new StatHttpc();

	/** count, errors and total time for each key. */
	private final Map<String, long[]> stats = new ConcurrentHashMap<String, long[]>();

	public static StatHttpc getInstance() {
		return instance;
	}

	public void addHttpcTime(int service, int url, int host, int port, int elapsed, boolean error) {
		long[] s = stats.computeIfAbsent(service + "/" + url + "/" + host + ":" + port, k -> new long[3]);
		synchronized (s) {
			s[0]++;
			s[1] += error ? 1 : 0;
			s[2] += elapsed;
		}
	}
}
