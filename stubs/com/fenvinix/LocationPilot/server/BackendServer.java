/*
 * Stands in for the app's backend server, which can't be had. Written from the app's own
 * callers (DeliveryUtils.parseOrder, DriverActivity, NewOrderActivity, DriverDetailsActivity).
 * JDK only. State lives in memory, loaded from seed.json; every change is applied to it and
 * every answer is built from it.
 * Run: java stubs/com/fenvinix/LocationPilot/server/BackendServer.java [port] [seed.json]
 */
package com.fenvinix.LocationPilot.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

public class BackendServer {

    static final List<String> STATUSES = List.of("NEW", "ACCEPTED", "WAITING", "ENROUTE", "APPROACHING",
            "AT_LOCATION", "DELIVERED", "CANCELLED", "REJECTED", "UNDELIVERABLE");
    static final List<String> LABELS = List.of("New", "Accepted", "Waiting", "En Route", "Approaching",
            "At Location", "Delivered", "Cancelled", "Rejected", "Undeliverable");

    /** An answer with an HTTP error code and body {"apiError": message}. */
    static class ApiError extends RuntimeException {
        final int code;
        ApiError(int code, String msg) { super(msg); this.code = code; }
    }

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Map<String, Object> courier;
    private final List<Map<String, Object>> groups;
    private final Map<Integer, Map<String, Object>> orders = new LinkedHashMap<>();
    private final Map<String, String> sessions = new HashMap<>();      // sessionId -> deviceId
    private final Map<String, byte[]> files = new HashMap<>();         // GET path -> bytes
    private final Map<String, Object> availability = new LinkedHashMap<>();
    private final List<double[]> track = new ArrayList<>();            // {lat, lng, timeMs}
    private final String appStatus;                                    // OK, BETTER_VERSION, NEW_FEATURE or INCOMPATIBLE
    private long clockedMs;                                            // closed clock-in periods
    private int uploadCount;

    @SuppressWarnings("unchecked")
    private BackendServer(int port, Path seed) throws IOException {
        System.setProperty("java.awt.headless", "true");
        Map<String, Object> s = (Map<String, Object>) new Json(Files.readString(seed)).value();
        courier = (Map<String, Object>) s.get("courier");
        appStatus = String.valueOf(s.getOrDefault("appStatus", "OK"));
        groups = (List<Map<String, Object>>) (List<?>) s.get("groups");
        long now = System.currentTimeMillis(), slot = now - now % 1800000L;
        int i = 0;
        for (Object o : (List<?>) s.get("orders")) normalize((Map<String, Object>) o, slot + 1800000L * ++i);
        availability.put("available", false);
        availability.put("since", 0L);
        addImage(String.valueOf(courier.get("photoUrl")), Color.GRAY);
        for (Map<String, Object> g : groups) addImage(String.valueOf(g.get("imagePath")), new Color(g.get("guid").hashCode()));
        for (Map<String, Object> o : orders.values()) {
            Map<String, Object> im = map(o, "images");
            addImage(String.valueOf(im.get("signature")), Color.BLUE);
            for (Object p : list(im, "pod")) addImage(String.valueOf(p), Color.ORANGE);
            for (Object p : list(im, "photoId")) addImage(String.valueOf(p), Color.PINK);
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
    }

    /** Fills defaults so every order has the full shape DeliveryUtils.parseOrder reads; an order
     *  without extension.deliveryStartTime gets the next half-hour slot from now (one per order). */
    @SuppressWarnings("unchecked")
    private void normalize(Map<String, Object> o, long defaultStart) {
        Map<String, Object> x = map(o, "extension");
        long start = x.get("deliveryStartTime") instanceof Number ? num(x.get("deliveryStartTime")).longValue() : defaultStart;
        x.put("deliveryStartTime", start);
        x.putIfAbsent("deliveryEndTime", start + 7200000L);
        x.putIfAbsent("orderType", "delivery");
        for (String k : new String[]{"signatureRequired", "photoIdRequired", "idNumberRequired"}) x.putIfAbsent(k, false);
        for (String k : new String[]{"shipper", "deliveryInstructions", "driverAlerts", "idNumber"}) x.putIfAbsent(k, "");
        SimpleDateFormat f = new SimpleDateFormat("MM/dd/yy h:mm a", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        o.putIfAbsent("deliveryStartTime", f.format(new Date(start)));
        Map<String, Object> im = map(o, "images");
        im.putIfAbsent("signature", "");
        list(im, "pod");
        list(im, "photoId");
        list(o, "parts");
        list(o, "driverNotes");
        o.putIfAbsent("units", "METERS");
        o.putIfAbsent("originRadius", 100L);
        o.putIfAbsent("approachingRadius", 1609L);
        o.putIfAbsent("destinationRadius", 100L);
        o.putIfAbsent("geofence", true);
        o.putIfAbsent("status", "NEW");
        String label = label(str(o.get("status")));
        o.putIfAbsent("courierStatusLabel", label);
        o.putIfAbsent("recipientStatusLabel", label);
        o.putIfAbsent("acceptedStamp", "NEW".equals(o.get("status")) ? 0L : defaultStart - 5400000L);
        for (String k : new String[]{"orderStatusReason", "reasonForRejection", "homePhone"}) o.putIfAbsent(k, "");
        List<Object> wp = list(o, "wayPoints");
        if (!o.containsKey("groupGUID") && !wp.isEmpty()) o.put("groupGUID", str(map((Map<String, Object>) wp.get(0), "area").get("guid")));
        if (num(o.get("courierId")).intValue() == courierId()) {
            o.putIfAbsent("courierName", courier.get("name"));
            o.putIfAbsent("courierPhone", courier.get("phone"));
            o.putIfAbsent("courierPhotoURL", courier.get("photoUrl"));
        }
        orders.put(num(o.get("id")).intValue(), o);
    }

    public static BackendServer start(int port, Path seed) throws IOException {
        BackendServer b = new BackendServer(port, seed);
        b.http.start();
        return b;
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); pool.shutdownNow(); }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path seed = null;
        if (args.length > 1) seed = Paths.get(args[1]);
        else for (String c : new String[]{"stubs/com/fenvinix/LocationPilot/server/seed.json", "seed.json", "server/seed.json"})
            if (seed == null && Files.exists(Paths.get(c))) seed = Paths.get(c);
        if (seed == null) throw new IOException("seed.json not found; pass it as the second argument");
        BackendServer b = start(port, seed);
        System.err.println("BackendServer listening on http://127.0.0.1:" + b.port() + "/ (seed " + seed + ")");
    }

    // ---- read access for tests (live state) ----
    public synchronized Map<String, Object> order(int id) { return orders.get(id); }
    /** {available, since(ms, 0 if never), groupGUID, userGUID, deviceId, updated(ms)} */
    public synchronized Map<String, Object> availability() { return availability; }
    public synchronized boolean sessionValid(String sessionId) { return sessionId != null && sessions.containsKey(sessionId); }
    public synchronized byte[] file(String path) { return files.get(path); }
    /** Locations received in status updates: {lat, lng, timeMs}. */
    public synchronized List<double[]> track() { return new ArrayList<>(track); }

    // ---- HTTP plumbing ----
    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
        int code = 200;
        byte[] out;
        String type = "application/json";
        try {
            if (ex.getRequestMethod().equals("GET")) {
                byte[] f = file(path);
                if (f == null) throw new ApiError(404, "Not found: " + path);
                out = f;
                type = f.length > 3 && f[1] == 'P' && f[2] == 'N' ? "image/png" : "image/jpeg";
            } else if (!ex.getRequestMethod().equals("POST")) {
                throw new ApiError(405, "Method not allowed");
            } else {
                byte[] body = ex.getRequestBody().readAllBytes();
                Map<String, String> q = query(ex.getRequestURI().getRawQuery());
                Object r;
                synchronized (this) {
                    if (path.equals("widgetserver/apiDM/image_upload")) r = imageUpload(q, body);
                    else r = route(path, parseBody(body), cookie(ex, "session_id"));
                }
                out = Json.write(r).getBytes(StandardCharsets.UTF_8);
            }
        } catch (ApiError e) {
            code = e.code;
            out = Json.write(Map.of("apiError", e.getMessage())).getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            code = 500;
            out = Json.write(Map.of("apiError", String.valueOf(e))).getBytes(StandardCharsets.UTF_8);
        }
        System.err.println(ex.getRequestMethod() + " /" + path + " -> " + code);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> parseBody(byte[] body) {
        if (body.length == 0) return new LinkedHashMap<>();
        try {
            Object v = new Json(new String(body, StandardCharsets.UTF_8)).value();
            if (v instanceof Map) return (Map<String, Object>) v;
        } catch (RuntimeException ignored) { }
        throw new ApiError(400, "Invalid JSON body");
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(dec(kv.substring(0, i)), dec(kv.substring(i + 1)));
        }
        return q;
    }

    private static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    private static String cookie(HttpExchange ex, String name) {
        for (String h : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
            for (String c : h.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(name)) return kv[1];
            }
        return null;
    }

    private Object route(String path, Map<String, Object> b, String cookieSession) {
        switch (path) {
            case "dssb/api/login": return login(b);
            case "dssb/api/logout": return logout(b);
            case "ls/apiLocation/availability_status": return availabilityStatus(b);
            case "widgetserver/apiDM/orders": return orders(b);
            case "widgetserver/apiDM/order_status_update": return statusUpdate(b);
            case "widgetserver/apiDM/order_rate": return rate(b);
            case "widgetserver/apiDM/part_update": return partUpdate(b);
            case "widgetserver/apiDM/order_note": return note(b);
            case "widgetserver/apiDM/order_update": return orderUpdate(b, cookieSession);
            case "widgetserver/api/ext_unassign_courier": return unassign(b);
            case "widgetserver/apiDM/user_stats": return stats(b);
            default: throw new ApiError(404, "Unknown path /" + path);
        }
    }

    // ---- endpoints ----
    private Object login(Map<String, Object> b) {
        if (!courier.get("userName").equals(b.get("userName")) || !courier.get("password").equals(b.get("password")))
            throw new ApiError(401, "Invalid user name or password");
        String sid = UUID.randomUUID().toString().replace("-", "");
        sessions.put(sid, str(b.get("deviceId")));
        Map<String, Object> clockIn = new HashMap<>();          // a sign-in counts as clocking in
        clockIn.put("availability_status", true);
        clockIn.put("deviceId", b.get("deviceId"));
        availabilityStatus(clockIn);
        Map<String, Object> r = ok();
        r.put("sessionId", sid);
        r.put("userGuid", courier.get("userGuid"));
        r.put("userId", courierId());
        for (String k : new String[]{"name", "phone"}) r.put(k, courier.get(k));
        r.put("photoUrl", "http://127.0.0.1:" + port() + "/" + courier.get("photoUrl"));
        r.put("groups", groups);
        return r;
    }

    private Object logout(Map<String, Object> b) {
        if (sessions.remove(session(b)) == null) throw new ApiError(401, "Invalid session");
        return ok();
    }

    private Object availabilityStatus(Map<String, Object> b) {
        if (b.containsKey("userGUID") && !courier.get("userGuid").equals(b.get("userGUID")))
            throw new ApiError(404, "Unknown user " + b.get("userGUID"));
        Object flag = b.containsKey("availability_status") ? b.get("availability_status") : b.get("available");
        if (!(flag instanceof Boolean)) throw new ApiError(400, "Missing availability_status");
        Map<String, Object> g = b.containsKey("groupGUID") ? group(b.get("groupGUID")) : null;
        long now = System.currentTimeMillis();
        boolean was = Boolean.TRUE.equals(availability.get("available")), on = (Boolean) flag;
        if (was && !on) clockedMs += now - num(availability.get("since")).longValue();
        if (on && !was) availability.put("since", now);
        availability.put("available", on);
        if (g != null) availability.put("groupGUID", g.get("guid"));
        availability.put("userGUID", courier.get("userGuid"));
        availability.put("deviceId", str(b.get("deviceId")));
        availability.put("updated", now);
        Map<String, Object> r = ok();
        r.putAll(availability);
        return r;
    }

    private Object orders(Map<String, Object> b) {
        requireSession(session(b));
        Object guid = group(b.get("groupGUID")).get("guid");
        List<Object> l = new ArrayList<>();
        for (Map<String, Object> o : orders.values()) if (guid.equals(o.get("groupGUID"))) l.add(o);
        Map<String, Object> r = ok();
        r.put("status", appStatus);                                    // the app takes it as its version status
        r.put("orders", l);
        return r;
    }

    private Object statusUpdate(Map<String, Object> b) {
        String st = str(b.get("status"));
        if (!STATUSES.contains(st)) throw new ApiError(400, "Unknown status " + st);
        Object ids = b.get("deliveryId");
        List<Map<String, Object>> os = new ArrayList<>();
        for (Object id : ids instanceof List ? (List<?>) ids : Collections.singletonList(ids)) os.add(order(id));
        String reason = str(b.containsKey("orderStatusReason") ? b.get("orderStatusReason") : b.get("reason"));
        long now = System.currentTimeMillis();
        List<Object> done = new ArrayList<>();
        for (Map<String, Object> o : os) {
            o.put("status", st);
            o.put("courierStatusLabel", label(st));
            o.put("recipientStatusLabel", label(st));
            if (st.equals("ACCEPTED")) o.put("acceptedStamp", now);
            if (!reason.isEmpty()) {
                o.put("orderStatusReason", reason);
                if (st.equals("REJECTED")) o.put("reasonForRejection", reason);
            }
            done.add(o.get("id"));
        }
        if (b.get("trigger") instanceof Map) {
            Map<?, ?> t = (Map<?, ?>) b.get("trigger");
            double lat = dbl(t.get("lat")), lng = dbl(t.get("lng"));
            long time = t.get("timeCrossed") instanceof Number ? num(t.get("timeCrossed")).longValue() : now;
            if (lat != 0 || lng != 0) track.add(new double[]{lat, lng, time});
        }
        Map<String, Object> r = ok();
        r.put("deliveryId", done);
        r.put("orderStatus", st);
        return r;
    }

    private Object rate(Map<String, Object> b) {
        Map<String, Object> o = order(b.get("deliveryId"));
        o.put("rating", b.containsKey("rate") ? b.get("rate") : 0L);
        o.put("ratingNote", str(b.get("note")));
        return ok();
    }

    @SuppressWarnings("unchecked")
    private Object partUpdate(Map<String, Object> b) {
        Map<String, Object> o = order(b.containsKey("orderId") ? b.get("orderId") : b.get("deliveryId"));
        List<Object> upd = new ArrayList<>();
        for (Object po : list(b, "parts")) {
            Map<String, Object> p = (Map<String, Object>) po, part = null;
            for (Object e : list(o, "parts"))
                if (((Map<?, ?>) e).get("referenceNumber").equals(p.get("referenceNumber"))) part = (Map<String, Object>) e;
            if (part == null) throw new ApiError(404, "Unknown part " + p.get("referenceNumber"));
            if (p.containsKey("assetId")) part.put("assetId", str(p.get("assetId")));
            if (p.containsKey("adjustedQuantity")) part.put("quantity", p.get("adjustedQuantity"));
            if (p.containsKey("quantity")) part.put("quantity", p.get("quantity"));
            if (p.containsKey("status")) part.put("status", str(p.get("status")));
            if (p.containsKey("partStatusReason")) part.put("partStatusReason", str(p.get("partStatusReason")));
            upd.add(part);
        }
        Map<String, Object> r = ok();
        r.put("parts", upd);
        return r;
    }

    private Object note(Map<String, Object> b) {
        Map<String, Object> o = order(b.containsKey("orderId") ? b.get("orderId") : b.get("deliveryId"));
        String n = str(b.get("note"));
        if (n.isEmpty()) throw new ApiError(400, "Missing note");
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("note", n);
        e.put("timestamp", b.containsKey("timestamp") ? b.get("timestamp") : System.currentTimeMillis());
        list(o, "driverNotes").add(e);
        Map<String, Object> r = ok();
        r.put("driverNotes", o.get("driverNotes"));
        return r;
    }

    private Object orderUpdate(Map<String, Object> b, String cookieSession) {
        requireSession(cookieSession);
        Map<String, Object> o = order(b.get("deliveryId"));
        if (b.containsKey("idNumber")) map(o, "extension").put("idNumber", str(b.get("idNumber")));
        return ok();
    }

    private Object unassign(Map<String, Object> b) {
        String num = str(b.get("orderNumber"));
        Object guid = null;
        for (Map<String, Object> g : groups)
            if (g.get("guid").equals(b.get("groupGUID")) || g.get("name").equals(b.get("groupGUID"))) guid = g.get("guid");
        for (Map<String, Object> o : orders.values())
            if (num.equals(o.get("orderNumber")) && (guid == null || guid.equals(o.get("groupGUID")))) {
                o.put("courierId", 0L);
                for (String k : new String[]{"courierName", "courierPhone", "courierPhotoURL"}) o.put(k, "");
                Map<String, Object> r = ok();
                r.put("id", o.get("id"));
                return r;
            }
        throw new ApiError(404, "Unknown order number " + num);
    }

    private Object imageUpload(Map<String, String> q, byte[] body) {
        requireSession(q.get("sessionId"));
        String type = q.getOrDefault("type", "pod");
        if (!List.of("pod", "photoId", "signature").contains(type)) throw new ApiError(400, "Unknown image type " + type);
        Map<String, Object> o = order(q.get("deliveryId"));
        if (body.length == 0) throw new ApiError(400, "Empty image");
        String path = "uploads/" + ++uploadCount + ".jpg", url = "/" + path;
        files.put(path, body);
        Map<String, Object> im = map(o, "images");
        if (type.equals("signature")) {
            im.put("signature", url);
            if (q.containsKey("signerName")) im.put("signerName", q.get("signerName"));
            if (q.containsKey("relationship")) im.put("relationship", q.get("relationship"));
        } else list(im, type).add(url);
        Map<String, Object> r = ok();
        r.put("url", url);
        r.put("path", path);
        return r;
    }

    private Object stats(Map<String, Object> b) {
        requireSession(session(b));
        Object guid = group(b.get("groupGUID")).get("guid");
        Map<String, Integer> c = new HashMap<>();
        for (Map<String, Object> o : orders.values())
            if (guid.equals(o.get("groupGUID")) && num(o.get("courierId")).intValue() == courierId())
                c.merge(str(o.get("status")), 1, Integer::sum);
        long clocked = clockedMs;
        if (Boolean.TRUE.equals(availability.get("available")))
            clocked += System.currentTimeMillis() - num(availability.get("since")).longValue();
        double km = 0, top = 0;
        for (int i = 1; i < track.size(); i++) {
            double[] p = track.get(i - 1), n = track.get(i);
            double d = distanceKm(p[0], p[1], n[0], n[1]), h = (n[2] - p[2]) / 3600000.0;
            km += d;
            if (h > 0) top = Math.max(top, d / h);
        }
        int active = count(c, "WAITING", "ENROUTE", "APPROACHING", "AT_LOCATION");
        Map<String, Object> s = new LinkedHashMap<>();
        s.put("kilometersDriven", (int) Math.round(km));
        s.put("clockInHours", (int) (clocked / 60000L));          // minutes, as the app reads it
        s.put("ordersNew", count(c, "NEW"));
        s.put("ordersRejected", count(c, "REJECTED"));
        s.put("ordersAccepted", count(c, "ACCEPTED"));
        s.put("ordersActive", active);
        s.put("ordersDelivered", count(c, "DELIVERED"));
        s.put("ordersCanceled", count(c, "CANCELLED"));
        s.put("ordersCompleted", count(c, "DELIVERED", "CANCELLED", "REJECTED", "UNDELIVERABLE"));
        s.put("topSpeed", (int) Math.round(top / 3.6));          // m/s, as the app reads it
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("today", s);                                             // the server keeps no older days
        return r;
    }

    // ---- helpers ----
    private static int count(Map<String, Integer> c, String... keys) {
        int t = 0;
        for (String k : keys) t += c.getOrDefault(k, 0);
        return t;
    }

    static double distanceKm(double la1, double lo1, double la2, double lo2) {
        double a = Math.pow(Math.sin(Math.toRadians(la2 - la1) / 2), 2) + Math.cos(Math.toRadians(la1))
                * Math.cos(Math.toRadians(la2)) * Math.pow(Math.sin(Math.toRadians(lo2 - lo1) / 2), 2);
        return 2 * 6371.0 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    private static Map<String, Object> ok() {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("status", "OK");
        return r;
    }

    private static String label(String status) {
        int i = STATUSES.indexOf(status);
        return i < 0 ? "Delivered" : LABELS.get(i);
    }

    private int courierId() { return num(courier.get("courierId")).intValue(); }

    private static String session(Map<String, Object> b) { return str(b.get("sessionId")); }

    private void requireSession(String sid) {
        if (sid == null || !sessions.containsKey(sid)) throw new ApiError(401, "Invalid session");
    }

    /** Group by guid, or by name (some callers send the group's name as groupGUID). */
    private Map<String, Object> group(Object key) {
        for (Map<String, Object> g : groups) if (g.get("guid").equals(key) || g.get("name").equals(key)) return g;
        throw new ApiError(404, "Unknown group " + key);
    }

    private Map<String, Object> order(Object id) {
        int i;
        try { i = id instanceof Number ? ((Number) id).intValue() : Integer.parseInt(str(id).trim()); }
        catch (NumberFormatException e) { throw new ApiError(400, "Invalid order id " + id); }
        Map<String, Object> o = orders.get(i);
        if (o == null) throw new ApiError(404, "Unknown order id " + i);
        return o;
    }

    private void addImage(String path, Color c) {
        path = path.replaceFirst("^/+", "");
        if (path.isEmpty() || path.startsWith("http") || files.containsKey(path)) return;
        BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 48; x++) for (int y = 0; y < 48; y++) img.setRGB(x, y, c.getRGB());
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try { ImageIO.write(img, "png", bo); } catch (IOException e) { throw new RuntimeException(e); }
        files.put(path, bo.toByteArray());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Map<String, Object> m, String k) {
        if (!(m.get(k) instanceof Map)) m.put(k, new LinkedHashMap<String, Object>());
        return (Map<String, Object>) m.get(k);
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Map<String, Object> m, String k) {
        if (!(m.get(k) instanceof List)) m.put(k, new ArrayList<>());
        return (List<Object>) m.get(k);
    }

    private static String str(Object o) { return o == null ? "" : String.valueOf(o); }

    private static Number num(Object o) {
        if (o instanceof Number) return (Number) o;
        try { return Double.parseDouble(str(o)); } catch (NumberFormatException e) { return 0; }
    }

    private static double dbl(Object o) { return num(o).doubleValue(); }

    /** Minimal JSON: objects -> LinkedHashMap, arrays -> ArrayList, integers -> Long, other numbers -> Double. */
    static final class Json {
        private final String s;
        private int i;

        Json(String s) { this.s = s; }

        Object value() {
            Object v = read();
            ws();
            if (i < s.length()) throw err();
            return v;
        }

        private RuntimeException err() { return new IllegalArgumentException("Bad JSON at " + i); }

        private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        private Object read() {
            ws();
            if (i >= s.length()) throw err();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                ws();
                if (s.charAt(i) == '}') { i++; return m; }
                do {
                    ws();
                    String k = string();
                    ws();
                    if (s.charAt(i++) != ':') throw err();
                    m.put(k, read());
                    ws();
                } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != '}') throw err();
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                ws();
                if (s.charAt(i) == ']') { i++; return l; }
                do { l.add(read()); ws(); } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != ']') throw err();
                return l;
            }
            if (c == '"') return string();
            for (String w : new String[]{"true", "false", "null"})
                if (s.startsWith(w, i)) { i += w.length(); return w.equals("null") ? null : w.equals("true"); }
            int st = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(st, i);
            if (n.isEmpty()) throw err();
            return n.matches("-?\\d+") ? (Object) Long.parseLong(n) : (Object) Double.parseDouble(n);
        }

        private String string() {
            if (s.charAt(i++) != '"') throw err();
            StringBuilder b = new StringBuilder();
            for (char c; (c = s.charAt(i++)) != '"'; ) {
                if (c != '\\') { b.append(c); continue; }
                c = s.charAt(i++);
                switch (c) {
                    case 'n': b.append('\n'); break;
                    case 't': b.append('\t'); break;
                    case 'r': b.append('\r'); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: b.append(c);
                }
            }
            return b.toString();
        }

        static String write(Object v) {
            StringBuilder b = new StringBuilder();
            write(v, b);
            return b.toString();
        }

        private static void write(Object v, StringBuilder b) {
            if (v == null || v instanceof Boolean || v instanceof Integer || v instanceof Long) b.append(v);
            else if (v instanceof Number) {
                double d = ((Number) v).doubleValue();
                b.append(d == Math.rint(d) && Math.abs(d) < 1e15 ? String.valueOf((long) d) : String.valueOf(d));
            } else if (v instanceof Map) {
                b.append('{');
                String sep = "";
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    b.append(sep);
                    quote(String.valueOf(e.getKey()), b);
                    b.append(':');
                    write(e.getValue(), b);
                    sep = ",";
                }
                b.append('}');
            } else if (v instanceof Collection) {
                b.append('[');
                String sep = "";
                for (Object o : (Collection<?>) v) { b.append(sep); write(o, b); sep = ","; }
                b.append(']');
            } else quote(String.valueOf(v), b);
        }

        private static void quote(String s, StringBuilder b) {
            b.append('"');
            for (char c : s.toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c == '\n') b.append("\\n");
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        }
    }
}
