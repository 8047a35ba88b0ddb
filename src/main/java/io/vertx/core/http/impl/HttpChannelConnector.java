/*
 * Reattaches the trace named by the context's "WTP-TXID" id to the current thread before an HTTP
 * client connection attempt and again when the attempt fails, recording the failure cause on that
 * trace. connect builds a Promise whose future completes the caller's handler and then calls
 * doConnect. An exception thrown synchronously by doConnect fails the promise instead of
 * propagating. connectFailed calls OriginMethod.call() before it records the error.
 */
package io.vertx.core.http.impl;

import io.netty.channel.Channel;
import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.Promise;
import io.vertx.core.http.impl.pool.ConnectResult;
import io.vertx.core.http.impl.pool.ConnectionListener;
import io.vertx.core.http.impl.pool.ConnectionProvider;
import io.vertx.core.impl.ContextInternal;

import valvadex.agent.Logger;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

@Weaving
abstract class HttpChannelConnector implements ConnectionProvider<HttpClientConnection> {

	private HttpClientImpl client;
	private Object wCtx;

	public void connect(ConnectionListener<HttpClientConnection> listener, ContextInternal context, Handler<AsyncResult<ConnectResult<HttpClientConnection>>> handler) {
		TraceContext wCtx = null;
		try {
			String txidStr = client.getVertx().getContext().get("WTP-TXID");
			if (txidStr != null) {
				long txid = Long.valueOf(txidStr);
				wCtx = TraceContextManager.getContext(txid);
				if (wCtx != null) {
					TraceContextManager.attach(wCtx);
					wCtx.thread = Thread.currentThread();
				}
			}	        
		} catch (Throwable t) {
			Logger.println("vertx-starlight", t.getMessage());
		}	        	        	
		Promise<ConnectResult<HttpClientConnection>> promise = Promise.promise();
		promise.future().onComplete(handler);
		try {
			doConnect(listener, context, promise);
		} catch (Exception e) {
			// tryFail is used because doConnect may already have completed the promise before
			// throwing. A second completion through tryFail is ignored rather than raising.
			promise.tryFail(e);
		}
	}

	private void doConnect(ConnectionListener<HttpClientConnection> listener, ContextInternal context, Promise<ConnectResult<HttpClientConnection>> future) {
		OriginMethod.call();
	}

	private void connectFailed(Channel ch, ConnectionListener<HttpClientConnection> listener, Throwable t, Promise<ConnectResult<HttpClientConnection>> future) {
		// The failure path runs first, and any error in the trace recording after it is only
		// logged.
		OriginMethod.call();    	    	
		try {
    		TraceContext wCtx = null;
    		String txidStr = client.getVertx().getContext().get("WTP-TXID");
			if (txidStr != null) {
				long txid = Long.valueOf(txidStr);
				wCtx = TraceContextManager.getContext(txid);
				if (wCtx != null) {
					TraceContextManager.attach(wCtx);
					wCtx.thread = Thread.currentThread();
					wCtx.handleMethodErrorStack(t);				
				}
			}
    	} catch (Throwable thr) {
    		Logger.println("vertx-starlight", thr.getMessage());
    	}
	}

}
