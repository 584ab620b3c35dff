package common.metrics.micrometer.registry;

import java.time.Duration;

/**
 * Records a counter and a timer, looked up anew each time, over a few steps.
 */
public class MetricsExample {
  public static void main(String[] args) throws InterruptedException {
    MetricsMeterRegistry registry = new MetricsMeterRegistry(new MetricsMeterRegistryConfig());
    for (int i = 0; i < 12; i++) {
      registry.counter("example.orders").increment();
      registry.timer("example.latency").record(Duration.ofMillis(10 + i));
      Thread.sleep(500);
    }
    registry.close();
  }
}
