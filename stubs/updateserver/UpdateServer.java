/*
 * Stand-in for the app's update server (UpdateVersion.HOST), which can't be had here. Given an APK file with its
 * version and title, it answers GET /api/App/CheckAndroidVersion with the JSON that VersionBean reads, naming the
 * file's url, and serves the file's bytes there. The app reaches it as its HTTP proxy (http.proxyHost=127.0.0.1,
 * http.proxyPort=<port>), so the host names in the code stay as they are.
 * Run: java stubs/updateserver/UpdateServer.java <apk> <version> <title> [port, default 8080]
 */
package updateserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class UpdateServer {

    public static HttpServer start(File apk, String version, String title, int port) throws IOException {
        String url = "/download/" + apk.getName();
        String json = "{\"androidVersion\":{\"version\":" + quote(version) + ",\"title\":" + quote(title)
                + ",\"url\":" + quote(url) + "}}";
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.equals("/api/App/CheckAndroidVersion") ? json.getBytes(StandardCharsets.UTF_8)
                    : path.equals(url) ? Files.readAllBytes(apk.toPath()) : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        server.start();
        return server;
    }

    private static String quote(String text) {
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(new File(args[0]), args[1], args[2], args.length > 3 ? Integer.parseInt(args[3]) : 8080);
        System.out.println("Update server on 127.0.0.1:" + server.getAddress().getPort() + ", version " + args[1]);
    }
}
