/*
 * Checks the text of the message steps that EventServiceImpl and TopicService add to a transaction
 * profile, by calling their static step helpers directly on a transaction started in the test
 * thread.
 */
package com.hazelcast.spi.impl.eventservice.impl;

import static org.junit.Assert.assertEquals;

import com.hazelcast.nio.Address;
import com.hazelcast.topic.impl.TopicService;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.vertx3_9.WeaveConf;

/** The message steps of Hazelcast sends and topic publishes. */
public class HazelcastMessagesTest {

  @Test
  public void sendMessageBracketsIPv6SubscribersOnly() throws Exception {
    TraceContext ctx = TxTrace.startTx("/send");
    EventEnvelope envelope = new EventEnvelope("id-1", "hz:impl:mapService", "event");
    EventServiceImpl.addStepMessageSendEvent(ctx, envelope, new Address("::1", 5701));
    EventServiceImpl.addStepMessageSendEvent(ctx, envelope, new Address("127.0.0.1", 5702));
    assertEquals("[message Hazelcast Event {id: id-1, name: hz:impl:mapService, send: [::1]:5701}, "
        + "message Hazelcast Event {id: id-1, name: hz:impl:mapService, send: 127.0.0.1:5702}]", ctx.profile.texts().toString());
  }

  @Test
  public void publishMessageDecodesAByteArrayPayloadOnlyWhenPayloadTracingIsOn() {
    TraceContext ctx = TxTrace.startTx("/publish");
    byte[] payload = "caf\u00e9".getBytes(StandardCharsets.UTF_8);
    // The flag is a static setting, so it is switched per call here, and it stays true after this
    // test ends.
    WeaveConf.trace_vertx_hazelcast_payload_enabled = false;
    // With payload tracing off only the topic is recorded; with it on, the UTF-8 bytes are decoded
    // and shown, giving café.
    TopicService.addPublishMessageStep(ctx, "orders", payload);
    WeaveConf.trace_vertx_hazelcast_payload_enabled = true;
    TopicService.addPublishMessageStep(ctx, "orders", payload);
    assertEquals("[message Hazelcast Publish {topic: orders}, message Hazelcast Publish {topic: orders, payload: caf\u00e9}]",
        ctx.profile.texts().toString());
  }
}
