/*
 * Runs a failing query on an in-memory H2 database from inside a Vert.x context. It checks that
 * the result handler sees the transaction started before the query, although that transaction was
 * cleared from the thread before the handler ran. The same connection is then queried from a
 * second context, to check that the call leaves nothing on that thread. A future carries the
 * connection from the first part to the second, and the second part's query is the one that closes
 * it.
 */
package valvadex.vertx3_9;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import io.vertx.core.Context;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.jdbc.JDBCClient;
import io.vertx.ext.sql.SQLConnection;
import java.sql.SQLException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.junit.AfterClass;
import org.junit.Test;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

/** A query on a JDBC connection: its result handler runs with the caller's transaction; a failure is recorded. */
public class JdbcClientTest {

  static final Vertx vertx = Vertx.vertx();

  @AfterClass
  public static void close() {
    vertx.close();
  }

  @Test
  public void queryResultRunsWithTheTransactionAndAFailureIsRecorded() throws Exception {
    JDBCClient jdbc = JDBCClient.createShared(vertx, new JsonObject().put("url", "jdbc:h2:mem:test").put("driver_class", "org.h2.Driver"));
    CompletableFuture<TraceContext> started = new CompletableFuture<>();
    CompletableFuture<TraceContext> answered = new CompletableFuture<>();
    CompletableFuture<SQLConnection> connection = new CompletableFuture<>();
    vertx.runOnContext(v -> {
      // The transaction opened here is the one the query's answer must bring back.
      started.complete(HazelcastTraceHelper.startReceiveTrace("jdbc"));
      // The table does not exist, so the query fails, and that failure is what ctx.error should
      // hold; conn.result() assumes getConnection succeeded.
      jdbc.getConnection(conn -> conn.result().query("SELECT missing FROM nowhere", ar -> {
        answered.complete(TraceContextManager.getLocalContext());
        connection.complete(conn.result());
      }));
      // Cleared while this task still runs, before the asynchronous answer can arrive, so a
      // transaction seen in the handler came with the query call and was not left on the thread.
      TraceContextManager.detach();
    });
    TraceContext ctx = started.get(10, TimeUnit.SECONDS);
    assertSame(ctx, answered.get(10, TimeUnit.SECONDS));
    assertTrue(String.valueOf(ctx.error), ctx.error instanceof SQLException);

    // A query made on another context's thread leaves that thread without the transaction.
    Context other = vertx.getOrCreateContext();
    CompletableFuture<Boolean> kept = new CompletableFuture<>();
    other.runOnContext(v -> {
      // The connection is closed in this query's handler, so it stays open for the query itself.
      connection.join().query("SELECT 1", ar -> connection.join().close());
      // Checked right after the call returns, still on the other context's thread.
      kept.complete(TraceContextManager.getLocalContext() != null);
    });
    assertFalse(kept.get(10, TimeUnit.SECONDS));
  }
}
