/*
 * Makes completion handlers registered on a future run under the trace that was active when they
 * were registered. onComplete finds that trace from the thread or from the context's WTP-TXID,
 * then wraps the handler so the trace is attached while it runs and any failure cause is recorded
 * on it.
 */
package io.vertx.core.impl;

import io.vertx.core.AsyncResult;
import io.vertx.core.Context;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;

import java.util.concurrent.atomic.AtomicInteger;

import valvadex.agent.Logger;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

@Weaving
class FutureImpl<T> {

  /**
   * When the context has no WTP-TXID yet, this trace's id is stored so later lookups on the
   * context find it; an existing id is left in place.
   */
  public Future<T> onComplete(Handler<AsyncResult<T>> handler) {
    try {
      TraceContext wCtx = TraceContextManager.getLocalContext();
      Context vertxContext = Vertx.currentContext();
      if (wCtx == null && vertxContext != null) {
        String txidStr = vertxContext.get("WTP-TXID");
        if (txidStr != null) {
          long txid = Long.valueOf(txidStr);
          wCtx = TraceContextManager.getContext(txid);
        }
      }
      if (wCtx != null) {
        if (handler != null) {
          if (vertxContext != null && vertxContext.get("WTP-TXID") == null) {
            vertxContext.put("WTP-TXID", String.valueOf(wCtx.txid));
          }

          // A null handler is passed through unwrapped.
          handler = new WeaveAsyncResultHandler<T>(wCtx, handler);

        }
      }
    } catch (Throwable t) {
      if (errorCount.get() > 0) {
        errorCount.decrementAndGet();
        Logger.println("vertx-starlight", t);
      }
    }
    return (Future) OriginMethod.call(); 
  }

  /**
   * Unlike the blocking-call wrapper in ContextImpl, this one records failures but counts no
   * pending operation.
   */
  class WeaveAsyncResultHandler<T> implements Handler<AsyncResult<T>> {
    private final TraceContext wCtx;
    private final Handler<AsyncResult<T>> delegate;

    public WeaveAsyncResultHandler(TraceContext wCtx, Handler<AsyncResult<T>> delegate, String futureKey) {
      this.wCtx = wCtx;
      this.delegate = delegate;
    }
    public WeaveAsyncResultHandler(TraceContext wCtx, Handler<AsyncResult<T>> delegate) {
      this.wCtx = wCtx;
      this.delegate = delegate;
    }

    @Override
    public void handle(AsyncResult<T> result) {
      try {
        if (wCtx != null) {
          TraceContextManager.attach(wCtx);
        }
      } catch (Throwable t) {
        if (errorCount.get() > 0) {
          errorCount.decrementAndGet();
          Logger.println("vertx-starlight", t);
        }
      }

      try {
        delegate.handle(result);
      } catch (Throwable t) {
        // The delegate's exception propagates; the finally block still records a failed result and
        // detaches the trace.
        throw t;
      } finally {
        try {
          if (wCtx != null) {
            // Future failure을 TraceContext에 전달
            if (result != null) {
              if (!result.succeeded()) {
                if (result.cause() != null) {
                  if(wCtx != null){
                    wCtx.handleMethodErrorStack(result.cause());
                  }
                }
              }
            }
            TraceContextManager.detach();
          }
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
   * Logging budget for this class: it starts at 10 and each logged failure takes one; at 0 nothing
   * more is printed.
   */
  private static final AtomicInteger errorCount = new AtomicInteger(10);

}
