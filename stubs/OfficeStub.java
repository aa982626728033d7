// Stand-in for the office server and the platform, which can't be had here.
// Run: java stubs/OfficeStub.java <port> [company code ...]
//   GET  /m/check  (Authorization: Bearer <token>)  -> {"n":unread notifications,"c":unread chat messages}; 401 without a token
//   POST /add?tok=<token>&kind=n|c                  -> one more unread notification (n) or chat message (c) for that token
//   GET  /platform/tls-ok?domain=<code>.<host>      -> 200 for a company given at start, else 404
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OfficeStub {
    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
        System.out.println("office stand-in on http://127.0.0.1:" + args[0]);
    }

    public static HttpServer start(int port, String... companies) throws IOException {
        List<String> known = Arrays.asList(companies);
        Map<String, int[]> counts = new ConcurrentHashMap<>();
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.createContext("/m/check", x -> {
            String auth = x.getRequestHeaders().getFirst("Authorization");
            String tok = auth == null ? "" : auth.replaceFirst("^Bearer\\s*", "");
            if (tok.isEmpty()) { send(x, 401, ""); return; }
            int[] c = counts.getOrDefault(tok, new int[2]);
            send(x, 200, "{\"n\":" + c[0] + ",\"c\":" + c[1] + "}");
        });
        s.createContext("/add", x -> {
            Map<String, String> q = query(x);
            String tok = q.get("tok"), kind = q.get("kind");
            if (!"POST".equals(x.getRequestMethod()) || tok == null || !("n".equals(kind) || "c".equals(kind))) {
                send(x, 400, ""); return;
            }
            counts.computeIfAbsent(tok, k -> new int[2])["n".equals(kind) ? 0 : 1]++;
            send(x, 200, "");
        });
        s.createContext("/platform/tls-ok", x -> {
            String domain = query(x).getOrDefault("domain", "");
            int dot = domain.indexOf('.');
            send(x, dot > 0 && known.contains(domain.substring(0, dot)) ? 200 : 404, "");
        });
        s.start();
        return s;
    }

    private static Map<String, String> query(HttpExchange x) {
        Map<String, String> m = new HashMap<>();
        String q = x.getRequestURI().getRawQuery();
        if (q != null) for (String kv : q.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(kv.substring(0, i), java.net.URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static void send(HttpExchange x, int code, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream os = x.getResponseBody()) { os.write(b); }
    }
}
