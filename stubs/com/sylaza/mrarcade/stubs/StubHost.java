// Stand-in for the update host (updates-host.example) and the log host (logs.example), which
// cannot be reached here. One HTTPS server on 127.0.0.1:443 answers for both names: GET serves
// the file at the request's path under its folder, 404 when there is none; POST /api/logs stores
// each body as a file in that folder and answers 200, or 500 when it cannot. Its certificate is
// the JVM's key store (-Djavax.net.ssl.keyStore), made by the build for both names.
// Run: see the README.
package com.sylaza.mrarcade.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;
import javax.net.ssl.SSLContext;

public class StubHost {
    private static final AtomicInteger received = new AtomicInteger();

    public static HttpsServer start(Path folder) throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        Path root = folder.toAbsolutePath().normalize();
        server.createContext("/", exchange -> {
            try { answer(root, exchange); } finally { exchange.close(); }
        });
        server.start();
        return server;
    }

    private static void answer(Path root, HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        if (x.getRequestMethod().equals("POST") && path.equals("/api/logs")) {
            byte[] body = x.getRequestBody().readAllBytes();
            try {
                Files.write(root.resolve("log-" + System.currentTimeMillis() + "-"
                        + received.incrementAndGet() + ".json"), body);
            } catch (IOException e) {
                x.sendResponseHeaders(500, -1);
                return;
            }
            x.sendResponseHeaders(200, -1);
            return;
        }
        Path file = root.resolve(path.substring(1)).normalize();
        if (!x.getRequestMethod().equals("GET") || !file.startsWith(root) || !Files.isRegularFile(file)) {
            x.sendResponseHeaders(404, -1);
            return;
        }
        x.sendResponseHeaders(200, Files.size(file));
        try (OutputStream out = x.getResponseBody()) { Files.copy(file, out); }
    }

    public static void main(String[] args) throws Exception {
        start(Paths.get(args[0]));
        System.out.println("stub host: https://updates-host.example and https://logs.example on 127.0.0.1:443, folder " + args[0]);
    }
}
