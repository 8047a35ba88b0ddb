/*
 * Deploys a single verticle that has an orders consumer, which records both the id on its own
 * Vert.x context and the id in the message headers, plus a no-op consumer on a generated-style
 * address. request starts a receive transaction on the event loop, sends a request, detaches, and
 * then waits for the reply and for the transaction to close. The tests set static WeaveConf flags,
 * which carry over into later tests.
 */
package valvadex.vertx3_9;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.DeliveryOptions;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

/** A request on the event bus carries the transaction, which ends once the reply is handled. */
public class EventBusTest {

  static Vertx vertx;
  /**
   * Written on the event loop and read on the JUnit thread, hence volatile.
   */
  static volatile String consumerSaw;

  @BeforeClass
  public static void deployConsumer() throws Exception {
    vertx = Vertx.vertx();
    CompletableFuture<String> deployed = new CompletableFuture<>();
    vertx.deployVerticle(new AbstractVerticle() {
      @Override
      public void start() {
        vertx.eventBus().consumer("orders", m -> {
          // Both ids in one string; for txid 42 a correct run gives "42 42", and a missing id
          // shows as null.
          consumerSaw = Vertx.currentContext().get("WTP-TXID") + " " + m.headers().get("WTP-TXID");
          m.reply("done");
        });
        // Gives sends to this address a registered handler.
        vertx.eventBus().consumer("__vertx.generated", m -> { });
      }
    }, ar -> deployed.complete(ar.result()));
    // Waits for deployment, so both consumers exist before any test sends.
    deployed.get(10, TimeUnit.SECONDS);
  }

  @AfterClass
  public static void close() {
    vertx.close();
  }

  static TraceContext request(String name) throws Exception {
    CompletableFuture<TraceContext> replied = new CompletableFuture<>();
    vertx.runOnContext(v -> {
      TraceContext ctx = HazelcastTraceHelper.startReceiveTrace(name);
      // The id is added to the message's headers only where it has some.
      DeliveryOptions options = new DeliveryOptions().addHeader("from", "test");
      vertx.eventBus().request("orders", "new", options, reply -> replied.complete(ctx));
      // After the detach, the transaction closes through the reply path rather than staying on the
      // thread.
      TraceContextManager.detach();
    });
    TraceContext ctx = replied.get(10, TimeUnit.SECONDS);
    // The transaction can close after the reply handler completes replied, so this polls for up to
    // 5 s.
    for (int i = 0; i < 50 && !ctx.closed; i++) {
      Thread.sleep(100);
    }
    return ctx;
  }

  @Test
  public void requestCarriesTheTransactionToTheConsumerAndEndsWithTheReply() throws Exception {
    WeaveConf._set_vertx_event_bus_message_header_enabled = true;
    WeaveConf.trace_vertx_event_bus_message_enabled = true;
    WeaveConf.trace_vertx_event_bus_generated_message_enabled = false;
    TraceContext ctx = request("bus");
    // The consumer saw the same id both on its context and in the headers.
    assertEquals(ctx.txid + " " + ctx.txid, consumerSaw);
    assertTrue(ctx.closed);
    assertEquals("[message received message {orders}]", ctx.profile.texts().toString());
  }

  @Test
  public void generatedAddressesAreTracedOnlyWithTheirOption() throws Exception {
    WeaveConf.trace_vertx_event_bus_message_enabled = true;
    WeaveConf.trace_vertx_event_bus_generated_message_enabled = true;
    CompletableFuture<TraceContext> sent = new CompletableFuture<>();
    vertx.runOnContext(v -> {
      TraceContext ctx = HazelcastTraceHelper.startReceiveTrace("generated");
      // A plain send with no reply; the step is recorded during the send, so it is read as soon as
      // the task has run.
      vertx.eventBus().send("__vertx.generated", "new");
      TraceContextManager.detach();
      sent.complete(ctx);
    });
    String steps = sent.get(10, TimeUnit.SECONDS).profile.texts().toString();
    assertTrue(steps, steps.contains("generated address: __vertx.generated"));
    // With message tracing off, a request still succeeds but adds no received step.
    WeaveConf.trace_vertx_event_bus_message_enabled = false;
    assertFalse(request("off").profile.texts().toString().contains("received message"));
  }

  @Test
  public void consumerRegisteredOutsideAVertxThreadReceives() throws Exception {
    CompletableFuture<Object> received = new CompletableFuture<>();
    // Registered and sent from the JUnit thread, outside any Vert.x context.
    vertx.eventBus().consumer("plain", m -> received.complete(m.body()));
    vertx.eventBus().send("plain", "hello");
    assertEquals("hello", received.get(10, TimeUnit.SECONDS));
  }
}
