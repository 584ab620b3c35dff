// Stand-in for the metrics server: prints each report posted to localhost:PORT, answers 200.
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;

public class MetricsServer {
  public static void main(String[] args) throws Exception {
    int port = Integer.parseInt(args[0]);
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    server.createContext("/", exchange -> {
      System.out.println(new String(exchange.getRequestBody().readAllBytes()));
      exchange.sendResponseHeaders(200, -1);
      exchange.close();
    });
    server.start();
  }
}
