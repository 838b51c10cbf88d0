package com.renravel.wearbili.standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Stand-in for the video site's JSON API (feed, video detail, play URL, danmaku, comments, likes, user
 * videos, search), its sign-in service with the phone app that scans and confirms the QR code, and the
 * image/media hosts. One local HTTP server answers for all of them, from the seed data in
 * /standin-data.json, with its state in memory.
 */
public final class ApiStandIn {
    private static final String APP_KEY = "44c3bdf60bd45c6f";
    private static final String APP_SECRET = "599b64efb7957882f147148bd085ff3a";

    /** A QR sign-in: 0 waiting, 1 scanned, 2 confirmed by user mid. */
    private static final class Login {
        int state;
        long mid;
    }

    private record Session(long mid, String csrf) {
    }

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final Map<Long, JsonObject> users = new LinkedHashMap<>();
    private final List<JsonObject> videos = new ArrayList<>();
    private final Map<Long, JsonObject> comments = new LinkedHashMap<>();
    private final JsonObject danmaku;
    private final Map<Long, Set<Long>> likers = new HashMap<>();
    private final Map<String, Login> logins = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, JsonObject> failures = new ConcurrentHashMap<>();
    private final HttpServer server;
    private final ExecutorService executor;
    private final String base;

    private ApiStandIn() throws IOException {
        JsonObject data = JsonParser.parseReader(new InputStreamReader(
                ApiStandIn.class.getResourceAsStream("/standin-data.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement u : data.getAsJsonArray("users")) {
            users.put(u.getAsJsonObject().get("mid").getAsLong(), u.getAsJsonObject());
        }
        for (JsonElement v : data.getAsJsonArray("videos")) {
            videos.add(v.getAsJsonObject());
        }
        for (JsonElement c : data.getAsJsonArray("comments")) {
            comments.put(c.getAsJsonObject().get("rpid").getAsLong(), c.getAsJsonObject());
        }
        danmaku = data.getAsJsonObject("danmaku");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "api-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public static ApiStandIn start() throws IOException {
        ApiStandIn standIn = new ApiStandIn();
        standIn.server.start();
        System.setProperty("wearbili.passport", standIn.base);
        System.setProperty("wearbili.api", standIn.base);
        return standIn;
    }

    public String baseUrl() {
        return base;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Signs mid in as a confirmed QR sign-in would; returns the cookie string the app builds. */
    public synchronized String signIn(long mid) {
        List<String> pairs = new ArrayList<>();
        for (JsonElement c : newSession(mid)) {
            pairs.add(c.getAsJsonObject().get("name").getAsString() + "=" + c.getAsJsonObject().get("value").getAsString());
        }
        return String.join("; ", pairs);
    }

    /** The next request for path answers {"code":code,"message":message} instead. */
    public void failNext(String path, int code, String message) {
        failures.put(path.startsWith("/") ? path.substring(1) : path, error(code, message));
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring(1);
            Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
            if ("POST".equals(ex.getRequestMethod())) {
                q.putAll(parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            }
            JsonObject failure = failures.remove(path);
            byte[] body = null;
            String type = "application/json; charset=utf-8";
            if (failure != null) {
                body = gson.toJson(failure).getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("img/") && path.endsWith(".png")) {
                body = png(path);
                type = "image/png";
            } else if (path.startsWith("media/") && path.endsWith(".mp4")) {
                String[] parts = path.substring(6, path.length() - 4).split("/");
                // A bare "ftyp" box: enough bytes for a player to see an MP4 file.
                body = parts.length == 2 && video(parts[0], parts[1]) != null
                        ? new byte[]{0, 0, 0, 16, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0} : null;
                type = "video/mp4";
            } else if (path.equals("x/v1/dm/list.so")) {
                body = danmakuXml(q.get("oid")).getBytes(StandardCharsets.UTF_8);
                type = "text/xml; charset=utf-8";
            } else {
                JsonObject answer;
                synchronized (this) {
                    answer = api(path, q, sessions.get(cookies(ex).get("SESSDATA")));
                }
                body = answer == null ? null : gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
            }
            if (body == null) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        } finally {
            ex.close();
        }
    }

    /** The JSON endpoints; null for an unknown path. */
    private JsonObject api(String path, Map<String, String> q, Session session) {
        switch (path) {
            case "x/passport-tv-login/qrcode/auth_code": {
                if (!signed(q)) {
                    return error(-3, "API校验密匙错误");
                }
                String code = token(16);
                logins.put(code, new Login());
                return ok(obj("url", base + "x/passport-tv-login/h5/qrcode/auth?auth_code=" + code, "auth_code", code));
            }
            case "x/passport-tv-login/qrcode/poll": {
                if (!signed(q)) {
                    return error(-3, "API校验密匙错误");
                }
                Login login = logins.get(q.getOrDefault("auth_code", ""));
                if (login == null) {
                    return error(86038, "二维码已失效");
                } else if (login.state == 0) {
                    return error(86039, "二维码尚未确认");
                } else if (login.state == 1) {
                    return error(86090, "二维码已扫码未确认");
                }
                logins.remove(q.get("auth_code"));
                // The answer holds only an access token and the cookie list, unlike the real poll
                // answer, which has more fields; the cookies come from a new session, so each
                // confirmed login signs in afresh.
                return ok(obj("access_token", token(16), "cookie_info", obj("cookies", newSession(login.mid))));
            }
            case "standin/phone": {
                Login login = logins.get(q.getOrDefault("auth_code", ""));
                String action = q.getOrDefault("action", "");
                long mid = q.containsKey("mid") ? (long) num(q, "mid", -1) : users.keySet().iterator().next();
                if (login == null || !users.containsKey(mid) || !(action.equals("scan") || action.equals("confirm"))) {
                    return error(-400, "请求错误");
                }
                login.state = action.equals("scan") ? 1 : 2;
                login.mid = mid;
                return ok(null);
            }
            case "x/space/myinfo": {
                if (session == null) {
                    return error(-101, "账号未登录");
                }
                JsonObject user = users.get(session.mid()).deepCopy();
                user.addProperty("face", base + user.get("face").getAsString());
                return ok(user);
            }
            case "x/web-interface/index/top/feed/rcmd": {
                JsonArray items = new JsonArray();
                // The feed always returns the first ps seed videos in the same order, unlike the
                // real recommendation feed, which changes between calls.
                for (JsonObject v : videos.subList(0, Math.min(videos.size(), num(q, "ps", 10)))) {
                    items.add(card(v));
                }
                return ok(obj("item", items));
            }
            case "x/web-interface/view": {
                if (q.getOrDefault("bvid", "").isEmpty()) {
                    return error(-400, "请求错误");
                }
                JsonObject v = video(q.get("bvid"), null);
                if (v == null) {
                    return error(-404, "啥都木有");
                }
                return ok(with(card(v), "aid", v.get("aid"), "cid", v.get("cid"), "desc", v.get("desc"),
                        "duration", v.get("duration")));
            }
            case "x/player/playurl": {
                JsonObject v = video(q.getOrDefault("bvid", ""), q.getOrDefault("cid", ""));
                if (v == null) {
                    return error(-404, "啥都木有");
                }
                JsonArray durl = new JsonArray();
                durl.add(obj("url", base + "media/" + v.get("bvid").getAsString() + "/" + v.get("cid").getAsString() + ".mp4"));
                // One durl entry that carries nothing but the url, while the real answer gives
                // each entry more fields, such as its size and length.
                return ok(obj("durl", durl));
            }
            case "x/v2/reply/main": {
                if (videos.stream().noneMatch(v -> v.get("aid").getAsString().equals(q.get("oid")))) {
                    return error(-404, "啥都木有");
                }
                List<JsonObject> roots = comments.values().stream()
                        .filter(c -> c.get("oid").getAsString().equals(q.get("oid")) && c.get("root").getAsLong() == 0)
                        .sorted(Comparator.comparingInt((JsonObject c) -> c.get("like").getAsInt()).reversed()).toList();
                JsonArray replies = new JsonArray();
                JsonArray top = new JsonArray();
                for (JsonObject c : roots) {
                    (c.has("top") && c.get("top").getAsBoolean() ? top : replies).add(reply(c, true));
                }
                // All root comments come back in one page, sorted by likes, and the cursor always
                // says is_end, while the real service hands out comments page by page.
                return ok(obj("replies", replies, "top_replies", top, "cursor", obj("is_end", true, "next", 0)));
            }
            case "x/v2/reply/reply": {
                JsonObject root = comments.get((long) num(q, "root", -1));
                if (root == null || root.get("root").getAsLong() != 0 || !root.get("oid").getAsString().equals(q.get("oid"))) {
                    return error(-404, "啥都木有");
                }
                List<JsonObject> children = children(root);
                int ps = num(q, "ps", 20);
                int from = Math.min(children.size(), (num(q, "pn", 1) - 1) * ps);
                JsonArray replies = new JsonArray();
                for (JsonObject c : children.subList(from, Math.min(children.size(), from + ps))) {
                    replies.add(reply(c, false));
                }
                return ok(obj("root", reply(root, true), "replies", replies));
            }
            case "x/v2/reply/action": {
                if (session == null) {
                    return error(-101, "账号未登录");
                }
                if (!session.csrf().equals(q.get("csrf"))) {
                    return error(-111, "csrf 校验失败");
                }
                JsonObject c = comments.get((long) num(q, "rpid", -1));
                if (c == null) {
                    return error(-404, "啥都木有");
                }
                Set<Long> who = likers.computeIfAbsent(c.get("rpid").getAsLong(), k -> new HashSet<>());
                boolean changed = "1".equals(q.get("action")) ? who.add(session.mid()) : who.remove(session.mid());
                if (changed) {
                    c.addProperty("like", c.get("like").getAsInt() + ("1".equals(q.get("action")) ? 1 : -1));
                }
                return ok(null);
            }
            case "x/space/arc/search": {
                JsonObject user = users.get((long) num(q, "mid", -1));
                if (user == null) {
                    return error(-404, "啥都木有");
                }
                List<JsonObject> own = videos.stream().filter(v -> v.get("owner").getAsLong() == user.get("mid").getAsLong())
                        .sorted(Comparator.comparingLong((JsonObject v) -> v.get("pubdate").getAsLong()).reversed()).toList();
                int ps = num(q, "ps", 30);
                int pn = num(q, "pn", 1);
                int from = Math.min(own.size(), (pn - 1) * ps);
                JsonArray vlist = new JsonArray();
                for (JsonObject v : own.subList(from, Math.min(own.size(), from + ps))) {
                    vlist.add(with(listItem(v, base, "length"), "created", v.get("pubdate")));
                }
                return ok(obj("list", obj("vlist", vlist), "page", obj("pn", pn, "ps", ps, "count", own.size())));
            }
            case "x/web-interface/search/type": {
                String keyword = q.getOrDefault("keyword", "");
                if (keyword.isEmpty()) {
                    return error(-400, "请求错误");
                }
                JsonArray result = new JsonArray();
                for (JsonObject v : videos) {
                    String title = v.get("title").getAsString();
                    if (title.contains(keyword) || ownerName(v).contains(keyword)) {
                        // The search answer gives pic without a scheme, as "//host/...", as the
                        // real search results do, while the other list endpoints give full http
                        // addresses.
                        result.add(with(listItem(v, base.substring(5), "duration"),
                                "title", title.replace(keyword, "<em class=\"keyword\">" + keyword + "</em>")));
                    }
                }
                return ok(obj("result", result));
            }
            default:
                return null;
        }
    }

    private JsonArray newSession(long mid) {
        String sessdata = token(16);
        String csrf = token(16);
        sessions.put(sessdata, new Session(mid, csrf));
        JsonArray cookies = new JsonArray();
        String[][] pairs = {{"SESSDATA", sessdata}, {"bili_jct", csrf}, {"DedeUserID", String.valueOf(mid)}};
        for (String[] pair : pairs) {
            cookies.add(obj("name", pair[0], "value", pair[1]));
        }
        return cookies;
    }

    /** The sign check of the sign-in service: appkey and MD5 of the sorted, encoded form plus secret. */
    private static boolean signed(Map<String, String> form) {
        Map<String, String> sorted = new TreeMap<>(form);
        String sign = sorted.remove("sign");
        if (sign == null || !APP_KEY.equals(sorted.get("appkey"))) {
            return false;
        }
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> e : sorted.entrySet()) {
            if (text.length() > 0) {
                text.append('&');
            }
            text.append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
        }
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest((text + APP_SECRET).getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(md5).equals(sign);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Feed and detail shape: bvid, title, pic, owner{mid,name,face}, stat. */
    private JsonObject card(JsonObject v) {
        JsonObject user = users.get(v.get("owner").getAsLong());
        JsonObject owner = obj("mid", user.get("mid"), "name", user.get("name"), "face", base + user.get("face").getAsString());
        return obj("bvid", v.get("bvid"), "title", v.get("title"), "pic", base + v.get("pic").getAsString(),
                "owner", owner, "stat", v.get("stat").deepCopy());
    }

    /** User-video and search list shape; the duration is "m:ss" under the given key. */
    private JsonObject listItem(JsonObject v, String host, String durationKey) {
        int seconds = v.get("duration").getAsInt();
        return obj("bvid", v.get("bvid"), "title", v.get("title"), "pic", host + v.get("pic").getAsString(),
                "author", ownerName(v), durationKey, String.format("%d:%02d", seconds / 60, seconds % 60),
                "play", v.getAsJsonObject("stat").get("view"));
    }

    private JsonObject reply(JsonObject c, boolean withPreview) {
        List<JsonObject> children = withPreview ? children(c) : List.of();
        JsonObject user = users.get(c.get("mid").getAsLong());
        JsonArray pictures = new JsonArray();
        for (JsonElement p : c.getAsJsonArray("pictures")) {
            JsonObject picture = p.getAsJsonObject().deepCopy();
            picture.addProperty("img_src", base + picture.get("img_src").getAsString());
            pictures.add(picture);
        }
        JsonObject r = obj("rpid", c.get("rpid"), "oid", c.get("oid"), "mid", c.get("mid"), "root", c.get("root"),
                "parent", c.get("parent"), "count", children.size(), "rcount", children.size(), "ctime", c.get("ctime"),
                "like", c.get("like"),
                "member", obj("mid", user.get("mid"), "uname", user.get("name"), "avatar", base + user.get("face").getAsString()),
                "content", obj("message", c.get("message"), "pictures", pictures));
        if (withPreview) {
            JsonArray preview = new JsonArray();
            for (JsonObject child : children.subList(0, Math.min(3, children.size()))) {
                preview.add(reply(child, false));
            }
            r.add("replies", preview);
        }
        return r;
    }

    /** Replies under a root comment, oldest first. */
    private List<JsonObject> children(JsonObject root) {
        return comments.values().stream().filter(c -> c.get("root").getAsLong() == root.get("rpid").getAsLong())
                .sorted(Comparator.comparingLong(c -> c.get("ctime").getAsLong())).toList();
    }

    /** The video with this bvid (and cid, unless cid is null). */
    private JsonObject video(String bvid, String cid) {
        return videos.stream().filter(v -> v.get("bvid").getAsString().equals(bvid)
                && (cid == null || v.get("cid").getAsString().equals(cid))).findFirst().orElse(null);
    }

    private String ownerName(JsonObject v) {
        return users.get(v.get("owner").getAsLong()).get("name").getAsString();
    }

    private String danmakuXml(String cid) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><i>");
        JsonArray lines = cid == null || !danmaku.has(cid) ? new JsonArray() : danmaku.getAsJsonArray(cid);
        for (JsonElement e : lines) {
            JsonObject d = e.getAsJsonObject();
            // Only time, mode, size and colour come from the seed; the last four fields of p are
            // always 0, where the real danmaku XML carries real values for each line.
            xml.append("<d p=\"").append(d.get("time").getAsString()).append(',').append(d.get("mode").getAsString())
                    .append(',').append(d.get("size").getAsString()).append(',').append(d.get("color").getAsString())
                    .append(",0,0,0,0\">").append(d.get("text").getAsString().replace("&", "&amp;")
                            .replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")).append("</d>");
        }
        return xml.append("</i>").toString();
    }

    /** A 32x32 PNG in one colour taken from the name's hash. */
    private static byte[] png(String name) throws IOException {
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 32 * 32; i++) {
            image.setRGB(i % 32, i / 32, name.hashCode() & 0xffffff);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> map = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static Map<String, String> cookies(HttpExchange ex) {
        Map<String, String> map = new HashMap<>();
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", new ArrayList<>())) {
            for (String pair : header.split(";")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                }
            }
        }
        return map;
    }

    private static int num(Map<String, String> q, String key, int fallback) {
        try {
            return Integer.parseInt(q.get(key));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private String token(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private JsonObject ok(JsonElement data) {
        return with(error(0, "0"), "data", data);
    }

    private JsonObject error(int code, String message) {
        return obj("code", code, "message", message);
    }

    private JsonObject obj(Object... pairs) {
        return with(new JsonObject(), pairs);
    }

    /** Adds name/value pairs to target; values other than JSON elements go through Gson. */
    private JsonObject with(JsonObject target, Object... pairs) {
        for (int i = 0; i < pairs.length; i += 2) {
            target.add((String) pairs[i], pairs[i + 1] instanceof JsonElement e ? e : gson.toJsonTree(pairs[i + 1]));
        }
        return target;
    }
}
