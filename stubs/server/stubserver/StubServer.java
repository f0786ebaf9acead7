/*
 * Stand-in HTTP server for local runs and tests. It plays the app's own API
 * server, the WeChat and Weibo web APIs, and Alibaba OSS object storage
 * (path style: /<bucket>/<objectKey>). All state is in memory, loaded from a
 * seed file (stubs/server/seed.json, or the path in system property stub.seed).
 * Seed messages are [unique_id, sender_id, text, ts]. Listens on 127.0.0.1 only.
 */
package stubserver;

import com.google.gson.*;
import com.sun.net.httpserver.*;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.*;
import java.math.BigDecimal;
import java.net.*;
import java.nio.file.*;
import java.security.MessageDigest;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.*;

import static java.nio.charset.StandardCharsets.*;

public class StubServer {
    public volatile boolean enableInvitationCode;

    private final JsonObject seed, settings;
    private final String bucket, dir;
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>(); // session token -> user id
    private final Map<String, long[]> fails = new HashMap<>(); // phone -> {count, last fail ms}
    private final Map<String, Chan> chans = new HashMap<>();
    private final Map<String, String> reads = new HashMap<>(); // channel/user -> ts
    private final Map<String, byte[]> avatars = new HashMap<>();
    private final Map<String, byte[]> objects = new HashMap<>(); // key without bucket
    private final Map<String, Long> sts = new HashMap<>(); // security token -> expiry ms
    private int nextId;
    private long lastMs;
    private HttpServer http;
    private ExecutorService pool;
    private String base;

    record Chan(Set<String> members, List<JsonObject> msgs) {}

    record Out(int st, String type, byte[] body, String... hdrs) {}

    // Thrown to answer with an error response.
    static class Fail extends RuntimeException {
        final transient Out out;

        Fail(Out out) {
            this.out = out;
        }
    }

    static class Req {
        String method, path;
        Headers h;
        byte[] body;
        Map<String, String> p = new HashMap<>();
        Map<String, byte[]> files = new HashMap<>();

        String p(String k) {
            return p.get(k);
        }
    }

    private StubServer(Path seedFile) throws IOException {
        seed = JsonParser.parseString(Files.readString(seedFile)).getAsJsonObject();
        settings = seed.getAsJsonObject("settings");
        enableInvitationCode = settings.get("enable_invitation_code").getAsBoolean();
        bucket = s(settings, "oss_bucket_name");
        dir = s(settings, "oss_dir_name");
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            users.put(s(u, "id"), u);
            nextId = Math.max(nextId, Integer.parseInt(s(u, "id")) + 1);
        }
        for (JsonElement e : seed.getAsJsonArray("channels")) {
            JsonObject c = e.getAsJsonObject();
            Chan ch = new Chan(new HashSet<>(), new ArrayList<>());
            c.getAsJsonArray("members").forEach(m -> ch.members.add(m.getAsString()));
            for (JsonElement m : c.getAsJsonArray("messages")) {
                JsonArray a = m.getAsJsonArray();
                String ts = a.get(3).getAsString();
                ch.msgs.add(obj("unique_id", a.get(0).getAsString(), "sender_id", a.get(1).getAsString(),
                        "text", a.get(2).getAsString(), "media_type", "text", "ts", ts));
                lastMs = Math.max(lastMs, new BigDecimal(ts).movePointRight(3).longValue());
            }
            chans.put(s(c, "id"), ch);
        }
    }

    public static StubServer start(int port) throws IOException {
        StubServer s = new StubServer(Path.of(System.getProperty("stub.seed", "stubs/server/seed.json")));
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.pool = Executors.newFixedThreadPool(8);
        s.http.setExecutor(s.pool);
        s.http.createContext("/", s::handle);
        s.base = "http://127.0.0.1:" + s.http.getAddress().getPort() + "/";
        s.http.start();
        return s;
    }

    public static void main(String[] args) throws IOException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(s.baseUrl());
    }

    public String baseUrl() {
        return base;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public synchronized byte[] object(String objectKey) {
        return objects.get(objectKey);
    }

    public synchronized String readTs(String channel, String userId) {
        return reads.get(channel + "/" + userId);
    }

    // ---- plumbing ----

    void handle(HttpExchange ex) {
        try {
            Out out;
            try {
                Req r = parse(ex);
                synchronized (this) {
                    out = route(r);
                }
            } catch (Fail f) {
                out = f.out;
            } catch (Exception e) {
                out = fail(400, "bad_request", String.valueOf(e)).out;
            }
            Headers h = ex.getResponseHeaders();
            h.set("Date", DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC)));
            if (out.type() != null) h.set("Content-Type", out.type());
            for (int i = 0; i < out.hdrs().length; i += 2) h.set(out.hdrs()[i], out.hdrs()[i + 1]);
            boolean head = ex.getRequestMethod().equals("HEAD"), none = head || out.body().length == 0;
            if (head) h.set("Content-Length", "" + out.body().length);
            ex.sendResponseHeaders(out.st(), none ? -1 : out.body().length);
            if (!none) ex.getResponseBody().write(out.body());
        } catch (IOException ignored) {
            // client went away
        } finally {
            ex.close();
        }
    }

    Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod();
        r.path = ex.getRequestURI().getPath().substring(1);
        r.h = ex.getRequestHeaders();
        r.body = ex.getRequestBody().readAllBytes();
        form(ex.getRequestURI().getRawQuery(), r.p);
        String ct = r.path.startsWith(bucket + "/") ? "" : String.valueOf(r.h.getFirst("Content-Type"));
        if (ct.contains("application/x-www-form-urlencoded")) form(new String(r.body, UTF_8), r.p);
        if (ct.contains("multipart/form-data")) multipart(r, ct.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"));
        return r;
    }

    static void form(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
            p.put(URLDecoder.decode(k, UTF_8), URLDecoder.decode(v, UTF_8));
        }
    }

    // Minimal multipart/form-data parser; latin-1 keeps bytes 1:1.
    static void multipart(Req r, String boundary) {
        String s = new String(r.body, ISO_8859_1), b = "--" + boundary;
        int i = s.indexOf(b);
        while (i >= 0 && !s.startsWith("--", i + b.length())) {
            int he = s.indexOf("\r\n\r\n", i), end = he < 0 ? -1 : s.indexOf("\r\n" + b, he + 4);
            if (end < 0) break;
            String hdr = s.substring(i + b.length(), he);
            byte[] data = s.substring(he + 4, end).getBytes(ISO_8859_1);
            String name = attr(hdr, "name");
            if (name != null && attr(hdr, "filename") != null) r.files.put(name, data);
            else if (name != null) r.p.put(name, new String(data, UTF_8));
            i = end + 2;
        }
    }

    static String attr(String hdr, String key) {
        var m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(hdr);
        return m.find() ? m.group(1) : null;
    }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.add((String) kv[i], v == null ? JsonNull.INSTANCE : v instanceof JsonElement e ? e
                    : v instanceof Boolean b ? new JsonPrimitive(b)
                    : v instanceof Number n ? new JsonPrimitive(n) : new JsonPrimitive(v.toString()));
        }
        return o;
    }

    static String s(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static Out json(int st, JsonObject o) {
        return new Out(st, "application/json; charset=utf-8", o.toString().getBytes(UTF_8));
    }

    static Fail fail(int st, String code, String msg) {
        return new Fail(json(st, obj("error", obj("code", code, "message", msg))));
    }

    static String rnd() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    // ---- routes ----

    Out route(Req r) throws Exception {
        String path = r.path, m = r.method;
        String[] s = path.split("/");
        boolean get = m.equals("GET"), post = m.equals("POST");
        if (s[0].equals(bucket) && s.length > 1) return oss(r, path.substring(bucket.length() + 1));
        if (post && path.equals("sessions/mobile")) return mobile(r);
        if (post && path.matches("(sessions|registrations)/(wechat|weibo)"))
            return s[0].equals("sessions") ? social(s[1], r) : register(s[1], r);
        if (get && path.equals("invitation"))
            return json(200, obj("enable_invitation_code", enableInvitationCode, "myapp_url", s(settings, "myapp_url")));
        // Only the code is checked here, and appid, secret and grant_type are ignored, unlike the
        // WeChat API, which requires them. An unknown code gives HTTP 400 with this server's error
        // object, whereas WeChat reports errors in errcode and errmsg fields.
        if (get && path.equals("wechat/sns/oauth2/access_token")) {
            JsonObject a = find("wechat_accounts", "code", r.p("code"));
            if (a == null) throw fail(400, "invalid_code", "unknown code");
            return json(200, obj("access_token", s(a, "access_token"), "refresh_token", s(a, "refresh_token"),
                    "openid", s(a, "openid"), "unionid", s(a, "unionid"), "expires_in", 7200));
        }
        // Only openid, nickname, headimgurl and unionid are returned, fewer fields than WeChat's
        // userinfo, and headimgurl points back at this server. A bad token gives HTTP 401 with
        // this server's error object, not WeChat's errcode and errmsg.
        if (get && path.equals("wechat/sns/userinfo")) {
            JsonObject a = find("wechat_accounts", "access_token", r.p("access_token"), "openid", r.p("openid"));
            if (a == null) throw fail(401, "invalid_token", "bad access token");
            return json(200, obj("openid", s(a, "openid"), "nickname", s(a, "nickname"),
                    "headimgurl", base + "files/headers/" + s(a, "openid") + ".png", "unionid", s(a, "unionid")));
        }
        // Here id comes back as a string and only three fields are given, whereas Weibo's
        // users/show returns id as a number, with idstr and many more fields. Errors use this
        // server's error object, not Weibo's error and error_code fields.
        if (get && path.equals("weibo/2/users/show.json")) {
            JsonObject a = find("weibo_accounts", "access_token", r.p("access_token"), "uid", r.p("uid"));
            if (a == null) throw fail(401, "invalid_token", "bad access token");
            return json(200, obj("id", s(a, "uid"), "screen_name", s(a, "screen_name"),
                    "avatar_large", base + "files/headers/" + s(a, "uid") + ".png"));
        }
        if (get && s.length == 3 && s[0].equals("files") && s[2].endsWith(".png")) {
            String n = s[2].substring(0, s[2].length() - 4);
            if (s[1].equals("headers") && (find("wechat_accounts", "openid", n) != null
                    || find("weibo_accounts", "uid", n) != null)) return new Out(200, "image/png", png(n));
            if (s[1].equals("avatars") && users.containsKey(n))
                return new Out(200, "image/png", avatars.containsKey(n) ? avatars.get(n) : png(n));
        }
        if (s.length == 3 && s[0].equals("channels")) return channel(r, s[1], s[2]);
        if (get && path.equals("sts")) return issueSts(r);
        throw fail(404, "not_found", "no route for " + m + " /" + path);
    }

    // First seed account in list whose fields equal the given key/value pairs.
    JsonObject find(String list, String... kv) {
        for (JsonElement e : seed.getAsJsonArray(list)) {
            JsonObject a = e.getAsJsonObject();
            boolean ok = true;
            for (int i = 0; i < kv.length; i += 2) ok &= kv[i + 1] != null && kv[i + 1].equals(s(a, kv[i]));
            if (ok) return a;
        }
        return null;
    }

    // Validates the provider's token for its uid; returns the uid.
    String provider(String kind, Req r) {
        String uid = r.p(kind + "[uid]");
        if (find(kind + "_accounts", "access_token", r.p(kind + "[access_token]"),
                kind.equals("wechat") ? "unionid" : "uid", uid) == null)
            throw fail(401, "invalid_token", kind + " token not valid for uid");
        return uid;
    }

    JsonObject bound(String kind, String uid) {
        return users.values().stream().filter(u -> uid.equals(s(u, kind))).findFirst().orElse(null);
    }

    String avatarUrl(String id) {
        return base + "files/avatars/" + id + ".png";
    }

    Out session(JsonObject u, int st) {
        String t = UUID.randomUUID().toString(), id = s(u, "id");
        tokens.put(t, id);
        return json(st, obj("id", id, "username", s(u, "username"), "token", t, "avatar", obj("url", avatarUrl(id))));
    }

    Out mobile(Req r) {
        String phone = r.p("phone_number");
        JsonObject u = users.values().stream().filter(x -> phone != null && phone.equals(s(x, "phone")))
                .findFirst().orElseThrow(() -> fail(404, "user_not_found", "no user with that phone"));
        long now = System.currentTimeMillis();
        long[] f = fails.computeIfAbsent(phone, k -> new long[2]);
        if (f[0] >= 5 && now - f[1] < 60_000) throw fail(429, "too_many_attempts", "try again later");
        if (f[0] >= 5) f[0] = 0;
        if (!s(u, "password").equals(r.p("password"))) {
            f[0]++;
            f[1] = now;
            throw fail(401, "wrong_password", "wrong password");
        }
        fails.remove(phone);
        return session(u, 200);
    }

    Out social(String kind, Req r) {
        JsonObject u = bound(kind, provider(kind, r));
        if (u == null) throw fail(404, "unbound_account", "no user bound to this " + kind + " account");
        return session(u, 200);
    }

    Out register(String kind, Req r) {
        String uid = provider(kind, r), code = r.p("invitation_code"), name = r.p("username");
        if (bound(kind, uid) != null) throw fail(409, "account_bound", kind + " account already bound");
        if (enableInvitationCode && (code == null
                || !settings.getAsJsonArray("invitation_codes").contains(new JsonPrimitive(code))))
            throw fail(422, "invalid_invitation_code", "invitation code required or unknown");
        if (name == null || name.isBlank()
                || users.values().stream().anyMatch(u -> name.equalsIgnoreCase(s(u, "username"))))
            throw fail(422, "username_taken", "username empty or taken");
        String id = String.valueOf(nextId++);
        JsonObject u = obj("id", id, "username", name, kind, uid);
        users.put(id, u);
        if (r.files.containsKey("avatar")) avatars.put(id, r.files.get("avatar"));
        return session(u, 201);
    }

    Out channel(Req r, String id, String act) {
        String uid = auth(r);
        Chan c = chans.get(id);
        if (c == null) throw fail(404, "channel_not_found", "no such channel");
        if (!c.members.contains(uid)) throw fail(403, "forbidden", "not a member");
        if (r.method.equals("GET") && act.equals("messages")) {
            int size = r.p("size") == null ? 20 : Integer.parseInt(r.p("size"));
            BigDecimal before = r.p("before") == null ? null : new BigDecimal(r.p("before"));
            JsonArray out = new JsonArray();
            int i = c.msgs.size() - 1;
            for (; i >= 0; i--) {
                JsonObject msg = c.msgs.get(i);
                if (before != null && new BigDecimal(s(msg, "ts")).compareTo(before) >= 0) continue;
                if (out.size() >= size) break;
                out.add(render(msg));
            }
            return json(200, obj("messages", out, "meta", obj("more", String.valueOf(i >= 0))));
        }
        if (r.method.equals("POST") && act.equals("messages")) return postMessage(r, c, uid);
        if (r.method.equals("POST") && act.equals("read")) {
            String ts = c.msgs.isEmpty() ? null : s(c.msgs.get(c.msgs.size() - 1), "ts");
            reads.put(id + "/" + uid, ts);
            return json(200, obj("channel", id, "read_ts", ts));
        }
        throw fail(404, "not_found", "no such channel action");
    }

    Out postMessage(Req r, Chan c, String uid) {
        String type = r.p("media_type"), text = r.p("text"), key = r.p("attachment[key]");
        long ms = lastMs = Math.max(System.currentTimeMillis(), lastMs + 1); // ts strictly increasing
        JsonObject msg = obj("unique_id", r.p("unique_id") != null ? r.p("unique_id") : rnd(),
                "text", text == null ? "" : text, "media_type", type,
                "ts", ms / 1000 + "." + String.format("%03d", ms % 1000), "sender_id", uid);
        if ("text".equals(type)) {
            if (text == null || text.isBlank()) throw fail(422, "text_blank", "text is blank");
        } else if (type != null && type.matches("image|video|audio")) {
            if (key == null || !objects.containsKey(dir + "/" + key))
                throw fail(422, "attachment_missing", "attachment not uploaded");
            JsonObject md = new JsonObject();
            for (String k : List.of("width", "height", "duration")) {
                String v = r.p("attachment[metadata][" + k + "]");
                if (v != null) md.addProperty(k, v);
            }
            msg.add("attachment", obj("key", key, "type", type, "metadata", md));
        } else throw fail(422, "invalid_media_type", "unknown media_type");
        c.msgs.add(msg);
        return json(201, obj("message", render(msg)));
    }

    JsonObject render(JsonObject msg) {
        JsonObject o = msg.deepCopy();
        String id = o.remove("sender_id").getAsString(), url = avatarUrl(id);
        o.add("sender", obj("id", id, "username", s(users.get(id), "username"),
                "avatar", obj("url", url), "avatar_url", url));
        return o;
    }

    String auth(Req r) {
        String a = r.h.getFirst("Authorization");
        String uid = a != null && a.startsWith("Bearer ") ? tokens.get(a.substring(7).trim()) : null;
        if (uid == null) throw fail(401, "unauthorized", "missing or unknown token");
        return uid;
    }

    Out issueSts(Req r) {
        auth(r);
        Instant exp = Instant.now().plus(settings.get("sts_minutes").getAsLong(), ChronoUnit.MINUTES)
                .truncatedTo(ChronoUnit.SECONDS);
        String token = "CAIS" + rnd() + rnd();
        sts.put(token, exp.toEpochMilli());
        return json(200, obj("access_key_id", "STS." + rnd().substring(0, 20), "access_key_secret", rnd(),
                "security_token", token, "expiration", exp.toString(), "oss_bucket_name", bucket,
                "oss_dir_name", dir, "oss_endpoint", base.substring(0, base.length() - 1)));
    }

    // ---- object storage ----

    Out oss(Req r, String key) throws Exception {
        String rid = rnd().substring(0, 24).toUpperCase();
        // Only the x-oss-security-token header and its expiry are checked. The Authorization
        // signature and access key id are ignored, unlike OSS, which rejects a request whose
        // signature does not match.
        Long exp = sts.get(r.h.getFirst("x-oss-security-token"));
        if (exp == null || exp < System.currentTimeMillis())
            return ossError(403, "InvalidSecurityToken", "The security token you provided is invalid.", rid);
        if (r.method.equals("PUT")) {
            // The upload's Content-Type is not stored, so GET and HEAD always answer
            // application/octet-stream, unlike OSS, which returns the type given at upload.
            objects.put(key, r.body);
            return new Out(200, null, new byte[0], "ETag", etag(r.body), "x-oss-request-id", rid);
        }
        // Every method other than PUT, GET or HEAD gets 405, so deletes and other OSS object
        // operations are not served.
        if (!r.method.matches("GET|HEAD")) return ossError(405, "MethodNotAllowed", "Method not allowed.", rid);
        byte[] b = objects.get(key);
        if (b == null) return ossError(404, "NoSuchKey", "The specified key does not exist.", rid);
        return new Out(200, "application/octet-stream", b, "ETag", etag(b), "x-oss-request-id", rid);
    }

    static Out ossError(int st, String code, String msg, String rid) {
        String x = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + code + "</Code><Message>" + msg
                + "</Message><RequestId>" + rid + "</RequestId></Error>";
        return new Out(st, "application/xml", x.getBytes(UTF_8), "x-oss-request-id", rid);
    }

    static String etag(byte[] b) throws Exception {
        return "\"" + HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("MD5").digest(b)) + "\"";
    }

    // Solid 64x64 PNG, colour derived from the name.
    static byte[] png(String name) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 64 * 64; i++) img.setRGB(i % 64, i / 64, name.hashCode() & 0xffffff);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(img, "png", o);
        return o.toByteArray();
    }
}
