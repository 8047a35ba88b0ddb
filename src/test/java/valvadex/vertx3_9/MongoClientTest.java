package valvadex.vertx3_9;

import static org.junit.Assert.assertSame;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.mongo.MongoClient;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.junit.AfterClass;
import org.junit.Test;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

/** Job 7: a Mongo client call attaches the transaction stored on the Vert.x context. */
public class MongoClientTest {

  static final Vertx vertx = Vertx.vertx();

  @AfterClass
  public static void close() {
    vertx.close();
  }

  @Test
  public void callAttachesTheContextsTransaction() throws Exception {
    MongoClient mongo = MongoClient.createNonShared(vertx, new JsonObject().put("connection_string", "mongodb://127.0.0.1:1"));
    CompletableFuture<TraceContext[]> seen = new CompletableFuture<>();
    vertx.runOnContext(v -> {
      TraceContext ctx = HazelcastTraceHelper.startReceiveTrace("mongo");
      TraceContextManager.detach();
      mongo.count("things", new JsonObject(), ar -> { });
      seen.complete(new TraceContext[] {ctx, TraceContextManager.getLocalContext()});
    });
    TraceContext[] contexts = seen.get(10, TimeUnit.SECONDS);
    assertSame(contexts[0], contexts[1]);
    mongo.close();
  }
}
