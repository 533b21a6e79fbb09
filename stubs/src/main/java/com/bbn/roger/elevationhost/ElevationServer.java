package com.bbn.roger.elevationhost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the elevation server (a WMS host) that the elevation downloader and the planning
 * plug-ins read elevations from. It answers WMS GetMap requests (at any path, e.g. /wms) in format
 * application/bil16: width x height 16-bit little-endian elevations in metres, rows from north to
 * south, over the requested bounding box (WMS 1.3.0 with EPSG:4326 gives the box as
 * lat,lon,lat,lon; CRS:84 and the other versions as lon,lat,lon,lat). It has no terrain of its
 * own: the elevation at a point is a smooth made-up surface,
 * 1000 + 500 * sin(latitude in degrees * 2 pi) * cos(longitude in degrees * 2 pi) metres.
 * <p>
 * Usage: {@code ElevationServer <port> [<address>]} (address 127.0.0.1 unless given).
 */
public class ElevationServer implements AutoCloseable {

    private final HttpServer server;
    private final AtomicInteger mapRequests = new AtomicInteger();

    public ElevationServer(InetSocketAddress address) throws IOException {
        server = HttpServer.create(address, 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Number of GetMap requests answered so far. */
    public int getMapRequestCount() {
        return mapRequests.get();
    }

    public static double elevation(double latDeg, double lonDeg) {
        return 1000 + 500 * Math.sin(latDeg * 2 * Math.PI) * Math.cos(lonDeg * 2 * Math.PI);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            if (!"getmap".equalsIgnoreCase(query.get("request"))) {
                send(exchange, 400, "text/plain", "Only GetMap is served".getBytes(StandardCharsets.UTF_8));
                return;
            }
            int width = Integer.parseInt(query.get("width"));
            int height = Integer.parseInt(query.get("height"));
            String[] box = query.get("bbox").split(",");
            double[] b = new double[4];
            for (int i = 0; i < 4; i++) {
                b[i] = Double.parseDouble(box[i]);
            }
            String crs = query.getOrDefault("crs", query.getOrDefault("srs", "EPSG:4326"));
            boolean latFirst = "1.3.0".equals(query.get("version")) && "EPSG:4326".equalsIgnoreCase(crs);
            double west = latFirst ? b[1] : b[0];
            double south = latFirst ? b[0] : b[1];
            double east = latFirst ? b[3] : b[2];
            double north = latFirst ? b[2] : b[3];
            ByteBuffer data = ByteBuffer.allocate(width * height * 2).order(ByteOrder.LITTLE_ENDIAN);
            for (int row = 0; row < height; row++) {
                double lat = north - (north - south) * (row + 0.5) / height;
                for (int col = 0; col < width; col++) {
                    double lon = west + (east - west) * (col + 0.5) / width;
                    data.putShort((short) Math.round(elevation(lat, lon)));
                }
            }
            mapRequests.incrementAndGet();
            send(exchange, 200, "application/bil16", data.array());
        } catch (RuntimeException e) {
            send(exchange, 400, "text/plain", ("Bad request: " + e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8).toLowerCase(Locale.ROOT),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        InetAddress address = InetAddress.getByName(args.length > 1 ? args[1] : "127.0.0.1");
        ElevationServer server = new ElevationServer(new InetSocketAddress(address, port));
        System.out.println("Elevation server listening on http://" + address.getHostAddress() + ":" + server.getPort() + "/wms");
    }
}
