// Stand-in for the monitoring agent: starting and ending transactions. In place of the collector,
// each ended transaction is reported as one line of the agent log.
package valvadex.agent.api.trace;

import valvadex.agent.Logger;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

public class TxTrace {

	/** Opens a transaction, registers it under its txid and attaches it to this thread. */
	public static TraceContext startTx(String name) {
		TraceContext ctx = new TraceContext(name);
		ctx.thread = Thread.currentThread();
		TraceContextManager.register(ctx);
		TraceContextManager.attach(ctx);
		return ctx;
	}

	/**
	 * Ends an open transaction with the given error, or else the one recorded on it, which then
	 * stays as its error, and reports it; a null or closed one is left alone.
	 */
	public static void endTx(TraceContext ctx, Throwable thr) {
		if (ctx == null) {
			return;
		}
		synchronized (ctx) {
			if (ctx.closed) {
				return;
			}
			ctx.closed = true;
		}
		Throwable error = thr != null ? thr : ctx.error;
		ctx.error = error;
		TraceContextManager.unregister(ctx);
		if (TraceContextManager.getLocalContext() == ctx) {
			TraceContextManager.detach();
		}
		StringBuilder line = new StringBuilder("TX txid=").append(ctx.txid).append(" name=").append(ctx.service_name)
				.append(" elapsed=").append(ctx.getElapsedTime()).append("ms error=").append(error == null ? "-" : error.toString());
		if (ctx.remoteAddr != null) {
			line.append(" remote=").append(ctx.remoteAddr);
		}
		for (String step : ctx.profile.texts()) {
			line.append(" | ").append(step);
		}
		Logger.println(line.toString());
	}
}
