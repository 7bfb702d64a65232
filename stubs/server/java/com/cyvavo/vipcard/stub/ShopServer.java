// Stand-in for the shop's server (its API and its web host), which can't be had here: see
// README.md. One HTTP server on a loopback port: the web host at http://127.0.0.1:PORT/ and the
// API at http://127.0.0.1:PORT/api/, working on the users, goods and www/ files of its data folder.
package com.cyvavo.vipcard.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ShopServer {
    private static final String PHONE_RULE = "^1[3-9]\\d{9}$";

    private final HttpServer server;
    private final Path www;
    private final JsonArray users;
    private final JsonArray goods;
    private final Map<String, String[]> codes = new HashMap<>();      // batch id -> phone, code
    private final Map<String, JsonObject> tokens = new HashMap<>();   // token -> user
    private final List<String> log = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();

    /**
     * Serves the data folder (users.json, goods.json, www/) on a free loopback port.
     */
    public ShopServer(Path data) throws IOException {
        users = read(data.resolve("users.json"));
        goods = read(data.resolve("goods.json"));
        www = data.resolve("www").toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Points the app at this server through its setting, the vipcard.host and vipcard.api system
     * properties.
     */
    public void pointAppHere() {
        System.setProperty("vipcard.host", host());
        System.setProperty("vipcard.api", host() + "api/");
    }

    public String host() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /**
     * What the server has logged, the SMS codes it "sent" among it.
     */
    public synchronized List<String> log() {
        return new ArrayList<>(log);
    }

    public void stop() {
        server.stop(0);
    }

    private static JsonArray read(Path file) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)).getAsJsonArray();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/api/v1/")) {
                api(exchange, path.substring("/api/v1/".length()));
            } else {
                file(exchange, path);
            }
        } finally {
            exchange.close();
        }
    }

    private synchronized void api(HttpExchange exchange, String name) throws IOException {
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        JsonObject user = tokens.get(exchange.getRequestHeaders().getFirst("auth"));
        switch (name) {
            case "get_auth_code":
                sendAuthCode(exchange, query.get("phone"));
                break;
            case "login":
                login(exchange, JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject());
                break;
            case "user_info":
                if (user == null) {
                    answer(exchange, 401, "登录已失效，请重新登录", null);
                } else {
                    JsonObject info = new JsonObject();
                    for (String key : new String[]{"card", "score", "amount", "coin"}) {
                        info.add(key, user.get(key));
                    }
                    answer(exchange, 0, "ok", info);
                }
                break;
            case "goods_info":
                JsonObject found = user == null ? null : findGoods(query.get("keyword"));
                send(exchange, user == null ? 401 : 200, "application/json; charset=utf-8",
                        found == null ? new byte[0] : found.toString().getBytes(StandardCharsets.UTF_8));
                break;
            default:
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private void sendAuthCode(HttpExchange exchange, String phone) throws IOException {
        if (phone == null || !phone.matches(PHONE_RULE)) {
            answer(exchange, 1, "手机号码格式不正确", null);
            return;
        }
        String code = String.format("%06d", random.nextInt(1000000));
        String batchId = UUID.randomUUID().toString();
        codes.put(batchId, new String[]{phone, code});
        // The SMS gateway here is the log.
        log("SMS to " + phone + ": code " + code);
        JsonObject data = new JsonObject();
        data.addProperty("batch_id", batchId);
        answer(exchange, 0, "验证码已发送", data);
    }

    private void login(HttpExchange exchange, JsonObject body) throws IOException {
        int type = body.has("login_type") ? body.get("login_type").getAsInt() : -1;
        String phone = text(body, "phone_num");
        JsonObject user = null;
        String failure;
        if (type == 0) {
            String[] sent = codes.get(text(body, "batch_id"));
            failure = "验证码错误";
            if (sent != null && sent[0].equals(phone) && sent[1].equals(text(body, "security_code"))) {
                codes.remove(text(body, "batch_id"));
                user = find("phone", phone);
                if (user == null) {
                    user = newUser(phone);
                }
            }
        } else if (type == 1) {
            failure = "手机号或密码错误";
            JsonObject candidate = find("phone", phone);
            if (candidate != null && !text(body, "pwd").isEmpty() && text(candidate, "password").equals(text(body, "pwd"))) {
                user = candidate;
            }
        } else if (type == 2) {
            failure = "该微信未绑定会员";
            String unionId = text(body, "wx_union_id");
            user = unionId.isEmpty() ? null : find("wx_union_id", unionId);
        } else {
            failure = "未知的登录方式";
        }
        if (user == null) {
            answer(exchange, 2, failure, null);
            return;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, user);
        log("login " + text(user, "phone") + " by type " + type);
        answer(exchange, 0, "登录成功", new Gson().toJsonTree(token));
    }

    private JsonObject newUser(String phone) {
        JsonObject user = new JsonObject();
        user.addProperty("phone", phone);
        user.addProperty("password", "");
        user.addProperty("card", String.format("VIP%08d", users.size() + 1));
        user.addProperty("score", 0);
        user.addProperty("amount", 0);
        user.addProperty("coin", 0);
        users.add(user);
        return user;
    }

    private JsonObject find(String key, String value) {
        for (JsonElement element : users) {
            if (text(element.getAsJsonObject(), key).equals(value)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * The first goods whose title holds the keyword, with its image paths made absolute here.
     */
    private JsonObject findGoods(String keyword) {
        if (keyword == null || keyword.isEmpty()) {
            return null;
        }
        for (JsonElement element : goods) {
            JsonObject item = element.getAsJsonObject().deepCopy();
            if (text(item, "title").contains(keyword)) {
                for (String key : new String[]{"cover_image", "mall_icon"}) {
                    if (!text(item, key).isEmpty()) {
                        item.addProperty(key, host() + text(item, key));
                    }
                }
                return item;
            }
        }
        return null;
    }

    private void file(HttpExchange exchange, String path) throws IOException {
        Path file = www.resolve(path.substring(1)).normalize();
        if (!file.startsWith(www) || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = Files.probeContentType(file);
        send(exchange, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file));
    }

    private void answer(HttpExchange exchange, int code, String msg, JsonElement data) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("code", code);
        body.addProperty("msg", msg);
        if (data != null) {
            body.add("data", data);
        }
        send(exchange, 200, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    private synchronized void log(String line) {
        log.add(line);
        System.out.println("[shop server] " + line);
    }
}
