// A plain stand-in for the auth server, which can't be had here. It answers the app's sign-in call,
// a form POST of email and password to <base URL>/login, for the accounts named on the command
// line: 200 with a fresh jti and the account's userId (its place in the list), else 400.
// Run: java stubs/AuthServer.java PORT EMAIL:PASSWORD...
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.*;

public class AuthServer {
    public static void main(String[] args) throws Exception {
        List<String> accounts = Arrays.asList(args).subList(1, args.length);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/auth/login", exchange -> {
            Map<String, String> form = new HashMap<>();
            for (String field : new String(exchange.getRequestBody().readAllBytes(), "UTF-8").split("&")) {
                String[] pair = field.split("=", 2);
                form.put(URLDecoder.decode(pair[0], "UTF-8"), pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : "");
            }
            int userId = accounts.indexOf(form.get("email") + ":" + form.get("password")) + 1;
            byte[] body = String.format("{\"jti\":\"%s\",\"userId\":%d}", UUID.randomUUID(), userId).getBytes();
            exchange.sendResponseHeaders(userId == 0 ? 400 : 200, userId == 0 ? -1 : body.length);
            if (userId > 0) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }
}
