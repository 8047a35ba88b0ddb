// Stand-in for the monitoring agent: an outgoing call between its start and its end.
package valvadex.agent.trace;

import valvadex.lang.step.HttpcStepX;

public class HttpcContext {

	public final TraceContext ctx;
	public final HttpcStepX step;

	public HttpcContext(TraceContext ctx, HttpcStepX step) {
		this.ctx = ctx;
		this.step = step;
	}
}
