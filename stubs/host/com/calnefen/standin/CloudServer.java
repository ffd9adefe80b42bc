/*
 * Stand-in for the app's account cloud server (plain HTTP on loopback). It keeps users in memory
 * and does the account work itself: registering by phone (with a code) or by email, login with a
 * token in the "token" response header (a later login replaces the earlier token, which is then
 * refused as signed out elsewhere), verify codes of the REGISTER, RESETPASS and BIND types with
 * rate limits, password reset, base info update, portrait upload (served back under files/),
 * binding a phone or email, and feedback. SMS and email can't be sent here, so the last code
 * "sent" to an account is read with lastCode(). Replies use the envelope
 * {"returnCode":0,"data":{...}}. start() also adds the update and boot-image endpoints of
 * UpdateApi.
 */
package com.calnefen.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

public final class CloudServer {

    /** No token was sent. */
    public static final int NO_TOKEN = 9010103;
    /** The token is not one this server gave out. */
    public static final int UNKNOWN_TOKEN = 9010104;
    /** The token was replaced by a later login of the same user. */
    public static final int SIGNED_IN_ELSEWHERE = 9010105;
    public static final int BAD_REQUEST = 9010001;
    public static final int WRONG_PASSWORD = 9010101;
    public static final int ALREADY_REGISTERED = 9010201;
    public static final int NOT_REGISTERED = 9010202;
    public static final int USED_BY_ANOTHER = 9010203;
    public static final int WRONG_CODE = 9010204;
    public static final int CODES_PER_DAY = 9010205;
    public static final int CODES_PER_HOUR = 9010206;
    public static final int CODES_PER_MINUTE = 9010207;

    private static final String[] CODE_TYPES = {"REGISTER", "RESETPASS", "BIND"};

    private static final class Account {
        long userId;
        String mobilePhone;
        String email;
        String password;
        String nickName;
        String sex;
        String portraitMax;
        String portraitMin;
        String token;
    }

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    /** Users by "+86" phone number and by lower-case email. */
    private final Map<String, Account> users = new HashMap<>();
    private final Map<String, Account> tokens = new HashMap<>();
    private final Set<String> replacedTokens = new HashSet<>();
    /** Codes by account + "|" + type. */
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String> lastCodes = new HashMap<>();
    private final Map<String, List<Long>> codeTimes = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    /** Files that answer 404 for now (not yet on the file store), with how often they did. */
    private final Map<String, Integer> withheld = new HashMap<>();
    private final List<String> feedback = new ArrayList<>();
    private long nextUserId = 10001;
    private int portraitVersion;

    private CloudServer(HttpServer server) {
        this.server = server;
    }

    /** Starts on 127.0.0.1 at the given port (0: any free one). */
    public static CloudServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        CloudServer cloud = new CloudServer(http);
        http.createContext("/user/", cloud.new UserHandler());
        http.createContext("/files/", cloud.new FileHandler());
        UpdateApi.register(http);
        http.start();
        return cloud;
    }

    private static CloudServer shared;

    /**
     * One server for the whole test run, its address put (again on each call) in the
     * "calnefen.releaseUrl" setting that the app's account requests are built on. The app reads
     * that setting once, so every test must use this server; a test sandbox of its own (another
     * graphics mode, say) gets its own server and app.
     */
    public static synchronized CloudServer shared() throws IOException {
        if (shared == null) {
            shared = start(0);
        }
        System.setProperty("calnefen.releaseUrl", shared.url());
        return shared;
    }

    public static void main(String[] args) throws IOException {
        CloudServer cloud = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        System.out.println("cloud stand-in at " + cloud.url());
    }

    /** Base address the app's requests are built on, ending in "/". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The last code "sent" to an account (a phone number with or without "+86", or an email). */
    public synchronized String lastCode(String account) {
        return lastCodes.get(key(account));
    }

    /** Feedback texts received, oldest first. */
    public synchronized List<String> feedback() {
        return new ArrayList<>(feedback);
    }

    /** Makes a file served under files/ answer 404, as one not yet on the file store, until release. */
    public synchronized void withhold(String url) {
        withheld.put(fileName(url), 0);
    }

    /** How often a withheld file has answered 404 so far. */
    public synchronized int refused(String url) {
        return withheld.getOrDefault(fileName(url), 0);
    }

    /** Serves a withheld file again. */
    public synchronized void release(String url) {
        withheld.remove(fileName(url));
    }

    /** The name a files/ address is stored under. */
    private String fileName(String url) {
        return url.substring((url() + "files/").length());
    }

    /** The stored profile of an account as the app would receive it, or null. */
    public synchronized JsonObject profile(String account) {
        Account user = users.get(key(account));
        return user == null ? null : info(user);
    }

    /** Registers an account directly; the password is kept as given, as the app sends it. */
    public synchronized void addUser(String account, String password) {
        Account user = new Account();
        user.userId = nextUserId++;
        user.password = password;
        if (account.contains("@")) {
            user.email = key(account);
        } else {
            user.mobilePhone = key(account);
        }
        users.put(key(account), user);
    }

    private static String key(String account) {
        if (account == null) {
            return null;
        }
        String a = account.trim();
        if (a.contains("@")) {
            return a.toLowerCase(Locale.ROOT);
        }
        return a.startsWith("+86") ? a : "+86" + a;
    }

    private static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private JsonObject info(Account user) {
        JsonObject o = new JsonObject();
        o.addProperty("userId", user.userId);
        o.addProperty("nickName", user.nickName);
        o.addProperty("sex", user.sex);
        o.addProperty("mobilePhone", user.mobilePhone);
        o.addProperty("email", user.email);
        o.addProperty("portraitPhotoMin", user.portraitMin);
        o.addProperty("portraitPhotoMax", user.portraitMax);
        return o;
    }

    /** A reply: returnCode, optional data, optional token header. */
    private static final class Reply {
        final int returnCode;
        final JsonObject data;
        String token;

        Reply(int returnCode, JsonObject data) {
            this.returnCode = returnCode;
            this.data = data;
        }
    }

    private static Reply ok(JsonObject data) {
        return new Reply(0, data);
    }

    private static Reply fail(int code) {
        return new Reply(code, null);
    }

    private final class UserHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            try {
                String path = exchange.getRequestURI().getPath().substring("/user/".length());
                byte[] body = readAll(exchange.getRequestBody());
                String token = exchange.getRequestHeaders().getFirst("token");
                Reply reply;
                synchronized (CloudServer.this) {
                    if ("portrait".equals(path)) {
                        reply = portrait(token, exchange.getRequestHeaders().getFirst("Content-Type"), body);
                    } else {
                        String text = new String(body, StandardCharsets.UTF_8).trim();
                        JsonObject json = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
                        reply = route(path, json, token);
                    }
                }
                JsonObject envelope = new JsonObject();
                envelope.addProperty("returnCode", reply.returnCode);
                if (reply.returnCode != 0) {
                    envelope.addProperty("errorMessage", "error " + reply.returnCode);
                }
                if (reply.data != null) {
                    envelope.add("data", reply.data);
                }
                if (reply.token != null) {
                    exchange.getResponseHeaders().add("token", reply.token);
                }
                send(exchange, 200, "application/json;charset=UTF-8", envelope.toString().getBytes(StandardCharsets.UTF_8));
            } catch (RuntimeException e) {
                send(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private Reply route(String path, JsonObject json, String token) {
        switch (path) {
            case "login":
                return login(json);
            case "logout":
                return logout(token);
            case "mobile/register":
                return registerPhone(json);
            case "email/register":
                return registerEmail(json);
            case "sendCheckCode":
                return sendCode(key(str(json, "mobilePhone")), str(json, "checkCodeType"), token);
            case "sendEmailCheckCode":
                return sendCode(key(str(json, "email")), str(json, "checkCodeType"), token);
            case "validateCheckCode":
                return validate(key(str(json, "mobilePhone")), json);
            case "validateEmailCheckCode":
                return validate(key(str(json, "email")), json);
            case "checkMobile":
                return exists(key(str(json, "mobilePhone")));
            case "checkEmail":
                return exists(key(str(json, "email")));
            case "mobile/resetPass":
                return resetPassword(key(str(json, "mobilePhone")), json);
            case "email/resetPass":
                return resetPassword(key(str(json, "email")), json);
            case "updateBaseInfo":
                return updateBaseInfo(token, json);
            case "bindMobilePhone":
                return bind(token, key(str(json, "mobilePhone")), json, true);
            case "bindEmail":
                return bind(token, key(str(json, "email")), json, false);
            case "feedBack":
                return feedback(json);
            default:
                return fail(BAD_REQUEST);
        }
    }

    private Reply login(JsonObject json) {
        Account user = users.get(key(str(json, "userName")));
        if (user == null || !user.password.equals(str(json, "password"))) {
            return fail(WRONG_PASSWORD);
        }
        if (user.token != null) {
            tokens.remove(user.token);
            replacedTokens.add(user.token);
        }
        user.token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(user.token, user);
        Reply reply = ok(info(user));
        reply.token = user.token;
        return reply;
    }

    /** The user a token belongs to, or the kick return code (an Integer) when there is none. */
    private Object signedIn(String token) {
        if (token == null || token.isEmpty()) {
            return NO_TOKEN;
        }
        Account user = tokens.get(token);
        if (user != null) {
            return user;
        }
        return replacedTokens.contains(token) ? SIGNED_IN_ELSEWHERE : UNKNOWN_TOKEN;
    }

    private Reply logout(String token) {
        Object who = signedIn(token);
        if (who instanceof Integer) {
            return fail((Integer) who);
        }
        tokens.remove(token);
        ((Account) who).token = null;
        return ok(null);
    }

    private Account newUser(String account, String password) {
        Account user = new Account();
        user.userId = nextUserId++;
        user.password = password;
        users.put(account, user);
        return user;
    }

    private boolean codeMatches(String account, String type, JsonObject json) {
        String code = codes.get(account + "|" + type);
        return code != null && code.equals(str(json, "checkCode"));
    }

    private Reply registerPhone(JsonObject json) {
        String phone = key(str(json, "mobilePhone"));
        String password = str(json, "password");
        if (phone == null || password == null || password.isEmpty()) {
            return fail(BAD_REQUEST);
        }
        if (users.containsKey(phone)) {
            return fail(ALREADY_REGISTERED);
        }
        if (!codeMatches(phone, "REGISTER", json)) {
            return fail(WRONG_CODE);
        }
        codes.remove(phone + "|REGISTER");
        newUser(phone, password).mobilePhone = phone;
        return ok(null);
    }

    private Reply registerEmail(JsonObject json) {
        String email = key(str(json, "email"));
        String password = str(json, "password");
        if (email == null || password == null || password.isEmpty()) {
            return fail(BAD_REQUEST);
        }
        if (users.containsKey(email)) {
            return fail(ALREADY_REGISTERED);
        }
        newUser(email, password).email = email;
        return ok(null);
    }

    private Reply sendCode(String account, String type, String token) {
        if (account == null || type == null || !java.util.Arrays.asList(CODE_TYPES).contains(type)) {
            return fail(BAD_REQUEST);
        }
        Account owner = users.get(account);
        if ("REGISTER".equals(type) && owner != null) {
            return fail(ALREADY_REGISTERED);
        }
        if ("RESETPASS".equals(type) && owner == null) {
            return fail(NOT_REGISTERED);
        }
        if ("BIND".equals(type)) {
            Object who = signedIn(token);
            if (who instanceof Integer) {
                return fail((Integer) who);
            }
            if (owner != null && owner != who) {
                return fail(USED_BY_ANOTHER);
            }
        }
        long now = System.currentTimeMillis();
        List<Long> times = codeTimes.computeIfAbsent(account, k -> new ArrayList<>());
        int lastMinute = 0;
        int lastHour = 0;
        for (Iterator<Long> it = times.iterator(); it.hasNext(); ) {
            long age = now - it.next();
            if (age > 24 * 3600_000L) {
                it.remove();
            } else {
                lastHour += age < 3600_000L ? 1 : 0;
                lastMinute += age < 60_000L ? 1 : 0;
            }
        }
        if (times.size() >= 10) {
            return fail(CODES_PER_DAY);
        }
        if (lastHour >= 5) {
            return fail(CODES_PER_HOUR);
        }
        if (lastMinute >= 1) {
            return fail(CODES_PER_MINUTE);
        }
        times.add(now);
        String code = String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000));
        codes.put(account + "|" + type, code);
        lastCodes.put(account, code);
        return ok(null);
    }

    private Reply validate(String account, JsonObject json) {
        String type = str(json, "checkCodeType");
        return account != null && type != null && codeMatches(account, type, json) ? ok(null) : fail(WRONG_CODE);
    }

    private Reply exists(String account) {
        if (account == null) {
            return fail(BAD_REQUEST);
        }
        Account user = users.get(account);
        JsonObject data = user == null ? new JsonObject() : info(user);
        data.addProperty("exist", user == null ? 1 : 0);
        return ok(data);
    }

    private Reply resetPassword(String account, JsonObject json) {
        String password = str(json, "password");
        Account user = account == null ? null : users.get(account);
        if (user == null) {
            return fail(NOT_REGISTERED);
        }
        if (password == null || password.isEmpty()) {
            return fail(BAD_REQUEST);
        }
        if (!codeMatches(account, "RESETPASS", json)) {
            return fail(WRONG_CODE);
        }
        codes.remove(account + "|RESETPASS");
        user.password = password;
        return ok(null);
    }

    /** The signed-in user, who must be the one named by "userId" when it is given. */
    private Object owner(String token, JsonObject json) {
        Object who = signedIn(token);
        if (who instanceof Account && json.has("userId")
                && ((Account) who).userId != Long.parseLong(str(json, "userId"))) {
            return BAD_REQUEST;
        }
        return who;
    }

    private Reply updateBaseInfo(String token, JsonObject json) {
        Object who = owner(token, json);
        if (who instanceof Integer) {
            return fail((Integer) who);
        }
        Account user = (Account) who;
        String sex = str(json, "sex");
        if (sex != null && !sex.equals("M") && !sex.equals("F")) {
            return fail(BAD_REQUEST);
        }
        if (json.has("nickName")) {
            user.nickName = str(json, "nickName");
        }
        if (sex != null) {
            user.sex = sex;
        }
        return ok(info(user));
    }

    private Reply bind(String token, String account, JsonObject json, boolean phone) {
        Object who = owner(token, json);
        if (who instanceof Integer) {
            return fail((Integer) who);
        }
        Account user = (Account) who;
        if (account == null) {
            return fail(BAD_REQUEST);
        }
        Account holder = users.get(account);
        if (holder != null && holder != user) {
            return fail(USED_BY_ANOTHER);
        }
        if (!codeMatches(account, "BIND", json)) {
            return fail(WRONG_CODE);
        }
        codes.remove(account + "|BIND");
        String old = phone ? user.mobilePhone : user.email;
        if (old != null) {
            users.remove(old);
        }
        if (phone) {
            user.mobilePhone = account;
        } else {
            user.email = account;
        }
        users.put(account, user);
        return ok(null);
    }

    private Reply feedback(JsonObject json) {
        String content = str(json, "content");
        if (content == null || content.trim().isEmpty()) {
            return fail(BAD_REQUEST);
        }
        feedback.add(content);
        return ok(null);
    }

    private Reply portrait(String token, String contentType, byte[] body) {
        Object who = signedIn(token);
        if (who instanceof Integer) {
            return fail((Integer) who);
        }
        Account user = (Account) who;
        Map<String, byte[]> parts = multipart(contentType, body);
        byte[] picture = parts.get("file");
        String userId = parts.containsKey("userId") ? new String(parts.get("userId"), StandardCharsets.UTF_8).trim() : null;
        if (picture == null || picture.length == 0 || (userId != null && !userId.equals(String.valueOf(user.userId)))) {
            return fail(BAD_REQUEST);
        }
        String name = "portrait/" + user.userId + "-" + (++portraitVersion);
        files.put(name + "-max.png", picture);
        files.put(name + "-min.png", shrink(picture, 100));
        user.portraitMax = url() + "files/" + name + "-max.png";
        user.portraitMin = url() + "files/" + name + "-min.png";
        JsonObject data = new JsonObject();
        data.addProperty("maxPortraitPath", user.portraitMax);
        data.addProperty("minPortraitPath", user.portraitMin);
        return ok(data);
    }

    /** A copy at most size pixels wide and high; the bytes as they are when they are no picture. */
    private static byte[] shrink(byte[] picture, int size) {
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(picture));
            if (image == null || (image.getWidth() <= size && image.getHeight() <= size)) {
                return picture;
            }
            BufferedImage small = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
            small.getGraphics().drawImage(image.getScaledInstance(size, size, Image.SCALE_SMOOTH), 0, 0, null);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(small, "png", out);
            return out.toByteArray();
        } catch (IOException | RuntimeException e) {
            return picture;
        }
    }

    /** Splits a multipart/form-data body into its named parts. */
    private static Map<String, byte[]> multipart(String contentType, byte[] body) {
        Map<String, byte[]> parts = new HashMap<>();
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) {
            return parts;
        }
        String boundary = contentType.substring(b + "boundary=".length()).replace("\"", "").trim();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delimiter, start);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            int n = headers.indexOf("name=\"");
            if (n >= 0) {
                String name = headers.substring(n + 6, headers.indexOf('"', n + 6));
                int dataStart = headersEnd + 4;
                int dataEnd = next - 2; // the CRLF before the delimiter
                byte[] data = new byte[Math.max(0, dataEnd - dataStart)];
                System.arraycopy(body, dataStart, data, 0, data.length);
                parts.put(name, data);
            }
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private final class FileHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            readAll(exchange.getRequestBody());
            byte[] data;
            synchronized (CloudServer.this) {
                String name = exchange.getRequestURI().getPath().substring("/files/".length());
                data = withheld.containsKey(name) ? null : files.get(name);
                withheld.computeIfPresent(name, (n, count) -> count + 1);
            }
            if (data == null) {
                send(exchange, 404, "text/plain", new byte[0]);
            } else {
                send(exchange, 200, "image/png", data);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body.length > 0) {
                out.write(body);
            }
        }
    }
}
