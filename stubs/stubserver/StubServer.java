/*
 * Stand-in of the shop's API server (and of Stripe's token endpoint), for tests and local runs.
 * A plain JDK HttpServer on 127.0.0.1 holding the shop in memory (Shop, seeded from catalog.json).
 *
 *   StubServer server = StubServer.start(0);          // a free port
 *   API.TEST_ADDRESS = server.testAddress();          // "127.0.0.1:PORT": ApiCall builds
 *                                                     // TEST_HTTP_SCHEME ("http") + "://" + TEST_DOMAIN ("")
 *                                                     // + TEST_ADDRESS + "/v0/" or "/v1/" + path
 *   Stripe.overrideApiBase(server.baseUrl());         // stripe-java posts to baseUrl + "/v1/tokens"
 *   ...
 *   server.stop();
 *
 * Every shop answer is HTTP 200 with the envelope the app's parser reads: status "OK" or "error",
 * message, result, http_status (401 when a call needs a user and the X-Access-Token header names
 * none). Images the sales name (/img/...) are served as small solid-colour PNGs. Stripe's token
 * endpoint declines every card (HTTP 402, a card_error that stripe-java turns into CardException)
 * until a test calls setStripeAccepts(true).
 *
 * From the command line: java stubserver.StubServer [port, default 8089]
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import static stubserver.Json.o;

public final class StubServer {

    private final HttpServer http;
    private final ExecutorService pool;
    private final Shop shop;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final Map<String, byte[]> images = new ConcurrentHashMap<String, byte[]>();
    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        shop = new Shop(baseUrl());
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::serve);
        http.start();
    }

    /** Starts the server on 127.0.0.1; port 0 takes a free port. */
    public static StubServer start(int port) throws IOException {
        return new StubServer(port);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** "http://127.0.0.1:PORT", the value for Stripe.overrideApiBase. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /**
     * "127.0.0.1:PORT", exactly the value to assign to API.TEST_ADDRESS (with API.TEST_DOMAIN left
     * "" and API.TEST_HTTP_SCHEME "http", their defaults).
     */
    public String testAddress() {
        return "127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Stripe's stand-in declines every card unless a test sets this to true. */
    public void setStripeAccepts(boolean accepts) {
        shop.setStripeAccepts(accepts);
    }

    /** Moves the shop's clock forward (cart reservations, sale windows, promo expiry). */
    public void advanceClock(long millis) {
        shop.advanceClock(millis);
    }

    /** Push registration ids the server currently holds. */
    public List<String> gcmRegistrationIds() {
        return shop.gcmRegistrationIds();
    }

    /** Inventory left of a sale option (-1 for an unknown id). */
    public int inventory(long productOptionId) {
        return shop.inventory(productOptionId);
    }

    /** "METHOD /path?query" of every request served so far, oldest first. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<String>(requests);
        }
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod().toUpperCase();
            String path = ex.getRequestURI().getRawPath();
            String query = ex.getRequestURI().getRawQuery();
            requests.add(method + " " + path + (query != null ? "?" + query : ""));
            String body = read(ex.getRequestBody());
            if (path.startsWith("/img/")) {
                // A JVM's URLConnection.getContent() turns image/* into an AWT image source; the app
                // reads the body as a stream, as Android gives it, so the type stays generic.
                send(ex, 200, "application/octet-stream", image(path));
            } else if (path.equals("/v1/tokens") && method.equals("POST")) {
                stripeToken(ex, Json.form(body));
            } else if (path.startsWith("/v0/") || path.startsWith("/v1/")) {
                Shop.Reply r;
                try {
                    r = shop.handle(method, path.substring(4), path.startsWith("/v1/") ? 1 : 0, Json.form(query),
                            Json.body(body), ex.getRequestHeaders().getFirst("X-Access-Token"));
                } catch (RuntimeException e) {
                    r = Shop.err(500, "Server error: " + e);
                }
                envelope(ex, r);
            } else {
                envelope(ex, Shop.err(404, "Unknown endpoint " + method + " " + path));
            }
        } finally {
            ex.close();
        }
    }

    private void envelope(HttpExchange ex, Shop.Reply r) throws IOException {
        JsonObject env = o("status", r.ok ? "OK" : "error", "message", r.message, "result", r.result,
                "http_status", r.http);
        send(ex, 200, "application/json; charset=utf-8", Json.utf8(gson.toJson(env)));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    // ---- Stripe: POST /v1/tokens with form fields card[number], card[exp_month], ... ----

    private void stripeToken(HttpExchange ex, Map<String, String> f) throws IOException {
        // The Authorization header carrying the secret key is never read, so any key or none gets
        // an answer here, where Stripe answers 401 to a request without a valid key.
        String number = f.get("card[number]");
        if (number == null || number.isEmpty()) {
            stripeError(ex, 400, "invalid_request_error", "Missing required param: card[number].", null, "card[number]");
            return;
        }
        if (!shop.stripeAccepts()) {
            stripeError(ex, 402, "card_error", "Your card was declined.", "card_declined", "");
            return;
        }
        // No Luhn, length or expiry check is made, and a missing or non-numeric expiry month or
        // year only becomes -1. Once acceptance is on, nearly any number gets a token, where
        // Stripe answers with a card_error such as incorrect_number, invalid_expiry_month or
        // expired_card.
        number = number.replaceAll("[\\s-]", "");
        int month = toInt(f.get("card[exp_month]"));
        int year = toInt(f.get("card[exp_year]"));
        JsonObject token = shop.issueStripeToken(f.get("card[name]"), brand(number),
                number.substring(number.length() - 4), month, year, f.get("card[address_country]"));
        send(ex, 200, "application/json; charset=utf-8", Json.utf8(gson.toJson(token)));
    }

    private void stripeError(HttpExchange ex, int status, String type, String message, String code, String param)
            throws IOException {
        JsonObject e = o("type", type, "message", message, "code", code, "param", param,
                "decline_code", "card_declined".equals(code) ? "generic_decline" : null);
        send(ex, status, "application/json; charset=utf-8", Json.utf8(gson.toJson(o("error", e))));
    }

    private static int toInt(String s) {
        try {
            return s == null ? -1 : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Only four brands are told apart by prefix, so numbers that Stripe reports as JCB or Diners
     * Club come back as Unknown here.
     */
    private static String brand(String n) {
        if (n.startsWith("4")) {
            return "Visa";
        } else if (n.matches("5[1-5].*|2[2-7].*")) {
            return "MasterCard";
        } else if (n.matches("3[47].*")) {
            return "American Express";
        } else if (n.matches("6011.*|65.*|64[4-9].*")) {
            return "Discover";
        }
        return "Unknown";
    }

    // ---- placeholder images: a solid colour taken from the path ----

    private byte[] image(String path) {
        byte[] png = images.get(path);
        if (png == null) {
            int h = path.hashCode();
            int rgb = ((64 + (h & 0x7f)) << 16) | ((64 + ((h >> 8) & 0x7f)) << 8) | (64 + ((h >> 16) & 0x7f));
            boolean thumb = path.contains("thumb") || path.contains("/opt");
            png = png(thumb ? 64 : 160, thumb ? 64 : 100, rgb);
            images.put(path, png);
        }
        return png;
    }

    /** A width x height PNG of one RGB colour. */
    static byte[] png(int w, int h, int rgb) {
        byte[] raw = new byte[(w * 3 + 1) * h];
        for (int y = 0; y < h; y++) {
            int row = y * (w * 3 + 1);
            for (int x = 0; x < w; x++) {
                raw[row + 1 + x * 3] = (byte) (rgb >> 16);
                raw[row + 2 + x * 3] = (byte) (rgb >> 8);
                raw[row + 3 + x * 3] = (byte) rgb;
            }
        }
        Deflater d = new Deflater();
        d.setInput(raw);
        d.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!d.finished()) {
            z.write(buf, 0, d.deflate(buf));
        }
        d.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, 0, 8);
        byte[] ihdr = {(byte) (w >> 24), (byte) (w >> 16), (byte) (w >> 8), (byte) w,
                (byte) (h >> 24), (byte) (h >> 16), (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0};
        chunk(out, "IHDR", ihdr);
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        int n = data.length;
        out.write(new byte[] {(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n}, 0, 4);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(t, 0, 4);
        out.write(data, 0, n);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        long c = crc.getValue();
        out.write(new byte[] {(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c}, 0, 4);
    }

    public static void main(String[] args) throws Exception {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Stand-in shop server at " + s.baseUrl() + " (API.TEST_ADDRESS = \"" + s.testAddress()
                + "\"); Stripe declines cards. Ctrl-C stops it.");
        Thread.currentThread().join();
    }
}
