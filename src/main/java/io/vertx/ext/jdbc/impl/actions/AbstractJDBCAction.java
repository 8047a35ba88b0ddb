package io.vertx.ext.jdbc.impl.actions;

import io.vertx.core.AsyncResult;
import io.vertx.core.Context;
import io.vertx.core.Handler;
import io.vertx.core.Promise;
import io.vertx.core.Vertx;
import io.vertx.core.impl.ContextInternal;
import io.vertx.core.impl.TaskQueue;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;

import valvadex.agent.Logger;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

@Weaving
public abstract class AbstractJDBCAction<T> {
	/**
	 * Wraps the caller's result handler. The trace found at execute time is re-attached on
	 * whichever thread delivers the result, and a failed result is recorded on that trace before
	 * the caller sees it.
	 */
	class WeaveResultHandler implements Handler<AsyncResult<T>> {
		TraceContext wCtx;
		Handler<AsyncResult<T>> resultHandler;

		public WeaveResultHandler(TraceContext wCtx, Handler<AsyncResult<T>> resultHandler) {
			this.wCtx = wCtx;
			this.resultHandler = resultHandler;
		}

		@Override
		public void handle(AsyncResult<T> result) {
			try {
				if (wCtx != null) {
					TraceContextManager.attach(wCtx);
					wCtx.thread = Thread.currentThread();
					if (!result.succeeded() && result.cause() != null) {
						wCtx.handleMethodErrorStack(result.cause());
					}
				}
			} catch (Throwable t) {
				if (errorCount.get() > 0) {
					errorCount.decrementAndGet();
					Logger.println("vertx-starlight", t);
				}
			}

			// The caller's handler runs even if attaching failed. Detach is in finally, so the
			// thread drops the trace whether the handler returns or throws.
			try {
				resultHandler.handle(result);
			} finally {
				try {
					TraceContextManager.detach();
				} catch (Throwable t) {
					if (errorCount.get() > 0) {
						errorCount.decrementAndGet();
						Logger.println("vertx-starlight", t);
					}
				}
			}
		}
	}

	/**
	 * Shared log budget for every catch block in this class. Each logged agent error takes one
	 * unit, and logging stops once the count reaches zero, so roughly ten errors are printed in
	 * total.
	 */
	private static final AtomicInteger errorCount = new AtomicInteger(10);

	protected Vertx vertx;
	protected ContextInternal ctx;

	/**
	 * Prefers the trace whose id is stored under "WTP-TXID" on this action's context and falls
	 * back to the thread's own trace only when no id is stored. Any failure here, such as a
	 * non-numeric id, is caught so the OriginMethod.call() below still runs. The thread gets back
	 * the trace it held before once the original returns.
	 */
	private void handle(Connection conn, Promise<T> future) {
		TraceContext previous = TraceContextManager.getLocalContext();
		try {
			String txidStr = ctx.get("WTP-TXID");
			if (txidStr != null) {
				long txid = Long.valueOf(txidStr);
				TraceContext wCtx = TraceContextManager.getContext(txid);
				if (wCtx != null) {
					TraceContextManager.attach(wCtx);
					wCtx.thread = Thread.currentThread();
				}
			} else {
				TraceContext wCtx = TraceContextManager.getLocalContext();
				if (wCtx != null) {
					TraceContextManager.attach(wCtx);
					wCtx.thread = Thread.currentThread();
				}
			}
		} catch (Throwable t) {
			if (errorCount.get() > 0) {
				errorCount.decrementAndGet();
				Logger.println("vertx-starlight", t);
			}
		}

		try {
			OriginMethod.call();
		} finally {
			restoreTraceContext(previous);
		}
	}

	/**
	 * Lookup order is the thread's trace, then the id on this action's context, then the id on the
	 * calling Vert.x context. The thread gets back the trace it held before once the original
	 * returns.
	 */
	public void execute(Connection conn, TaskQueue statementsQueue, Handler<AsyncResult<T>> resultHandler) {
		TraceContext previous = TraceContextManager.getLocalContext();
		try {
			TraceContext wCtx = TraceContextManager.getLocalContext();
			if (wCtx == null && ctx != null) {
				String txidStr = ctx.get("WTP-TXID");
				if(txidStr != null) {
					long txid = Long.valueOf(txidStr);
					
					wCtx = TraceContextManager.getContext(txid);
				}
			}
			
			if(wCtx == null) {
				Context currentContext = Vertx.currentContext();
				if(currentContext != null) {
					String txidStr = currentContext.get("WTP-TXID");
					if(txidStr != null) {
						long txid = Long.valueOf(txidStr);
						
						wCtx = TraceContextManager.getContext(txid);
						if(ctx != null) {
							// Copies the id onto this action's context so the later handle(...)
							// call can find the same trace.
							ctx.put("WTP-TXID", txidStr);
						}
					}
				}
			}
			
			if(wCtx != null) {
				TraceContextManager.attach(wCtx);
				wCtx.thread = Thread.currentThread();
				// The handler is wrapped only when a trace was found. Otherwise the caller's
				// handler passes through unchanged.
				resultHandler = new WeaveResultHandler(wCtx, resultHandler);
			}
		} catch (Throwable t) {
			if (errorCount.get() > 0) {
				errorCount.decrementAndGet();
				Logger.println("vertx-starlight", t);
			}
		}

		try {
			OriginMethod.call();
		} finally {
			restoreTraceContext(previous);
		}
	}

	private void restoreTraceContext(TraceContext previous) {
		if (previous == null) {
			TraceContextManager.detach();
		} else {
			TraceContextManager.attach(previous);
		}
	}

	public abstract T execute(Connection conn) throws SQLException;
}
