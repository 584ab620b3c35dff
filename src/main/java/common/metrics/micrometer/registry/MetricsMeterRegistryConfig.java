/*
 * Loads metrics.properties from the classpath once, at construction, then answers each get by
 * checking system properties first at call time, so a system property set later still takes
 * effect.
 */
package common.metrics.micrometer.registry;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Reads metrics.properties from the classpath; a system property of the same key wins.
 */
public class MetricsMeterRegistryConfig implements IMetricsMeterRegistryConfig {
  private Properties properties = new Properties();

  public MetricsMeterRegistryConfig() {
    try (InputStream in = getClass().getResourceAsStream("/metrics.properties")) {
      properties.load(in);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  @Override
  public String get(String key) {
    return System.getProperty(key, properties.getProperty(key));
  }
}
