/*
 * Traces outgoing Hazelcast events on the sending side. publishEvent and sendEvent each take the
 * thread's current trace context rather than starting one, and open an optional method step.
 * sendEvent also adds a message step for the subscriber and opens an outbound-call step. Both then
 * make the OriginMethod call, close their steps innermost first, and detach the context. isLocal
 * only returns the OriginMethod call's result as a boolean.
 */
package com.hazelcast.spi.impl.eventservice.impl;

import com.hazelcast.nio.Address;
import com.hazelcast.nio.serialization.Data;
import com.hazelcast.spi.EventRegistration;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;

import valvadex.agent.Logger;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.HttpcStepX;
import valvadex.lang.step.MethodStepX;
import valvadex.vertx3_9.HazelcastTraceHelper;
import valvadex.vertx3_9.WeaveConf;

@Weaving
public class EventServiceImpl {

	/**
	 * This class has its own failure-log budget, shared by both traced methods: each logged
	 * failure decrements it, and logging stops at zero.
	 */
	private static final AtomicInteger errorCount = new AtomicInteger(10);

	/**
	 * JVM method descriptors naming the signatures of publishEvent and sendEvent; they are passed
	 * as the labels of the method steps.
	 */
	public static final String method_PublishEvent = "com.hazelcast.spi.impl.eventservice.impl.EventServiceImpl.publishEvent(Ljava/lang/String;Ljava/util/Collection;Ljava/lang/Object;I)V";
	public static final String method_SendEvent = "com.hazelcast.spi.impl.eventservice.impl.EventServiceImpl.sendEvent(Lcom/hazelcast/nio/Address;Lcom/hazelcast/spi/impl/eventservice/impl/EventEnvelope;I)V";

	// service event
	public void publishEvent(String serviceName, Collection<EventRegistration> registrations, Object event, int orderKey) {
		TraceContext ctx = null;
		MethodStepX methodStep = null;

		Throwable thr = null;

		try {
			// Unlike the receive side, no trace is started here; when this returns null,
			// publishing runs with no steps and no detach.
			ctx = HazelcastTraceHelper.getTraceContext();
			if (ctx != null) {
				if (WeaveConf.trace_vertx_hazelcast_step_method_enabled) {
					methodStep = HazelcastTraceHelper.startMethodStep(ctx, method_PublishEvent);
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

					// The detach comes after the step is closed, and only when a context was
					// found.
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

	boolean isLocal(EventRegistration reg){
		// The Object result of the OriginMethod call is cast to Boolean and unboxed for the
		// return.
		return (Boolean) OriginMethod.call();
	}


	// data event
	private void sendEvent(Address subscriber, EventEnvelope eventEnvelope, int orderKey) {
		TraceContext ctx = null;
		MethodStepX methodStep = null;
		HttpcStepX httpStep = null;

		Throwable thr = null;

		try {
			ctx = HazelcastTraceHelper.getTraceContext();
			if (ctx != null) {
				if (WeaveConf.trace_vertx_hazelcast_step_method_enabled) {
					methodStep = HazelcastTraceHelper.startMethodStep(ctx, method_SendEvent);
				}
				if (WeaveConf.trace_vertx_hazelcast_step_message_enabled) {
					addStepMessageSendEvent(ctx, eventEnvelope, subscriber);
				}
				// The outbound step opens whether or not step messages are enabled, and it opens
				// last, so it is the innermost step.
				httpStep = HazelcastTraceHelper.startSendEventHttpcStep(ctx, eventEnvelope.getServiceName(), subscriber);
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
					// Closed before the method step, which reverses the order in which they were
					// opened.
					if (httpStep != null) {
						HazelcastTraceHelper.endSendEventHttpcStep(ctx, httpStep, thr);
					}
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

	public static void addStepMessageSendEvent(TraceContext ctx, EventEnvelope envelope, Address subscriber) {
		// sendEvent calls this only with a non-null ctx, so only the envelope and subscriber are
		// checked.
		if (envelope == null || subscriber == null) {
			return;
		}
		String title = "Hazelcast Event";

		StringBuilder sb = new StringBuilder();
		sb.append("id: ").append(envelope.getEventId()).append("\n");
		sb.append("name: ").append(envelope.getServiceName()).append("\n");

		// addr
		if (subscriber.isIPv6()) {
			sb.append("send: ").append("[").append(subscriber.getScopedHost()).append("]:").append(subscriber.getPort())
					.append("\n");
		} else {
			if (subscriber.isIPv4()) {
				sb.append("send: ").append(subscriber.getHost()).append(":").append(subscriber.getPort()).append("\n");
			}
		}

		// data
		if(envelope.getEvent() instanceof Data){
			Data data = (Data) envelope.getEvent();
			sb.append("data.hash: ").append(data.hashCode()).append("\n");
		}

		HazelcastTraceHelper.addStepMessage(ctx, title, sb.toString());
	}
}
