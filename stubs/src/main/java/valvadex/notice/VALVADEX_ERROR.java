// Stand-in for the monitoring agent: the errors the agent itself gives a transaction.
package valvadex.notice;

public class VALVADEX_ERROR {

	/** A transaction the agent ended because its last operation never completed. */
	public static final Throwable lost_trace = new Throwable("lost_trace");
}
