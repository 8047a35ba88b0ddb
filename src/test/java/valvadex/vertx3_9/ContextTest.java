/*
 * Checks which TraceContext each callback sees on one shared Vertx instance, after starting a
 * transaction on an event loop or storing an id on a Context. CompletableFutures carry those
 * contexts back to the JUnit thread. Polling loops wait up to 5 s (50 × 100 ms) for effects that
 * can land after the awaited callback.
 */
package valvadex.vertx3_9;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import io.vertx.core.Context;
import io.vertx.core.Vertx;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.junit.AfterClass;
import org.junit.Test;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

/** Blocking code, its result handler and a context's tasks run with the transaction attached. */
public class ContextTest {

  static final Vertx vertx = Vertx.vertx();

  @AfterClass
  public static void close() {
    vertx.close();
  }

  @Test
  public void blockingCodeAndResultHandlerRunWithTheTransaction() throws Exception {
    CompletableFuture<TraceContext> started = new CompletableFuture<>();
    CompletableFuture<TraceContext> worker = new CompletableFuture<>();
    CompletableFuture<TraceContext> result = new CompletableFuture<>();
    vertx.runOnContext(v -> {
      // The receive trace is started on the event-loop thread, where executeBlocking captures it.
      started.complete(HazelcastTraceHelper.startReceiveTrace("blocking"));
      vertx.executeBlocking(p -> {
        worker.complete(TraceContextManager.getLocalContext());
        p.complete();
      }, ar -> result.complete(TraceContextManager.getLocalContext()));
      // Detaching right after scheduling means the worker and result handler can see the context
      // only if executeBlocking carried it, not because it stayed on the thread.
      TraceContextManager.detach();
    });
    TraceContext ctx = started.get(10, TimeUnit.SECONDS);
    assertSame(ctx, worker.get(10, TimeUnit.SECONDS));
    assertSame(ctx, result.get(10, TimeUnit.SECONDS));
  }

  @Test
  public void blockingCallWithoutResultHandlerLetsTheReceiveEnd() throws Exception {
    CompletableFuture<TraceContext> ended = new CompletableFuture<>();
    vertx.runOnContext(v -> {
      TraceContext ctx = HazelcastTraceHelper.startReceiveTrace("fire and forget");
      // With no result handler nothing is left pending, so ending the receive must close the
      // transaction at once.
      vertx.executeBlocking(p -> p.complete(), null);
      HazelcastTraceHelper.endReceiveTrace(null);
      ended.complete(ctx);
    });
    assertTrue(ended.get(10, TimeUnit.SECONDS).closed);
  }

  @Test
  public void blockingCallGivesTheContextBackTheIdItHeld() throws Exception {
    TraceContext request = TxTrace.startTx("request");
    // Detaching leaves the transaction reachable only through the id stored on the context below.
    TraceContextManager.detach();
    Context context = vertx.getOrCreateContext();
    context.put("WTP-TXID", String.valueOf(request.txid));
    CompletableFuture<Void> done = new CompletableFuture<>();
    context.runOnContext(v -> {
      // A second transaction starts inside the task. Once the blocking call and its handler are
      // done, the context must hold the request's id again.
      TxTrace.startTx("other");
      vertx.executeBlocking(p -> p.complete(), ar -> done.complete(null));
    });
    done.get(10, TimeUnit.SECONDS);
    // The id can be restored after the handler has completed done, hence the polling.
    for (int i = 0; i < 50 && !String.valueOf(request.txid).equals(context.get("WTP-TXID")); i++) {
      Thread.sleep(100);
    }
    assertEquals(String.valueOf(request.txid), context.get("WTP-TXID"));
  }

  @Test
  public void taskOnAContextHoldingTheIdRunsWithItAndItsExceptionIsRecorded() throws Exception {
    TraceContext ctx = TxTrace.startTx("task");
    TraceContextManager.detach();
    Context context = vertx.getOrCreateContext();
    context.put("WTP-TXID", String.valueOf(ctx.txid));
    CompletableFuture<TraceContext> task = new CompletableFuture<>();
    // The task sees ctx only through the id that the context holds, because this thread was
    // detached.
    context.runOnContext(v -> task.complete(TraceContextManager.getLocalContext()));
    assertSame(ctx, task.get(10, TimeUnit.SECONDS));
    IllegalStateException boom = new IllegalStateException("boom");
    // The exception thrown by the task is recorded on ctx asynchronously, so the loop below polls
    // for it.
    context.runOnContext(v -> {
      throw boom;
    });
    for (int i = 0; i < 50 && ctx.error == null; i++) {
      Thread.sleep(100);
    }
    assertEquals(boom, ctx.error);
  }
}
