/*
 * Checks that a promise created during a receive transaction keeps that transaction open after the
 * receive ends, and that failing it runs the handler with the transaction attached and then closes
 * it with the failure recorded.
 */
package valvadex.vertx3_9;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import io.vertx.core.Promise;
import io.vertx.core.Vertx;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.junit.AfterClass;
import org.junit.Test;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

/**
 * A pending promise counts as an operation of the receive transaction that created it, whose
 * completion handler runs with it attached; the transaction ends, failed, when the promise fails.
 */
public class FutureTest {

  static final Vertx vertx = Vertx.vertx();

  @AfterClass
  public static void close() {
    vertx.close();
  }

  @Test
  public void pendingPromiseKeepsTheTransactionOpenUntilItFails() throws Exception {
    CompletableFuture<TraceContext> started = new CompletableFuture<>();
    CompletableFuture<TraceContext> handled = new CompletableFuture<>();
    CompletableFuture<Promise<String>> pending = new CompletableFuture<>();
    vertx.runOnContext(v -> {
      TraceContext ctx = HazelcastTraceHelper.startReceiveTrace("future");
      Promise<String> promise = Promise.promise();
      promise.future().onComplete(ar -> handled.complete(TraceContextManager.getLocalContext()));
      // The receive ends while the promise is still pending.
      HazelcastTraceHelper.endReceiveTrace(null);
      started.complete(ctx);
      pending.complete(promise);
    });
    TraceContext ctx = started.get(10, TimeUnit.SECONDS);
    // The pending promise keeps the transaction open.
    assertFalse(ctx.closed);
    IllegalStateException failure = new IllegalStateException("failed");
    // The promise is failed from the JUnit thread, outside the event loop.
    pending.get().fail(failure);
    assertSame(ctx, handled.get(10, TimeUnit.SECONDS));
    assertTrue(ctx.closed);
    // The failure becomes the transaction's error.
    assertSame(failure, ctx.error);
  }
}
