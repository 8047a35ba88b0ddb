/*
 * Starts one Vert.x HTTP server on a free local port whose handler captures the thread's
 * transaction and its ids, and the test thread then checks how that transaction starts and ends.
 * The handler answers only /hello; any other path gets no response, so the second test can end the
 * transaction by dropping the connection. Both tests share the handler, so each test resets seen
 * before its request and the handler completes whichever future is current.
 */
package valvadex.vertx3_9;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.vertx.core.Vertx;
import io.vertx.core.http.HttpServer;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

/** Each request to an HTTP server of the first Vertx is a transaction named by its path. */
public class HttpServerTransactionTest {

  static Vertx vertx;
  static HttpServer server;
  /**
   * Set by the test thread and completed by the event-loop thread, hence volatile.
   */
  static volatile CompletableFuture<TraceContext> seen;
  static volatile String ids;

  @BeforeClass
  public static void startServer() throws Exception {
    vertx = Vertx.vertx();
    CompletableFuture<HttpServer> listening = new CompletableFuture<>();
    vertx.createHttpServer().requestHandler(req -> {
      TraceContext ctx = TraceContextManager.getLocalContext();
      // Captured before the response is ended, so closed should read false here; for a txid of 42
      // the first test expects "false 42 42 42".
      ids = ctx.closed + " " + ctx.txid + " " + Vertx.currentContext().get("WTP-TXID") + " " + req.getFormAttribute("WTP-TXID");
      seen.complete(ctx);
      if (req.path().equals("/hello")) {
        req.response().end("hi");
      }
    }).listen(0, "127.0.0.1", ar -> listening.complete(ar.result()));
    server = listening.get(10, TimeUnit.SECONDS);
  }

  @AfterClass
  public static void close() {
    vertx.close();
  }

  @Test
  public void requestIsATransactionEndedByItsResponse() throws Exception {
    seen = new CompletableFuture<>();
    HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + server.actualPort() + "/hello").openConnection();
    assertEquals(200, conn.getResponseCode());
    TraceContext ctx = seen.get(5, TimeUnit.SECONDS);
    assertEquals("/hello", ctx.service_name);
    String id = String.valueOf(ctx.txid);
    assertEquals("false " + id + " " + id + " " + id, ids);
    // Open while the handler ran and closed by the time the client has the 200, so ending the
    // response ends the transaction.
    assertTrue(ctx.closed);
    assertEquals(null, ctx.error);
  }

  @Test
  public void connectionClosedMidBodyEndsItWithTheError() throws Exception {
    seen = new CompletableFuture<>();
    TraceContext ctx;
    try (Socket socket = new Socket("127.0.0.1", server.actualPort())) {
      OutputStream out = socket.getOutputStream();
      // Declares 100 body bytes but sends 10, so the handler runs on the headers while the rest of
      // the body is still awaited and no response is written.
      out.write("POST /upload HTTP/1.1\r\nHost: localhost\r\nContent-Length: 100\r\n\r\n0123456789".getBytes("US-ASCII"));
      out.flush();
      ctx = seen.get(5, TimeUnit.SECONDS);
      assertFalse(ctx.closed);
    }
    // The socket closed when the try block exited; poll up to 50 times at 100 ms, about 5 s, for
    // the server to notice.
    for (int i = 0; i < 50 && !ctx.closed; i++) {
      Thread.sleep(100);
    }
    assertTrue(ctx.closed);
    assertTrue(String.valueOf(ctx.error), ctx.error != null && ctx.error.getMessage().contains("closed"));
  }
}
