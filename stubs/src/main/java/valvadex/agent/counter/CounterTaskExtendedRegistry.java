// Stand-in for the monitoring agent: the tasks a daemon thread runs on each counter pass, every 5 s.
package valvadex.agent.counter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import valvadex.agent.Logger;
import valvadex.lang.pack.CounterPack1;

public class CounterTaskExtendedRegistry {

	private static final CounterTaskExtendedRegistry instance = new CounterTaskExtendedRegistry();

	private final Map<String, ICounterTask> tasks = new ConcurrentHashMap<String, ICounterTask>();

	private CounterTaskExtendedRegistry() {
		Thread counter = new Thread(this::run, "valvadex-counter");
		counter.setDaemon(true);
		counter.start();
	}

	public static CounterTaskExtendedRegistry getInstance() {
		return instance;
	}

	public boolean isRegistered(String id) {
		return tasks.containsKey(id);
	}

	public void registerTask(String id, ICounterTask task) {
		tasks.put(id, task);
	}

	private void run() {
		while (true) {
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				return;
			}
			for (Map.Entry<String, ICounterTask> e : tasks.entrySet()) {
				try {
					e.getValue().process(new CounterPack1());
				} catch (Throwable t) {
					Logger.println("counter " + e.getKey(), t);
				}
			}
		}
	}
}
