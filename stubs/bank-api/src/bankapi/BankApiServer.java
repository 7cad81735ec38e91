/*
 * Bank-API stand-in: a small working replacement for the bank's HTTP API that the app's
 * http/*ApiClient classes call (shared/API.md), written from the client code. It keeps its state
 * in memory, loaded at start from seed.json beside it, and does the real work against that state
 * (see Bank). It runs on the JDK's HTTP server, standalone (main, with the port) or in-process on a
 * free loopback port from the start host and the tests.
 */
package bankapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Dispatches HTTP requests on loopback to handlers that Bank registers through route(), keeping
 * the routes in order; the synchronized dispatch takes the first route whose regex matches the
 * whole raw path and whose method matches, answering 405 when only the path matched and 404 when
 * nothing did. Path groups and query values are URL-decoded before the handler sees them. A signed
 * route first runs authenticate, which compares X-MAC with a Base64 HMAC-SHA1 of method, raw path
 * without the query, timestamp and user id; a failure returns 401 with the header X-Simple-Client:
 * logout. Any exception from dispatch becomes a 500 whose message is the exception text, and JSON
 * bodies lose every JSONObject.NULL entry at all depths. reset rebuilds Bank from seed.json and
 * registers its routes again, sharing the lock with dispatch. getBaseUri needs start to have run
 * first, and start then passes that base URI on to Bank.
 */
public class BankApiServer {

    /** A request as the handlers see it. */
    public static class Req {
        final String method;
        final String path;
        final Map<String, String> query;
        final byte[] body;
        final Map<String, List<String>> headers;
        final String[] groups;
        /** The signed-in user's session, for signed routes. */
        Bank.Session session;

        Req(String method, String path, Map<String, String> query, byte[] body,
            Map<String, List<String>> headers, String[] groups) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
            this.headers = headers;
            this.groups = groups;
        }

        String group(int i) {
            return groups[i];
        }

        JSONObject json() throws JSONException {
            return new JSONObject(new String(body, StandardCharsets.UTF_8));
        }

        String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (e.getKey() != null && e.getKey().equalsIgnoreCase(name)) {
                    return e.getValue().get(0);
                }
            }
            return null;
        }
    }

    /** A response: status, body and extra headers. */
    public static class Resp {
        final int status;
        final byte[] body;
        final String contentType;
        final Map<String, String> headers = new HashMap<>();

        Resp(int status, byte[] body, String contentType) {
            this.status = status;
            this.body = body;
            this.contentType = contentType;
        }

        static Resp json(int status, Object json) {
            return new Resp(status, withoutNulls(json).toString().getBytes(StandardCharsets.UTF_8), "application/json");
        }

        /** Absent values are left out, as the app reads them: optString gives "null" for a null. */
        private static Object withoutNulls(Object json) {
            try {
                if (json instanceof JSONObject) {
                    JSONObject copy = new JSONObject();
                    for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        Object value = ((JSONObject) json).get(key);
                        if (value != JSONObject.NULL) {
                            copy.put(key, withoutNulls(value));
                        }
                    }
                    return copy;
                }
                if (json instanceof JSONArray) {
                    JSONArray copy = new JSONArray();
                    for (int i = 0; i < ((JSONArray) json).length(); i++) {
                        copy.put(withoutNulls(((JSONArray) json).get(i)));
                    }
                    return copy;
                }
                return json;
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        static Resp ok(Object json) {
            return json(200, json);
        }

        static Resp empty(int status) {
            return new Resp(status, new byte[0], null);
        }

        static Resp error(int status, String message) {
            return json(status, "{\"message\":" + JSONObject.quote(message) + "}");
        }

        Resp header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    interface Handler {
        Resp handle(Req req) throws Exception;
    }

    private static class Route {
        final String method;
        final Pattern pattern;
        final boolean signed;
        final Handler handler;

        Route(String method, String regex, boolean signed, Handler handler) {
            this.method = method;
            this.pattern = Pattern.compile(regex);
            this.signed = signed;
            this.handler = handler;
        }
    }

    private final List<Route> mRoutes = new ArrayList<>();
    private Bank mBank;
    private HttpServer mServer;

    public BankApiServer() {
        reset();
    }

    /** Back to the seed: the state of a fresh start. */
    public synchronized void reset() {
        try {
            mBank = new Bank(BankApiServer.class.getResourceAsStream("seed.json"));
        } catch (JSONException e) {
            throw new IllegalStateException("Bad seed", e);
        }
        mRoutes.clear();
        mBank.registerRoutes(this);
        if (mServer != null) {
            mBank.setBaseUri(getBaseUri());
        }
    }

    public Bank bank() {
        return mBank;
    }

    void route(String method, String regex, boolean signed, Handler handler) {
        mRoutes.add(new Route(method, regex, signed, handler));
    }

    /** Starts on the given loopback port, or a free one for 0; returns the base URI. */
    public String start(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.setExecutor(Executors.newFixedThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "bank-api");
            thread.setDaemon(true);
            return thread;
        }));
        mServer.createContext("/", this::serve);
        mServer.start();
        mBank.setBaseUri(getBaseUri());
        return getBaseUri();
    }

    public String getBaseUri() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        Resp resp;
        try {
            resp = dispatch(exchange);
        } catch (Exception e) {
            e.printStackTrace();
            resp = Resp.error(500, String.valueOf(e));
        }
        for (Map.Entry<String, String> h : resp.headers.entrySet()) {
            exchange.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        if (resp.contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", resp.contentType);
        }
        boolean noBody = resp.body.length == 0 || "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(resp.status, noBody ? -1 : resp.body.length);
        if (!noBody) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(resp.body);
            }
        }
        exchange.close();
    }

    private synchronized Resp dispatch(HttpExchange exchange) throws Exception {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        boolean pathMatched = false;
        for (Route route : mRoutes) {
            Matcher m = route.pattern.matcher(path);
            if (!m.matches()) {
                continue;
            }
            pathMatched = true;
            if (!route.method.equals(method)) {
                continue;
            }
            String[] groups = new String[m.groupCount() + 1];
            for (int i = 0; i <= m.groupCount(); i++) {
                groups[i] = m.group(i) == null ? null : URLDecoder.decode(m.group(i), "UTF-8");
            }
            Req req = new Req(method, path, parseQuery(exchange.getRequestURI().getRawQuery()),
                    readAll(exchange.getRequestBody()), exchange.getRequestHeaders(), groups);
            if (route.signed) {
                req.session = authenticate(req);
                if (req.session == null) {
                    return Resp.error(401, "Invalid signature").header("X-Simple-Client", "logout");
                }
            }
            return route.handler.handle(req);
        }
        return Resp.error(pathMatched ? 405 : 404, "No route for " + method + " " + path);
    }

    /**
     * Checks the headers ApiAuthInterceptor sets: the token must be a live one of that user, and
     * X-MAC the HMAC-SHA1 of "METHOD path timestamp id" keyed with the token's secret.
     */
    private Bank.Session authenticate(Req req) throws Exception {
        String id = req.header("X-Authorization-UUID");
        String token = req.header("X-Authorization-Token");
        String timestamp = req.header("X-Timestamp");
        String mac = req.header("X-MAC");
        Bank.Session session = mBank.session(token);
        if (session == null || id == null || timestamp == null || mac == null || !session.userId.equals(id)) {
            return null;
        }
        Mac hmac = Mac.getInstance("HmacSHA1");
        hmac.init(new SecretKeySpec(session.secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        String signed = String.format("%s %s %s %s", req.method, req.path, timestamp, id);
        String expected = Base64.getEncoder().encodeToString(hmac.doFinal(signed.getBytes(StandardCharsets.UTF_8)));
        return expected.equals(mac) ? session : null;
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                query.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Standalone: java bankapi.BankApiServer PORT */
    public static void main(String[] args) throws IOException {
        BankApiServer server = new BankApiServer();
        String base = server.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Bank-API stand-in listening on " + base);
    }
}
