// Stand-in for the monitoring agent: a transaction's steps in the order they started.
package valvadex.agent.trace;

import java.util.ArrayList;
import java.util.List;

import valvadex.lang.step.StepX;

public class TraceProfile {

	private final List<StepX> steps = new ArrayList<StepX>();
	private final List<StepX> open = new ArrayList<StepX>();

	public synchronized void push(StepX step) {
		steps.add(step);
		open.add(step);
	}

	public synchronized void pop(StepX step) {
		open.remove(step);
	}

	/** Steps still open when the transaction ends are marked so. */
	public synchronized List<String> texts() {
		List<String> out = new ArrayList<String>();
		for (StepX s : steps) {
			out.add(s.toText() + (open.contains(s) ? " (open)" : ""));
		}
		return out;
	}
}
