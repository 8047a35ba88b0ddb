/*
 * Counts each future or promise created while a trace is active as one pending operation on that
 * trace, and ends that operation when the future completes. The trace comes from the current
 * thread or, failing that, from the WTP-TXID id in the current Vert.x context.
 */
package io.vertx.core.impl;

import io.vertx.core.AsyncResult;
import io.vertx.core.Context;
import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.Vertx;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import valvadex.agent.Logger;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.vertx3_9.HazelcastTraceHelper;

@Weaving
public class FutureFactoryImpl {

  /**
   * The future is created first and returned unchanged; tracing errors are swallowed, so creation
   * still succeeds.
   */
  public <T> Future<T> future() {
    Future<T> future = (Future<T>) OriginMethod.call();
    try {
      TraceContext wCtx = TraceContextManager.getLocalContext();

      if (wCtx == null) {
        Context vertxContext = Vertx.currentContext();
        if (vertxContext != null) {
          String txidStr = vertxContext.get("WTP-TXID");
          if (txidStr != null) {
            long txid = Long.valueOf(txidStr);
            wCtx = TraceContextManager.getContext(txid);
          }
        }
      }

      // Already-complete futures add no count. For a pending one, the count goes up by one now and
      // down by one when it completes, passing the cause if it failed and null if it succeeded.
      if (wCtx != null && !future.isComplete()) {
        HazelcastTraceHelper.incrementOperation(wCtx.txid);
        
        long txid = wCtx.txid;
        // The flag lets only the first completion callback decrement, so a callback run twice
        // cannot lower the count twice.
        AtomicBoolean handled = new AtomicBoolean(false);
        future.onComplete(ar -> {
          if (handled.compareAndSet(false, true)) {
            HazelcastTraceHelper.decrementAndCheckEnd(txid, ar.succeeded() ? null : ar.cause());
          }
        });
      }
    } catch (Throwable t) {
      if (errorCount.get() > 0) {
        errorCount.decrementAndGet();
        Logger.println("vertx-starlight", t);
      }
    }

    return future;
  }

  /**
   * Works like future(), applied to the promise's future, so the operation ends when the promise
   * is completed or failed.
   */
  public <T> Promise<T> promise() {
    Promise<T> promise = (Promise<T>) OriginMethod.call();
    try {
      TraceContext wCtx = TraceContextManager.getLocalContext();

      if (wCtx == null) {
        Context vertxContext = Vertx.currentContext();
        if (vertxContext != null) {
          String txidStr = vertxContext.get("WTP-TXID");
          if (txidStr != null) {
            long txid = Long.valueOf(txidStr);
            wCtx = TraceContextManager.getContext(txid);
          }
        }
      }

      if (wCtx != null) {
        Future<T> future = promise.future();
        if (!future.isComplete()) {
          HazelcastTraceHelper.incrementOperation(wCtx.txid);

          long txid = wCtx.txid;
          AtomicBoolean handled = new AtomicBoolean(false);
          future.onComplete(ar -> {
            if (handled.compareAndSet(false, true)) {
              HazelcastTraceHelper.decrementAndCheckEnd(txid, ar.succeeded() ? null : ar.cause());
            }
          });
        }
      }
    } catch (Throwable t) {
      if (errorCount.get() > 0) {
        errorCount.decrementAndGet();
        Logger.println("vertx-starlight", t);
      }
    }

    return promise;
  }

  /**
   * Same logging budget as in the other woven classes: it starts at 10, each logged failure takes
   * one, and at 0 failures are no longer printed.
   */
  private static final AtomicInteger errorCount = new AtomicInteger(10);
}
