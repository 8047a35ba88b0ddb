/*
 * Holds the switches and the timeout for the Vert.x weaving plugin as public static fields that
 * other code reads directly. A static initializer fills them once from Configure through config().
 * It then hands ConfObserver a callback that reruns config(), so the values can change after the
 * class has loaded.
 */
package valvadex.vertx3_9;

import valvadex.agent.Configure;
import valvadex.lang.conf.ConfObserver;

public class WeaveConf {
    /**
     * This title is the key under which the reload callback is registered with ConfObserver.
     */
    public static String weaving_plugin_title = "weaving@vertx-starlight-3.9.0";

    /**
     * These initializers run before the static block, which follows them in text order, so
     * config() overwrites them during class initialization; each equals the default that config()
     * passes for that key.
     */
    public static boolean trace_vertx_message_step_enabled = false;
    public static boolean trace_vertx_event_bus_internal_enabled = false;
    public static boolean trace_vertx_event_bus_message_enabled = false;
    public static boolean trace_vertx_event_bus_generated_message_enabled = false;

    public static boolean trace_vertx_redis_client_param_enabled = false;
    /**
     * The Redis handler flag and both Hazelcast step flags default to true; every other flag
     * defaults to false.
     */
    public static boolean trace_vertx_redis_handler_enabled = true;

    public static boolean trace_vertx_ws_enabled = false;

    public static boolean _set_vertx_event_bus_message_header_enabled = false;
    public static boolean trace_vertx_web_event_bus_enabled = false;

    public static boolean trace_vertx_hazelcast_step_method_enabled = true;
    public static boolean trace_vertx_hazelcast_step_message_enabled = true;
    public static boolean trace_vertx_hazelcast_payload_enabled = false;
    public static boolean debug_vertx_hazelcast_enabled = false;

    /**
     * The only numeric setting, read with getLong; its default is 15000 both here and in config().
     */
    public static long trace_vertx_timeout = 15000L;

    static {
        // Reading once here means the fields reflect the configuration from the first use of the
        // class, before any callback has run.
        config();
        ConfObserver.add(weaving_plugin_title, new Runnable() {
            public void run() {
                config();
            }
        });
    }

    /**
     * Each field is read under a key spelled exactly like the field name, with the same default as
     * its initializer.
     */
    protected static void config() {
        Configure conf = Configure.getInstance();
        trace_vertx_message_step_enabled = conf.getBoolean("trace_vertx_message_step_enabled", false);
        trace_vertx_event_bus_internal_enabled = conf.getBoolean("trace_vertx_event_bus_internal_enabled", false);
        trace_vertx_event_bus_message_enabled = conf.getBoolean("trace_vertx_event_bus_message_enabled", false);
        trace_vertx_event_bus_generated_message_enabled = conf.getBoolean("trace_vertx_event_bus_generated_message_enabled", false);

        trace_vertx_redis_client_param_enabled = conf.getBoolean("trace_vertx_redis_client_param_enabled",false);
        trace_vertx_redis_handler_enabled = conf.getBoolean("trace_vertx_redis_handler_enabled",true);

        trace_vertx_ws_enabled = conf.getBoolean("trace_vertx_ws_enabled", false);

        _set_vertx_event_bus_message_header_enabled = conf.getBoolean("_set_vertx_event_bus_message_header_enabled", false);
        trace_vertx_web_event_bus_enabled = conf.getBoolean("trace_vertx_web_event_bus_enabled", false);

        trace_vertx_hazelcast_step_method_enabled = conf.getBoolean("trace_vertx_hazelcast_step_method_enabled", true);
        trace_vertx_hazelcast_step_message_enabled= conf.getBoolean("trace_vertx_hazelcast_step_message_enabled", true);
        trace_vertx_hazelcast_payload_enabled = conf.getBoolean("trace_vertx_hazelcast_payload_enabled", false);
        debug_vertx_hazelcast_enabled = conf.getBoolean("debug_vertx_hazelcast_enabled", false);

        trace_vertx_timeout = conf.getLong("trace_vertx_timeout", 15000L);
    }
}
