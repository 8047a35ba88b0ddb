/*
 * Traces Hazelcast event delivery on the receiving node. process opens a receive trace named after
 * the envelope's service, then optionally adds a method step and a message step describing the
 * event. It then makes the OriginMethod call and, in finally, closes the method step before the
 * receive trace. Tracing failures are caught and logged, so only the call's own throwable leaves
 * the method.
 */
package com.hazelcast.spi.impl.eventservice.impl;

import com.hazelcast.nio.serialization.Data;

import java.util.concurrent.atomic.AtomicInteger;

import valvadex.agent.Logger;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.step.MethodStepX;
import valvadex.vertx3_9.HazelcastTraceHelper;
import valvadex.vertx3_9.WeaveConf;

//서비스 이벤트 수신

@Weaving
public class EventProcessor {

	/**
	 * Budget for logging tracing failures: each logged failure decrements it, and logging stops
	 * once it reaches zero, so a helper that keeps failing cannot flood the log.
	 */
	private static final AtomicInteger errorCount = new AtomicInteger(10);

	public static final String methodDescProcess = "com.hazelcast.spi.impl.eventservice.impl.EventProcessor.process(Lcom/hazelcast/spi/impl/eventservice/impl/EventEnvelope;)V";

	void process(EventEnvelope envelope) {
		TraceContext ctx = null;
		MethodStepX methodStep = null;

		Throwable thr = null;

		try {
			// A null context means no trace was started, and every later step is skipped,
			// including the teardown in finally.
			ctx = HazelcastTraceHelper.startReceiveTrace(envelope.getServiceName());
			if (ctx != null) {
				if (WeaveConf.trace_vertx_hazelcast_step_method_enabled) {
					methodStep = HazelcastTraceHelper.startMethodStep(ctx, methodDescProcess);
				}
				if (WeaveConf.trace_vertx_hazelcast_step_message_enabled) {
					addStepMessageEventProcessor(ctx, envelope);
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
			// Kept so that the method step and the receive trace record the failure before it
			// propagates.
			thr = t;
			throw t;
		} finally {
			try {
				if (ctx != null) {
					if (methodStep != null) {
						HazelcastTraceHelper.endMethodStep(ctx, methodStep, thr);
					}
					HazelcastTraceHelper.endReceiveTrace(thr);
				}
			} catch (Throwable t) {
				if (errorCount.get() > 0) {
					errorCount.decrementAndGet();
					Logger.println("vertx-starlight",t);
				}
			}
		}

	}

	public static void addStepMessageEventProcessor(TraceContext ctx, EventEnvelope envelope) {
		if (ctx == null || envelope == null) {
			return;
		}
		String title = "Hazelcast Event";

		StringBuilder sb = new StringBuilder();
		// For event id 7 on service "topicService" the message starts "id: 7\nname:
		// topicService\n"; for serialized data only its hash code is added, not its bytes.
		sb.append("id: ").append(envelope.getEventId()).append("\n");
		sb.append("name: ").append(envelope.getServiceName()).append("\n");

		// data
		if(envelope.getEvent() instanceof Data){
			Data data = (Data) envelope.getEvent();
			sb.append("data.hash: ").append(data.hashCode()).append("\n");
		}

		HazelcastTraceHelper.addStepMessage(ctx, title, sb.toString());
	}

}
