package valvadex.vertx3_9;

import io.vertx.core.Context;
import io.vertx.core.Vertx;
import io.vertx.core.VertxOptions;
import io.vertx.core.http.HttpServerOptions;
import io.vertx.core.http.HttpServerRequest;
import io.vertx.core.http.HttpServerResponse;
import io.vertx.core.net.SocketAddress;
import io.vertx.core.spi.VertxMetricsFactory;
import io.vertx.core.spi.metrics.HttpServerMetrics;
import io.vertx.core.spi.metrics.VertxMetrics;

import java.util.concurrent.atomic.AtomicInteger;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.trace.TraceContext;

/**
 * Installed by the woven VertxImpl. Each HTTP server request becomes a transaction named by its
 * path, whose id is stored under "WTP-TXID" as a decimal string both in the request's form
 * attributes, where HttpServerRequestImpl.handleException reads it, and on the Vert.x context,
 * where every other woven class reads it.
 */
public class ValvadexMetricsFactory implements VertxMetricsFactory {

	private static final AtomicInteger errorCount = new AtomicInteger(10);

	@Override
	public VertxMetrics metrics(VertxOptions options) {
		return new VertxMetrics() {
			@Override
			public HttpServerMetrics<?, ?, ?> createHttpServerMetrics(HttpServerOptions options, SocketAddress localAddress) {
				return new WeaveHttpServerMetrics();
			}
		};
	}

	/**
	 * The request metric is the transaction itself. It ends with the response, or when the request
	 * is reset before its response, with any error recorded on it by then.
	 */
	static class WeaveHttpServerMetrics implements HttpServerMetrics<TraceContext, Void, Void> {

		@Override
		public TraceContext requestBegin(Void socketMetric, HttpServerRequest request) {
			TraceContext wCtx = null;
			try {
				wCtx = TxTrace.startTx(request.path());
				if (wCtx != null) {
					String txidStr = String.valueOf(wCtx.txid);
					request.formAttributes().set("WTP-TXID", txidStr);
					Context vertxContext = Vertx.currentContext();
					if (vertxContext != null) {
						vertxContext.put("WTP-TXID", txidStr);
					}
				}
			} catch (Throwable t) {
				if (errorCount.get() > 0) {
					errorCount.decrementAndGet();
					Logger.println("vertx-starlight", t);
				}
			}
			return wCtx;
		}

		@Override
		public void responseEnd(TraceContext requestMetric, HttpServerResponse response) {
			TxTrace.endTx(requestMetric, null);
		}

		@Override
		public void requestReset(TraceContext requestMetric) {
			TxTrace.endTx(requestMetric, null);
		}
	}
}
