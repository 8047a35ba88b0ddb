// Stand-in for the monitoring agent: tracing options read from the agent configuration.
package valvadex.agent.conf;

import valvadex.agent.Configure;
import valvadex.lang.conf.ConfObserver;

public class ConfTrace {

	/** A call step slower than this, in ms, is marked as a slow-call error. */
	public static int trace_error_httpc_time_max = 10000;
	public static boolean trace_remote_ip6_enabled = false;

	static {
		apply();
		ConfObserver.add("ConfTrace", ConfTrace::apply);
	}

	private static void apply() {
		Configure conf = Configure.getInstance();
		trace_error_httpc_time_max = conf.getInt("trace_error_httpc_time_max", 10000);
		trace_remote_ip6_enabled = conf.getBoolean("trace_remote_ip6_enabled", false);
	}
}
