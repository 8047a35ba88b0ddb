/*
 * Carries a transaction id, stored under the "WTP-TXID" key of the current Vert.x context, through
 * event-bus sends, handler deliveries and replies, so that the trace context looked up by that id
 * stays attached across threads. sendOrPubInternal and deliverToHandler copy the id into the bus
 * context, into the receiving handler's context and, when a config flag is set, into the message
 * headers, and then call OriginMethod.call(). deliverMessageLocally records the receipt and any
 * ReplyException against the trace. Reply handlers are wrapped so the trace is reattached when the
 * reply arrives and is ended afterwards.
 */
package io.vertx.core.eventbus.impl;

import io.vertx.core.AsyncResult;
import io.vertx.core.Context;
import io.vertx.core.Handler;
import io.vertx.core.eventbus.DeliveryContext;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.eventbus.EventBus;
import io.vertx.core.eventbus.Message;
import io.vertx.core.eventbus.MessageConsumer;
import io.vertx.core.eventbus.ReplyException;
import io.vertx.core.impl.VertxInternal;
import io.vertx.core.impl.utils.ConcurrentCyclicSequence;
import io.vertx.core.spi.metrics.EventBusMetrics;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.TxMessage;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.util.CastUtil;
import valvadex.vertx3_9.WeaveConf;

@Weaving
public abstract class EventBusImpl implements EventBus {
	
	protected VertxInternal vertx;
	protected EventBusMetrics metrics;

	/**
	 * Wraps a caller's reply handler so the reply runs with the captured trace attached. After the
	 * delegate returns or throws, the trace is ended with any thrown error and detached from the
	 * thread, and errors during that cleanup are only logged.
	 */
	class WeaveReplyHandler<T> implements Handler<AsyncResult<Message<T>>>{
		
		Handler<AsyncResult<Message<T>>> asyncResultHandler;
		TraceContext wCtx;

		public WeaveReplyHandler(TraceContext wCtx, Handler<AsyncResult<Message<T>>> asyncResultHandler) {
			this.asyncResultHandler = asyncResultHandler;
			this.wCtx = wCtx;
		}
		
		@Override
		public void handle(AsyncResult<Message<T>> event) {
			// With a null wCtx the delegate still runs, and TxTrace.endTx still receives null.
			if (wCtx != null) {
				TraceContextManager.attach(wCtx);
			}
			
			Throwable thr = null;
			try {
				asyncResultHandler.handle(event);
			} catch (Throwable t ) {
				thr = t;
				// The failure is kept in thr before the rethrow, so the finally block can record
				// it while the reply's caller still sees the exception.
				throw t;
			} finally {
				try {
					if (wCtx != null) {
						wCtx.thread = Thread.currentThread();
						wCtx.exception = thr;
						wCtx.handleMethodErrorStack(thr);
					}
					TxTrace.endTx(wCtx, thr);
					TraceContextManager.detach();
				} catch (Throwable t) {
					Logger.println("vertx-starlight", t.getMessage());
				}
			}
		}
		
	}

	 protected ConcurrentMap<String, ConcurrentCyclicSequence<HandlerHolder>> handlerMap = new ConcurrentHashMap<>();


	 public <T> void sendOrPubInternal(MessageImpl message, DeliveryOptions options, Handler<AsyncResult<Message<T>>> replyHandler) {
		try {
			if (message != null) {
				String txidStr = vertx.getContext().get("WTP-TXID");
				if (txidStr != null) {
					// A non-numeric id makes Long.valueOf throw. The outer catch logs it, and the
					// send still proceeds below.
					long txid = Long.valueOf(txidStr);
					TraceContext wCtx = TraceContextManager.getContext(txid);
					if (wCtx != null) {
						TraceContextManager.attach(wCtx);
						wCtx.thread = Thread.currentThread();
						message.bus.vertx.getContext().put("WTP-TXID", txidStr);
						if (WeaveConf._set_vertx_event_bus_message_header_enabled) {
							if (message.headers != null) {
								message.headers.set("WTP-TXID", txidStr);
							}
						}
						if (replyHandler != null) {
							// The trace is suspended here, and the wrapper ends it when the reply
							// comes back, so a send with a reply handler keeps its trace open
							// until then.
							wCtx.suspendTraceContext();
							replyHandler = new WeaveReplyHandler<T>(wCtx, replyHandler); 
						}
					} else {
						// remove txid on eventloop context only vertx-starlight error. 
						vertx.getContext().remove("WTP-TXID");
					}
				}
			}
		} catch (Throwable t) {
			Logger.println("vertx-starlight", t.getMessage());
		}
		// This call sits outside the try, so the send happens even when the tracing steps above
		// threw.
		OriginMethod.call();
	}
	
	
	@Weaving
	protected class OutboundDeliveryContext<T> {
		
		public MessageImpl message;
		public DeliveryOptions options;
		@SuppressWarnings("unused")
		public Iterator<Handler<DeliveryContext>> iter;
		@SuppressWarnings("unused")
		private HandlerRegistration<T> handlerRegistration;
		@SuppressWarnings("unused")
		private MessageImpl replierMessage;
	}

	@SuppressWarnings("rawtypes")
	protected boolean isMessageLocal(MessageImpl msg) {
		return true;
		
	}
	
	    
	@SuppressWarnings("rawtypes")
	protected ReplyException deliverMessageLocally(MessageImpl msg) {
		// The delivery result is taken first so that processReceiveMessage can record a
		// ReplyException against the trace. A null result means there was no error.
		ReplyException out = (ReplyException) OriginMethod.call();
		processReceiveMessage(msg, out);
		return out;
	}

	private <T> void deliverToHandler(MessageImpl msg, HandlerHolder<T> holder) {
		String txidStr;
		try {
			txidStr = vertx.getContext().get("WTP-TXID");
			if (txidStr != null) {
				long txid = CastUtil.clong(txidStr);
				TraceContext ctx = TraceContextManager.getContext(txid);
				if (ctx != null) {
					// The handler may run on another context, so the id is placed on the holder's
					// own context for it to find.
					holder.getContext().put("WTP-TXID", txidStr);
					// Each copy step has its own try, so a failure writing the bus context does
					// not skip the header step.
					try {
						msg.bus.vertx.getContext().put("WTP-TXID", txidStr);
					} catch (Throwable t) {
						Logger.println("vertx-starlight", t.getMessage());
					}
					try {
						if (WeaveConf._set_vertx_event_bus_message_header_enabled) {
							if (msg.headers != null) {
								msg.headers.set("WTP-TXID", txidStr);
							}
						}
					} catch (Throwable t) {
						Logger.println("vertx-starlight", t.getMessage());
					}
				} else {
					// remove txid on eventloop context only vertx-starlight error. 
					vertx.getContext().remove("WTP-TXID");
				}
			}
		} catch (Throwable t) {
			Logger.println("vertx-starlight", t.getMessage());
		}
		
		OriginMethod.call();
	}

	private void processReceiveMessage(MessageImpl msg, ReplyException out) {
		try {
			Object txidObj = msg.bus.vertx.getContext().get("WTP-TXID");
			long txid = CastUtil.clong(txidObj);
			// Only a nonzero id is looked up. If the id no longer maps to a trace, it is removed
			// from the context.
			if (txid != 0) {
				TraceContext ctx = TraceContextManager.getContext(txid);
				if (ctx != null) {
					TraceContextManager.attach(ctx);
					if (out != null) {
						ctx.handleMethodErrorStack(out);						
					}
					ctx.thread = Thread.currentThread();
					if (WeaveConf.trace_vertx_event_bus_message_enabled && msg.address() != null && msg.address().length() > 0) {
						boolean isGenerated = false;
						// Addresses starting with "__vertx." count as generated. For example,
						// "__vertx.reply.5" is traced only when the generated-message flag is set,
						// and it is labelled "generated address: __vertx.reply.5".
						if (msg.address.startsWith("__vertx.")) isGenerated = true;
						if (!isGenerated) {
							TxMessage.trace(ctx, "received message", msg.address());						
						} else if (WeaveConf.trace_vertx_event_bus_generated_message_enabled) {
							TxMessage.trace(ctx, "received message", "generated address: " + msg.address());
						}
					}		
					
				} else {
					// remove txid on eventloop context only vertx-starlight error. 
					msg.bus.vertx.getContext().remove("WTP-TXID");
				}
			}
		} catch (Throwable t) {
			Logger.println("vertx-starlight", t.getMessage());
		}
	}


	public <T> MessageConsumer<T> consumer(String address, Handler<Message<T>> handler) {
		Context context = vertx.getContext();
		// vertx.getContext() is null off a Vert.x thread, so the id is read only when a context
		// exists.
		String txidStr = context == null ? null : context.get("WTP-TXID");
		if (txidStr != null) {
			long txid = Long.valueOf(txidStr);
			TraceContextManager.getContext(txid);
		}
		return (MessageConsumer<T>) OriginMethod.call();
	}

}
