/*
 * Stand-in for the purchase server of the in-app purchases (the profile/catalog and purchase
 * confirmation service at .../freemium/fm_profiles_shop_2d.php). It runs on localhost; the system
 * property iap.server.url (or R.string.iap_server_url) points the app at getUrl().
 * GET serves the catalog XML it was given; POST is a purchase, answered "unpaid" (or 404 for an
 * item not in the catalog). Only a test may answer "paid", by overriding isPaid.
 */
package com.solsatra.android2d.iap.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class BillingServerStub {
    public static final String PATH = "/freemium/fm_profiles_shop_2d.php";
    private final HttpServer server;
    private final byte[] catalog;
    private final Set<String> itemIds = new HashSet<String>();

    public BillingServerStub(String catalogXml) throws Exception {
        catalog = catalogXml.getBytes("UTF-8");
        SAXParserFactory.newInstance().newSAXParser().parse(new ByteArrayInputStream(catalog), new DefaultHandler() {
            @Override
            public void startElement(String uri, String localName, String qName, Attributes attributes) {
                if (qName.equals("item")) {
                    itemIds.add(attributes.getValue("id"));
                }
            }
        });
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    if (exchange.getRequestMethod().equals("POST")) {
                        Map<String, String> purchase = readForm(exchange.getRequestBody());
                        if (itemIds.contains(purchase.get("item"))) {
                            reply(exchange, 200, (isPaid(purchase) ? "paid" : "unpaid").getBytes("UTF-8"));
                        } else {
                            reply(exchange, 404, "unknown item".getBytes("UTF-8"));
                        }
                    } else {
                        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
                        reply(exchange, 200, catalog);
                    }
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
    }

    /** Whether the purchase was paid for: never, here. */
    protected boolean isPaid(Map<String, String> purchase) {
        return false;
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static Map<String, String> readForm(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : out.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
