/*
 * Runs one Vertx with a loopback server on a free port, which keeps the headers of the first
 * /orders request, and one shared client. The tests check the headers and call step of a call made
 * inside a transaction. They also check that a request made with no transaction is still sent, and
 * that a refused connection is recorded as the transaction's error.
 */
package valvadex.vertx3_9;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.vertx.core.MultiMap;
import io.vertx.core.Vertx;
import io.vertx.core.http.HttpClient;
import io.vertx.core.http.HttpClientRequest;
import io.vertx.core.http.HttpServer;
import io.vertx.core.http.impl.HttpClientRequestImpl;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;

/** An HTTP client call inside a transaction carries it and is recorded as a call step. */
public class HttpClientCallTest {

  static Vertx vertx;
  static HttpServer server;
  static HttpClient client;
  /**
   * Completes only once, so only the headers of the first /orders request are kept.
   */
  static final CompletableFuture<MultiMap> received = new CompletableFuture<>();

  @BeforeClass
  public static void start() throws Exception {
    vertx = Vertx.vertx();
    client = vertx.createHttpClient();
    CompletableFuture<HttpServer> listening = new CompletableFuture<>();
    vertx.createHttpServer().requestHandler(req -> {
      if (req.path().equals("/orders")) {
        received.complete(req.headers());
      }
      req.response().end("ok");
    }).listen(0, "127.0.0.1", ar -> listening.complete(ar.result()));
    server = listening.get(10, TimeUnit.SECONDS);
  }

  @AfterClass
  public static void close() {
    vertx.close();
  }

  @Test
  public void callCarriesTheTransactionAndEndsAsAStep() throws Exception {
    // The caller headers checked below are sent only while this flag is on.
    ConfMTrace.mtrace_enabled = true;
    CompletableFuture<TraceContext> answered = new CompletableFuture<>();
    // One-element arrays let the lambdas set the request and its call object for the test to read
    // afterwards.
    HttpClientRequest[] request = new HttpClientRequest[1];
    HttpClientRequestImpl.WeaveVertxWebClient[] call = new HttpClientRequestImpl.WeaveVertxWebClient[1];
    vertx.runOnContext(v -> {
      TraceContext ctx = HazelcastTraceHelper.startReceiveTrace("client");
      request[0] = client.get(server.actualPort(), "127.0.0.1", "/orders", resp -> {
        // The call object is read inside the response handler, by which point the request has been
        // sent.
        call[0] = ((HttpClientRequestImpl) request[0]).weaveVertxWebClient;
        resp.endHandler(end -> answered.complete(ctx));
      });
      request[0].end();
    });
    TraceContext ctx = answered.get(10, TimeUnit.SECONDS);
    MultiMap headers = received.get();
    assertEquals(String.valueOf(ctx.txid), headers.get("WTP-TXID"));
    // The caller header begins with the transaction's mtid and txid, comma separated.
    assertTrue(headers.get(ConfMTrace._trace_mtrace_caller_key).startsWith(ctx.mtid + "," + ctx.txid + ","));
    assertEquals(TraceContext.transferPOID(), headers.get(ConfMTrace._trace_mtrace_poid_key));
    // The step ends once the response's end handlers have run.
    for (int i = 0; i < 50 && ctx.profile.texts().toString().matches(".*\\(open\\).*|\\[\\]"); i++) {
      Thread.sleep(100);
    }
    String step = ctx.profile.texts().toString();
    assertTrue(step, step.matches("\\[call 127.0.0.1:" + server.actualPort() + " /orders 200 \\d+ms\\]"));
    assertEquals(1, ctx.httpc_count);
    // The step keeps the step id that the caller header carries.
    Field httpcContext = call[0].getClass().getDeclaredField("httpcContext");
    httpcContext.setAccessible(true);
    assertEquals(headers.get(ConfMTrace._trace_mtrace_caller_key).split(",")[2],
        String.valueOf(((HttpcContext) httpcContext.get(call[0])).step.stepId));
  }

  @Test
  public void requestMadeOutsideAVertxThreadIsSent() throws Exception {
    CompletableFuture<Integer> status = new CompletableFuture<>();
    // A fresh client called from the JUnit thread with no transaction still gets a 200.
    vertx.createHttpClient().get(server.actualPort(), "127.0.0.1", "/plain", resp -> status.complete(resp.statusCode())).end();
    assertEquals(200, (int) status.get(10, TimeUnit.SECONDS));
  }

  @Test
  public void connectFailureIsRecorded() throws Exception {
    int closedPort;
    // Binding and then closing a socket leaves a port with nothing listening, so the connect is
    // refused.
    try (ServerSocket s = new ServerSocket(0)) {
      closedPort = s.getLocalPort();
    }
    CompletableFuture<TraceContext> failed = new CompletableFuture<>();
    vertx.runOnContext(v -> {
      TraceContext ctx = HazelcastTraceHelper.startReceiveTrace("refused");
      // The exception handler completes with ctx, whose error must be the ConnectException.
      client.get(closedPort, "127.0.0.1", "/", resp -> { }).exceptionHandler(e -> failed.complete(ctx)).end();
    });
    TraceContext ctx = failed.get(10, TimeUnit.SECONDS);
    assertTrue(String.valueOf(ctx.error), ctx.error instanceof ConnectException);
  }
}
