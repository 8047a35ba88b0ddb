/*
 * Starts two embedded Hazelcast members on loopback ports picked at startup, each listing both
 * ports for TCP/IP join. The tests either trigger work on the sender and inspect the transaction
 * that the receiver's listener sees, or inspect the steps that a publish records on the calling
 * thread. Every member is shut down after all tests. Step options are static WeaveConf flags that
 * carry over between tests.
 */
package valvadex.vertx3_9;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hazelcast.config.Config;
import com.hazelcast.config.NetworkConfig;
import com.hazelcast.core.EntryEvent;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;
import com.hazelcast.core.ITopic;
import com.hazelcast.map.listener.EntryAddedListener;
import io.vertx.core.Promise;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

/** Hazelcast events, sends and topics across two members on loopback. */
public class HazelcastClusterTest {

  static HazelcastInstance receiver;
  static HazelcastInstance sender;
  static int receiverPort;

  @BeforeClass
  public static void startMembers() throws Exception {
    int[] ports = new int[2];
    for (int i = 0; i < 2; i++) {
      // Opening and closing a socket on port 0 gets a port the OS reports as free.
      try (ServerSocket s = new ServerSocket(0)) {
        ports[i] = s.getLocalPort();
      }
    }
    receiverPort = ports[0];
    receiver = member(ports[0], ports);
    sender = member(ports[1], ports);
    // Waits up to 10 s (100 × 100 ms) for the receiver to see both members before any test runs.
    for (int i = 0; i < 100 && receiver.getCluster().getMembers().size() < 2; i++) {
      Thread.sleep(100);
    }
    assertEquals(2, receiver.getCluster().getMembers().size());
  }

  static HazelcastInstance member(int port, int[] ports) {
    Config config = new Config();
    config.setProperty("hazelcast.phone.home.enabled", "false");
    config.setProperty("hazelcast.logging.type", "none");
    config.setProperty("hazelcast.local.localAddress", "127.0.0.1");
    NetworkConfig network = config.getNetworkConfig().setPort(port).setPortAutoIncrement(false);
    network.getInterfaces().setEnabled(true).addInterface("127.0.0.1");
    network.getJoin().getMulticastConfig().setEnabled(false);
    // Each member lists both ports, its own included, so either start order joins the same
    // cluster.
    network.getJoin().getTcpIpConfig().setEnabled(true).addMember("127.0.0.1:" + ports[0]).addMember("127.0.0.1:" + ports[1]);
    return Hazelcast.newHazelcastInstance(config);
  }

  @AfterClass
  public static void stopMembers() {
    Hazelcast.shutdownAll();
  }

  /**
   * Returns after at most 5 s whether or not the transaction closed; callers assert on closed
   * afterwards.
   */
  static void waitClosed(TraceContext ctx) throws InterruptedException {
    for (int i = 0; i < 50 && !ctx.closed; i++) {
      Thread.sleep(100);
    }
  }

  @Test
  public void eventFromAnotherMemberIsAServiceTransactionEndedWithItsOperations() throws Exception {
    WeaveConf.trace_vertx_hazelcast_step_message_enabled = true;
    CompletableFuture<TraceContext> received = new CompletableFuture<>();
    CompletableFuture<Promise<Void>> pending = new CompletableFuture<>();
    IMap<String, String> orders = sender.getMap("orders");
    // Put before the listener exists, so it fires no event here.
    orders.put("first", "assigns the partitions");
    // The promise is created inside the listener, so it counts as a pending operation of the
    // service transaction; false means the event carries no value.
    receiver.<String, String>getMap("orders").addEntryListener((EntryAddedListener<String, String>) (EntryEvent<String, String> e) -> {
      pending.complete(Promise.promise());
      received.complete(TraceContextManager.getLocalContext());
    }, false);
    String key = "k";
    // Owned by the sender, the event is sent to the receiver rather than dispatched there.
    for (int i = 0; !sender.getPartitionService().getPartition(key).getOwner().localMember(); i++) {
      key = "k" + i;
    }
    orders.put(key, "v");
    TraceContext ctx = received.get(10, TimeUnit.SECONDS);
    assertEquals("[hazelcast] hz:impl:mapService", ctx.service_name);
    String steps = ctx.profile.texts().toString();
    assertTrue(steps, steps.startsWith("[method com.hazelcast.spi.impl.eventservice.impl.EventProcessor.process("));
    assertTrue(steps, steps.contains("message Hazelcast Event {id: "));
    // After 200 ms the transaction must still be open, held by the pending promise.
    Thread.sleep(200);
    assertFalse(ctx.closed);
    pending.get().complete();
    waitClosed(ctx);
    assertTrue(ctx.closed);
  }

  @Test
  public void publishRecordsItsStepsAndACallToTheSubscriber() throws Exception {
    WeaveConf.trace_vertx_hazelcast_step_message_enabled = true;
    WeaveConf.trace_vertx_hazelcast_payload_enabled = true;
    // A subscriber on the receiver gives the publish a remote member to send to.
    receiver.getTopic("prices").addMessageListener(m -> { });
    ITopic<String> prices = sender.getTopic("prices");
    TraceContext ctx = TxTrace.startTx("/publish");
    prices.publish("up");
    // The steps are read straight after publish, because they are recorded on this thread during
    // the call.
    String steps = ctx.profile.texts().toString();
    assertTrue(steps, steps.startsWith("[method com.hazelcast.topic.impl.TopicService.publishMessage("));
    assertTrue(steps, steps.contains("message Hazelcast Publish {topic: prices, payload: "));
    assertTrue(steps, steps.contains("method com.hazelcast.spi.impl.eventservice.impl.EventServiceImpl.publishEvent("));
    assertTrue(steps, steps.contains("method com.hazelcast.spi.impl.eventservice.impl.EventServiceImpl.sendEvent("));
    // The send to the receiver is recorded as a call step to its address and the topic service,
    // with status 200.
    assertTrue(steps, steps.contains("call 127.0.0.1:" + receiverPort + " /hz:impl:topicService 200 "));
  }

  @Test
  public void topicMessageFromAnotherMemberRunsAsTheTopicAndOwnMessagesAreNotTraced() throws Exception {
    CompletableFuture<TraceContext> remote = new CompletableFuture<>();
    CompletableFuture<TraceContext> own = new CompletableFuture<>();
    // Messages with the body own complete own and every other message completes remote, each with
    // the listener thread's context.
    receiver.<String>getTopic("news").addMessageListener(m -> (m.getMessageObject().equals("own") ? own : remote)
        .complete(TraceContextManager.getLocalContext()));
    PrintStream err = System.err;
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    // stderr is captured to read the line logged when the transaction ends; it is restored below.
    System.setErr(new PrintStream(log, true));
    sender.getTopic("news").publish("remote");
    TraceContext ctx = remote.get(10, TimeUnit.SECONDS);
    assertEquals("[hazelcast] news", ctx.service_name);
    assertEquals("127.0.0.1", ctx.remoteAddr);
    for (int i = 0; i < 50 && !log.toString().contains("name=[hazelcast] news"); i++) {
      Thread.sleep(100);
    }
    System.setErr(err);
    assertTrue(ctx.closed);
    // It ends once the event processing around the dispatch has ended too.
    String line = log.toString().split("name=\\[hazelcast\\] news")[1].split("\n")[0];
    // Keeps the log text after the first mention of the transaction name, up to the end of that
    // line; it must show the processing method and no open marker.
    assertTrue(line, line.contains("EventProcessor.process(") && !line.contains("(open)"));
    receiver.getTopic("news").publish("own");
    // A message this member published itself runs with no transaction attached.
    assertNull(own.get(10, TimeUnit.SECONDS));
  }
}
