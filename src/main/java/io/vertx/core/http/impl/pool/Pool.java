/*
 * When a pooled connection fails to connect, looks up the trace whose id the pool's Vert.x context
 * holds under WTP-TXID and records the failure cause on it as an HTTP client error, then proceeds
 * with OriginMethod.call().
 */
package io.vertx.core.http.impl.pool;

import io.vertx.core.impl.ContextInternal;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.util.CastUtil;

@Weaving
public class Pool<C> {

  private ContextInternal context;
  private ConnectionProvider<C> connector;

  @Weaving
  public abstract class Holder implements ConnectionListener<C> {
  }

  private void connectFailed(Holder holder, Throwable cause) {

    // Lookup errors are swallowed, so recording the error never stops the call below.
    try {
      String txidStr = context.get("WTP-TXID");
      if (txidStr != null) {
        long txid = CastUtil.clong(txidStr);
        TraceContext ctx = TraceContextManager.getContext(txid);
        if (ctx != null) {
          ctx.handleHttpcErrorStack(cause);
        }
      }
    } catch (Throwable e) {
    }

    OriginMethod.call();
  }
}
