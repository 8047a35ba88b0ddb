/*
 * Runs the stuck-transaction task by hand instead of waiting for the counter thread, after leaving
 * a receive transaction with a promise that is never completed. Each test sets
 * WeaveConf.trace_vertx_timeout itself, since the field is static and is left changed from one
 * test to the next.
 */
package valvadex.vertx3_9;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import io.vertx.core.Promise;
import org.junit.Test;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.pack.CounterPack1;
import valvadex.notice.VALVADEX_ERROR;

/** A receive transaction whose last operation never completes is ended as a lost trace. */
public class VertxFutureActiveTransactionTest {

  /**
   * A fresh task for each test, as JUnit creates a new instance for each test method.
   */
  final VertxFutureActiveTransaction task = new VertxFutureActiveTransaction();

  /** A receive transaction left with one pending promise, so handed to the stuck map. */
  static TraceContext stuckReceive(String name) {
    TraceContext ctx = HazelcastTraceHelper.startReceiveTrace(name);
    // Made while the transaction is active and never completed, so the end below cannot finish the
    // transaction and it is parked in stuck instead.
    Promise.promise();
    HazelcastTraceHelper.endReceiveTrace(null);
    assertTrue(VertxFutureActiveTransaction.stuck.containsKey(ctx.txid));
    return ctx;
  }

  @Test
  public void stuckTransactionEndsAsLostTraceOnTheSecondPass() throws Exception {
    WeaveConf.trace_vertx_timeout = 1;
    TraceContext ctx = stuckReceive("stuck");
    // Lets more than the 1 ms timeout pass.
    Thread.sleep(5);
    // The first pass after the timeout leaves the transaction open; only the second ends it with
    // lost_trace and drops it from the map.
    task.process(new CounterPack1());
    assertFalse(ctx.closed);
    task.process(new CounterPack1());
    assertTrue(ctx.closed);
    assertSame(VALVADEX_ERROR.lost_trace, ctx.error);
    assertFalse(VertxFutureActiveTransaction.stuck.containsKey(ctx.txid));
  }

  @Test
  public void nothingEndsBeforeTheTimeoutOrWithoutOne() throws Exception {
    // A timeout of 0 means none, so the two passes below end nothing.
    WeaveConf.trace_vertx_timeout = 0;
    TraceContext ctx = stuckReceive("waiting");
    Thread.sleep(5);
    task.process(new CounterPack1());
    task.process(new CounterPack1());
    assertFalse(ctx.closed);
    WeaveConf.trace_vertx_timeout = 60000;
    task.process(new CounterPack1());
    assertFalse(ctx.closed);
    // After the earlier passes, a single pass with the 1 ms timeout is enough to end it.
    WeaveConf.trace_vertx_timeout = 1;
    task.process(new CounterPack1());
    assertSame(VALVADEX_ERROR.lost_trace, ctx.error);
  }
}
