/*
 * Lets configuration switch off single meters by name when they are registered; every other meter
 * gets NEUTRAL, leaving the decision to other filters.
 */
package common.metrics.micrometer.registry;

import io.micrometer.core.instrument.Meter;
import io.micrometer.core.instrument.config.MeterFilter;
import io.micrometer.core.instrument.config.MeterFilterReply;

/**
 * Denies a meter named N when the config sets N.enable to false.
 */
public class MetricsMeterFilter implements MeterFilter {
  private IMetricsMeterRegistryConfig config;

  public MetricsMeterFilter(IMetricsMeterRegistryConfig config) {
    this.config = config;
  }

  @Override
  public MeterFilterReply accept(Meter.Id id) {
    // Only the exact text "false" denies; a missing key keeps the meter.
    return "false".equals(config.get(id.getName() + ".enable"))
        ? MeterFilterReply.DENY : MeterFilterReply.NEUTRAL;
  }
}
