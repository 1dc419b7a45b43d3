// Stand-in for the vendor's sign-in service, which these machines cannot reach; not the real service.
// Start from the repo root: java stubs/TokenServer.java  (listens on 127.0.0.1:8849)
// POST /app.php/front-api/token/secret with form fields username and password; accounts come from stubs/accounts.properties.
import com.sun.net.httpserver.HttpServer;
import java.io.FileReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Properties;
import java.util.UUID;

import static java.nio.charset.StandardCharsets.UTF_8;

public class TokenServer {
    public static void main(String[] args) throws Exception {
        Properties accounts = new Properties();
        accounts.load(new FileReader("stubs/accounts.properties"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8849), 0);
        server.createContext("/app.php/front-api/token/secret", exchange -> {
            Properties form = new Properties();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                form.setProperty(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
            }
            String password = accounts.getProperty(form.getProperty("username", ""));
            String body = password != null && password.equals(form.getProperty("password"))
                    ? "{\"status\":true,\"data\":{\"access_key\":\"" + UUID.randomUUID().toString().replace("-", "")
                        + "\",\"access_secret\":\"" + UUID.randomUUID().toString().replace("-", "") + "\"}}"
                    : "{\"status\":false,\"message\":\"wrong account or password\"}";
            byte[] bytes = body.getBytes(UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        System.out.println("sign-in stand-in on 127.0.0.1:8849");
    }
}
