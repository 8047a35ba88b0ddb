/*
 * Carries a trace across the threads a Vert.x context hands work to. The trace id travels as a
 * string in the context data under WTP-TXID. executeBlocking, executeTask and the wrapper classes
 * read that id or the thread's local trace, attach the trace on whichever thread runs the work,
 * and detach it afterwards. Blocking calls with a result handler also count one pending operation
 * on the trace, which ends when the wrapped result handler runs. Failures in this tracing code are
 * swallowed and only the first few are logged, so they do not change the context's own behaviour.
 */
package io.vertx.core.impl;

import io.vertx.core.AsyncResult;
import io.vertx.core.Context;
import io.vertx.core.Handler;
import io.vertx.core.Promise;
import io.vertx.core.spi.metrics.PoolMetrics;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import valvadex.agent.Logger;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.vertx3_9.HazelcastTraceHelper;

@Weaving
abstract class ContextImpl implements ContextInternal {
  /**
   * Records an exception reported to the context on the trace named by the context's WTP-TXID, if
   * that trace is still registered; a malformed id throws NumberFormatException, which lands in
   * the catch.
   */
  @Override
  public void reportException(Throwable t) {
    try {
      String txidStr = get("WTP-TXID");
      if (txidStr != null) {
        long txid = Long.valueOf(txidStr);
        TraceContext wCtx = TraceContextManager.getContext(txid);
        if (wCtx != null) {
          wCtx.handleMethodErrorStack(t);
        }
      }
    } catch (Throwable thr) {
      if (ContextImpl.errorCount.get() > 0) {
        ContextImpl.errorCount.decrementAndGet();
        Logger.println("vertx-starlight", thr);
      }
    }
    OriginMethod.call();
  }

  /**
   * Wraps the pool executor of a traced blocking call; the trace, the context and the previously
   * stored id are captured on the calling thread when the call is made.
   */
  class WeaveExecutor implements Executor {
    TraceContext wCtx;
    Executor exec;
    Context vertxContext;
    String previousTxid;

    public WeaveExecutor(TraceContext wCtx, Executor exec, Context vertxContext, String previousTxid) {
      this.wCtx = wCtx;
      this.exec = exec;
      this.vertxContext = vertxContext;
      this.previousTxid = previousTxid;
    }

    @Override
    public void execute(Runnable command) {
      // The trace is attached on whichever pool thread runs the command and detached in finally,
      // so a reused thread does not keep this trace. The context then gets back the id it held
      // before the blocking call, unless another call has replaced it since.
      Runnable wrappedCommand = new Runnable() {
        @Override
        public void run() {
          try {
            if (wCtx != null) {
              TraceContextManager.attach(wCtx);
              wCtx.thread = Thread.currentThread();
            }
          } catch (Throwable e) {
          }
          try {
            command.run();
          } finally {
            try {
              if (wCtx != null) {
                TraceContextManager.detach();
                String txidStr = String.valueOf(wCtx.txid);
                if (previousTxid == null) {
                  ((ContextInternal) vertxContext).contextData().remove("WTP-TXID", txidStr);
                } else {
                  ((ContextInternal) vertxContext).contextData().replace("WTP-TXID", txidStr, previousTxid);
                }
              }
            } catch (Throwable t) {
              if (errorCount.get() > 0) {
                errorCount.decrementAndGet();
                Logger.println("vertx-starlight", t);
              }
            }
          }
        }
      };
      exec.execute(wrappedCommand);
    }
  }

  /**
   * Wraps the result handler of a traced blocking call and closes the pending operation opened for
   * it in executeBlocking.
   */
  class WeaveAsyncResultHandler<T> implements Handler<AsyncResult<T>> {
    Handler<AsyncResult<T>> asyncResultHandler;
    TraceContext wCtx;
    Context vertxContext;

    public WeaveAsyncResultHandler(TraceContext wCtx, Handler<AsyncResult<T>> asyncResultHandler, Context vertxContext) {
      this.asyncResultHandler = asyncResultHandler;
      this.wCtx = wCtx;
      this.vertxContext = vertxContext;
    }

    @Override
    public void handle(AsyncResult<T> event) {
      Throwable thr = null;
      if (wCtx != null) {
        TraceContextManager.attach(wCtx);
        wCtx.thread = Thread.currentThread();
      }

      try {
        asyncResultHandler.handle(event);
      } catch (Throwable t) {
        thr = t;
        // The handler's exception still reaches the caller; it is only kept so the end check below
        // sees it.
        throw t;
      } finally {
        try {
          if (wCtx != null) {
            // A failed result's cause replaces any thrown exception as the error passed on; for
            // example, a handler that throws X for a result failed with Y reports Y.
            if (event != null) {
              if (!event.succeeded()) {
                if (event.cause() != null) {
                  thr = event.cause();
                  wCtx.handleMethodErrorStack(event.cause());
                }
              }
            }
            // Runs once per handle call, after the handler and whether or not it threw, matching
            // the single increment made in executeBlocking.
            HazelcastTraceHelper.decrementAndCheckEnd(wCtx.txid, thr);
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

  // ---- WeaveAsyncResultHandler 끝

  <T> void executeBlocking(Handler<Promise<T>> blockingCodeHandler, Handler<AsyncResult<T>> resultHandler,
      Executor exec, TaskQueue queue, PoolMetrics metrics) {

    // Only a trace already attached to the calling thread is carried; with none, exec and
    // resultHandler stay as given. The reassigned exec and resultHandler are the values in place
    // when OriginMethod.call() runs.
    try {
      TraceContext wCtx = TraceContextManager.getLocalContext();
      if (wCtx != null) {
        // 컨텍스트를 즉시 전달하여 worker 스레드 실행 시 사용
        String previousTxid = get("WTP-TXID");
        // The current id overwrites any id already stored; WeaveExecutor puts previousTxid back
        // after the blocking code finishes.
        put("WTP-TXID", String.valueOf(wCtx.txid));
        exec = new WeaveExecutor(wCtx, exec, this, previousTxid);
        if (resultHandler != null) {
          // One pending operation is counted per traced blocking call with a result handler,
          // whose wrapper ends it.
          HazelcastTraceHelper.incrementOperation(wCtx.txid);
          resultHandler = new WeaveAsyncResultHandler<>(wCtx, resultHandler, this);
        }
      }
    } catch (Throwable t) {
      if (errorCount.get() > 0) {
        errorCount.decrementAndGet();
        Logger.println("vertx-starlight", t);
      }
    }
    OriginMethod.call();
  }

  <T> boolean executeTask(T arg, Handler<T> hTask) {
    // Uses the thread's local trace first and falls back to the id stored in the context,
    // attaching that trace to the current thread; this method does not detach it.
    TraceContext wCtx = null;
    try {
      wCtx = TraceContextManager.getLocalContext();
      String txidStr = get("WTP-TXID");
      if (txidStr != null && wCtx == null) {
        long txid = Long.valueOf(txidStr);
        wCtx = TraceContextManager.getContext(txid);
        if (wCtx != null) {
          TraceContextManager.attach(wCtx);
        }
      }

      // The task handler is wrapped so the same trace is attached on the thread that later runs
      // it.
      if (wCtx != null && hTask != null) {
        hTask = new WeaveTaskHandler<>(wCtx, hTask);
      }
    } catch (Throwable t) {
      if (errorCount.get() > 0) {
        errorCount.decrementAndGet();
        Logger.println("vertx-starlight", t);
      }
    }
    return (Boolean) OriginMethod.call();
  }

  /**
   * Attaches a trace around one task run and detaches it afterwards, even when the task throws; a
   * failure to attach is logged and the task still runs.
   */
  class WeaveTaskHandler<T> implements Handler<T> {
    private final TraceContext wCtx;
    private final Handler<T> delegate;
    
    public WeaveTaskHandler(TraceContext wCtx ,Handler<T> delegate) {
      this.wCtx = wCtx;
      this.delegate = delegate;
    }
    
    @Override
    public void handle(T event) {
      try {
        if (wCtx != null) {
          TraceContextManager.attach(wCtx);
          wCtx.thread = Thread.currentThread();
        }
      } catch (Throwable t) {
        if(errorCount.get() > 0){
          errorCount.decrementAndGet();
          Logger.println("vertx-starlight", t);
        }
      }

      try {
        delegate.handle(event);
      } finally {
        try {
          if (wCtx != null) {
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
   * Shared by every logging catch in this class: it starts at 10, each logged failure lowers it by
   * one, and once it reaches 0 further failures are swallowed without output.
   */
  private static final AtomicInteger errorCount = new AtomicInteger(10);

}
