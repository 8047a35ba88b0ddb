/*
 * Keeps a count of open operations for each transaction started by a Hazelcast receive and ends
 * the transaction when that count falls to zero. startReceiveTrace starts or joins a trace;
 * joinReceiveTrace and incrementOperation add to the count, while endReceiveTrace and
 * decrementAndCheckEnd take from it, and endTransaction closes the trace at zero. When a count
 * drops to one, the trace goes into VertxFutureActiveTransaction.stuck, where the periodic task
 * can end it with a lost-trace error. The remaining helpers push and pop method steps and outbound
 * send steps on a trace's profile, and must be called in start and end pairs.
 */
package valvadex.vertx3_9;

import com.hazelcast.nio.Address;

import io.vertx.core.Context;
import io.vertx.core.Vertx;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.TxMessage;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.counter.meter.MeterHTTPC;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.stat.StatHttpc;
import valvadex.agent.trace.LogSinkRemoteAccessStatus;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.TraceHttpc;
import valvadex.lang.step.HttpcStepX;
import valvadex.lang.step.MethodStepX;
import valvadex.util.HashUtil;

public class HazelcastTraceHelper {

	/**
	 * Maps each txid to its number of open operations. Entries exist only for transactions started
	 * in startReceiveTrace, so counting against any other txid does nothing.
	 */
	private static final ConcurrentHashMap<Long, AtomicInteger> activeOperations = new ConcurrentHashMap<>(1000);
	private static final ConcurrentHashMap<Long, TraceContext> activeTransactions = new ConcurrentHashMap<>(1000);
	/**
	 * Receives on this thread that joined a trace already held here and have not ended yet.
	 */
	private static final ThreadLocal<int[]> joinedReceives = ThreadLocal.withInitial(() -> new int[1]);
	
	/**
	 * A receive on a thread that already has a trace joins that trace, counted as one more
	 * operation. Only a newly started transaction is stored, with a count of 1 for the receive
	 * itself.
	 */
	public static TraceContext startReceiveTrace(String topicName) {
        // Without a topic, no trace is started or joined.
        if (topicName == null) {
            return null;
        }
        
        TraceContext existingCtx = TraceContextManager.getLocalContext();
        if (existingCtx != null) {
            joinReceiveTrace(existingCtx);
            return existingCtx;
        }
        
        // New transaction start
        String txName = "[hazelcast] " + topicName;
        // When startTx returns null, nothing is stored and null is returned.
        TraceContext wCtx = TxTrace.startTx(txName);
        if (wCtx != null) {
            // Track the new transaction
            activeTransactions.put(wCtx.txid, wCtx);
            // The count starts at 1 for this receive. Its endReceiveTrace brings the count to 0,
            // and so ends the transaction, unless other operations were added in the meantime.
            activeOperations.put(wCtx.txid, new AtomicInteger(1));
            
            // Store in Vertx context
            Context vertxContext = Vertx.currentContext();
            if (vertxContext != null) {
                // The id is stored as decimal text, so txid 42 becomes "42". getTraceContext
                // parses it back to reattach the trace on later calls on this Vert.x context.
                vertxContext.put("WTP-TXID", String.valueOf(wCtx.txid));
            }
        }
        
        return wCtx;
    }
	
    /**
     * A receive that joins the trace its thread holds counts as one more operation of it, and its
     * endReceiveTrace leaves that trace attached for the receive it joined.
     */
    public static void joinReceiveTrace(TraceContext ctx) {
    	incrementOperation(ctx.txid);
    	joinedReceives.get()[0]++;
    }

    /**
     * Must run on the thread that holds the trace, since it reads the thread-local context. The
     * receive that started it detaches even when other operations keep the count above zero.
     */
    public static void endReceiveTrace(Throwable t) {
    	TraceContext wCtx = TraceContextManager.getLocalContext();
    	int[] joined = joinedReceives.get();
    	if (wCtx != null) {
    		// Example: a thread starts a trace, then a nested receive joins it, so the count goes
    		// from 1 to 2 and joined from 0 to 1. The nested end brings the count to 1 without
    		// detaching and returns joined to 0. The outer end brings the count to 0, which ends
    		// the transaction, and then detaches.
    		decrementAndCheckEnd(wCtx.txid, t);
    		if (joined[0] == 0) {
    			TraceContextManager.detach();
    		}
    	}
    	// The joined counter drops even when no trace is attached, and it never goes below zero.
    	if (joined[0] > 0) {
    		joined[0]--;
    	}
    }
    
	public static void incrementOperation(long txid) {
        AtomicInteger count = activeOperations.get(txid);
        if (count != null) {
            int newCount = count.incrementAndGet();
            if (WeaveConf.debug_vertx_hazelcast_enabled) {
                Logger.println("Operation count increased to " + newCount + " for txid: " + txid);
            }
        }
    }
    
    public static void decrementAndCheckEnd(long txid, Throwable t) {
        AtomicInteger count = activeOperations.get(txid);
        if (count != null) {
            int newCount = count.decrementAndGet();
            if (WeaveConf.debug_vertx_hazelcast_enabled) {
                Logger.println("Operation count decreased to " + newCount + " for txid: " + txid);
            }
            
            // At zero the transaction ends and its count is removed, so later decrements for this
            // txid find no count and do nothing.
            if (newCount <= 0) {
                // All operations complete, end transaction
                endTransaction(txid, t);
            }
            // A count of one means a single operation is still open, so the trace is handed to the
            // periodic task to end if it stays open too long. A normal end removes it from there
            // again.
            if (newCount == 1) {
            	VertxFutureActiveTransaction.stuck.put(txid, TraceContextManager.getContext(txid));
            }
        }
    }
    
    private static void endTransaction(long txid, Throwable t) {
        activeOperations.remove(txid);
        activeTransactions.remove(txid);
		VertxFutureActiveTransaction.stuck.remove(txid);
		
		TraceContext ctx = TraceContextManager.getContext(txid);
		// A trace already marked closed is not ended a second time.
		if(ctx != null && !ctx.closed) {
			TxTrace.endTx(ctx, t);
		}
	}

    public static TraceContext getTraceContext() {
        TraceContext wCtx = TraceContextManager.getLocalContext();
        // Falls back to the id stored on the current Vert.x context and leaves the trace it finds
        // attached, without detaching it. A non-numeric id is ignored and null is returned.
        if (wCtx == null) {
            Context vertxContext = Vertx.currentContext();
            if (vertxContext != null) {
                String txidStr = vertxContext.get("WTP-TXID");
                if (txidStr != null) {
                    try {
                        long txid = Long.valueOf(txidStr);
                        wCtx = TraceContextManager.getContext(txid);
                        if (wCtx != null) {
                            TraceContextManager.attach(wCtx);
                        }
                    } catch (NumberFormatException e) {
                        // ignore
                    }
                }
            }
        }
        return wCtx;
    }

    public static MethodStepX startMethodStep(TraceContext ctx, String methodDescriptor) {
        if (ctx == null || methodDescriptor == null) return null;
        try {
            // The step keeps only the hash. The descriptor text is registered under that hash in
            // DataTextAgent.METHOD.
            int hash = HashUtil.hash(methodDescriptor);
    		DataTextAgent.METHOD.add(hash, methodDescriptor);
            MethodStepX methodStep = new MethodStepX();
            methodStep.start_time = ctx.getElapsedTime();
            methodStep.hash = hash;
            ctx.profile.push(methodStep);
            return methodStep;
        } catch (Throwable e) {
            // Any failure returns null, and endMethodStep ignores a null step, so a failed start
            // makes its matching end do nothing.
            return null;
        }
    }

    public static void endMethodStep(TraceContext ctx, MethodStepX methodStep, Throwable thr) {
        if (ctx == null || methodStep == null) return;
        try {
        	if (thr != null) {
				methodStep.exception = thr.getMessage();
			}
            // Elapsed is the trace's clock now minus the step's start, for example 1250 - 1200 =
            // 50. It is added to the trace's method totals before the step is popped.
            methodStep.elapsed = ctx.getElapsedTime() - methodStep.start_time;
            ctx.method_count++;
            ctx.method_time += methodStep.elapsed;
            ctx.profile.pop(methodStep);
        } catch (Throwable e) {
        }
    }

    public static void addStepMessage(TraceContext ctx, String title, String desc) {
        TxMessage.trace(ctx, title, desc);
    }

	/**
	 * Records a send as an outbound call. With service "orders" and no subscriber, the URL is
	 * "/orders" and the host and port are "hazelcast-broadcast":0. The ctx httpc fields mark this
	 * call as active until endSendEventHttpcStep clears them.
	 */
	public static HttpcStepX startSendEventHttpcStep(TraceContext ctx, String serviceName, Address subscriber) {
		if(ctx == null || serviceName == null) return null;
		
		try {
			String host = "hazelcast-broadcast";
			int port = 0;
			if(subscriber != null) {
				host = subscriber.getHost();
				port = subscriber.getPort();
			}
			
			String url = "/" + serviceName;
			ctx.httpc_url = url;
			ctx.httpc_host = host;
			ctx.httpc_port = port;

			HttpcStepX step = new HttpcStepX();
			step.start_time = ctx.getElapsedTime();
			step.driver = "Hazelcast";
			step.stepId = TraceContext.getNextCallerStepId();
			step.url = HashUtil.hash(url);
			DataTextAgent.HTTPC_URL.add(step.url, url);
			step.port = port;
			// The host hash is stored on both the step and the trace.
			step.host = ctx.httpc_host_hash = HashUtil.hash(host);
			DataTextAgent.HTTPC_HOST.add(step.host, host);

			ctx.profile.push(step);
			ctx.active_httpc_hash = step.url;
			ctx.httpc_stime = step.start_time;

			return step;
		} catch (Throwable t) {
			return null;
		}
	}

	public static void endSendEventHttpcStep(TraceContext ctx, HttpcStepX step, Throwable error ) {
		if(ctx == null || step == null) return;
		
		try {
			// Status is 200 on success and 0 on error, and only the error case runs the exception
			// handler.
			step.status = error == null ? 200 : 0;
			step.elapsed = ctx.getElapsedTime() - step.start_time;
			if (step.status == 0 && error != null) {
				TraceHttpc.handleHttpcExceptionError(ctx, step, error);
			}
			// Negative elapsed times are clamped to 0 before they reach the slow-call check and
			// the statistics.
			if (step.elapsed < 0)
				step.elapsed = 0;
			// This check runs only while step.error is 0, and that value is read after the
			// exception handler has run.
			if (step.error == 0 && step.elapsed > ConfTrace.trace_error_httpc_time_max) {
				TraceHttpc.handleHttpcSlowError(ctx, step);
			}
			if (step.error == 0) {
				// This reads ctx.httpc_host, so it must run before that field is cleared below.
				LogSinkRemoteAccessStatus.httpOk(ctx.httpc_host, step);
			}
			MeterHTTPC.getInstance().add(step.host, step.elapsed, step.error != 0);
			StatHttpc.getInstance().addHttpcTime(ctx.service_hash, step.url, step.host, step.port, step.elapsed, (step.error != 0));
			
			ctx.active_httpc_hash = 0;
			ctx.httpc_url = null;
			ctx.httpc_host = null;
			ctx.httpc_host_hash=0;
			ctx.httpc_stime = 0;
			
			ctx.httpc_count++;
			ctx.httpc_time += step.elapsed;
			ctx.profile.pop(step);
		} catch (Throwable t) {
		}
	}
}
