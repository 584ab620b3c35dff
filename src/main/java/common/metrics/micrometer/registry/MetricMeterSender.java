/*
 * Sends one report per call: each meter becomes one text line, the lines go to the configured URL,
 * and any I/O failure or non-2xx status surfaces as an UncheckedIOException.
 */
package common.metrics.micrometer.registry;

import io.micrometer.core.instrument.Meter;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

public class MetricMeterSender {
  private IMetricsMeterRegistryConfig config;

  public MetricMeterSender(IMetricsMeterRegistryConfig config) {
    this.config = config;
  }

  /**
   * Posts the meters, one a line, to metrics.server.url; throws unless the answer is 2xx.
   */
  public void sendReport(List<Meter> meters) {
    String body = meters.stream().map(MetricsMeterFormat::format)
        .collect(Collectors.joining("\n"));
    try {
      URL url = new URL(config.get("metrics.server.url"));
      HttpURLConnection connection = (HttpURLConnection) url.openConnection();
      connection.setDoOutput(true);
      // Writing a body with doOutput set makes HttpURLConnection send a POST.
      connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
      int status = connection.getResponseCode();
      // Integer division keeps the hundreds digit, so 204 passes while 302 or 500 fail.
      if (status / 100 != 2) {
        throw new IOException(url + " answered " + status);
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
