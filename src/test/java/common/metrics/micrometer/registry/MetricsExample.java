package common.metrics.micrometer.registry;

/**
 * Records a counter, looked up anew each time, over a few steps.
 */
public class MetricsExample {
  public static void main(String[] args) throws InterruptedException {
    MetricsMeterRegistry registry = new MetricsMeterRegistry(new MetricsMeterRegistryConfig());
    for (int i = 0; i < 12; i++) {
      registry.counter("example.orders").increment();
      Thread.sleep(500);
    }
    registry.close();
  }
}
