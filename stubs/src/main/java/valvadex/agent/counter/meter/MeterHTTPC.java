// Stand-in for the monitoring agent: count, errors and time of outgoing calls.
package valvadex.agent.counter.meter;

public class MeterHTTPC {

	private static final MeterHTTPC instance = new MeterHTTPC();

	private long count;
	private long errors;
	private long time;

	public static MeterHTTPC getInstance() {
		return instance;
	}

	public synchronized void add(int host, int elapsed, boolean error) {
		count++;
		time += elapsed;
		if (error) {
			errors++;
		}
	}
}
