// Stand-in for the app's API server (server/Transport.kt), which cannot be reached here. It serves
// GET /api/servers?isPremium=0|1 and GET /api/client_country from servers.json, and it stands in
// for the VPN servers of that file: it accepts TCP connections on each record's addresses and port.
// Start: mvn -q test-compile exec:java@api-stand-in -Dapi.port=PORT (see README).
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ApiServer {
  public static final Path DATA_FILE = Paths.get("stubs", "api", "servers.json");

  private final HttpServer http;
  private final List<ServerSocket> vpnServers = new ArrayList<>();

  public static void main(String[] args) throws IOException {
    ApiServer server = new ApiServer(Integer.parseInt(args[0]), DATA_FILE);
    System.out.println("API stand-in: " + server.url());
  }

  public ApiServer(int port, Path dataFile) throws IOException {
    JsonObject data;
    try (Reader reader = Files.newBufferedReader(dataFile)) {
      data = new JsonParser().parse(reader).getAsJsonObject();
    }
    JsonArray servers = data.getAsJsonArray("servers");
    JsonObject clientCountries = data.getAsJsonObject("client_countries");
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    http.createContext("/api/servers", exchange -> {
      boolean premium = "isPremium=1".equals(exchange.getRequestURI().getQuery());
      JsonArray matching = new JsonArray();
      for (JsonElement server : servers) {
        if (server.getAsJsonObject().get("premium").getAsBoolean() == premium) {
          matching.add(server);
        }
      }
      JsonObject body = new JsonObject();
      body.add("servers", matching);
      respond(exchange, 200, "application/json", body.toString());
    });
    http.createContext("/api/client_country", exchange -> {
      String caller = exchange.getRemoteAddress().getAddress().getHostAddress();
      JsonElement country = clientCountries.get(caller);
      if (country == null) {
        respond(exchange, 404, "text/plain", "unknown address " + caller);
      } else {
        respond(exchange, 200, "text/plain", country.getAsString());
      }
    });
    http.start();
    Set<String> listening = new HashSet<>();
    for (JsonElement element : servers) {
      JsonObject server = element.getAsJsonObject();
      int serverPort = server.get("port").getAsInt();
      List<String> hosts = new ArrayList<>();
      hosts.add(server.get("ip").getAsString());
      server.getAsJsonArray("backup").forEach(backup -> hosts.add(backup.getAsString()));
      for (String host : hosts) {
        if (listening.add(host + ":" + serverPort)) {
          listen(new ServerSocket(serverPort, 50, InetAddress.getByName(host)));
        }
      }
    }
  }

  /** The base URL that the app's API_URL_PROPERTY setting takes. */
  public String url() {
    return "http://127.0.0.1:" + http.getAddress().getPort();
  }

  public void stop() throws IOException {
    http.stop(0);
    for (ServerSocket socket : vpnServers) {
      socket.close();
    }
  }

  private void listen(ServerSocket socket) {
    vpnServers.add(socket);
    Thread acceptor = new Thread(() -> {
      while (!socket.isClosed()) {
        // Each connection is closed as soon as it is accepted, with no byte read or written,
        // unlike a real VPN server, which would carry the tunnel's traffic.
        try (Socket client = socket.accept()) {
          // A connection is all the reachability check asks for.
        } catch (IOException closed) {
          return;
        }
      }
    });
    acceptor.setDaemon(true);
    acceptor.start();
  }

  private static void respond(HttpExchange exchange, int status, String type, String body)
      throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }
}
