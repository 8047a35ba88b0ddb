/*
 * Calls a Mongo client from a Vert.x context whose thread no longer holds the transaction, and
 * records which transaction the thread holds while the client reads the query document. The test
 * expects it to be the one started on that context, and expects the thread to be empty again once
 * the call returns. The call's result is ignored; only what the thread holds during and after the
 * call is checked.
 */
package valvadex.vertx3_9;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.mongo.FindOptions;
import io.vertx.ext.mongo.MongoClient;
import io.vertx.ext.mongo.UpdateOptions;
import java.util.LinkedHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.junit.AfterClass;
import org.junit.Test;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

/** A Mongo client call runs with the transaction stored on the Vert.x context. */
public class MongoClientTest {

  static final Vertx vertx = Vertx.vertx();

  @AfterClass
  public static void close() {
    vertx.close();
  }

  @Test
  public void callRunsWithTheContextsTransactionAndLeavesTheThreadAsItWas() throws Exception {
    MongoClient mongo = MongoClient.createNonShared(vertx, new JsonObject().put("connection_string", "mongodb://127.0.0.1:1").put("useObjectId", true));
    CompletableFuture<TraceContext[]> seen = new CompletableFuture<>();
    vertx.runOnContext(v -> {
      TraceContext ctx = HazelcastTraceHelper.startReceiveTrace("mongo");
      // Clears the thread first, so a transaction seen during the call can only come from the
      // Vert.x context.
      TraceContextManager.detach();
      TraceContext[] during = new TraceContext[1];
      // With useObjectId the client reads the query's _id while the call runs.
      JsonObject query = new JsonObject(new LinkedHashMap<String, Object>() {
        @Override
        public Object get(Object key) {
          during[0] = TraceContextManager.getLocalContext();
          return super.get(key);
        }
      }).put("name", "first");
      mongo.findOneAndUpdateWithOptions("things", query, new JsonObject().put("$set", new JsonObject().put("n", 1)),
          new FindOptions(), new UpdateOptions(), ar -> { });
      // during[0] stays null if the client never read a key, and the first assertion then fails.
      seen.complete(new TraceContext[] {ctx, during[0], TraceContextManager.getLocalContext()});
    });
    TraceContext[] contexts = seen.get(10, TimeUnit.SECONDS);
    assertSame(contexts[0], contexts[1]);
    assertNull(contexts[2]);
    mongo.close();
  }
}
