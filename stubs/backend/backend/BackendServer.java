/*
 * Stand-in for the app's own backend server, which can't be had. A small working replacement that
 * answers every call of the app's network.Http on this machine (http://127.0.0.1:18080/ by
 * default): users, SMS codes, card info, uploads, circle posts and brands are kept in memory and
 * every reply is computed from that state and the request. Seed data: /backend/seed.json.
 * Replies are {code, msg, data}: code 0 = success, 250 = unknown token (login expired), 1 = user
 * error with a short Chinese msg. Run with: java backend.BackendServer [port]
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BackendServer {
    public static final int DEFAULT_PORT = 18080;
    static final int PAGE_SIZE = 10;
    static final int OK = 0, USER_ERROR = 1, TOKEN_EXPIRED = 250;
    static final String[] CARD_FIELDS = {"name", "jobtitle", "company", "phone", "address", "city",
            "weixin", "comment", "email"};

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    private static final SecureRandom RANDOM = new SecureRandom();

    /** One registered user. */
    static final class User {
        String userid, phone, password, token, verify = "0", sharekey, createTime, cardurl;
        final JsonObject card = new JsonObject();
    }

    /** Thrown by handlers to answer with a status other than 200 (e.g. 404). */
    static final class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        HttpError(int status, String msg) {
            super(msg);
            this.status = status;
        }
    }

    private final String base;
    private final Pictures pictures = new Pictures();
    private final List<JsonObject> types = new ArrayList<>();
    private final List<JsonObject> posts = new ArrayList<>();
    private final List<JsonObject> brands = new ArrayList<>();
    private final List<JsonObject> series = new ArrayList<>();
    private final Map<String, User> usersByPhone = new HashMap<>();
    private final Map<String, User> usersByToken = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, Integer> shares = new HashMap<>();
    private int nextUserId = 10001;

    BackendServer(String base) throws IOException {
        this.base = base;
        loadSeed();
    }

    // ---------------------------------------------------------------- start-up

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
    }

    /**
     * Starts the server on 127.0.0.1:port. A second call in the same JVM does nothing (guarded by
     * the System property "backend.started", so this holds across class loaders too). If the port
     * is already taken (e.g. by another running instance) a note is printed and nothing fails.
     */
    public static synchronized void start(int port) {
        System.setProperty("java.awt.headless", "true");
        if (System.getProperty("backend.started") != null) {
            return;
        }
        try {
            String base = "http://127.0.0.1:" + port;
            final BackendServer backend = new BackendServer(base);
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/", backend::handle);
            ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "backend-worker");
                t.setDaemon(true);
                return t;
            });
            server.setExecutor(pool);
            server.start();
            System.setProperty("backend.started", base);
            System.out.println("Backend stand-in listening on " + base + "/");
        } catch (BindException e) {
            System.out.println("Backend stand-in: port " + port
                    + " is already in use (another instance running?); not starting a second one.");
        } catch (IOException e) {
            throw new IllegalStateException("backend stand-in could not start", e);
        }
    }

    private void loadSeed() throws IOException {
        InputStream in = BackendServer.class.getResourceAsStream("/backend/seed.json");
        if (in == null) {
            throw new IOException("resource /backend/seed.json not found");
        }
        String text;
        try {
            text = new String(readAll(in), StandardCharsets.UTF_8).replace("{base}", base);
        } finally {
            in.close();
        }
        JsonObject seed = GSON.fromJson(text, JsonObject.class);
        long now = System.currentTimeMillis() / 1000;
        for (JsonElement e : seed.getAsJsonArray("types")) types.add(e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("posts")) {
            JsonObject p = e.getAsJsonObject();
            p.addProperty("create_time", String.valueOf(now - p.remove("age_minutes").getAsLong() * 60));
            posts.add(p);
        }
        posts.sort((a, b) -> Long.compare(Long.parseLong(str(b, "create_time")), Long.parseLong(str(a, "create_time"))));
        for (JsonElement e : seed.getAsJsonArray("brands")) brands.add(e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("series")) series.add(e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            User user = newUser(str(u, "phone"), str(u, "password"));
            user.verify = str(u, "verify");
            user.createTime = String.valueOf(now - u.get("age_minutes").getAsLong() * 60);
            for (Map.Entry<String, JsonElement> f : u.getAsJsonObject("userinfo").entrySet()) {
                user.card.add(f.getKey(), f.getValue());
            }
        }
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
            String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            byte[] body = readAll(ex.getRequestBody());
            if (path.startsWith("/pic/") && path.endsWith(".png")) {
                String name = path.substring(5, path.length() - 4);
                send(ex, 200, "image/png", pictures.placeholder(name, intOr(q.get("w"), 200), intOr(q.get("h"), 200), q.get("c")));
            } else if (path.matches("/upload/u\\d+\\.\\w+") && method.equals("GET")) {
                byte[] file = pictures.upload(path.substring(8));
                if (file == null) throw new HttpError(404, "文件不存在");
                send(ex, 200, Pictures.contentType(path), file);
            } else if (path.equals("/upload/file")) {
                requireMethod(method, "POST");
                sendJson(ex, 200, upload(ex.getRequestHeaders().getFirst("Content-Type"), body));
            } else if (path.startsWith("/page/") || path.startsWith("/brand/") && path.endsWith(".html")) {
                send(ex, 200, "text/html; charset=utf-8", page(path).getBytes(StandardCharsets.UTF_8));
            } else {
                JsonObject json = null;
                if (method.equals("POST") && body.length > 0) {
                    try {
                        json = GSON.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
                    } catch (RuntimeException bad) {
                        json = null;
                    }
                }
                JsonObject reply;
                synchronized (this) {
                    reply = api(method, path, q, json == null ? new JsonObject() : json);
                }
                sendJson(ex, 200, reply);
            }
        } catch (HttpError e) {
            sendJson(ex, e.status, reply(e.status, e.getMessage(), null));
        } catch (RuntimeException e) {
            e.printStackTrace();
            sendJson(ex, 500, reply(500, "服务器错误", null));
        } finally {
            ex.close();
        }
    }

    private static void requireMethod(String method, String wanted) {
        if (!method.equals(wanted)) throw new HttpError(405, "请求方式错误");
    }

    private static void sendJson(HttpExchange ex, int status, Object reply) throws IOException {
        send(ex, status, "application/json; charset=utf-8", GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
            if (out.size() > 30 * 1024 * 1024) throw new HttpError(413, "文件过大");
        }
        return out.toByteArray();
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            try {
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                q.put(k, v);
            } catch (java.io.UnsupportedEncodingException | IllegalArgumentException e) {
                // a malformed pair is skipped
            }
        }
        return q;
    }

    // ---------------------------------------------------------------- the API

    private JsonObject api(String method, String path, Map<String, String> q, JsonObject body) {
        switch (path) {
            // ---- users
            case "/user/validateCode": requireMethod(method, "GET"); return validateCode(q.get("phonenum"));
            case "/user/register": requireMethod(method, "POST"); return register(body);
            case "/user/forgetPassword": requireMethod(method, "POST"); return forgetPassword(body);
            case "/user/checkUser": requireMethod(method, "GET"); return checkUser(q.get("phonenum"));
            case "/user/login": requireMethod(method, "POST"); return login(body);
            case "/user/refreshToken":
                requireMethod(method, "GET");
                return userOf(q.get("token")) == null ? expired() : ok(null);
            case "/user/changePassword": requireMethod(method, "POST"); return changePassword(body);
            case "/user/info": {
                requireMethod(method, "GET");
                User u = userOf(q.get("token"));
                return u == null ? expired() : ok(loginData(u));
            }
            case "/user/cardInfo": requireMethod(method, "POST"); return cardInfo(body);
            case "/user/submitVerify": requireMethod(method, "POST"); return submitVerify(body);
            case "/upload/url": {
                requireMethod(method, "GET");
                JsonObject r = new JsonObject();
                r.addProperty("success", true);
                r.addProperty("server", base + "/upload/file");
                return r;
            }
            // ---- circle
            case "/circle/types": requireMethod(method, "GET"); return ok(toArray(types));
            case "/circle/recommend":
                requireMethod(method, "GET");
                if (!readerAllowed(q.get("token"))) return expired();
                return ok(page(posts, q.get("page")));
            case "/circle/list": {
                requireMethod(method, "GET");
                if (!readerAllowed(q.get("token"))) return expired();
                String typeId = q.get("circletypeid");
                if (find(types, "circletypeid", typeId) == null) return fail("分类不存在");
                List<JsonObject> list = new ArrayList<>();
                for (JsonObject p : posts) if (str(p, "circle_type").equals(typeId)) list.add(p);
                return ok(page(list, q.get("page")));
            }
            case "/circle/search": {
                requireMethod(method, "GET");
                String kw = trim(q.get("keyword")).toLowerCase(Locale.ROOT);
                if (kw.isEmpty()) return fail("请输入搜索内容");
                List<JsonObject> list = new ArrayList<>();
                for (JsonObject p : posts) {
                    if (str(p, "title").toLowerCase(Locale.ROOT).contains(kw)
                            || str(p, "desc").toLowerCase(Locale.ROOT).contains(kw)) list.add(p);
                }
                return ok(page(list, q.get("page")));
            }
            case "/circle/detail": {
                requireMethod(method, "GET");
                JsonObject p = find(posts, "circleid", q.get("circleid"));
                return p == null ? fail("文章不存在") : ok(postView(p));
            }
            case "/circle/share": {
                requireMethod(method, "POST");
                if (!readerAllowed(q.get("token"))) return expired();
                String id = q.get("circleid");
                if (find(posts, "circleid", id) == null) return fail("文章不存在");
                shares.merge(id, 1, Integer::sum);
                return ok(shareCount(id));
            }
            // ---- brands
            case "/brand/my": case "/brand/search": case "/brand/type": case "/brand/products":
                requireMethod(method, "GET");
                if (!readerAllowed(q.get("token"))) return expired();
                return brandCall(path, q);
            // ---- test-only helpers (not called by the app)
            case "/test/code": {
                // Lets tests read the SMS the stand-in "sent", as a person reads it on the console.
                requireMethod(method, "GET");
                String code = smsCodes.get(trim(q.get("phonenum")));
                return code == null ? fail("没有验证码") : ok(code);
            }
            case "/test/shares":
                // Lets tests read how often a post was shared.
                requireMethod(method, "GET");
                return ok(shareCount(trim(q.get("circleid"))));
            default:
                throw new HttpError(404, "接口不存在");
        }
    }

    private JsonObject validateCode(String phone) {
        phone = trim(phone);
        if (!validPhone(phone)) return fail("手机号格式不正确");
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        smsCodes.put(phone, code);
        System.out.println("SMS to " + phone + ": code " + code);
        return ok(null);
    }

    private JsonObject register(JsonObject b) {
        String phone = trim(str(b, "phonenum")), password = trim(str(b, "password"));
        if (!validPhone(phone)) return fail("手机号格式不正确");
        if (usersByPhone.containsKey(phone)) return fail("该手机号已注册");
        if (!codeMatches(phone, str(b, "validatecode"))) return fail("验证码错误");
        if (password.isEmpty()) return fail("请输入密码");
        smsCodes.remove(phone);
        User u = newUser(phone, password);
        u.card.addProperty("phone", phone);
        System.out.println("Registered user " + u.userid + " (" + phone + ")");
        return ok(loginData(u));
    }

    private JsonObject forgetPassword(JsonObject b) {
        String phone = trim(str(b, "phonenum")), password = trim(str(b, "password"));
        User u = usersByPhone.get(phone);
        if (u == null) return fail("该手机号未注册");
        if (!codeMatches(phone, str(b, "validatecode"))) return fail("验证码错误");
        if (password.isEmpty()) return fail("请输入密码");
        smsCodes.remove(phone);
        u.password = password;
        newToken(u);
        return ok(loginData(u));
    }

    private JsonObject checkUser(String phone) {
        User u = usersByPhone.get(trim(phone));
        if (u == null) return reply(USER_ERROR, "未注册", new JsonObject());
        JsonObject d = new JsonObject();
        d.addProperty("phone", u.phone);
        d.addProperty("registered", true);
        return ok(d);
    }

    private JsonObject login(JsonObject b) {
        User u = usersByPhone.get(trim(str(b, "phonenum")));
        if (u == null) return fail("该手机号未注册");
        if (!u.password.equals(trim(str(b, "password")))) return fail("密码错误");
        newToken(u);
        return ok(loginData(u));
    }

    private JsonObject changePassword(JsonObject b) {
        User u = userOf(str(b, "token"));
        if (u == null) return expired();
        if (!u.password.equals(trim(str(b, "oldpwd")))) return fail("原密码错误");
        String password = trim(str(b, "password"));
        if (password.isEmpty()) return fail("请输入新密码");
        u.password = password;
        return ok(null);
    }

    private JsonObject cardInfo(JsonObject b) {
        User u = userOf(str(b, "token"));
        if (u == null) return expired();
        for (String f : CARD_FIELDS) {
            if (b.has(f) && !b.get(f).isJsonNull()) u.card.addProperty(f, b.get(f).getAsString());
        }
        return ok(null);
    }

    private JsonObject submitVerify(JsonObject b) {
        User u = userOf(str(b, "token"));
        if (u == null) return expired();
        String url = trim(str(b, "cardurl"));
        if (url.isEmpty()) return fail("请先上传证件照片");
        u.cardurl = url;
        u.verify = "2";
        return ok(null);
    }

    private JsonObject upload(String contentType, byte[] body) {
        Pictures.Part part = Pictures.findPart(contentType, body, "file");
        JsonObject r = new JsonObject();
        if (part == null || part.content == null || part.content.length == 0) {
            r.addProperty("success", false);
            r.add("path", null);
        } else {
            r.addProperty("success", true);
            r.addProperty("path", base + "/upload/" + pictures.store(part.fileName, part.content));
        }
        return r;
    }

    private JsonObject brandCall(String path, Map<String, String> q) {
        List<JsonObject> list = new ArrayList<>();
        switch (path) {
            case "/brand/my":
                for (JsonObject b : brands) if (b.get("user_set").getAsInt() == 1) list.add(b);
                break;
            case "/brand/search": {
                String kw = trim(q.get("keyword")).toLowerCase(Locale.ROOT);
                if (kw.isEmpty()) return fail("请输入搜索内容");
                for (JsonObject b : brands) {
                    if (str(b, "name").toLowerCase(Locale.ROOT).contains(kw)
                            || str(b, "namespell").toLowerCase(Locale.ROOT).contains(kw)) list.add(b);
                }
                break;
            }
            case "/brand/type":
                for (JsonObject b : brands) if (str(b, "type_id").equals(trim(q.get("type_id")))) list.add(b);
                break;
            default: { // /brand/products
                String id = trim(q.get("brandid"));
                if (find(brands, "brandid", id) == null) return fail("品牌不存在");
                for (JsonObject s : series) if (str(s, "brand_id").equals(id)) list.add(s);
            }
        }
        return ok(toArray(list));
    }

    /** Small HTML pages: /page/<circleid>.html for link posts, /brand/<brandid>.html for brands. */
    private String page(String path) {
        String id = path.substring(path.lastIndexOf('/') + 1).replaceAll("\\.html$", "");
        String title, text;
        synchronized (this) {
            JsonObject o = path.startsWith("/page/") ? find(posts, "circleid", id) : find(brands, "brandid", id);
            if (o == null) throw new HttpError(404, "页面不存在");
            title = o.has("title") ? str(o, "title") : str(o, "name");
            text = o.has("desc") ? str(o, "desc") : "品牌介绍：" + str(o, "name") + "（" + str(o, "namespell") + "）";
        }
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + html(title) + "</title></head>"
                + "<body><h1>" + html(title) + "</h1><p>" + html(text).replace("\n", "<br>") + "</p></body></html>";
    }

    // ---------------------------------------------------------------- helpers

    private User newUser(String phone, String password) {
        User u = new User();
        u.userid = String.valueOf(nextUserId++);
        u.phone = phone;
        u.password = password;
        u.sharekey = randomHex(8);
        u.createTime = String.valueOf(System.currentTimeMillis() / 1000);
        for (String f : CARD_FIELDS) u.card.addProperty(f, "");
        usersByPhone.put(phone, u);
        newToken(u);
        return u;
    }

    /** Gives the user a fresh token; the old one stops working. */
    private void newToken(User u) {
        if (u.token != null) usersByToken.remove(u.token);
        u.token = randomHex(16);
        usersByToken.put(u.token, u);
    }

    private User userOf(String token) {
        return token == null ? null : usersByToken.get(token.trim());
    }

    /** Read-only calls answer a tourist (no or empty token) and known users; others are 250. */
    private boolean readerAllowed(String token) {
        return trim(token).isEmpty() || userOf(token) != null;
    }

    private boolean codeMatches(String phone, String code) {
        String expected = smsCodes.get(phone);
        return expected != null && expected.equals(trim(code));
    }

    private static boolean validPhone(String phone) {
        return phone != null && phone.matches("1\\d{10}");
    }

    private JsonObject loginData(User u) {
        JsonObject d = new JsonObject();
        d.addProperty("phone", u.phone);
        d.addProperty("username", u.phone);
        d.addProperty("realname", str(u.card, "name"));
        d.addProperty("token", u.token);
        d.addProperty("create_time", u.createTime);
        d.addProperty("verify", u.verify);
        d.addProperty("sharekey", u.sharekey);
        JsonObject info = u.card.deepCopy();
        info.addProperty("userid", u.userid);
        d.add("userinfo", info);
        return d;
    }

    /** A post as the app reads it: the stored post plus its type's name. */
    private JsonObject postView(JsonObject p) {
        JsonObject v = p.deepCopy();
        JsonObject type = find(types, "circletypeid", str(p, "circle_type"));
        v.addProperty("circle_type_name", type == null ? "" : str(type, "name"));
        return v;
    }

    /** Page number pageParam (from 0) of PAGE_SIZE posts; past the end it is empty. */
    private JsonArray page(List<JsonObject> list, String pageParam) {
        int page = intOr(pageParam, 0);
        JsonArray a = new JsonArray();
        if (page < 0) return a;
        for (int i = page * PAGE_SIZE; i < list.size() && i < (page + 1) * PAGE_SIZE; i++) {
            a.add(postView(list.get(i)));
        }
        return a;
    }

    private JsonObject shareCount(String id) {
        JsonObject d = new JsonObject();
        d.addProperty("circleid", id);
        d.addProperty("shares", shares.getOrDefault(id, 0));
        return d;
    }

    private static JsonObject find(List<JsonObject> list, String key, String value) {
        if (value == null) return null;
        for (JsonObject o : list) if (value.trim().equals(str(o, key))) return o;
        return null;
    }

    private static JsonArray toArray(List<JsonObject> list) {
        JsonArray a = new JsonArray();
        for (JsonObject o : list) a.add(o.deepCopy());
        return a;
    }

    private static JsonObject reply(int code, String msg, Object data) {
        JsonObject r = new JsonObject();
        r.addProperty("code", code);
        r.addProperty("msg", msg);
        r.add("data", data == null ? null : GSON.toJsonTree(data));
        return r;
    }

    private static JsonObject ok(Object data) {
        return reply(OK, "成功", data);
    }

    private static JsonObject fail(String msg) {
        return reply(USER_ERROR, msg, null);
    }

    private static JsonObject expired() {
        return reply(TOKEN_EXPIRED, "登录已失效，请重新登录", null);
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static String trim(String s) {
        return s == null ? "" : s.trim();
    }

    private static int intOr(String s, int fallback) {
        try {
            return Integer.parseInt(trim(s));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
