/*
 * Points the agent configuration at a temporary file, checks the options read from it, then
 * rewrites the file and waits for the new values.
 */
package valvadex.vertx3_9;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Test;

/** The options are read from the agent configuration at load and again when it changes. */
public class WeaveConfTest {

  @Test
  public void optionsAreReadAtLoadAndAgainWhenTheFileChanges() throws Exception {
    File conf = File.createTempFile("valvadex", ".conf");
    conf.deleteOnExit();
    Files.write(conf.toPath(), "trace_vertx_timeout=1234\ntrace_vertx_event_bus_message_enabled=true\n".getBytes(StandardCharsets.UTF_8));
    // Must be set before the configuration is first loaded in this JVM, since its path is read
    // only once.
    System.setProperty("valvadex.config", conf.getPath());

    assertEquals(1234L, WeaveConf.trace_vertx_timeout);
    assertTrue(WeaveConf.trace_vertx_event_bus_message_enabled);

    Files.write(conf.toPath(), "trace_vertx_timeout=50\n".getBytes(StandardCharsets.UTF_8));
    // Polls up to 150 times at 100 ms, about 15 s, because the file is checked every 5 s; the
    // length dropping from 68 to 23 bytes changes the compared stamp even if the modification time
    // does not.
    for (int i = 0; i < 150 && WeaveConf.trace_vertx_timeout != 50L; i++) {
      Thread.sleep(100);
    }
    assertEquals(50L, WeaveConf.trace_vertx_timeout);
    // The key is gone from the file, so the default false applies.
    assertFalse(WeaveConf.trace_vertx_event_bus_message_enabled);
  }
}
