// Stand-in for the monitoring agent: what the plug-in knows of an outgoing call before it starts.
package valvadex.agent.api.trace;

public class HttpCallSpec {

	public String driver;
	public String host;
	public int port;
	public String url;
	public long stepId;
}
