// Stand-in for the monitoring agent: outgoing call steps.
package valvadex.agent.api.trace;

import valvadex.agent.counter.meter.MeterHTTPC;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.stat.StatHttpc;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.TraceHttpc;
import valvadex.lang.step.HttpcStepX;
import valvadex.util.HashUtil;

public class TxHttpC {

	/** Records a call step on the thread's transaction; without one there is nothing to record. */
	public static HttpcContext startHttpCall(HttpCallSpec spec) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null || spec == null) {
			return null;
		}
		HttpcStepX step = new HttpcStepX();
		step.start_time = ctx.getElapsedTime();
		step.driver = spec.driver;
		step.stepId = spec.stepId;
		step.host = HashUtil.hash(spec.host);
		DataTextAgent.HTTPC_HOST.add(step.host, spec.host);
		step.port = spec.port;
		step.url = HashUtil.hash(spec.url);
		DataTextAgent.HTTPC_URL.add(step.url, spec.url);
		ctx.profile.push(step);
		return new HttpcContext(ctx, step);
	}

	/** A throwable or a status of 400 and up marks the call as failed. */
	public static void endHttpCall(HttpcContext hc, int status, String reason, Throwable thr) {
		if (hc == null) {
			return;
		}
		TraceContext ctx = hc.ctx;
		HttpcStepX step = hc.step;
		step.status = status;
		step.elapsed = Math.max(0, ctx.getElapsedTime() - step.start_time);
		if (thr != null) {
			TraceHttpc.handleHttpcExceptionError(ctx, step, thr);
		} else if (status >= 400) {
			TraceHttpc.handleHttpcExceptionError(ctx, step, new Exception("HTTP " + status + (reason == null ? "" : " " + reason)));
		}
		MeterHTTPC.getInstance().add(step.host, step.elapsed, step.error != 0);
		StatHttpc.getInstance().addHttpcTime(ctx.service_hash, step.url, step.host, step.port, step.elapsed, step.error != 0);
		ctx.httpc_count++;
		ctx.httpc_time += step.elapsed;
		ctx.profile.pop(step);
	}
}
