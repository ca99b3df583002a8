// Stand-in for the ad server (provider order, house-ad page, free-cash answer), the ad networks'
// banner servers (AdMob, InMobi, Tapjoy display ads) and the promotion page host. Runs on
// localhost; the app and the SDK stand-ins reach it through the system property "ads.host"
// (default http://127.0.0.1:8089, the resource value ads_host).
//
//   java standin.AdServerStandIn [port] [provider order, e.g. "INMOBI|ADMOB|"] [free cash, 0 = none]
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AdServerStandIn implements HttpHandler {
    /** The provider order the ad server hands out, each name ended by '|'. */
    public volatile String providerOrder = "SOLSATRA|INMOBI|ADMOB|TAPJOY|";
    /** Networks (INMOBI, ADMOB, TAPJOY) that have no banner to give. */
    public final Set<String> noFill = ConcurrentHashMap.newKeySet();
    /** Free cash on offer; 0 makes the server answer "0" (no offer). */
    public volatile int freeCash = 0;
    /** Every request seen, as "METHOD path?query". */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private final HttpServer server;

    private AdServerStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.start();
    }

    /** Starts the server on the port (0: any free port). */
    public static AdServerStandIn start(int port) throws IOException {
        return new AdServerStandIn(port);
    }

    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String request = exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query);
        requests.add(request);
        System.out.println("ad server: " + request);
        InputStream in = exchange.getRequestBody();
        while (in.read() >= 0) {
        }
        Map<String, String> q = parse(query);
        String game = q.containsKey("from") ? q.get("from") : q.get("game");
        if (path.equals("/ads/order")) {
            reply(exchange, 200, "text/plain", providerOrder);
        } else if (path.equals("/ads/view")) {
            reply(exchange, 200, "text/html", "<html><body><a href=\"" + address() + "/redir/?from=" + game
                    + "\">" + game + " house ad (" + q.get("lg") + ")</a></body></html>");
        } else if (path.equals("/ads/freecash")) {
            reply(exchange, 200, "text/plain", freeCash == 0 ? "0" : address() + "/ads/offer?game=" + game + "&amount=" + freeCash);
        } else if (path.equals("/ads/offer")) {
            reply(exchange, 200, "text/html", "<html><body>" + q.get("amount") + " free cash for " + q.get("game") + "</body></html>");
        } else if (path.equals("/inmobi/ad")) {
            banner(exchange, "INMOBI", address() + "/inmobi/ping");
        } else if (path.equals("/admob/ad")) {
            banner(exchange, "ADMOB", null);
        } else if (path.equals("/tapjoy/display")) {
            banner(exchange, "TAPJOY", null);
        } else if (path.equals("/inmobi/ping") || path.equals("/tapjoy/connect")) {
            reply(exchange, 200, "text/plain", "OK");
        } else if (path.equals("/redir/android/index.php")) {
            promotionPage(exchange, q);
        } else if (path.equals("/redir/")) {
            reply(exchange, 200, "text/html", "<html><body>Store page for games promoted by " + game + "</body></html>");
        } else {
            reply(exchange, 404, "text/plain", "not found");
        }
    }

    private void banner(HttpExchange exchange, String network, String impression) throws IOException {
        if (noFill.contains(network)) {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
            return;
        }
        if (impression != null) {
            exchange.getResponseHeaders().add("X-Impression", impression);
        }
        reply(exchange, 200, "text/plain", network + " banner #" + requests.size());
    }

    private void promotionPage(HttpExchange exchange, Map<String, String> q) throws IOException {
        if ("gameinformation".equals(q.get("page"))) {
            reply(exchange, 200, "text/html", "<html><body>Game information</body></html>");
            return;
        }
        String from = q.get("from");
        reply(exchange, 200, "text/html", "<html><body><h1>More games (" + q.get("lg") + ", " + q.get("country") + ")</h1>"
                + "<p>For " + q.get("d") + " / Android " + q.get("f") + ", " + from + " " + q.get("ver") + "</p>"
                + "<a href=\"" + address() + "/redir/android/index.php?page=gameinformation\">Game information</a><br>"
                + "<a href=\"" + address() + "/redir/?from=" + from + "&lg=" + q.get("lg") + "\">Get it</a><br>"
                + "<a href=\"vnd.youtube:" + from + "\">Trailer</a><br>"
                + "<a href=\"http://callback.example\">Back to the game</a></body></html>");
    }

    private static Map<String, String> parse(String query) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return map;
    }

    private static void reply(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().add("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        AdServerStandIn server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        if (args.length > 1) {
            server.providerOrder = args[1];
        }
        if (args.length > 2) {
            server.freeCash = Integer.parseInt(args[2]);
        }
        System.out.println("ad server stand-in at " + server.address());
    }
}
