// Stand-in for the monitoring agent: successful outgoing calls counted by host.
package valvadex.agent.trace;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import valvadex.lang.step.HttpcStepX;

public class LogSinkRemoteAccessStatus {

	private static final Map<String, AtomicLong> okByHost = new ConcurrentHashMap<String, AtomicLong>();

	public static void httpOk(String host, HttpcStepX step) {
		if (host != null) {
			okByHost.computeIfAbsent(host, h -> new AtomicLong()).incrementAndGet();
		}
	}
}
