/*
 * Renders each meter as one text line, used for the log and for the report body.
 */
package common.metrics.micrometer.registry;

import io.micrometer.core.instrument.Meter;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetricsMeterFormat {
  private static Logger logger = LoggerFactory.getLogger(MetricsMeterFormat.class);

  /**
   * Logs the group as one entry, pretty with each meter on a line of its own.
   */
  public static void formatMeters(List<Meter> meters, boolean pretty) {
    if (!meters.isEmpty()) {
      logger.info(meters.stream().map(MetricsMeterFormat::format)
          .collect(Collectors.joining(pretty ? "\n" : "; ", pretty ? "\n" : "", "")));
    }
  }

  /**
   * A meter as name{tag=value,...} statistic=value ...
   */
  static String format(Meter meter) {
    // A counter orders tagged appId=demo that counted 3 renders as orders{appId=demo} count=3.0; a
    // meter without tags gets {}.
    return meter.getId().getName() + meter.getId().getTags().stream()
        .map(tag -> tag.getKey() + "=" + tag.getValue())
        .collect(Collectors.joining(",", "{", "}"))
        + StreamSupport.stream(meter.measure().spliterator(), false)
        .map(m -> " " + m.getStatistic().getTagValueRepresentation() + "=" + m.getValue())
        .collect(Collectors.joining());
  }
}
