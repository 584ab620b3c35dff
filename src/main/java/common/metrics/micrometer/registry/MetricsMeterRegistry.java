/*
 * A step-based Micrometer registry that, on every step, formats its meters to output and can also
 * send them to a server, then removes every meter. The constructor installs the meter filter and,
 * when enabled, the host and appId common tags, and only then starts the publishing thread and
 * joins the global Metrics registry. Each publish first lets the shared SystemMetrics instance
 * rebind its JVM and CPU binders, so those meters appear only in the step in which that rebind
 * happened.
 */
package common.metrics.micrometer.registry;

import com.google.common.base.Strings;

import common.base.tools.sys.SystemTools;

import io.micrometer.core.instrument.Clock;
import io.micrometer.core.instrument.Meter;
import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Tags;
import io.micrometer.core.instrument.binder.jvm.JvmGcMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmMemoryMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmThreadMetrics;
import io.micrometer.core.instrument.binder.system.ProcessorMetrics;
import io.micrometer.core.instrument.step.StepMeterRegistry;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public class MetricsMeterRegistry extends StepMeterRegistry {
  private IMetricsMeterRegistryConfig config;
  private MetricMeterSender meterSender;

  public MetricsMeterRegistry(IMetricsMeterRegistryConfig config, Clock clock) {
    super(config, clock);
    this.config = config;
    // The filter is added before start() and before the registry joins the global composite, so
    // every meter registered here later passes through it.
    config().meterFilter(new MetricsMeterFilter(config));
    meterSender = new MetricMeterSender(config);

    if (this.config.enabled()) {
      config().commonTags("host", SystemTools.getHostname(), "appId", config.getAppId());
    }

    start(Executors.defaultThreadFactory());
    Metrics.addRegistry(this);
  }

  // 设定Jvm统计指标
  private void bindJvmMeter(IMetricsMeterRegistryConfig config) {
    // These binders tag with "system", not "_system_", so isSystemMetric treats their meters as
    // application meters.
    if (config.getBoolean("jvm.memory.enable")) {
      new JvmMemoryMetrics(Tags.of("system", "memory")).bindTo(this);
    }

    if (config.getBoolean("jvm.gc.enable")) {
      new JvmGcMetrics(Tags.of("system", "GC")).bindTo(this);
    }

    if (config.getBoolean("jvm.thread.enable")) {
      new JvmThreadMetrics(Tags.of("system", "thread")).bindTo(this);
    }

    if (config.getBoolean("processor.enable")) {
      new ProcessorMetrics(Tags.of("system", "cpu")).bindTo(this);
    }
  }

  public MetricsMeterRegistry(IMetricsMeterRegistryConfig config) {
    this(config, Clock.SYSTEM);
  }

  protected void publish() {
    try {
      SystemMetrics.getInstance().publish(this);
      if (config.enabled()) {
        boolean pretty = config.getBoolean("pretty.print");
        // Application meters are formatted before system meters, so the two groups come out as
        // separate blocks, and both calls use the same pretty.print flag.
        MetricsMeterFormat.formatMeters(
            this.getMeters().stream()
                .filter(this::nonSystemMetric)
                .collect(Collectors.toList()),
            pretty
        );
        MetricsMeterFormat.formatMeters(
            this.getMeters().stream()
                .filter(this::isSystemMetric)
                .collect(Collectors.toList()),
            pretty);

        if (config.enableToServer()) {
          // The full meter list, system meters included, is sent without the split used above.
          meterSender.sendReport(this.getMeters());
        }
      }
    } finally {
      // Runs even if formatting or sending throws, so each step removes every meter, and a meter
      // must be registered again to appear in the next report.
      clear();
    }
  }

  @Override
  protected TimeUnit getBaseTimeUnit() {
    // Timer and distribution values read from this registry are scaled to milliseconds.
    return TimeUnit.MILLISECONDS;
  }

  private boolean isSystemMetric(Meter meter) {
    // A meter counts as system only when its _system_ tag is present and non-empty, so an empty
    // tag value falls back to non-system.
    String value = meter.getId().getTag("_system_");
    return !Strings.isNullOrEmpty(value);
  }

  private boolean nonSystemMetric(Meter meter) {
    return !isSystemMetric(meter);
  }
}
