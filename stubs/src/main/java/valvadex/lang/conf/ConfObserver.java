// Stand-in for the monitoring agent: the observers run after the configuration is re-read.
package valvadex.lang.conf;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import valvadex.agent.Logger;

public class ConfObserver {

	private static final Map<String, Runnable> observers = new ConcurrentHashMap<String, Runnable>();

	/** One observer a name; adding under a taken name replaces the earlier one. */
	public static void add(String name, Runnable observer) {
		observers.put(name, observer);
	}

	public static void run() {
		for (Map.Entry<String, Runnable> e : observers.entrySet()) {
			try {
				e.getValue().run();
			} catch (Throwable t) {
				Logger.println("ConfObserver " + e.getKey(), t);
			}
		}
	}
}
