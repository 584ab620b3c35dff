/*
 * Builds typed settings on one string lookup, get(key): the step settings, the app id, the server
 * switch and integers with defaults.
 */
package common.metrics.micrometer.registry;

import io.micrometer.core.instrument.step.StepRegistryConfig;

/**
 * The registry's settings; a caller need only implement get(key).
 */
public interface IMetricsMeterRegistryConfig extends StepRegistryConfig {
  @Override
  default String prefix() {
    return "metrics";
  }

  default String getAppId() {
    return get("metrics.appId");
  }

  default boolean enableToServer() {
    return getBoolean("metrics.server.enable");
  }

  default boolean getBoolean(String key) {
    // Only the exact text "true" enables; a missing key gives false.
    return "true".equals(get(key));
  }

  default int getInt(String key, int defaultValue) {
    String value = get(key);
    return value == null ? defaultValue : Integer.parseInt(value);
  }
}
