// Stand-in for the monitoring agent: multi-trace options (header names carried between services).
package valvadex.agent.conf;

import valvadex.agent.Configure;
import valvadex.lang.conf.ConfObserver;

public class ConfMTrace {

	public static boolean mtrace_enabled = false;
	public static String _trace_mtrace_poid_key = "x-valvadex-poid";
	public static String _trace_mtrace_spec_key1 = "x-valvadex-spec";
	public static String _trace_mtrace_caller_key = "x-valvadex-caller";

	static {
		apply();
		ConfObserver.add("ConfMTrace", ConfMTrace::apply);
	}

	private static void apply() {
		Configure conf = Configure.getInstance();
		mtrace_enabled = conf.getBoolean("mtrace_enabled", false);
		_trace_mtrace_poid_key = conf.getValue("_trace_mtrace_poid_key", "x-valvadex-poid");
		_trace_mtrace_spec_key1 = conf.getValue("_trace_mtrace_spec_key1", "x-valvadex-spec");
		_trace_mtrace_caller_key = conf.getValue("_trace_mtrace_caller_key", "x-valvadex-caller");
	}
}
