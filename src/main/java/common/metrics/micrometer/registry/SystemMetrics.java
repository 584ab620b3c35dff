/*
 * Keeps one lazily created, process-wide set of named JVM memory, GC, thread and CPU binders, all
 * tagged _system_, and binds the enabled ones to a given registry at most once per configured
 * interval. Each binder is switched on by its name plus ".enable", so the "jvm.gc" binder reads
 * "jvm.gc.enable".
 */
package common.metrics.micrometer.registry;

import com.google.common.collect.Maps;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tags;
import io.micrometer.core.instrument.binder.MeterBinder;
import io.micrometer.core.instrument.binder.jvm.JvmGcMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmMemoryMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmThreadMetrics;
import io.micrometer.core.instrument.binder.system.ProcessorMetrics;

import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemMetrics {
  private static Logger logger = LoggerFactory.getLogger(SystemMetrics.class);

  private IMetricsMeterRegistryConfig config;
  private Map<String, MeterBinder> binderMap = Maps.newHashMap();
  private long systemLatestReport = 0L;

  public SystemMetrics() {
    this.config = new MetricsMeterRegistryConfig();

    this.addBind("jvm.memory",
        new JvmMemoryMetrics(Tags.of("_system_", "jvm.memory")));
    this.addBind("jvm.gc",
        new JvmGcMetrics(Tags.of("_system_", "jvm.gc")));
    this.addBind("jvm.thread",
        new JvmThreadMetrics(Tags.of("_system_", "jvm.thread")));
    this.addBind("processor",
        new ProcessorMetrics(Tags.of("_system_", "cpu.load")));
  }

  public void addBind(String key, MeterBinder binder) {
    if (!this.binderMap.containsKey(key)) {
      // A key that is already present keeps its first binder, and the later one is dropped with
      // only a log line.
      this.binderMap.putIfAbsent(key, binder);
      logger.info("Add Metrics bind:[{}]", key);
    } else {
      logger.info("Metrics bind already exists:[{}]", key);
    }
  }

  // 检查上次运行时间是否满足报告条件
  public boolean checkAndSetReportStep() {
    // The step is in seconds, default 300. With the last report at 1000 s, a call at 1300 s gives
    // a gap of 300, which is not above 300, so it returns false; a call at 1301 s returns true and
    // records 1301. The initial 0 lets the first call pass.
    int systemStep = config.getInt("metrics.system.report.step", 300);
    long current = System.currentTimeMillis() / 1000;
    if ((current - systemLatestReport) > systemStep) {
      systemLatestReport = current;
      return true;
    }
    return false;
  }

  public void publish(MeterRegistry registry) {
    if (!checkAndSetReportStep()) {
      return;
    }

    // The keys come from a HashMap, so the order in which binders are bound is not fixed.
    for (String key : binderMap.keySet()) {
      String configKey = String.format("%s.enable", key);
      if (this.config.getBoolean(configKey)) {
        MeterBinder binder = binderMap.get(key);
        if (Objects.nonNull(binder)) {
          // JvmGcMetrics registers GC notification listeners in bindTo; closing it first removes
          // the ones from the previous bind, so repeated publishes do not stack listeners.
          if (binder instanceof JvmGcMetrics gc) {
            gc.close();
          }
          binder.bindTo(registry);
        }
      }
    }
  }

  private static class SystemMetricsHolder {
    /**
     * The holder class delays construction, and with it config loading, until the first
     * getInstance call, and class initialization creates exactly one instance.
     */
    private static SystemMetrics INSTANCE = new SystemMetrics();
  }

  public static SystemMetrics getInstance() {
    return SystemMetricsHolder.INSTANCE;
  }

}
