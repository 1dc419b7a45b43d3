// Stand-in for the Nacos config server: only the two calls that nacos-client 1.2.0 makes for config.
// Start from the repo root: java stubs/NacosServer.java [folder]  (127.0.0.1:8848, serves stubs/nacos by default)
// Each data id is the file of that name in the folder; the group is not used.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.concurrent.Executors;

import static java.nio.charset.StandardCharsets.UTF_8;

public class NacosServer {
    static Path folder;

    public static void main(String[] args) throws Exception {
        folder = Paths.get(args.length > 0 ? args[0] : "stubs/nacos");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8848), 0);
        server.createContext("/nacos/v1/cs/configs", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                exchange.sendResponseHeaders(500, -1);
            }
            exchange.close();
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Nacos stand-in on 127.0.0.1:8848 serving " + folder);
    }

    static String content(String dataId) throws Exception {
        Path file = folder.resolve(dataId);
        return Files.isRegularFile(file) ? new String(Files.readAllBytes(file), UTF_8) : null;
    }

    static String param(String query, String name) {
        for (String pair : String.valueOf(query).split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), UTF_8);
            }
        }
        return "";
    }

    // Listening-Configs holds "dataId\2group\2md5[\2tenant]\1" per config; the answer names those whose md5 differs.
    static String changed(String listening) throws Exception {
        StringBuilder answer = new StringBuilder();
        for (String line : listening.split("\1")) {
            String[] words = line.split("\2", -1);
            if (words.length < 3) {
                continue;
            }
            String content = content(words[0]);
            String md5 = content == null ? "" : String.format("%032x",
                    new BigInteger(1, MessageDigest.getInstance("MD5").digest(content.getBytes(UTF_8))));
            if (!md5.equals(words[2])) {
                answer.append(words[0]).append('\2').append(words[1]).append(words.length > 3 ? "\2" + words[3] : "").append('\1');
            }
        }
        return answer.toString();
    }

    static void handle(HttpExchange exchange) throws Exception {
        String body;
        if (exchange.getRequestURI().getPath().endsWith("/listener")) {
            String listening = param(new String(exchange.getRequestBody().readAllBytes(), UTF_8), "Listening-Configs");
            String timeout = exchange.getRequestHeaders().getFirst("Long-Pulling-Timeout");
            boolean hold = !"true".equals(exchange.getRequestHeaders().getFirst("Long-Pulling-Timeout-No-Hangup"));
            long deadline = System.currentTimeMillis() + Long.parseLong(timeout == null ? "30000" : timeout) - 500;
            body = changed(listening);
            while (body.isEmpty() && hold && System.currentTimeMillis() < deadline) {
                Thread.sleep(200);
                body = changed(listening);
            }
            body = URLEncoder.encode(body, UTF_8);
        } else {
            // Every request method on this path only reads a file, whereas Nacos publishes a
            // config on POST and removes it on DELETE; the tenant parameter is not used either,
            // while Nacos keeps configs apart by tenant.
            body = content(param(exchange.getRequestURI().getRawQuery(), "dataId"));
        }
        byte[] bytes = body == null ? new byte[0] : body.getBytes(UTF_8);
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
