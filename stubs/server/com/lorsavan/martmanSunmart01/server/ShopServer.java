// Stand-in for the shop's servers (mall-server.example, mart-server.example, shop-server.example,
// ... all answer here): one JDK HttpServer that routes by the path's file name, keeps its state in
// memory, seeded from shop-data.txt beside it, and answers list endpoints in the XML the app's
// MyPullParser reads. Images are plain placeholders. Runs on its own with main([port]).
package com.lorsavan.martmanSunmart01.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.imageio.ImageIO;

public class ShopServer {
    /** One request: the file name of its path, its query and form fields, and the session's member. */
    public static class Req {
        public String file, path;
        public final Map<String, String> params = new LinkedHashMap<>();
        public Map<String, String> member;
        public String sessionId;

        public String get(String name) {
            String v = params.get(name);
            return v == null ? "" : v;
        }

        /** A field the app sends Base64-encoded (with a line break at its end). */
        public String decoded(String name) {
            return new String(Base64.getMimeDecoder().decode(get(name).trim()), StandardCharsets.UTF_8);
        }
    }

    /** An endpoint: returns the rows to answer, or a String for a raw answer, or null for "not found". */
    public interface Route {
        Object answer(Req req) throws IOException;
    }

    private static ShopServer forApp;

    private final HttpServer http;
    private final Map<String, Route> routes = new HashMap<>();
    private final Map<String, List<Map<String, String>>> tables = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> sessions = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Random random = new Random();

    public ShopServer(int port) throws IOException {
        reset();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        StartRoutes.register(this);
        ShopRoutes.register(this);
        OrderRoutes.register(this);
        MemberRoutes.register(this);
        MapServer.register(this);
        http.start();
    }

    /**
     * The server the app in this JVM talks to: started once, its state seeded anew on each call,
     * and the app pointed at it (proxy properties and Intro's scheme fields, before
     * NetworkUtilities is first loaded).
     */
    public static synchronized ShopServer forApp() throws IOException {
        if (forApp == null) forApp = new ShopServer(0);
        forApp.reset();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(forApp.port()));
        com.lorsavan.martmanSunmart01.Intro.msHttp = "http://";
        com.lorsavan.martmanSunmart01.Intro.msHttpLow = "http://";
        com.lorsavan.martmanSunmart01.Intro.msLocSvr = "http://mart-server.example";
        com.lorsavan.martmanSunmart01.Intro.msImgSvr = "http://image-host.example";
        return forApp;
    }

    public static void main(String[] args) throws IOException {
        ShopServer server = new ShopServer(args.length > 0 ? Integer.parseInt(args[0]) : 8088);
        System.out.println("shop server stand-in on 127.0.0.1:" + server.port() + " (use it as the app's HTTP proxy)");
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public void route(String file, Route route) {
        routes.put(file, route);
    }

    /** Seeds the state anew from shop-data.txt. */
    public synchronized void reset() throws IOException {
        tables.clear();
        sessions.clear();
        smsCodes.clear();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(ShopServer.class.getResourceAsStream("shop-data.txt"), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (line.trim().isEmpty() || line.startsWith("#")) continue;
                String[] parts = line.split("\\|");
                Map<String, String> row = new LinkedHashMap<>();
                for (int n = 1; n < parts.length; n++) {
                    int eq = parts[n].indexOf('=');
                    row.put(parts[n].substring(0, eq), parts[n].substring(eq + 1));
                }
                table(parts[0]).add(row);
            }
        }
    }

    public synchronized List<Map<String, String>> table(String name) {
        return tables.computeIfAbsent(name, k -> new ArrayList<>());
    }

    /** The rows of a table whose field has the given value. */
    public synchronized List<Map<String, String>> rows(String name, String field, String value) {
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> row : table(name)) if (value.equals(row.get(field))) found.add(row);
        return found;
    }

    public synchronized Map<String, String> row(String name, String field, String value) {
        List<Map<String, String>> found = rows(name, field, value);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The code last sent by "SMS" to a phone number (what the member reads on the phone). */
    public synchronized String smsCode(String phone) {
        return smsCodes.get(phone);
    }

    synchronized String sendSmsCode(String phone) {
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(phone, code);
        return code;
    }

    synchronized String openSession(Map<String, String> member) {
        String id = UUID.randomUUID().toString();
        sessions.put(id, member);
        return id;
    }

    public static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    private void handle(HttpExchange ex) throws IOException {
        Req req = new Req();
        req.path = ex.getRequestURI().getPath();
        req.file = req.path.substring(req.path.lastIndexOf('/') + 1);
        parse(ex.getRequestURI().getRawQuery(), req.params);
        try (InputStream body = ex.getRequestBody()) {
            parse(new String(body.readAllBytes(), StandardCharsets.UTF_8), req.params);
        }
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        if (cookie != null) for (String c : cookie.split(";\\s*")) {
            if (c.startsWith("SID=")) {
                req.sessionId = c.substring(4);
                synchronized (this) { req.member = sessions.get(req.sessionId); }
            }
        }
        byte[] out;
        String type = "text/plain; charset=utf-8";
        int status = 200;
        Route route = routes.get(req.file);
        if (req.path.contains("/upload/") || req.path.contains("/barcode/")) {
            out = placeholderImage(req.path + ex.getRequestURI().getRawQuery());
            type = "image/png";
        } else if (route == null) {
            out = "not found".getBytes(StandardCharsets.UTF_8);
            status = 404;
        } else {
            Object answer;
            synchronized (this) { answer = route.answer(req); }
            if (answer == null) {
                out = "not found".getBytes(StandardCharsets.UTF_8);
                status = 404;
            } else if (answer instanceof List) {
                @SuppressWarnings("unchecked") List<Map<String, String>> rows = (List<Map<String, String>>) answer;
                out = xml(rows).getBytes(StandardCharsets.UTF_8);
                type = "text/xml; charset=utf-8";
            } else {
                out = String.valueOf(answer).getBytes(StandardCharsets.UTF_8);
                if (req.file.endsWith(".htm") || "mobile_webview.php".equals(req.file)) type = "text/html; charset=utf-8";
            }
            if (req.sessionId != null && req.member != null) ex.getResponseHeaders().add("Set-Cookie", "SID=" + req.sessionId + "; Path=/");
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static void parse(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    /** The app's list format; fields whose name starts with "_" are the server's own and stay out. */
    static String xml(List<Map<String, String>> rows) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><items>");
        for (Map<String, String> row : rows) {
            sb.append("<item>");
            for (Map.Entry<String, String> f : row.entrySet()) {
                if (f.getKey().startsWith("_")) continue;
                sb.append('<').append(f.getKey()).append('>')
                        .append(f.getValue().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
                        .append("</").append(f.getKey()).append('>');
            }
            sb.append("</item>");
        }
        return sb.append("</items>").toString();
    }

    /** A small solid image, its colour taken from what was asked for. */
    private static byte[] placeholderImage(String what) throws IOException {
        BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        int rgb = what.hashCode() & 0xFFFFFF;
        for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        return png.toByteArray();
    }
}
