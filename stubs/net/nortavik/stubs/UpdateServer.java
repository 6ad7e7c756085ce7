/*
 * Stand-in for the update server (https://mobile-updates.example) and the messenger's API origin
 * (https://messenger.example), whose /api paths give caller avatars. It answers a GET with the file
 * at that path in a folder (/api/mobile/latest is a file too; the query is ignored), 404 otherwise.
 * The app keeps its URLs: the JVM reaches this server through settings alone (pom.xml's hostArgs:
 * a hosts file mapping both names to this machine, the server's key in javax.net.ssl.keyStore and
 * its certificate in the trust store).
 */
package net.nortavik.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.net.ssl.SSLContext;

public final class UpdateServer {
  private static HttpsServer server;
  private static volatile Path folder;

  private UpdateServer() {
  }

  /** Serves this folder from now on, starting the server on port 443 if it is down. */
  public static synchronized void serve(Path root) throws Exception {
    folder = root;
    if (server != null) return;
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
    server.createContext("/", UpdateServer::answer);
    server.start();
  }

  /** The server goes down: connections are refused until the next serve. */
  public static synchronized void stop() {
    if (server == null) return;
    server.stop(0);
    server = null;
  }

  private static void answer(HttpExchange exchange) throws IOException {
    try (exchange) {
      Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
      if (!"GET".equals(exchange.getRequestMethod()) || !file.startsWith(folder) || !Files.isRegularFile(file)) {
        exchange.sendResponseHeaders(404, -1);
        return;
      }
      exchange.sendResponseHeaders(200, Files.size(file));
      try (OutputStream body = exchange.getResponseBody()) {
        Files.copy(file, body);
      }
    }
  }
}
