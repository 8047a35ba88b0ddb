/*
 * Records asynchronous exceptions raised on a server request against the trace whose id the
 * request carries as the "WTP-TXID" form attribute. Afterwards, the request's own exception
 * handling runs through OriginMethod.call().
 */
package io.vertx.core.http.impl;

import io.vertx.core.Handler;
import io.vertx.core.MultiMap;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.http.HttpServerRequest;
import io.vertx.core.net.SocketAddress;

import valvadex.agent.Logger;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

@Weaving
public abstract class HttpServerRequestImpl implements HttpServerRequest {
	
	private Handler<Void> endHandler;

	@Override
	public abstract MultiMap formAttributes();

	public abstract String getFormAttribute(String name);

	public abstract SocketAddress remoteAddress();

	public abstract String absoluteURI();

	public abstract MultiMap headers();

	public abstract String uri();

	public abstract String path();

	public abstract HttpMethod method();

	public abstract String query();

	public abstract HttpServerResponseImpl response();
    

    public HttpServerRequest exceptionHandler(Handler<Throwable> handler) {
    	return (HttpServerRequest) OriginMethod.call();
    }

    void handleException(Throwable t) {
		try {
			// tx 내의 비동기 exception 발생시 Tx error stack 에 기록한다.
			String txidStr = getFormAttribute("WTP-TXID");
			if (txidStr != null) {
				// A non-numeric attribute makes Long.valueOf throw. The catch below logs it, and
				// the exception handling still runs.
				long txid = Long.valueOf(txidStr);
				TraceContext wCtx = TraceContextManager.getContext(txid);
				if (wCtx != null) {
					wCtx.handleEndTxErrorStack(t);
				}
			}
		} catch (Throwable thr) {
    		Logger.println("vertx-starlight", thr.getMessage());
	    }
		// This call sits outside the try, so the request's exception handling runs whether or not
		// recording the error succeeded.
		OriginMethod.call();
	}

    public HttpServerRequest endHandler(Handler<Void> handler) {
        return (HttpServerRequest)OriginMethod.call();
    }

	/**
	 * Delegates the end event to the wrapped handler. A null wrapped handler turns the event into
	 * a no-op instead of a NullPointerException.
	 */
	class WeaveEndHandler implements Handler<Void> {
		
		Handler<Void> endHandler;
		public WeaveEndHandler(Handler<Void> endHandler) {
			this.endHandler = endHandler;
		}
		
		@Override
		public void handle(Void event) {
			if (endHandler != null) {
				endHandler.handle(event);
			}			
		}
		
	}
}
