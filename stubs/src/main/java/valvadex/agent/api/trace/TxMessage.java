// Stand-in for the monitoring agent: message steps.
package valvadex.agent.api.trace;

import valvadex.agent.trace.TraceContext;
import valvadex.lang.step.MessageStep;

public class TxMessage {

	public static void trace(TraceContext ctx, String title, String desc) {
		if (ctx == null) {
			return;
		}
		MessageStep step = new MessageStep(title, desc);
		step.start_time = ctx.getElapsedTime();
		ctx.profile.push(step);
		ctx.profile.pop(step);
	}
}
