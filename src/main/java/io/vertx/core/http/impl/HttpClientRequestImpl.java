/*
 * Propagates the "WTP-TXID" id onto outgoing HTTP client requests and opens an HTTP-call step on
 * the matching trace once the request's stream is connected. The constructor copies the id into
 * the request headers. connected runs traceVertxWebClientStart before OriginMethod.call(). That
 * method fills an HttpCallSpec from host, port and path, may add cross-service headers through
 * $transfer, and stores the started call in weaveVertxWebClient, where HttpClientResponseImpl
 * later ends it.
 */
package io.vertx.core.http.impl;

import io.vertx.core.Context;
import io.vertx.core.Handler;
import io.vertx.core.MultiMap;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.http.HttpVersion;
import io.vertx.core.impl.VertxInternal;
import io.vertx.core.net.SocketAddress;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.HttpCallSpec;
import valvadex.agent.api.trace.TxHttpC;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.TraceHttpc;
import valvadex.util.CastUtil;
import valvadex.util.DateUtil;

@Weaving
public abstract class HttpClientRequestImpl extends HttpClientRequestBase {

	private VertxInternal vertx;
	public WeaveVertxWebClient weaveVertxWebClient;
	
	HttpClientRequestImpl(HttpClientImpl client, boolean ssl, HttpMethod method, SocketAddress server, String host, int port, String relativeURI, VertxInternal vertx) {
		super(client, ssl, method, server, host, port, relativeURI);
		Context context = vertx.getContext();
		// A request built off a Vert.x thread has no context, and in that case no id header is
		// added.
		String txidStr = context == null ? null : context.get("WTP-TXID");
		if (txidStr != null) {
			headers().set("WTP-TXID", txidStr);
		}
	}

	private void connected(Handler<HttpVersion> headersHandler, HttpClientStream stream) {

		try {
			traceVertxWebClientStart();
		} catch (Throwable t) {
			Logger.println("vertx-starlight", t.getMessage());
		}
		// This call sits outside the try, so the request continues even if starting the trace step
		// failed.
		OriginMethod.call();
	}

	public synchronized String getHost() {
		return (String) OriginMethod.call();
	}

	public synchronized MultiMap headers() {
		return (MultiMap) OriginMethod.call();
	}




	private void traceVertxWebClientStart() {
		try {
			TraceContext ctx = null;
			String txidStr = vertx.getContext().get("WTP-TXID");
			if (txidStr != null) {
				long txid = CastUtil.clong(txidStr);
				if (txid != 0) {
					ctx = TraceContextManager.getContext(txid);
				}
			}
			if (ctx != null) {

				HttpCallSpec spec = new HttpCallSpec();
				spec.driver = "Vertx WebClient";
				String host = null;
				// When no host was given, the host header is used with its port cut off. For
				// example, "svc:8080" splits on ":" to give "svc".
				if (getHost() == null) {
					if (hostHeader() != null) {
						String[] sp = hostHeader().split(":");
						host = sp[0];
					}
				} else {
					host = getHost();
					
				}	
				spec.host= host;
				spec.port=port;
				spec.url=path();


				long stepId = $transfer(ctx,headers());
				// A 0 from $transfer means no step id was sent in headers, so a fresh one is
				// taken; otherwise the step keeps the id the caller header carries.
				if (stepId == 0) {
					spec.stepId = TraceContext.getNextCallerStepId();
				} else {
					spec.stepId = stepId;
				}
				HttpcContext httpcContext = TxHttpC.startHttpCall(spec);

				// The call is kept on the request so that response handling can end it with the
				// status and any error.
				weaveVertxWebClient = new WeaveVertxWebClient(ctx, httpcContext,vertx);
				
			}
		} catch (Throwable t) {
			Logger.println("vertx-starlight", t.getMessage());
		}
		
	}

	/**
	 * Returns 0 when the feature is off, when ctx is null or when any step throws. Otherwise it
	 * sets three propagation headers and returns the caller step id it wrote, so the local call
	 * step and the downstream service share that id.
	 */
	private long $transfer(TraceContext ctx,MultiMap headers) {
		try {

			if (!ConfMTrace.mtrace_enabled) return 0;
			if(ctx == null) return 0;

			TraceHttpc.setRatedMtraceKey(ctx);
			headers().set(ConfMTrace._trace_mtrace_poid_key, TraceContext.transferPOID());
			headers().set(ConfMTrace._trace_mtrace_spec_key1, ctx.transferSPEC_URL1());		    	
			long stepId = TraceContext.getNextCallerStepId();
			headers().set(ConfMTrace._trace_mtrace_caller_key, ctx.transferMTID_CALLERTX(stepId));		    	

			return stepId;

		} catch (Throwable t) {
			Logger.println("vertx-starlight", 10, t);
		}
		return 0;
	}

	/**
	 * Holds per-request call state: the trace, the started HTTP call, the start time in
	 * milliseconds and an error stored by the response's handleException.
	 * HttpClientResponseImpl.handleEnd reads this state and then clears it.
	 */
	public class WeaveVertxWebClient{
		VertxInternal vertx;
		TraceContext ctx;
		long stime;
		HttpcContext httpcContext;
		Throwable thr;

		/**
		 * This constructor leaves httpcContext and vertx null.
		 */
		public WeaveVertxWebClient(TraceContext ctx) {
			this.ctx = ctx;
			this.stime = DateUtil.nanoToMillis();
		}

		public WeaveVertxWebClient(TraceContext ctx, HttpcContext httpcContext,VertxInternal vertx) {
			this.ctx = ctx;
			this.httpcContext = httpcContext;
			this.vertx = vertx;
			this.stime = DateUtil.nanoToMillis();
		}
	}

}
