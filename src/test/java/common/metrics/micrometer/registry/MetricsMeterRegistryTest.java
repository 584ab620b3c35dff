/*
 * Exercises the registry through a map-backed config and a mock clock: each test builds a registry
 * from key/value pairs, moves the clock a minute to reach a publish step and reads the log
 * captured from standard error. Tests cover a disabled registry, log order and clearing, system
 * binders, server delivery with a failing second send, per-meter switches and config precedence;
 * system properties set in a test are cleared at its end.
 */
package common.metrics.micrometer.registry;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import common.base.tools.sys.SystemTools;
import io.micrometer.core.instrument.MockClock;
import java.io.*;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.*;
import java.util.stream.Collectors;
import org.junit.Test;

public class MetricsMeterRegistryTest {
  private MockClock clock = new MockClock();

  private MetricsMeterRegistry registry(String... settings) {
    // The map starts with metrics.appId=demo, which the asserted tag text expects; later pairs may
    // replace it.
    Map<String, String> map = new HashMap<>(Map.of("metrics.appId", "demo"));
    // Settings alternate key then value; an odd count throws ArrayIndexOutOfBoundsException.
    for (int i = 0; i < settings.length; i += 2) {
      map.put(settings[i], settings[i + 1]);
    }
    // map::get implements get(key); unset keys return null, so boolean switches read false.
    return new MetricsMeterRegistry(map::get, clock);
  }

  // Publishes a step later and returns what was logged.
  private String publishStep(MetricsMeterRegistry registry) {
    // A minute moves the mock clock past the default one-minute step, so what was counted becomes
    // publishable.
    clock.add(Duration.ofMinutes(1));
    PrintStream err = System.err;
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    // The log goes to standard error, so it is redirected for the publish and restored in finally
    // even if publish throws.
    System.setErr(new PrintStream(log, true));
    try {
      registry.publish();
    } finally {
      System.setErr(err);
    }
    return log.toString();
  }

  @Test
  public void disabledRegistryTagsLogsAndSendsNothing() {
    MetricsMeterRegistry off = registry("metrics.enabled", "false",
        "metrics.server.enable", "true", "metrics.server.url", "http://localhost:1/");
    // With metrics.enabled false the counter carries no appId or host tag.
    assertEquals(List.of(), off.counter("orders").getId().getTags());
    // No entry names the MetricsMeterFormat logger, so nothing was logged.
    assertFalse(publishStep(off).contains("MetricsMeterFormat"));
  }

  @Test
  public void publishLogsApplicationThenSystemMetersAndClears() {
    // At step -1, the log must still hold a _system_ entry after the application meters.
    System.setProperty("metrics.system.report.step", "-1");
    for (boolean pretty : new boolean[] {true, false}) {
      MetricsMeterRegistry registry = registry("pretty.print", "" + pretty);
      registry.counter("orders").increment(3);
      registry.counter("refunds").increment();
      String log = publishStep(registry);
      // Splitting on the logger prefix counts entries: two means the application and system meters
      // each logged once, in either mode.
      assertEquals(2, log.split("MetricsMeterFormat - ").length - 1);
      String host = SystemTools.getHostname();
      assertTrue(log.contains("orders{appId=demo,host=" + host + "} count=3.0"));
      assertEquals(pretty, log.contains("\norders{"));
      assertEquals(pretty, log.contains("\nrefunds{"));
      assertTrue(log.indexOf("refunds{") < log.indexOf("_system_="));
      // Publishing leaves the registry empty.
      assertEquals(List.of(), registry.getMeters());
    }
    System.clearProperty("metrics.system.report.step");
  }

  @Test
  public void systemMetricsBindsSwitchedOnBindersOncePerReportStep() throws Exception {
    // Switching jvm.thread off keeps it out of the tag set asserted below.
    System.setProperty("jvm.thread.enable", "false");
    SystemMetrics systemMetrics = new SystemMetrics();
    // A second binder under the existing jvm.gc name still shows jvm.gc once in the set.
    systemMetrics.addBind("jvm.gc", meters -> meters.counter("second.gc"));
    MetricsMeterRegistry registry = registry();
    systemMetrics.publish(registry);
    assertEquals(Set.of("jvm.memory", "jvm.gc", "cpu.load"), registry.getMeters().stream()
        .map(meter -> meter.getId().getTag("_system_")).collect(Collectors.toSet()));
    registry.clear();
    // A second publish within the same step binds nothing again.
    systemMetrics.publish(registry);
    assertEquals(List.of(), registry.getMeters());
    System.setProperty("metrics.system.report.step", "-1");
    systemMetrics.publish(registry);
    // After the step is set to -1, an explicit GC should record one jvm.gc.pause with cause
    // System.gc(); the sleep gives its notification time to arrive.
    System.gc();
    Thread.sleep(500);
    clock.add(Duration.ofMinutes(1));
    assertEquals(1, registry.get("jvm.gc.pause").tag("cause", "System.gc()").timer().count());
    System.clearProperty("metrics.system.report.step");
    System.clearProperty("jvm.thread.enable");
  }

  @Test
  public void reportReachesServerAndFailedSendStillClears() throws IOException {
    // The handler runs on the server's thread, not the test's.
    List<String> received = new Vector<>();
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    server.createContext("/", exchange -> {
      received.add(new String(exchange.getRequestBody().readAllBytes()));
      // The first post gets 200, later ones 500, so the second publish fails.
      exchange.sendResponseHeaders(received.size() == 1 ? 200 : 500, -1);
      exchange.close();
    });
    server.start();
    MetricsMeterRegistry registry = registry("metrics.server.enable", "true",
        "metrics.server.url", "http://localhost:" + server.getAddress().getPort() + "/");
    registry.counter("orders").increment();
    publishStep(registry);
    assertTrue(received.get(0).contains("orders{appId=demo,host="));
    // A fresh registration gives the second publish a meter to send.
    registry.counter("orders");
    assertThrows(UncheckedIOException.class, () -> publishStep(registry));
    // The failed send still leaves the registry empty.
    assertEquals(List.of(), registry.getMeters());
    server.stop(0);
  }

  @Test
  public void switchedOffMeterIsNeverRegistered() {
    MetricsMeterRegistry registry = registry("orders.enable", "false");
    registry.counter("orders");
    registry.counter("refunds");
    // Only refunds registers; the filter denies orders.
    assertEquals(1, registry.getMeters().size());
  }

  @Test
  public void configReadsPropertiesFileAndSystemPropertyWins() {
    MetricsMeterRegistryConfig config = new MetricsMeterRegistryConfig();
    // Expects metrics.properties on the test classpath to set metrics.appId to app.
    assertEquals("app", config.getAppId());
    System.setProperty("metrics.appId", "other");
    assertEquals("other", config.getAppId());
    System.clearProperty("metrics.appId");
  }
}
