// Stand-in for the monitoring agent: an outgoing call step.
package valvadex.lang.step;

import valvadex.agent.data.DataTextAgent;

public class HttpcStepX extends StepX {

	public String driver;
	public long stepId;
	public int url;
	public int host;
	public int port;
	public int status;
	/** Not 0 once the call is marked as failed or slow. */
	public int error;

	public String toText() {
		return "call " + DataTextAgent.HTTPC_HOST.get(host) + ":" + port + " " + DataTextAgent.HTTPC_URL.get(url) + " " + status + " "
				+ elapsed + "ms" + (error == 0 ? "" : " error");
	}
}
