// Stand-in for the map library's servers.
// - The licence server (HttpHeaders.host, reached like the shop's hosts through the JVM proxy
//   settings, so its routes are registered on ShopServer): the app-information request and every
//   request that needs the key are refused, whatever key or app name they carry, with the error
//   answer the library's parsers read. The licence check stays in force.
// - The tile server: plain placeholder tiles, one colour per requested level and tile, from a small
//   raw-socket HTTP server (the library's tile client connects to the tile host of the map
//   information directly, not through the proxy, and reads "Content-Length:" case-sensitively).
//   Only a caller that hands the library map information naming tileUrl() gets tiles from it.
// Runs on its own with main([port]) (the tile server; the licence server is ShopServer's main).
package com.lorsavan.martmanSunmart01.server;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class MapServer {
    public static final int REFUSED = 401;
    public static final String REFUSAL_MESSAGE = "not licensed: the map server stand-in accepts no API key or app";

    /** A tile path ends in .../{level}/{x}/{y}/{background}[/{overlays}]. */
    private static final Pattern TILE = Pattern.compile("/(\\d+)/(\\d+)/(\\d+)/[a-z_]+(/[a-z_]+)?$");

    private static MapServer forTests;

    private final ServerSocket socket;
    /** The tiles served, as "level/x/y". */
    public final List<String> served = Collections.synchronizedList(new ArrayList<String>());
    /** How long each answer is held back, in ms, as a slow tile server does. */
    public volatile int delay;

    static void register(ShopServer s) {
        ShopServer.Route refuse = req -> "<?xml version=\"1.0\" encoding=\"utf-8\"?><result><error_code>" + REFUSED
                + "</error_code><message>" + REFUSAL_MESSAGE + "</message></result>";
        s.route("visMapInfo.xml", refuse);
        s.route("searchCoordToAddr.xml", refuse);
    }

    public MapServer(int port) throws IOException {
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket connection = socket.accept();
                    Thread serve = new Thread(() -> serve(connection));
                    serve.setDaemon(true);
                    serve.start();
                } catch (IOException e) {
                    // closed
                }
            }
        }, "map tile stand-in");
        accept.setDaemon(true);
        accept.start();
    }

    /** The tile server the tests in this JVM use, started once. */
    public static synchronized MapServer tiles() throws IOException {
        if (forTests == null) forTests = new MapServer(0);
        forTests.served.clear();
        return forTests;
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        MapServer server = new MapServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("map tile server stand-in: " + server.tileUrl());
        // its threads are daemons (so tests end), so main serves until the process is stopped
        Thread.currentThread().join();
    }

    /** The tile host to name in map information. */
    public String tileUrl() {
        return "http://127.0.0.1:" + socket.getLocalPort() + "/tile";
    }

    public void stop() throws IOException {
        socket.close();
    }

    /** The placeholder's colour: distinct for neighbouring tiles and levels. */
    public static int tileColor(int level, int x, int y) {
        return 0xFF000000 | (level * 19 & 0xFF) << 16 | (x * 37 & 0xFF) << 8 | (y * 53 & 0xFF);
    }

    /** HTTP/1.1 with keep-alive: one answer per request, until the client closes. */
    private void serve(Socket connection) {
        try (Socket s = connection) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            OutputStream out = s.getOutputStream();
            for (String line; (line = in.readLine()) != null; ) {
                if (line.isEmpty()) continue;
                String path = line.split(" ")[1];
                while (!in.readLine().isEmpty()) {
                    // request headers
                }
                Matcher m = TILE.matcher(path);
                boolean found = m.find();
                byte[] body = found ? tile(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)))
                        : "not found".getBytes(StandardCharsets.UTF_8);
                String status = found ? "200 OK\r\nContent-Type: image/png" : "404 Not Found\r\nContent-Type: text/plain";
                Thread.sleep(delay);
                out.write(("HTTP/1.1 " + status + "\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.write(body);
                out.flush();
            }
        } catch (Exception e) {
            // the client went away
        }
    }

    private byte[] tile(int level, int x, int y) throws IOException {
        BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        int rgb = tileColor(level, x, y) & 0xFFFFFF;
        for (int py = 0; py < 256; py++) for (int px = 0; px < 256; px++) img.setRGB(px, py, rgb);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        served.add(level + "/" + x + "/" + y);
        return png.toByteArray();
    }
}
