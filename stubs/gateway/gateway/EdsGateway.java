// Stand-in for the EDS gateway, used by the tests and by the start of the app; it serves the data file next to it.
package gateway;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EdsGateway {

    private static final String ROOT = "/EDSGateway";
    private static final String API = ROOT + "/forward/proc_rq/imoc_services/mobile_api/v100";
    private static final String JSON_TYPE = "application/json;charset=UTF-8";

    /** The parsed data file; tests may change it while the gateway runs. */
    public final JsonObject data;

    private final File folder;
    private final HttpServer server;
    private final ExecutorService executor;
    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();     // session id -> user
    private final Map<String, String> tokens = new ConcurrentHashMap<>();       // user -> token issued here
    private final Map<String, String> deviceTokens = new ConcurrentHashMap<>(); // user -> device token

    private EdsGateway(File dataFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(dataFile.toPath(), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
        folder = dataFile.getAbsoluteFile().getParentFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        executor = Executors.newFixedThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "eds-gateway");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
    }

    public static EdsGateway start(File dataFile) {
        try {
            EdsGateway gateway = new EdsGateway(dataFile);
            gateway.server.start();
            return gateway;
        } catch (IOException e) {
            throw new RuntimeException("Could not start gateway: " + e.getMessage(), e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + ROOT;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public void expireSessions() {
        sessions.clear();
    }

    public String registeredDeviceToken(String user) {
        return user == null ? null : deviceTokens.get(user);
    }

    public String tokenOf(String user) {
        if (user == null) {
            return null;
        }
        String issued = tokens.get(user);
        if (issued != null) {
            return issued;
        }
        JsonObject record = findUser(user);
        return record == null ? null : string(record, "token");
    }

    // ---- request handling ----

    private void handle(HttpExchange exchange) throws IOException {
        try (InputStream body = exchange.getRequestBody()) {
            byte[] requestBody = body.readAllBytes();
            route(exchange, new String(requestBody, StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain;charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private void route(HttpExchange exchange, String body) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        boolean get = method.equals("GET");

        if (get && path.equals(ROOT + "/auth")) {
            auth(exchange);
        } else if ((get || method.equals("POST")) && path.startsWith(ROOT + "/download/")) {
            download(exchange, path.substring((ROOT + "/download/").length()));
        } else if (get && path.equals(API + "/user-profiles")) {
            if (session(exchange) != null) {
                userProfile(exchange);
            }
        } else if (get && path.equals(API + "/alerted-applications")) {
            if (session(exchange) != null) {
                alertedApplications(exchange, "alertedApplications");
            }
        } else if (get && path.equals(API + "/alerted-applications/history")) {
            if (session(exchange) != null) {
                alertedApplications(exchange, "history");
            }
        } else if (get && path.startsWith(API + "/aots-tickets/") && path.length() > (API + "/aots-tickets/").length()) {
            if (session(exchange) != null) {
                ticket(exchange, path.substring((API + "/aots-tickets/").length()));
            }
        } else if (get && path.equals(API + "/oms-dashboard")) {
            if (session(exchange) != null) {
                JsonObject answer = new JsonObject();
                answer.add("dashboard", data.has("dashboard") ? data.get("dashboard") : JsonNull.INSTANCE);
                sendJson(exchange, answer);
            }
        } else if (get && path.equals(API + "/application-client/update/android")) {
            if (session(exchange) != null) {
                applicationUpdate(exchange);
            }
        } else if (method.equals("POST") && path.equals(API + "/user-notifications/registration")) {
            if (session(exchange) != null) {
                registration(exchange, body);
            }
        } else {
            send(exchange, 404, null, null);
        }
    }

    private void auth(HttpExchange exchange) throws IOException {
        String user = exchange.getRequestHeaders().getFirst("attedsuser");
        String password = exchange.getRequestHeaders().getFirst("attedsuserpassword");
        String cookieToken = cookies(exchange).get("attEDSEnc");
        JsonObject record = user == null ? null : findUser(user);

        String token = null;
        if (record != null && password != null) {
            if (password.equals(string(record, "password"))) {
                token = randomId();
                tokens.put(user, token);
            }
        } else if (record != null && cookieToken != null && cookieToken.equals(tokenOf(user))) {
            token = cookieToken;
        }

        if (token == null) {
            send(exchange, 200, "text/plain;charset=UTF-8", "refused".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String sessionId = randomId();
        sessions.put(sessionId, user);
        exchange.getResponseHeaders().add("Set-Cookie", "attEDSEnc=" + token + "; Path=/");
        exchange.getResponseHeaders().add("Set-Cookie", "GSESSIONID=" + sessionId + "; Path=/");
        send(exchange, 200, "text/plain;charset=UTF-8", "OK".getBytes(StandardCharsets.UTF_8));
    }

    /** Returns the session's user, or answers 401 and returns null. */
    private String session(HttpExchange exchange) throws IOException {
        String sessionId = cookies(exchange).get("GSESSIONID");
        String user = sessionId == null ? null : sessions.get(sessionId);
        if (user == null) {
            send(exchange, 401, null, null);
        }
        return user;
    }

    private void userProfile(HttpExchange exchange) throws IOException {
        String user = exchange.getRequestHeaders().getFirst("imoc-header-user-name");
        JsonObject record = user == null ? null : findUser(user);
        JsonObject profile = new JsonObject();
        profile.addProperty("userId", user);
        JsonElement components = record == null ? null : record.get("componentIds");
        profile.add("componentIds", components != null && components.isJsonArray() ? components : new JsonArray());
        JsonObject answer = new JsonObject();
        answer.add("userProfile", profile);
        sendJson(exchange, answer);
    }

    private void alertedApplications(HttpExchange exchange, String key) throws IOException {
        String team = query(exchange).get("team");
        JsonArray result = new JsonArray();
        JsonElement applications = data.get(key);
        if (applications != null && applications.isJsonArray()) {
            for (JsonElement application : applications.getAsJsonArray()) {
                if (team == null || team.equals(string(application.getAsJsonObject(), "team"))) {
                    result.add(application);
                }
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("alertedApplications", result);
        sendJson(exchange, answer);
    }

    private void ticket(HttpExchange exchange, String number) throws IOException {
        JsonElement tickets = data.get("tickets");
        JsonElement details = tickets != null && tickets.isJsonObject() ? tickets.getAsJsonObject().get(number) : null;
        if (details == null || details.isJsonNull()) {
            send(exchange, 404, null, null);
            return;
        }
        JsonObject ticket = new JsonObject();
        ticket.addProperty("number", number);
        ticket.add("details", details);
        JsonObject answer = new JsonObject();
        answer.add("ticket", ticket);
        sendJson(exchange, answer);
    }

    private void applicationUpdate(HttpExchange exchange) throws IOException {
        String clientVersion = exchange.getRequestHeaders().getFirst("imoc-header-application-version");
        JsonObject update = update();
        JsonObject answer = new JsonObject();
        String version = update == null ? null : string(update, "applicationVersion");
        if (version == null || version.equals(clientVersion)) {
            answer.add("applicationUpdate", JsonNull.INSTANCE);
        } else {
            JsonObject description = new JsonObject();
            description.addProperty("applicationVersion", version);
            description.addProperty("downloadUrl", baseUrl() + "/download/" + string(update, "package"));
            description.addProperty("releaseNotes", string(update, "releaseNotes"));
            answer.add("applicationUpdate", description);
        }
        sendJson(exchange, answer);
    }

    private void download(HttpExchange exchange, String name) throws IOException {
        JsonObject update = update();
        String packageName = update == null ? null : string(update, "package");
        if (packageName == null || !packageName.equals(name)) {
            send(exchange, 404, null, null);
            return;
        }
        File file = new File(folder, packageName);
        if (!file.isFile()) {
            send(exchange, 404, null, null);
            return;
        }
        send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(file.toPath()));
    }

    private void registration(HttpExchange exchange, String body) throws IOException {
        String user = exchange.getRequestHeaders().getFirst("attedsuser");
        String token = exchange.getRequestHeaders().getFirst("attEDSEnc");
        if (user == null || token == null || !token.equals(tokenOf(user))) {
            send(exchange, 401, null, null);
            return;
        }
        String deviceToken = parseForm(body).get("deviceToken");
        if (deviceToken == null) {
            send(exchange, 400, null, null);
            return;
        }
        deviceTokens.put(user, deviceToken);
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "OK");
        sendJson(exchange, answer);
    }

    // ---- helpers ----

    private JsonObject findUser(String name) {
        JsonElement users = data.get("users");
        if (users != null && users.isJsonArray()) {
            for (JsonElement user : users.getAsJsonArray()) {
                if (user.isJsonObject() && name.equals(string(user.getAsJsonObject(), "name"))) {
                    return user.getAsJsonObject();
                }
            }
        }
        return null;
    }

    private JsonObject update() {
        JsonElement update = data.get("update");
        return update != null && update.isJsonObject() ? update.getAsJsonObject() : null;
    }

    private static String string(JsonObject object, String member) {
        JsonElement value = object.get(member);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private String randomId() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }

    /** All request cookies, from every Cookie header. */
    private static Map<String, String> cookies(HttpExchange exchange) {
        Map<String, String> cookies = new HashMap<>();
        List<String> headers = exchange.getRequestHeaders().get("Cookie");
        if (headers == null) {
            return cookies;
        }
        for (String header : headers) {
            for (String part : header.split("[;,]")) {
                int equals = part.indexOf('=');
                if (equals <= 0) {
                    continue;
                }
                String name = part.substring(0, equals).trim();
                String value = part.substring(equals + 1).trim();
                if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                if (!name.startsWith("$")) {
                    cookies.put(name, value);
                }
            }
        }
        return cookies;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        return parseForm(exchange.getRequestURI().getRawQuery());
    }

    private static Map<String, String> parseForm(String text) {
        Map<String, String> values = new HashMap<>();
        if (text == null || text.isEmpty()) {
            return values;
        }
        for (String pair : text.split("&")) {
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            values.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return values;
    }

    private void sendJson(HttpExchange exchange, JsonObject answer) throws IOException {
        send(exchange, 200, JSON_TYPE, gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        if (body == null || body.length == 0) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
