// Stand-in for the monitoring agent: errors of outgoing calls, and the multi-trace id.
package valvadex.agent.trace;

import java.util.concurrent.ThreadLocalRandom;

import valvadex.lang.step.HttpcStepX;
import valvadex.util.HashUtil;

public class TraceHttpc {

	public static void handleHttpcExceptionError(TraceContext ctx, HttpcStepX step, Throwable thr) {
		step.error = HashUtil.hash(thr.toString()) | 1;
		ctx.handleHttpcErrorStack(thr);
	}

	public static void handleHttpcSlowError(TraceContext ctx, HttpcStepX step) {
		Throwable slow = new Exception("slow call: " + step.elapsed + "ms");
		step.error = HashUtil.hash(slow.getMessage()) | 1;
		ctx.handleHttpcErrorStack(slow);
	}

	/** Gives the transaction a multi-trace id unless it has one. */
	public static void setRatedMtraceKey(TraceContext ctx) {
		if (ctx.mtid == 0) {
			ctx.mtid = ThreadLocalRandom.current().nextLong() & Long.MAX_VALUE | 1;
		}
	}
}
