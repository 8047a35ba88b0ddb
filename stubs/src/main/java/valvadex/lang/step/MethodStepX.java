// Stand-in for the monitoring agent: a method step.
package valvadex.lang.step;

import valvadex.agent.data.DataTextAgent;

public class MethodStepX extends StepX {

	public int hash;
	public String exception;

	public String toText() {
		return "method " + DataTextAgent.METHOD.get(hash) + " " + elapsed + "ms" + (exception == null ? "" : " error=" + exception);
	}
}
