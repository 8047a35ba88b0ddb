/*
 * Drives HazelcastTraceHelper directly on the JUnit thread: nesting of receive transactions,
 * counting of their pending operations, and the call step recorded for an event send. @After
 * detaches so that a context left by one test can't leak into the next on the same thread.
 */
package valvadex.vertx3_9;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.hazelcast.nio.Address;
import org.junit.After;
import org.junit.Test;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.HttpcStepX;

/** The counting of receive transactions' operations, and the send step, that Hazelcast tracing rests on. */
public class HazelcastTraceHelperTest {

  @After
  public void detach() {
    TraceContextManager.detach();
  }

  @Test
  public void receiveOnATracedThreadJoinsItAndTheOuterReceiveEndsIt() {
    TraceContext outer = HazelcastTraceHelper.startReceiveTrace("orders");
    // A receive on a thread that is already traced returns the same context instead of starting a
    // new one.
    assertSame(outer, HazelcastTraceHelper.startReceiveTrace("topic"));
    // Ending the inner receive leaves the outer open and still attached; only the outer end closes
    // and detaches it.
    HazelcastTraceHelper.endReceiveTrace(null);
    assertFalse(outer.closed);
    assertSame(outer, TraceContextManager.getLocalContext());
    HazelcastTraceHelper.endReceiveTrace(null);
    assertTrue(outer.closed);
    assertNull(TraceContextManager.getLocalContext());
  }

  @Test
  public void transactionEndsOnceWhenItsCountReachesZero() {
    TraceContext ctx = HazelcastTraceHelper.startReceiveTrace("topic");
    assertEquals("[hazelcast] topic", ctx.service_name);
    // Start counts 1 and increment makes it 2. The first decrement leaves 1, so the transaction
    // stays open and listed as stuck. The second reaches 0, which closes it with that error and
    // unlists it. A third changes nothing.
    HazelcastTraceHelper.incrementOperation(ctx.txid);
    HazelcastTraceHelper.decrementAndCheckEnd(ctx.txid, null);
    assertFalse(ctx.closed);
    assertTrue(VertxFutureActiveTransaction.stuck.containsKey(ctx.txid));
    IllegalStateException first = new IllegalStateException("first");
    HazelcastTraceHelper.decrementAndCheckEnd(ctx.txid, first);
    assertTrue(ctx.closed);
    assertSame(first, ctx.error);
    assertFalse(VertxFutureActiveTransaction.stuck.containsKey(ctx.txid));
    HazelcastTraceHelper.decrementAndCheckEnd(ctx.txid, new IllegalStateException("second"));
    assertSame(first, ctx.error);
  }

  @Test
  public void sendStepWithoutSubscriberIsABroadcastAndEndsWithItsStatus() throws Exception {
    TraceContext ctx = TxTrace.startTx("/publish");
    // With no subscriber address the step goes to hazelcast-broadcast, port 0, with the service
    // name as the path.
    HttpcStepX step = HazelcastTraceHelper.startSendEventHttpcStep(ctx, "orders", null);
    assertEquals("hazelcast-broadcast:0 /orders", ctx.httpc_host + ":" + ctx.httpc_port + " " + ctx.httpc_url);
    // Ending without an error records status 200 and clears the call fields on the context.
    HazelcastTraceHelper.endSendEventHttpcStep(ctx, step, null);
    assertEquals(200, step.status);
    assertNull(ctx.httpc_url);
    assertNull(ctx.httpc_host);
    assertEquals(0, ctx.active_httpc_hash);

    HttpcStepX failed = HazelcastTraceHelper.startSendEventHttpcStep(ctx, "orders", new Address("127.0.0.1", 5701));
    IllegalStateException error = new IllegalStateException("unreachable");
    // An error yields status 0, an error on the step and the same exception as the transaction's
    // error.
    HazelcastTraceHelper.endSendEventHttpcStep(ctx, failed, error);
    assertEquals(0, failed.status);
    assertNotEquals(0, failed.error);
    assertSame(error, ctx.error);
    // Both sends are counted and kept in order in the profile.
    assertEquals(2, ctx.httpc_count);
    assertTrue(ctx.profile.texts().get(0).startsWith("call hazelcast-broadcast:0 /orders 200 "));
    assertTrue(ctx.profile.texts().get(1).startsWith("call 127.0.0.1:5701 /orders 0 "));
  }
}
