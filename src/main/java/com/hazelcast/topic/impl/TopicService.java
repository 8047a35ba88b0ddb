/*
 * Traces Hazelcast topic traffic on both ends. publishMessage uses the publisher's current trace.
 * It adds an optional method step, plus a message step naming the topic and, if enabled, the
 * payload, then detaches the context. dispatchEvent handles delivery to a listener, but only for
 * events published from another node. For those it takes the thread's context, renames the service
 * after the topic, joins a receive trace, records the publisher's address, and ends the receive
 * trace afterwards. localAddress is what separates the two cases; events from this node run
 * untraced.
 */
package com.hazelcast.topic.impl;

import com.hazelcast.nio.Address;

import java.util.concurrent.atomic.AtomicInteger;

import valvadex.agent.Logger;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.io.DataInputX;
import valvadex.lang.step.MethodStepX;
import valvadex.util.HashUtil;
import valvadex.util.IPUtil;
import valvadex.vertx3_9.HazelcastTraceHelper;
import valvadex.vertx3_9.WeaveConf;

//토픽(메세지) 발행

@Weaving
public class TopicService {

	/**
	 * Two failure-log budgets, each counting down to zero: errorCountMsg covers building the
	 * publish message, so failures there do not use up the budget for trace setup and teardown.
	 */
	private static final AtomicInteger errorCount = new AtomicInteger(10);
	private static final AtomicInteger errorCountMsg = new AtomicInteger(10);

	/**
	 * Compared with each event's publisher address; while it is null, every event counts as
	 * remote.
	 */
	private Address localAddress;

	public static final String methodPublishMessage = "com.hazelcast.topic.impl.TopicService.publishMessage(Ljava/lang/String;Ljava/lang/Object;Z)V";
	public static final String methodDispatchEvent = "com.hazelcast.topic.impl.TopicService.dispatchEvent(Ljava/lang/Object;Ljava/lang/Object;)V";

	public void publishMessage(String topicName, Object payload, boolean multithreaded) {
		TraceContext ctx = null;
		MethodStepX methodStep = null;

		Throwable thr = null;

		try {
			ctx = HazelcastTraceHelper.getTraceContext();
			if (ctx != null) {
				if (WeaveConf.trace_vertx_hazelcast_step_method_enabled) {
					methodStep = HazelcastTraceHelper.startMethodStep(ctx, methodPublishMessage);
				}

				if (WeaveConf.trace_vertx_hazelcast_step_message_enabled) {
					addPublishMessageStep(ctx, topicName, payload);
				}

			}
		} catch (Throwable t) {
			if (errorCount.get() > 0) {
				errorCount.decrementAndGet();
				Logger.println("vertx-starlight",t);
			}
		}

		try {
			OriginMethod.call();
		} catch (Throwable t) {
			thr = t;
			throw t;
		} finally {
			try {
				if (ctx != null) {
					if (methodStep != null) {
						HazelcastTraceHelper.endMethodStep(ctx, methodStep, thr);
					}

					TraceContextManager.detach();
				}
			} catch (Throwable t) {
				if (errorCount.get() > 0) {
					errorCount.decrementAndGet();
					Logger.println("vertx-starlight",t);
				}
			}
		}
	}

	public void dispatchEvent(Object event, Object listener) {

		Throwable thr = null;

		TraceContext ctx = null;
		MethodStepX methodStep = null;

		boolean isLocal = false;

		boolean started = false;

		try {
			TopicEvent topicEvent = (TopicEvent) event;
			// isLocal stays false unless both addresses are known and equal, so an unknown address
			// leads to tracing.
			if (localAddress != null && topicEvent.publisherAddress != null) {
				isLocal = localAddress.equals(topicEvent.publisherAddress);
			}

			if (!isLocal) {
				ctx = HazelcastTraceHelper.getTraceContext();
				if (ctx != null) {
					// For topic "orders" the service name becomes "[hazelcast] orders", and the
					// hash is recomputed from that new name.
					ctx.service_name = new StringBuilder("[hazelcast] ").append(topicEvent.name).toString();
					ctx.service_hash = HashUtil.hash(ctx.service_name);

					// Marks that a receive trace is in progress, so the finally block ends it only
					// when this was set. The receive joins the trace as one more operation.
					started = true;
					HazelcastTraceHelper.joinReceiveTrace(ctx);
				}
				if (ctx != null) {
					// The IPv6 branch keeps only the host text; otherwise the host is also
					// converted to bytes and packed into remoteIp as an int.
					if (ConfTrace.trace_remote_ip6_enabled && topicEvent.publisherAddress.isIPv6()) {
						ctx.remoteAddrIPv6 = true;
						ctx.remoteAddr = topicEvent.publisherAddress.getHost();
					} else {
						ctx.remoteAddr = topicEvent.publisherAddress.getHost();
						ctx.remoteIp = DataInputX.toInt(IPUtil.toBytes(ctx.remoteAddr), 0);
					}
				}

				// Opened only for remote events that have a context, after the context has joined
				// the receive trace.
				if (ctx != null && WeaveConf.trace_vertx_hazelcast_step_method_enabled) {
					methodStep = HazelcastTraceHelper.startMethodStep(ctx, methodDispatchEvent);
				}
			}

		} catch (Throwable t) {
			if (errorCount.get() > 0) {
				errorCount.decrementAndGet();
				Logger.println("vertx-starlight",t);
			}
		}

		try {
			OriginMethod.call();
		} catch (Throwable t) {
			thr = t;
			throw t;

		} finally {
			try {
				// Teardown mirrors setup: nothing is ended for local events. The method step
				// closes first, and the receive trace ends only if it was joined. No detach is
				// done here.
				if (!isLocal) {
					if (methodStep != null) {
						HazelcastTraceHelper.endMethodStep(ctx, methodStep, thr);
					}
					if(started){
						HazelcastTraceHelper.endReceiveTrace(thr);
					}
				}
			} catch (Throwable t) {
				if (errorCount.get() > 0) {
					errorCount.decrementAndGet();
					Logger.println("vertx-starlight",t);
				}
			}
		}

	}

	public static void addPublishMessageStep(TraceContext ctx, String topicName, Object payload) {

		if (topicName == null) {
			return;
		}

		String title = "Hazelcast Publish";
		String desc = null;

		try {
			StringBuilder sb = new StringBuilder();
			sb.append("topic: ").append(topicName).append("\n");

			// The payload is written only when enabled: byte arrays are decoded as UTF-8 text, and
			// other objects through toString.
			if (WeaveConf.trace_vertx_hazelcast_payload_enabled && payload != null) {
				if (payload instanceof byte[]) {
					sb.append("payload: ").append(new String((byte[]) payload, "UTF-8")).append("\n");
				} else {
					sb.append("payload: ").append(payload.toString()).append("\n");
				}
			}

			desc = sb.toString();
		} catch (Throwable t) {
			if (errorCountMsg.get() > 0) {
				errorCountMsg.decrementAndGet();
				Logger.println("vertx-starlight",t);
			}
		}
		HazelcastTraceHelper.addStepMessage(ctx, title, desc);
	}
}
