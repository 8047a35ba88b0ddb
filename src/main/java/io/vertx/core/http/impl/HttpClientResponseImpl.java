/*
 * Ends the HTTP-call step that the matching HttpClientRequestImpl opened, once the response has
 * ended. It reports the status code, the status message and any error saved earlier by
 * handleException. Both handlers call OriginMethod.call() first and only log errors raised while
 * tracing.
 */
package io.vertx.core.http.impl;

import io.vertx.core.Handler;
import io.vertx.core.MultiMap;
import io.vertx.core.http.HttpClientResponse;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.TxHttpC;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;

@Weaving
public class HttpClientResponseImpl {


    private int  statusCode;
    private String statusMessage;
    private HttpClientRequestBase request;
    private Handler<Void> endHandler;
    private Handler<Throwable> exceptionHandler;

    public int statusCode() {
        return (int) OriginMethod.call();
    }

    public String statusMessage() {
        return (String) OriginMethod.call();
    }

    void handleEnd(MultiMap trailers) {
    	OriginMethod.call();
    	try {
    		// Only HttpClientRequestImpl requests carry the weaveVertxWebClient state, so other
    		// request types are not traced.
    		if (request != null && request instanceof HttpClientRequestImpl) {
    			HttpClientRequestImpl httpClientRequestImpl = (HttpClientRequestImpl)request;
    			HttpClientRequestImpl.WeaveVertxWebClient vertxWebClient = httpClientRequestImpl.weaveVertxWebClient;
    			if (vertxWebClient != null) {
    				TraceContext ctx = vertxWebClient.ctx;
    				if (ctx != null) {
        				ctx.thread = Thread.currentThread();
        				TxHttpC.endHttpCall(vertxWebClient.httpcContext, statusCode, statusMessage, vertxWebClient.thr);
            		}
            		// The field is cleared even when ctx is null, so a later handleEnd on the same
            		// request finds nothing and cannot end the call twice.
            		httpClientRequestImpl.weaveVertxWebClient = null;	
    			}	        		
    		}

    	} catch (Throwable t) {
    		Logger.println("vertx-starlight", t.getMessage());
    	}		
    }

    public HttpClientResponse endHandler(Handler<Void> handler) {
        return (HttpClientResponse) OriginMethod.call();
    }

    public HttpClientResponse exceptionHandler(Handler<Throwable> handler) {
        return (HttpClientResponse) OriginMethod.call();
    }

    void handleException(Throwable e) {
    	OriginMethod.call();    	    	
		try {
			if(request != null && request instanceof HttpClientRequestImpl) {
				HttpClientRequestImpl httpClientRequestImpl = (HttpClientRequestImpl)request;
				HttpClientRequestImpl.WeaveVertxWebClient vertxWebClient = httpClientRequestImpl.weaveVertxWebClient;
				if (vertxWebClient != null) {
					// The error is only stored here. It reaches the trace when handleEnd ends the
					// call.
					vertxWebClient.thr = e;	
				}
			}
    	} catch (Throwable t) {
    		Logger.println("vertx-starlight", t.getMessage());
    	}
    }

}
