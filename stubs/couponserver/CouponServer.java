// Stand-in for the app's coupon server, which can't be had here: a small HTTP server (JDK httpserver + Gson)
// answering the API the app uses from data.json plus per-device state keyed by the uuid argument.
package couponserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class CouponServer {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final List<String> GROUPS = Arrays.asList("HISTORY", "CATEGORIES", "ACTIVE");
    private static final Pattern BY_ID = Pattern.compile("(business|coupons)/(\\d+)\\.json");

    private final JsonObject data;
    private final HttpServer server;
    private final ExecutorService pool;
    private final String base;
    private final Map<String, Device> devices = new HashMap<>();
    private int nextDeviceId;

    /** What the server remembers about one device (uuid). */
    private static class Device {
        JsonObject settings;
        final Map<Integer, String> used = new HashMap<>();  // coupon id -> use_date
        final Set<Integer> sent = new HashSet<>(), unsubscribed = new HashSet<>();
        final List<String> log = new ArrayList<>();
        Map<String, String> info, location;
    }

    private CouponServer(int port) throws IOException {
        try (Reader r = new InputStreamReader(
                CouponServer.class.getResourceAsStream("/couponserver/data.json"), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(r).getAsJsonObject();
        }
        nextDeviceId = data.get("first_device_id").getAsInt();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        pool = Executors.newCachedThreadPool(task -> {
            Thread t = new Thread(task, "coupon-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
        server.start();
    }

    /** Starts a server on 127.0.0.1:port (0 = a free port). */
    public static CouponServer start(int port) {
        try {
            return new CouponServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String getBaseUrl() {
        return base;
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws InterruptedException {
        CouponServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(s.getBaseUrl());
        Thread.currentThread().join();
    }

    // --- inspection for tests ---

    /** The log.json texts received for uuid, oldest first. */
    public synchronized List<String> logTexts(String uuid) {
        Device d = devices.get(uuid);
        return d == null ? Collections.<String>emptyList() : new ArrayList<>(d.log);
    }

    /** The last devices.json body (token, os, app, appVersion) for uuid, or null. */
    public synchronized Map<String, String> deviceInfo(String uuid) {
        Device d = devices.get(uuid);
        return d == null ? null : d.info;
    }

    /** The last locations.json body (latitude, longitude, accuracy, altitude, timestamp) for uuid, or null. */
    public synchronized Map<String, String> location(String uuid) {
        Device d = devices.get(uuid);
        return d == null ? null : d.location;
    }

    // --- HTTP ---

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        Object answer;
        String path = ex.getRequestURI().getPath();
        try {
            Map<String, String> args = parse(ex.getRequestURI().getRawQuery());
            boolean post = "POST".equalsIgnoreCase(ex.getRequestMethod());
            if (post) args.putAll(parse(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)));
            if (!path.startsWith("/api/")) answer = null;
            else if (path.startsWith("/api/images/")) answer = png(path.substring(5));
            else synchronized (this) {
                answer = route(path.substring(5), post, args);
            }
            if (answer == null) {
                code = 404;
                answer = status("ERROR", "not found: " + path);
            }
        } catch (IllegalArgumentException e) {  // includes NumberFormatException
            code = 400;
            answer = status("ERROR", String.valueOf(e.getMessage()));
        } catch (RuntimeException e) {
            code = 500;
            answer = status("ERROR", e.toString());
        }
        boolean image = answer instanceof byte[];
        byte[] body = image ? (byte[]) answer : GSON.toJson((JsonElement) answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", image ? "image/png" : "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private JsonObject route(String method, boolean post, Map<String, String> a) {
        switch (method) {
            case "settings.json":
                return post ? postSettings(device(a), a) : settings(device(a));
            case "settings/subscribeall.json": {
                Device d = device(a);
                d.settings.add("CategoryIds", allCategoryIds());
                d.unsubscribed.clear();
                return status("OK", null);
            }
            case "settings/unsubscribe.json":
                device(a).unsubscribed.add(Integer.parseInt(a.get("coupon_id")));
                return status("OK", null);
            case "devices.json":
                device(a).info = pick(a, "token", "os", "app", "appVersion");
                return status("OK", null);
            case "locations.json":
                device(a).location = pick(a, "latitude", "longitude", "accuracy", "altitude", "timestamp");
                return status("OK", null);
            case "log.json":
                if (a.get("text") == null) throw new IllegalArgumentException("text missing");
                device(a).log.add(a.get("text"));
                return status("OK", null);
            case "business.json":
                return shops(a.get("search"));
            case "categories.json": {
                JsonArray list = new JsonArray();
                for (JsonElement c : data.getAsJsonArray("categories")) list.add(wrap("Category", c));
                JsonObject o = wrap("Categories", list);
                o.add("OpeningHours", data.get("opening_hours"));
                return o;
            }
            case "coupons.json":
                return couponList(device(a), a);
            case "beacons.json":
                return beaconCoupons(device(a), a);
            default:
                Matcher m = BY_ID.matcher(method);
                if (!m.matches()) return null;
                int id = Integer.parseInt(m.group(2));
                return m.group(1).equals("business") ? shop(id, intArg(a, "image_w")) : couponDetails(device(a), id, a);
        }
    }

    // --- settings and devices ---

    private Device device(Map<String, String> a) {
        String uuid = a.containsKey("uuid") ? a.get("uuid") : "";
        Device d = devices.get(uuid);
        if (d == null) {  // new device: default settings, subscribed to all categories
            d = new Device();
            d.settings = data.getAsJsonObject("settings").deepCopy();
            d.settings.add("CategoryIds", allCategoryIds());
            d.settings.addProperty("DeviceId", nextDeviceId++);
            devices.put(uuid, d);
        }
        return d;
    }

    private JsonObject settings(Device d) {
        JsonObject o = wrap("Settings", d.settings.deepCopy());
        JsonArray beacons = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("beacons")) {
            JsonObject b = e.getAsJsonObject().deepCopy();
            b.remove("coupons");
            beacons.add(wrap("Beacon", b));
        }
        if (beacons.size() > 0) o.add("Beacons", beacons);
        return o;
    }

    private JsonObject postSettings(Device d, Map<String, String> a) {
        if (a.containsKey("categories")) {
            JsonArray ids = new JsonArray();
            for (String s : a.get("categories").split(",")) if (!s.trim().isEmpty()) ids.add(Integer.parseInt(s.trim()));
            d.settings.add("CategoryIds", ids);
        }
        String[][] ints = {{"range", "RangeId"}, {"gender", "GenderId"}, {"maxCouponCount", "MaxCouponCount"}};
        for (String[] k : ints) if (a.containsKey(k[0])) d.settings.addProperty(k[1], Integer.parseInt(a.get(k[0])));
        if (a.containsKey("birthday")) d.settings.addProperty("Birthday", a.get("birthday"));
        return status("OK", null);
    }

    private JsonArray allCategoryIds() {
        JsonArray ids = new JsonArray();
        for (JsonElement c : data.getAsJsonArray("categories")) ids.add(c.getAsJsonObject().get("id"));
        return ids;
    }

    // --- shops ---

    private JsonObject shops(String search) {
        JsonArray list = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("shops")) {
            JsonObject s = e.getAsJsonObject();
            if (!contains(s, "title", search)) continue;
            JsonObject o = new JsonObject();
            o.add("id", s.get("id"));
            o.add("title", s.get("title"));
            list.add(wrap("Shop", o));
        }
        return wrap("ShopList", list);
    }

    private JsonObject shop(int id, int imageW) {
        JsonObject s = find("shops", id);
        if (s == null) return null;
        JsonObject o = new JsonObject(), business = new JsonObject();
        for (String k : new String[]{"id", "title", "address", "phone"}) o.add(k, s.get(k));
        o.addProperty("image_url", image(s, "image", 800, 450, imageW));
        business.add("description", s.get("description"));
        business.add("web_url", s.get("web_url"));
        o.add("Business", business);
        return wrap("Shop", o);
    }

    // --- coupons ---

    private JsonObject couponList(Device d, Map<String, String> a) {
        String type = a.get("type"), search = a.get("search");
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("coupons")) {
            JsonObject c = e.getAsJsonObject();
            boolean limited = c.get("limited").getAsBoolean();
            if (!visible(d, c) || ("general".equals(type) && limited) || ("limited".equals(type) && !limited)) continue;
            if (contains(c, "title", search) || contains(c, "company_name", search) || contains(c, "description", search))
                out.add(coupon(d, c, intArg(a, "image_w"), false));
        }
        out.sort(Comparator.comparingInt(o -> GROUPS.indexOf(o.get("type").getAsString())));  // stable
        return couponList(out);
    }

    private JsonObject beaconCoupons(Device d, Map<String, String> a) {
        String mac = a.get("mac"), uuid = a.get("beacon_uuid");
        Set<Integer> ids = new LinkedHashSet<>();
        for (JsonElement e : data.getAsJsonArray("beacons")) {
            JsonObject b = e.getAsJsonObject();
            boolean match = !isEmpty(mac) ? mac.equalsIgnoreCase(b.get("mac").getAsString())
                    : !isEmpty(uuid) && uuid.equalsIgnoreCase(b.get("uuid").getAsString())
                    && same(a.get("major"), b, "major") && same(a.get("minor"), b, "minor");
            if (match) for (JsonElement id : b.getAsJsonArray("coupons")) ids.add(id.getAsInt());
        }
        List<JsonObject> out = new ArrayList<>();
        for (int id : ids) {
            JsonObject c = find("coupons", id);
            if (c == null || !visible(d, c)) continue;
            d.sent.add(id);
            out.add(coupon(d, c, 0, false));
        }
        return couponList(out);
    }

    private JsonObject couponDetails(Device d, int id, Map<String, String> a) {
        JsonObject c = find("coupons", id);
        if (c == null) return null;
        boolean disabled = c.get("disabled").getAsBoolean();
        String status = disabled ? "disabled" : "valid";
        if (!disabled && "true".equals(a.get("use"))) {
            int hits = c.get("hit_count").getAsInt();
            if (d.used.containsKey(id) || (c.get("limited").getAsBoolean() && hits >= c.get("max_count").getAsInt())) {
                status = "error";
            } else {
                c.addProperty("hit_count", hits + 1);
                d.used.put(id, new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(new Date()));
                status = "success";
            }
        }
        d.sent.add(id);
        JsonObject o = coupon(d, c, intArg(a, "image_w"), true);
        o.addProperty("status", status);
        if (d.used.containsKey(id)) o.addProperty("use_date", d.used.get(id));
        return wrap("Coupon", o);
    }

    /** A Coupon (or DetailedCoupon without status/use_date) as the app reads it. */
    private JsonObject coupon(Device d, JsonObject c, int imageW, boolean detailed) {
        int id = c.get("id").getAsInt();
        JsonObject o = new JsonObject(), link = new JsonObject();
        for (String k : new String[]{"id", "title", "company_name", "description"}) o.add(k, c.get(k));
        String type = d.used.containsKey(id) || d.sent.contains(id) ? "HISTORY"
                : categoryIds(d).contains(c.get("category_id").getAsInt()) ? "CATEGORIES" : "ACTIVE";
        o.addProperty("type", type);
        link.addProperty("link", image(c, "image", 640, 360, imageW));
        o.add("image", link);
        o.addProperty("list_image", image(c, "list_image", 160, 160, 0));
        o.add("limited", c.get("limited"));
        if (detailed) {
            o.addProperty("details_image", image(c, "details_image", 800, 450, imageW));
            for (String k : new String[]{"address", "phone", "web_url", "latitude", "longitude", "max_count",
                    "hit_count", "more_info_link"}) if (c.has(k)) o.add(k, c.get(k));
        }
        return o;
    }

    private boolean visible(Device d, JsonObject c) {
        return !c.get("disabled").getAsBoolean() && !d.unsubscribed.contains(c.get("id").getAsInt());
    }

    private static Set<Integer> categoryIds(Device d) {
        Set<Integer> ids = new HashSet<>();
        for (JsonElement e : d.settings.getAsJsonArray("CategoryIds")) ids.add(e.getAsInt());
        return ids;
    }

    private static JsonObject couponList(List<JsonObject> coupons) {
        JsonArray list = new JsonArray();
        for (JsonObject c : coupons) list.add(wrap("Coupon", c));
        return wrap("CouponList", list);
    }

    // --- images ---

    /** <base>images/<w>/<h>/crop/<name>.png, the width (and height in proportion) taken from image_w when above 0. */
    private String image(JsonObject o, String key, int w, int h, int imageW) {
        if (imageW > 0) {
            h = Math.max(1, h * imageW / w);
            w = imageW;
        }
        return base + "images/" + w + "/" + h + "/crop/" + o.get(key).getAsString() + ".png";
    }

    /** images/<w>/<h>/<mode>/<name>: a w x h PNG (each side 1..2048) of one colour chosen from the name. */
    private static byte[] png(String path) throws IOException {
        String[] p = path.split("/");
        if (p.length != 5) return null;
        int w = Math.min(2048, Math.max(1, Integer.parseInt(p[1])));
        int h = Math.min(2048, Math.max(1, Integer.parseInt(p[2])));
        int rgb = p[4].hashCode() & 0x7f7f7f | 0x404040;
        byte[] row = new byte[1 + 3 * w];  // filter byte 0, then RGB pixels
        for (int x = 0; x < w; x++) {
            row[1 + 3 * x] = (byte) (rgb >> 16);
            row[2 + 3 * x] = (byte) (rgb >> 8);
            row[3 + 3 * x] = (byte) rgb;
        }
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(idat)) {
            for (int y = 0; y < h; y++) z.write(row);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(png);
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream hd = new DataOutputStream(ihdr);
        hd.writeInt(w);
        hd.writeInt(h);
        hd.write(new byte[]{8, 2, 0, 0, 0});  // 8-bit RGB, deflate, no filter, no interlace
        chunk(out, "IHDR", ihdr.toByteArray());
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] body) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(body);
        out.writeInt(body.length);
        out.write(t);
        out.write(body);
        out.writeInt((int) crc.getValue());
    }

    // --- helpers ---

    private JsonObject find(String array, int id) {
        for (JsonElement e : data.getAsJsonArray(array))
            if (e.getAsJsonObject().get("id").getAsInt() == id) return e.getAsJsonObject();
        return null;
    }

    private static JsonObject wrap(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    private static JsonObject status(String status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("Status", status);
        if (message != null) o.addProperty("Message", message);
        return o;
    }

    /** True when search is empty or o's key contains it, ignoring case. */
    private static boolean contains(JsonObject o, String key, String search) {
        return isEmpty(search) || (o.has(key)
                && o.get(key).getAsString().toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT)));
    }

    /** True when value is not given or equals the beacon's key. */
    private static boolean same(String value, JsonObject beacon, String key) {
        return isEmpty(value) || (beacon.has(key) && !beacon.get(key).isJsonNull()
                && beacon.get(key).getAsString().equals(value.trim()));
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static int intArg(Map<String, String> a, String key) {
        return isEmpty(a.get(key)) ? 0 : Integer.parseInt(a.get(key).trim());
    }

    private static Map<String, String> pick(Map<String, String> a, String... keys) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String k : keys) if (a.containsKey(k)) m.put(k, a.get(k));
        return Collections.unmodifiableMap(m);
    }

    private static Map<String, String> parse(String s) throws UnsupportedEncodingException {
        Map<String, String> m = new HashMap<>();
        if (s != null) for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"),
                    i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
        return m;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
