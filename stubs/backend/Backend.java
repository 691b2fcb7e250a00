/*
 * Stand-in for the app's backend, run on its own: java stubs/backend/Backend.java PORT TOKEN
 * Listens on 127.0.0.1 and takes the uploads that the app's location service sends.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Backend {
  private static final String NUMBER = "\\s*:\\s*(-?\\d+(?:\\.\\d+)?(?:[eE][-+]?\\d+)?)\\s*[,}]";

  public static void main(String[] args) throws IOException {
    String token = args[1];
    HttpServer server = HttpServer.create(
        new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
    server.createContext("/", exchange -> answer(exchange, handle(exchange, token)));
    server.start();
    System.out.println("backend listening on 127.0.0.1:" + args[0]);
  }

  private static int handle(HttpExchange exchange, String token) throws IOException {
    if (!exchange.getRequestMethod().equals("POST")
        || !exchange.getRequestURI().getPath().equals("/api/drivers/me/location")) {
      return 404;
    }
    if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
      System.out.println("401: wrong or missing token");
      return 401;
    }
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
    Matcher lat = Pattern.compile("\"lat\"" + NUMBER).matcher(body);
    Matcher lng = Pattern.compile("\"lng\"" + NUMBER).matcher(body);
    if (!body.startsWith("{") || !body.endsWith("}") || !lat.find() || !lng.find()) {
      System.out.println("400: " + body);
      return 400;
    }
    System.out.println("fix accepted: " + body.substring(1, body.length() - 1)
        + " X-App-Version=" + exchange.getRequestHeaders().getFirst("X-App-Version"));
    return 200;
  }

  private static void answer(HttpExchange exchange, int code) throws IOException {
    exchange.sendResponseHeaders(code, -1);
    exchange.close();
  }
}
