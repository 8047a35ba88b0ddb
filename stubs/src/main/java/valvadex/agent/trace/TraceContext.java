// Stand-in for the monitoring agent: one transaction and what is recorded on it.
package valvadex.agent.trace;

import java.lang.management.ManagementFactory;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;

import valvadex.util.HashUtil;

public class TraceContext {

	private static final AtomicLong callerStepIds = new AtomicLong();

	public final long txid;
	private final long startTime = System.currentTimeMillis();
	public final TraceProfile profile = new TraceProfile();

	public String service_name;
	public int service_hash;
	public volatile Thread thread;
	public volatile boolean closed;
	/** Set by the plug-in beside the recorded error; the report uses error. */
	public Throwable exception;
	/** The first error recorded; once ended, the error the transaction ended with. */
	public volatile Throwable error;
	/** Waiting for a reply that will end it. */
	public volatile boolean suspended;
	/** The multi-trace id, 0 until setRatedMtraceKey gives one. */
	public long mtid;

	public String remoteAddr;
	public boolean remoteAddrIPv6;
	public int remoteIp;

	public int method_count;
	public long method_time;

	public String httpc_url;
	public String httpc_host;
	public int httpc_port;
	public int httpc_host_hash;
	public int active_httpc_hash;
	public long httpc_stime;
	public int httpc_count;
	public long httpc_time;

	public TraceContext(String name) {
		long id = 0;
		while (id == 0) {
			id = ThreadLocalRandom.current().nextLong() & Long.MAX_VALUE;
		}
		this.txid = id;
		this.service_name = name;
		this.service_hash = HashUtil.hash(name);
	}

	/** Milliseconds since the transaction started. */
	public int getElapsedTime() {
		return (int) (System.currentTimeMillis() - startTime);
	}

	public void handleMethodErrorStack(Throwable t) {
		record(t);
	}

	public void handleEndTxErrorStack(Throwable t) {
		record(t);
	}

	public void handleHttpcErrorStack(Throwable t) {
		record(t);
	}

	private synchronized void record(Throwable t) {
		if (t != null && error == null) {
			error = t;
		}
	}

	public void suspendTraceContext() {
		suspended = true;
	}

	public static long getNextCallerStepId() {
		return callerStepIds.incrementAndGet();
	}

	/** This process's id, sent so the callee can tell which process called it. */
	public static String transferPOID() {
		String name = ManagementFactory.getRuntimeMXBean().getName();
		return name.substring(0, Math.max(0, name.indexOf('@')));
	}

	public String transferSPEC_URL1() {
		return service_name;
	}

	public String transferMTID_CALLERTX(long stepId) {
		return mtid + "," + txid + "," + stepId;
	}
}
