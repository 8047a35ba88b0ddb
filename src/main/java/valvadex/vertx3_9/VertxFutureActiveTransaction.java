/*
 * Runs as a registered counter task that ends traces left open too long; HazelcastTraceHelper adds
 * traces to stuck when their operation count falls to one. On its first pass a trace is only
 * marked in toBeEnded. A later pass ends a marked trace with a lost-trace error once its elapsed
 * time reaches WeaveConf.trace_vertx_timeout, and removes it from both maps.
 */
package valvadex.vertx3_9;

import java.util.ArrayList;
import java.util.Enumeration;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.counter.CounterTaskExtendedRegistry;
import valvadex.agent.counter.ICounterTask;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.pack.CounterPack1;
import valvadex.notice.VALVADEX_ERROR;
import valvadex.util.LongKeyMap;

public class VertxFutureActiveTransaction implements ICounterTask {
    private static final String TASK_ID = "vertx.future.active.transaction";
    
    static {
        try {
            VertxFutureActiveTransaction.registerVertxTasks();
        } catch (Throwable t) {
        	Logger.println("vertx-starlight", t.getMessage());
        }
    }
    
    public static void registerVertxTasks() {
        CounterTaskExtendedRegistry registry = CounterTaskExtendedRegistry.getInstance();
        // Registration is skipped when the id is already present, so repeated calls register only
        // one task.
        if (!registry.isRegistered(TASK_ID)) {
            registry.registerTask(TASK_ID, new VertxFutureActiveTransaction());
        }
    }

	final static LongKeyMap<TraceContext> stuck = new LongKeyMap<TraceContext>(1007,0.7f);
	private final static LongKeyMap<TraceContext> toBeEnded = new LongKeyMap<TraceContext>(101,0.75f);
	
	public void process(CounterPack1 pack) {
		// A timeout of 0 or less leaves terminate null, so traces are still marked but never
		// ended.
		ArrayList<TraceContext> terminate = WeaveConf.trace_vertx_timeout <= 0 ? null : new ArrayList<TraceContext>();
		
		Enumeration<TraceContext> values = stuck.values();
		while (values.hasMoreElements()) {
			TraceContext ctx = values.nextElement(); 
            if (ctx == null) continue;
            
            int elapsed = ctx.getElapsedTime();
			long txid = ctx.txid;
			if (toBeEnded.containsKey(txid)) {
			    // With a timeout of 5000, a trace marked on one pass is ended on the first later
			    // pass where its elapsed time is 5000 or more.
			    if (terminate != null && elapsed >= WeaveConf.trace_vertx_timeout) {
			        terminate.add(ctx);
			        
			        toBeEnded.remove(txid);
					stuck.remove(txid);
			    }
			} else {
			    toBeEnded.put(txid, ctx);
			}
		}

		if (terminate != null) {
		    for (int i = 0; i < terminate.size(); i++) {
                TraceContext ctx = terminate.get(i);
                TxTrace.endTx(ctx, VALVADEX_ERROR.lost_trace);
            }
		}
	}
}
