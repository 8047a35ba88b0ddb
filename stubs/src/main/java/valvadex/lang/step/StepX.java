// Stand-in for the monitoring agent: what every profile step has; times are ms on the trace's clock.
package valvadex.lang.step;

public abstract class StepX {

	public int start_time;
	public int elapsed;

	/** The step as it stands in the transaction's report line. */
	public abstract String toText();
}
