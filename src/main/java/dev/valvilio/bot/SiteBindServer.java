/*
 * Runs a small JDK HTTP server on the loopback interface that lets the website link accounts, mark
 * players authorized, read or drop sessions, count sessions and trigger a Discord broadcast. Each
 * handler except handleSessions first answers OPTIONS with 204, then enforces its HTTP method,
 * reads the request, compares a supplied secret with the configured site.plugin-secret, and only
 * then reads or changes state through the shared SessionManager. Every reply goes through respond,
 * which writes a JSON body and ends the exchange. Handlers run on a four-thread pool, so several
 * requests can reach SessionManager at once and off the server's main thread. start must run
 * before stop has any effect.
 */
package dev.valvilio.bot;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import dev.valvilio.ValviLioPlugin;
import dev.valvilio.managers.SessionManager;
import dev.valvilio.models.Session;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bukkit.OfflinePlayer;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * HTTP сервер на 127.0.0.1 (порт site.bind-port, по умолчанию 8765), принимает запросы от сайта
 * для привязки OAuth аккаунта к коду Minecraft.
 *
 * Endpoint: POST /api/site-bind
 *
 * Тело запроса (JSON):
 *   { "secret": "...", "code": "123456", "sub": "...", "provider": "...", "email": "..." }
 *
 * Ответ (JSON):
 *   { "ok": true, "player": "...", "uuid": "..." }
 *   { "error": "..." }  (при ошибке)
 */
public class SiteBindServer {

    /**
     * Supplies the configuration, logger, Bukkit server and Discord bot that the handlers read on
     * each request.
     */
    private final ValviLioPlugin plugin;
    private final SessionManager sessions;
    /**
     * Both stay null until start runs; stop checks server to tell whether start has run.
     */
    private HttpServer server;
    private ExecutorService executor;

    public SiteBindServer(ValviLioPlugin plugin, SessionManager sessions) {
        this.plugin   = plugin;
        this.sessions = sessions;
    }

    public void start() throws IOException {
        int port = plugin.getConfig().getInt("site.bind-port", 8765);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 16);
        server.createContext("/api/site-bind", this::handleBind);
        server.createContext("/api/site-auth",  this::handleSiteAuth);
        server.createContext("/api/broadcast",  this::handleBroadcast);
        // "/api/sessions" and "/api/session" share a prefix; the JDK server sends a request to the
        // context with the longest matching path, so "/api/sessions?..." reaches handleSessions.
        server.createContext("/api/sessions",   this::handleSessions);
        server.createContext("/api/session",    this::handleSession);
        // The pool is kept in a field because HttpServer.stop does not shut down its executor;
        // stop does that separately.
        server.setExecutor(executor = Executors.newFixedThreadPool(4));
        server.start();
        plugin.getLogger().info("[SiteBindServer] Запущен на 127.0.0.1:" + port);
    }

    public void stop() {
        if (server != null) {
            // Waits up to two seconds for in-flight exchanges to finish before closing, then stops
            // the pool threads.
            server.stop(2);
            executor.shutdown();
            plugin.getLogger().info("[SiteBindServer] Остановлен");
        }
    }

    private void handleBind(HttpExchange ex) throws IOException {
        ex.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
        if ("OPTIONS".equalsIgnoreCase(ex.getRequestMethod())) {
            // A length of -1 tells HttpServer that no response body follows, which suits a CORS
            // preflight.
            ex.sendResponseHeaders(204, -1);
            return;
        }

        if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
            respond(ex, 405, "{\"error\":\"Method Not Allowed\"}");
            return;
        }

        // Читаем тело
        String body;
        try (InputStream is = ex.getRequestBody()) {
            body = new String(is.readAllBytes(), StandardCharsets.UTF_8);
        }

        // Разбираем JSON
        JSONObject req;
        try {
            // A body that parses to an array or a number fails the cast with ClassCastException,
            // which this catch also turns into a 400.
            req = (JSONObject) new JSONParser().parse(body);
        } catch (Exception e) {
            respond(ex, 400, "{\"error\":\"Invalid JSON\"}");
            return;
        }

        // Проверяем секрет
        String expectedSecret = plugin.getConfig().getString("site.plugin-secret", "");
        String gotSecret      = str(req, "secret");
        // An empty configured secret rejects every request, so the endpoint stays disabled until a
        // secret is set.
        if (expectedSecret.isEmpty() || !expectedSecret.equals(gotSecret)) {
            respond(ex, 403, "{\"error\":\"Неверный секрет плагина\"}");
            return;
        }

        // str returns "" for missing keys, so trim never sees null; a missing code then fails the
        // six-digit check below.
        String code     = str(req, "code").trim();
        String sub      = str(req, "sub").trim();
        String provider = str(req, "provider").trim();
        String email    = str(req, "email").trim();

        // Needs exactly six ASCII digits after trimming: " 123456 " passes, "12345" and "12a456"
        // get 400.
        if (!code.matches("\\d{6}")) {
            respond(ex, 400, "{\"error\":\"Некорректный код\"}");
            return;
        }

        if (sub.isEmpty() || provider.isEmpty()) {
            respond(ex, 400, "{\"error\":\"Нет sub или provider\"}");
            return;
        }

        // Ищем и убираем код
        String playerName = sessions.consumeCode(code);
        // A null result covers both an unknown code and one that SessionManager no longer accepts;
        // the site gets 404 and the player is told to rejoin.
        if (playerName == null) {
            plugin.getLogger().info("[SiteBindServer] Код не найден: " + code);
            respond(ex, 404, "{\"error\":\"Неверный или просроченный код. Зайди на сервер снова.\"}");
            return;
        }

        // Получаем UUID игрока
        String uuid = "";
        // Sessions are looked up by the lowercased name, the same key used for the binding below.
        Session sess = sessions.getSession(playerName.toLowerCase());
        if (sess != null && sess.uuid() != null && !sess.uuid().isEmpty()) {
            uuid = sess.uuid();
        } else {
            // Falls back to Bukkit's name lookup when no session UUID is stored; any exception
            // leaves uuid as "" and the bind still goes ahead.
            try {
                uuid = plugin.getServer().getOfflinePlayer(playerName).getUniqueId().toString();
            } catch (Exception ignored) {}
        }

        // Создаём сессию если её нет
        if (sess == null) {
            // Only creates a session when none exists; an existing session keeps its own fields
            // and only gains the binding.
            sessions.createOrUpdateSession(playerName, uuid, null, null, null);
        }

        // Сохраняем привязку с сайта
        SessionManager.SiteBinding sb = new SessionManager.SiteBinding(sub, provider, email);
        sessions.setSiteBinding(playerName.toLowerCase(), sb);
        // Persists immediately so the binding lands in storage before the success reply is sent.
        sessions.save();

        plugin.getLogger().info("[SiteBindServer] Привязан " + playerName + " → " + provider + " / " + email);

        JSONObject resp = new JSONObject();
        resp.put("ok",     true);
        resp.put("player", playerName);
        resp.put("uuid",   uuid);
        respond(ex, 200, resp.toJSONString());
    }

    /**
     * Missing keys and JSON null both become ""; other values are stringified, so a numeric code
     * 123456 (parsed as a Long) becomes "123456" and still passes the digit check.
     */
    private static String str(JSONObject obj, String key) {
        Object v = obj.get(key);
        return v != null ? v.toString() : "";
    }

    private static void respond(HttpExchange ex, int code, String body) throws IOException {
        // The declared length must be the byte count, not the char count: Cyrillic letters in the
        // error messages take two bytes each in UTF-8.
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        // Closing the response stream completes the exchange, so each handler must reach respond
        // or sendResponseHeaders exactly once on every path.
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    /**
     * POST /api/broadcast
     *
     * Тело (JSON):
     * { "secret": "...", "title": "Заголовок", "message": "Текст", "color": "5865F2",
     *   "image_url": "...", "fields": [...] }
     */
    private void handleBroadcast(HttpExchange ex) throws IOException {
        ex.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
        if ("OPTIONS".equalsIgnoreCase(ex.getRequestMethod())) {
            ex.sendResponseHeaders(204, -1);
            return;
        }
        if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
            respond(ex, 405, "{\"error\":\"Method Not Allowed\"}");
            return;
        }

        String body;
        try (InputStream is = ex.getRequestBody()) {
            body = new String(is.readAllBytes(), StandardCharsets.UTF_8);
        }

        JSONObject req;
        try {
            req = (JSONObject) new JSONParser().parse(body);
        } catch (Exception e) {
            respond(ex, 400, "{\"error\":\"Invalid JSON\"}");
            return;
        }

        // Проверяем секрет
        String expectedSecret = plugin.getConfig().getString("site.plugin-secret", "");
        String gotSecret = str(req, "secret");
        if (expectedSecret.isEmpty() || !expectedSecret.equals(gotSecret)) {
            respond(ex, 403, "{\"error\":\"Invalid secret\"}");
            return;
        }

        String title    = str(req, "title");
        String message  = str(req, "message");
        // Falls back to the colour 5865F2 when the colour key is missing, null or empty.
        String color    = str(req, "color").isEmpty() ? "5865F2" : str(req, "color");
        String imageUrl = str(req, "image_url");
        // fields is passed on unparsed, in whatever JSON form it arrived, for broadcastMessage to
        // interpret.
        Object fieldsObj = req.get("fields");

        if (message.isEmpty()) {
            respond(ex, 400, "{\"error\":\"message is required\"}");
            return;
        }

        // Вызываем broadcastMessage асинхронно
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            if (plugin.getDiscordBot() != null) {
                plugin.getDiscordBot().broadcastMessage(title, message, color, imageUrl, fieldsObj);
            }
        });

        JSONObject resp = new JSONObject();
        resp.put("ok",      true);
        resp.put("message", "Broadcast sent");
        respond(ex, 200, resp.toJSONString());
    }

    /**
     * GET /api/sessions?secret=...
     * Получить количество всех и авторизованных сессий
     */
    private void handleSessions(HttpExchange ex) throws IOException {
        ex.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
        // This handler has no OPTIONS branch, so a preflight request gets 405 here.
        if (!"GET".equalsIgnoreCase(ex.getRequestMethod())) {
            respond(ex, 405, "{\"error\":\"Method Not Allowed\"}");
            return;
        }

        // Проверяем секрет
        String query = ex.getRequestURI().getQuery();
        String secret = "";
        if (query != null && query.contains("secret=")) {
            // Takes the text after the first "secret=" up to the next '&': for
            // "a=1&secret=abc&b=2" the secret is "abc".
            secret = query.split("secret=")[1].split("&")[0];
        }
        String expectedSecret = plugin.getConfig().getString("site.plugin-secret", "");
        if (expectedSecret.isEmpty() || !expectedSecret.equals(secret)) {
            respond(ex, 403, "{\"error\":\"Invalid secret\"}");
            return;
        }

        JSONObject resp = new JSONObject();
        resp.put("total", sessions.getSessionCount());
        resp.put("authorized", sessions.getAuthorizedCount());
        respond(ex, 200, resp.toJSONString());
    }

    /**
     * POST /api/site-auth
     *
     * Создаёт или обновляет сессию игрока, привязывает данные сайта и помечает его как авторизованного.
     *
     * Тело (JSON):
     * {
     *   "secret":   "...",
     *   "player":   "...",
     *   "sub":      "...",
     *   "provider": "...",
     *   "email":    "...",
     *   "ip":       "..."
     * }
     */
    private void handleSiteAuth(HttpExchange ex) throws IOException {
        ex.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
        if ("OPTIONS".equalsIgnoreCase(ex.getRequestMethod())) {
            ex.sendResponseHeaders(204, -1);
            return;
        }

        if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
            respond(ex, 405, "{\"error\":\"Method Not Allowed\"}");
            return;
        }

        String body;
        try (InputStream is = ex.getRequestBody()) {
            body = new String(is.readAllBytes(), StandardCharsets.UTF_8);
        }

        JSONObject req;
        try {
            req = (JSONObject) new JSONParser().parse(body);
        } catch (Exception e) {
            respond(ex, 400, "{\"error\":\"Invalid JSON\"}");
            return;
        }

        // Проверяем секрет
        String expectedSecret = plugin.getConfig().getString("site.plugin-secret", "");
        String gotSecret = str(req, "secret");
        if (expectedSecret.isEmpty() || !expectedSecret.equals(gotSecret)) {
            respond(ex, 403, "{\"error\":\"Invalid secret\"}");
            return;
        }

        // Unlike handleBind, these values are not trimmed and the player name is passed on in its
        // original case.
        String playerName = str(req, "player");
        String sub        = str(req, "sub");
        String provider   = str(req, "provider");
        String email      = str(req, "email");
        String ip         = str(req, "ip");

        if (playerName.isEmpty() || sub.isEmpty()) {
            respond(ex, 400, "{\"error\":\"player and sub are required\"}");
            return;
        }

        // Создаём или обновляем сессию
        OfflinePlayer offlinePlayer = plugin.getServer().getOfflinePlayer(playerName);
        String uuid = offlinePlayer.getUniqueId().toString();
        // Runs first so the session exists before site data and the authorized flag are applied by
        // the two calls below.
        sessions.createOrUpdateSession(playerName, uuid, null, null, ip);

        // Привязываем сайт к сессии
        sessions.updateSessionWithSiteData(playerName, sub, provider, email);

        // Устанавливаем сессию как авторизованную
        sessions.setAuthorized(playerName);

        plugin.getLogger().info("[SiteAuth] Игрок " + playerName + " авторизован через " + provider);

        JSONObject resp = new JSONObject();
        resp.put("ok",      true);
        resp.put("player",  playerName);
        resp.put("uuid",    uuid);
        resp.put("message", "Authorized via site");
        respond(ex, 200, resp.toJSONString());
    }

    /**
     * GET/DELETE /api/session?secret=...&player=...
     * GET — получить информацию о сессии игрока
     * DELETE — удалить/сбросить сессию игрока
     */
    private void handleSession(HttpExchange ex) throws IOException {
        ex.getResponseHeaders().set("Access-Control-Allow-Origin", "*");

        String query = ex.getRequestURI().getQuery();
        String playerName = "";
        String secret = "";

        if (query != null) {
            // Only pairs that split into exactly two parts count: "player=" yields one part and
            // "a=b=c" three, so both are ignored; a repeated key keeps its last value.
            for (String param : query.split("&")) {
                String[] parts = param.split("=");
                if (parts.length == 2) {
                    if (parts[0].equals("player")) playerName = parts[1];
                    if (parts[0].equals("secret")) secret = parts[1];
                }
            }
        }

        // Проверяем секрет
        String expectedSecret = plugin.getConfig().getString("site.plugin-secret", "");
        // The secret is checked before the method is dispatched, so OPTIONS on this path also
        // needs a valid secret.
        if (expectedSecret.isEmpty() || !expectedSecret.equals(secret)) {
            respond(ex, 403, "{\"error\":\"Invalid secret\"}");
            return;
        }

        if (playerName.isEmpty()) {
            respond(ex, 400, "{\"error\":\"player parameter is required\"}");
            return;
        }

        String method = ex.getRequestMethod();

        // GET and DELETE both use the player name as given in the query, without lowercasing.
        if ("GET".equalsIgnoreCase(method)) {
            handleSessionGet(ex, playerName);
        } else if ("DELETE".equalsIgnoreCase(method)) {
            handleSessionDelete(ex, playerName);
        } else if ("OPTIONS".equalsIgnoreCase(method)) {
            ex.getResponseHeaders().set("Allow", "GET, DELETE, OPTIONS");
            ex.sendResponseHeaders(204, -1);
        } else {
            respond(ex, 405, "{\"error\":\"Method Not Allowed\"}");
        }
    }

    private void handleSessionGet(HttpExchange ex, String playerName) throws IOException {
        // A missing session gives 404; fields with no value are written as JSON null.
        Session session = sessions.getSession(playerName);

        if (session == null) {
            respond(ex, 404, "{\"error\":\"Session not found\"}");
            return;
        }

        JSONObject resp = new JSONObject();
        resp.put("player", session.playerName());
        resp.put("uuid", session.uuid());
        resp.put("discord_id", session.discordUserId());
        resp.put("telegram_id", session.telegramUserId());
        resp.put("site_sub", session.siteUserId());
        resp.put("site_provider", session.siteProvider());
        resp.put("site_email", session.siteEmail());
        resp.put("ip", session.ip());
        resp.put("expires_at", session.expiresAt());
        resp.put("is_expired", session.isExpired());

        respond(ex, 200, resp.toJSONString());
    }

    private void handleSessionDelete(HttpExchange ex, String playerName) throws IOException {
        Session session = sessions.getSession(playerName);

        if (session == null) {
            respond(ex, 404, "{\"error\":\"Session not found\"}");
            return;
        }

        // Удаляем сессию игрока
        sessions.invalidateSession(playerName);

        JSONObject resp = new JSONObject();
        resp.put("ok", true);
        resp.put("message", "Session deleted");
        resp.put("player", playerName);

        respond(ex, 200, resp.toJSONString());
    }
}
