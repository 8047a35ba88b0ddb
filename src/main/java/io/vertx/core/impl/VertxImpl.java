/*
 * Turns on Vert.x metrics with ValvadexMetricsFactory when a Vert.x instance is built, and stores
 * the metrics object that initialiseMetrics returns.
 */
package io.vertx.core.impl;

import io.vertx.core.VertxOptions;
import io.vertx.core.net.impl.transport.Transport;
import io.vertx.core.spi.metrics.VertxMetrics;

import valvadex.agent.Logger;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.vertx3_9.ValvadexMetricsFactory;

@Weaving
public class VertxImpl {

  private VertxMetrics metrics;

  /**
   * Static, so only the first instance constructed in this class's loader enables metrics; later
   * instances skip that step.
   */
  private static boolean isOpened = false;

  private VertxImpl(VertxOptions options, Transport transport) {
    try {
      if(isOpened == false){
        options.getMetricsOptions().setEnabled(true).setFactory(new ValvadexMetricsFactory());
        metrics = initialiseMetrics(options);
        isOpened = true;
      }
    } catch (Throwable t) {
      // A failure is printed and logged but not rethrown, so construction goes on.
      t.printStackTrace();
      Logger.println("vertx-starlight", t.getMessage());
    }
  }

  private VertxMetrics initialiseMetrics(VertxOptions options) {
    return (VertxMetrics) OriginMethod.call();
  }

}
