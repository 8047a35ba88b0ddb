/*
 * Starts a clustered Vert.x node bound to loopback, with Hazelcast joining over a fixed TCP/IP
 * member list, an in-memory Mongo-protocol server and an in-memory H2 database, then serves a
 * small HTTP API where each path drives one kind of asynchronous work. main builds the Hazelcast
 * network config from the two arguments and binds the Mongo server on a free port. Only once the
 * clustered Vert.x is up does main deploy the verticle with the HTTP port, cluster manager and
 * Mongo URL. start creates the clients and listeners, seeds the database, and only then listens.
 * handle answers each request from its callback, and fail turns errors into a 500.
 */
package example;

import com.hazelcast.config.Config;
import com.hazelcast.config.JoinConfig;
import com.hazelcast.config.NetworkConfig;
import com.hazelcast.core.ITopic;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import io.vertx.core.AbstractVerticle;
import io.vertx.core.Promise;
import io.vertx.core.Vertx;
import io.vertx.core.VertxOptions;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.http.HttpClient;
import io.vertx.core.http.HttpServerRequest;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.jdbc.JDBCClient;
import io.vertx.ext.mongo.MongoClient;
import io.vertx.spi.cluster.hazelcast.ConfigUtil;
import io.vertx.spi.cluster.hazelcast.HazelcastClusterManager;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The monitored application: a clustered Vert.x member on loopback whose HTTP paths each use one
 * traced feature. Arguments: the HTTP port and the Hazelcast port. The Hazelcast members it joins
 * are the setting example.members (default 127.0.0.1:5701,127.0.0.1:5702).
 */
public class MonitoredApp extends AbstractVerticle {

  /**
   * Kept in static fields because java.util.logging holds loggers only weakly, so a level set on
   * an unreferenced logger can be lost when it is garbage collected.
   */
  private static final Logger HAZELCAST_LOG = Logger.getLogger("com.hazelcast");
  private static final Logger C3P0_LOG = Logger.getLogger("com.mchange");

  private final int httpPort;
  private final HazelcastClusterManager cluster;
  private final String mongoUrl;
  /**
   * Assigned in start and null before it; handle reads them, which works because the server only
   * listens once start has set them all.
   */
  private JDBCClient jdbc;
  private MongoClient mongo;
  private HttpClient client;
  private ITopic<String> topic;

  MonitoredApp(int httpPort, HazelcastClusterManager cluster, String mongoUrl) {
    this.httpPort = httpPort;
    this.cluster = cluster;
    this.mongoUrl = mongoUrl;
  }

  public static void main(String[] args) {
    // Both ports are required; a wrong count exits with status 2 before any cluster or server
    // starts.
    if (args.length != 2) {
      System.err.println("usage: <http-port> <hazelcast-port>");
      System.exit(2);
    }
    // Warnings only, so member-join chatter and connection-pool startup messages don't bury the
    // app's own printed lines.
    HAZELCAST_LOG.setLevel(Level.WARNING);
    C3P0_LOG.setLevel(Level.WARNING);
    // Starts from the cluster config Vert.x loads by default, then overrides its network settings
    // below.
    Config hz = ConfigUtil.loadConfig();
    // Auto-increment is off, so a taken port fails startup instead of moving the member to an
    // address that is missing from the other members' lists.
    NetworkConfig net = hz.getNetworkConfig().setPort(Integer.parseInt(args[1])).setPortAutoIncrement(false);
    net.getInterfaces().setEnabled(true).addInterface("127.0.0.1");
    JoinConfig join = net.getJoin();
    // Multicast and AWS discovery are off, so members come only from the TCP/IP list below.
    join.getMulticastConfig().setEnabled(false);
    join.getAwsConfig().setEnabled(false);
    join.getTcpIpConfig().setEnabled(true)
        .setMembers(Arrays.asList(System.getProperty("example.members", "127.0.0.1:5701,127.0.0.1:5702").split(",")));
    hz.setProperty("hazelcast.local.localAddress", "127.0.0.1");
    hz.setProperty("hazelcast.phone.home.enabled", "false");
    HazelcastClusterManager cluster = new HazelcastClusterManager(hz);

    // Port 0 lets the OS pick a free port; the real port is read back after bind to build the URL.
    MongoServer mongoServer = new MongoServer(new MemoryBackend());
    mongoServer.bind("127.0.0.1", 0);
    String mongoUrl = "mongodb://127.0.0.1:" + mongoServer.getLocalAddress().getPort();

    VertxOptions options = new VertxOptions().setClusterManager(cluster);
    // Event bus traffic between cluster members also stays on loopback.
    options.getEventBusOptions().setHost("127.0.0.1");
    Vertx.clusteredVertx(options, ar -> {
      if (ar.failed()) {
        ar.cause().printStackTrace();
        System.exit(1);
      }
      // A failed cluster join or deployment prints the cause and exits with status 1.
      ar.result().deployVerticle(new MonitoredApp(Integer.parseInt(args[0]), cluster, mongoUrl), done -> {
        if (done.failed()) {
          done.cause().printStackTrace();
          System.exit(1);
        }
      });
    });
  }

  @Override
  public void start(Promise<Void> started) {
    // DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive while no connection is open, so the
    // table survives between pooled connections.
    jdbc = JDBCClient.createShared(vertx, new JsonObject()
        .put("url", "jdbc:h2:mem:example;DB_CLOSE_DELAY=-1").put("driver_class", "org.h2.Driver"));
    mongo = MongoClient.createShared(vertx, new JsonObject().put("connection_string", mongoUrl).put("db_name", "example"));
    client = vertx.createHttpClient();
    // The listener prints every message on the topic with the address of the member that published
    // it, including messages that this member publishes through /publish.
    topic = cluster.getHazelcastInstance().getTopic("example-topic");
    topic.addMessageListener(m -> System.out.println("example-topic received '" + m.getMessageObject() + "' from "
        + m.getPublishingMember().getAddress()));
    // The echo consumer that /bus requests; it replies with the body prefixed by "echo: ".
    vertx.eventBus().<String>consumer("example.echo", m -> m.reply("echo: " + m.body()));

    // CREATE ... IF NOT EXISTS and MERGE on id make seeding repeatable, so a second start doesn't
    // fail on a duplicate key. Any failure fails the start promise, which main turns into exit 1.
    jdbc.update("CREATE TABLE IF NOT EXISTS items(id INT PRIMARY KEY, name VARCHAR(40))", table -> {
      if (table.failed()) {
        started.fail(table.cause());
        return;
      }
      jdbc.updateWithParams("MERGE INTO items KEY(id) VALUES (?, ?)", new JsonArray().add(1).add("first item"), row -> {
        if (row.failed()) {
          started.fail(row.cause());
          return;
        }
        // Listening is the last step, so no request can reach /sql before row 1 exists.
        vertx.createHttpServer().requestHandler(this::handle).listen(httpPort, "127.0.0.1", listening -> {
          if (listening.succeeded()) {
            System.out.println("example: HTTP on 127.0.0.1:" + httpPort + ", Hazelcast member " + cluster.getNodeID());
            started.complete();
          } else {
            started.fail(listening.cause());
          }
        });
      });
    });
  }

  private void handle(HttpServerRequest req) {
    // Dispatch uses the path only; the query string matters only to the branches that read a
    // parameter.
    switch (req.path()) {
      case "/hello":
        req.response().end("hello\n");
        break;
      case "/call":
        int port = req.getParam("port") == null ? httpPort : Integer.parseInt(req.getParam("port"));
        // Answered in a task of its own: the call step ends once the client response's handlers
        // have run, and it should be ended before this request's transaction is.
        client.get(port, "127.0.0.1", "/hello", resp -> resp.bodyHandler(body -> context.runOnContext(v ->
            req.response().end("called 127.0.0.1:" + port + "/hello: " + resp.statusCode() + " " + body))))
            .exceptionHandler(e -> fail(req, e)).end();
        break;
      case "/bus":
        // Local-only delivery reaches only this node's echo consumer, even though other members
        // register the same address; a failed or timed-out reply becomes a 500.
        vertx.eventBus().<String>request("example.echo", "ping", new DeliveryOptions().setLocalOnly(true), reply -> {
          if (reply.succeeded()) {
            req.response().end(reply.result().body() + "\n");
          } else {
            fail(req, reply.cause());
          }
        });
        break;
      case "/blocking":
        // The blocking code runs on a worker thread, so the reply names that worker thread; the
        // result handler runs back on the event loop.
        vertx.<String>executeBlocking(p -> p.complete("ran on " + Thread.currentThread().getName()),
            ar -> req.response().end(ar.result() + "\n"));
        break;
      case "/future":
        Promise<String> promise = Promise.promise();
        // The response ends only when the 50 ms timer completes the promise.
        vertx.setTimer(50, t -> promise.complete("completed by a timer"));
        promise.future().onComplete(ar -> req.response().end(ar.result() + "\n"));
        break;
      case "/sql":
        // The id is bound as a parameter. querySingle yields the row as a JSON array, so /sql
        // gives item 1: ["first item"], and an id with no row gives null.
        String id = req.getParam("q") == null ? "1" : req.getParam("q");
        jdbc.getConnection(conn -> {
          if (conn.failed()) {
            fail(req, conn.cause());
            return;
          }
          conn.result().querySingleWithParams("SELECT name FROM items WHERE id = ?", new JsonArray().add(id), ar -> {
            // The connection goes back to the pool before the response is written, on success and
            // on failure alike.
            conn.result().close();
            if (ar.succeeded()) {
              req.response().end("item " + id + ": " + ar.result() + "\n");
            } else {
              fail(req, ar.cause());
            }
          });
        });
        break;
      case "/mongo":
        // Each call inserts one document stamped with the current time and then counts them all,
        // so the reported count grows by one per request.
        mongo.insert("things", new JsonObject().put("at", System.currentTimeMillis()), inserted -> {
          if (inserted.failed()) {
            fail(req, inserted.cause());
            return;
          }
          mongo.find("things", new JsonObject(), found -> {
            if (found.succeeded()) {
              req.response().end("inserted " + inserted.result() + ", " + found.result().size() + " things stored\n");
            } else {
              fail(req, found.cause());
            }
          });
        });
        break;
      case "/publish":
        String msg = req.getParam("msg") == null ? "hi" : req.getParam("msg");
        // The response doesn't wait for the topic's listeners; it confirms only that the publish
        // call returned.
        topic.publish(msg);
        req.response().end("published '" + msg + "' on example-topic\n");
        break;
      default:
        // Any other path gets a 404 whose body lists the supported paths and their parameters.
        req.response().setStatusCode(404).end("paths: /hello /call?port= /bus /blocking /future /sql?q= /mongo /publish?msg=\n");
    }
  }

  /**
   * The body carries the cause's toString, i.e. its class name and message.
   */
  private static void fail(HttpServerRequest req, Throwable cause) {
    req.response().setStatusCode(500).end("failed: " + cause + "\n");
  }
}
