/*
 * Serves imitations of several HTTP APIs from one local HttpServer, which becomes HTTPS when a
 * PKCS12 keystore is given. All state lives in maps and lists shared by the handler threads and
 * the console. Console lines act as users: Discord posts and DMs join per-channel message lists,
 * and Telegram messages and button presses become updates that wake a waiting getUpdates. Player
 * profiles and MineSkin uploads both go through texturesProperty, which stores the PNG under its
 * SHA-256 so that /textures can serve it. Because skin URLs are built from the base URL, start
 * must run before any mojang line.
 */
package dev.valvilio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Stand-in for the outside services the plug-in talks to, all on one local port:
 * /discord (Discord HTTP API v10), /telegram (Telegram Bot API), /mojang and /sessionserver
 * (Mojang's profile lookup and session server), /mineskin (MineSkin's upload), /textures (the skin
 * PNGs) and /site (the website's plug-in events). Keeps everything in memory, prints what the
 * plug-in sends, and reads console lines that act as users.
 *
 * <pre>
 * java -cp stubs/target/valvilio-stubs-2.5.jar dev.valvilio.stubs.StandInServices \
 *     --port 8090 --discord-token D --telegram-token T --site-secret S [--keystore F --keystore-password P]
 * </pre>
 */
public final class StandInServices {
    private static final long DISCORD_EPOCH = 1_420_070_400_000L;

    private final Map<String, String> options;
    private final PrintStream out;
    private final KeyPair signingKey;
    private HttpServer server;
    private String baseUrl;

    // Discord: messages by channel, oldest first; DM channel by user
    private final Map<String, List<JSONObject>> channels = new ConcurrentHashMap<>();
    private final Map<String, String> dmChannels = new ConcurrentHashMap<>();
    private final String botUserId;
    private long lastSnowflake;

    // Telegram: updates, and the last message sent to each chat
    private final List<JSONObject> updates = new ArrayList<>();
    private final Map<String, JSONObject> lastToChat = new ConcurrentHashMap<>();
    private int nextUpdateId = 1;
    private int nextMessageId = 1;

    // Mojang: profiles by lower-case name and by undashed UUID; skin PNGs by SHA-256
    private final Map<String, JSONObject> profilesByName = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> profilesById = new ConcurrentHashMap<>();
    private final Map<String, byte[]> skins = new ConcurrentHashMap<>();

    public StandInServices(Map<String, String> options, PrintStream out) throws Exception {
        this.options = options;
        this.out = out;
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        this.signingKey = gen.generateKeyPair();
        this.botUserId = snowflake();
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) options.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        StandInServices services = new StandInServices(options, System.out);
        services.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            if (!line.isBlank()) services.console(line.trim());
        }
        services.stop();
    }

    /** Starts the server and returns its base URL, http or https. */
    public String start() throws Exception {
        InetSocketAddress addr = new InetSocketAddress("127.0.0.1", Integer.parseInt(options.getOrDefault("port", "0")));
        String keystore = options.get("keystore");
        if (keystore != null) {
            char[] pass = options.getOrDefault("keystore-password", "").toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(keystore)) {
                ks.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(addr, 50);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server = https;
        } else {
            server = HttpServer.create(addr, 50);
        }
        server.createContext("/discord/", this::discord);
        server.createContext("/telegram/", this::telegram);
        server.createContext("/mojang/users/profiles/minecraft/", this::mojangProfile);
        server.createContext("/sessionserver/session/minecraft/profile/", this::sessionProfile);
        server.createContext("/mineskin/generate/upload", this::mineskin);
        server.createContext("/textures/", this::texture);
        server.createContext("/site/api/plugin/event", this::siteEvent);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        baseUrl = (keystore != null ? "https" : "http") + "://127.0.0.1:" + server.getAddress().getPort();
        out.println("[services] listening on " + baseUrl);
        return baseUrl;
    }

    public void stop() {
        server.stop(0);
    }

    // ── Console ───────────────────────────────────────────────────────────

    /** Console lines: discord, dm, tg, tgpress and mojang, each acting as a user. */
    public void console(String line) throws IOException {
        String[] w = line.split("\\s+", 4);
        switch (w[0]) {
            case "discord" -> postDiscord(w[1], w[2], w[3], false);
            case "dm" -> postDiscord(dmChannel(w[1]), w[1], line.split("\\s+", 3)[2], false);
            case "tg" -> tgUpdate("message", tgMessage(w[1], user(w[1], false), line.split("\\s+", 3)[2]));
            case "tgpress" -> {
                JSONObject q = new JSONObject();
                q.put("id", "cq" + nextUpdateId);
                q.put("from", user(w[1], false));
                q.put("message", lastToChat.get(w[1]));
                q.put("chat_instance", w[1]);
                q.put("data", w[2]);
                tgUpdate("callback_query", q);
            }
            case "mojang" -> addProfile(w[1]);
            default -> out.println("[services] unknown line: " + line);
        }
    }

    // ── Discord ───────────────────────────────────────────────────────────

    private synchronized String snowflake() {
        lastSnowflake = Math.max(lastSnowflake + 1, (System.currentTimeMillis() - DISCORD_EPOCH) << 22);
        return String.valueOf(lastSnowflake);
    }

    private String dmChannel(String userId) {
        return dmChannels.computeIfAbsent(userId, u -> snowflake());
    }

    private synchronized JSONObject postDiscord(String channelId, String authorId, String content, boolean bot) {
        JSONObject author = new JSONObject();
        author.put("id", authorId);
        author.put("username", bot ? "ValviLio" : "user" + authorId);
        author.put("bot", bot);
        JSONObject msg = new JSONObject();
        msg.put("id", snowflake());
        msg.put("channel_id", channelId);
        msg.put("author", author);
        msg.put("content", content != null ? content : "");
        channels.computeIfAbsent(channelId, c -> new ArrayList<>()).add(msg);
        return msg;
    }

    private void discord(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/discord".length());
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (!("Bot " + options.get("discord-token")).equals(auth)) {
            respond(ex, 401, "{\"message\": \"401: Unauthorized\", \"code\": 0}");
            return;
        }
        JSONObject body = "POST".equals(ex.getRequestMethod()) ? jsonBody(ex) : null;
        String[] p = path.split("/");
        if (path.equals("/users/@me")) {
            JSONObject me = new JSONObject();
            me.put("id", botUserId);
            me.put("username", "ValviLio");
            me.put("bot", true);
            respond(ex, 200, me.toJSONString());
        } else if (path.equals("/users/@me/channels") && body != null) {
            JSONObject channel = new JSONObject();
            channel.put("id", dmChannel(String.valueOf(body.get("recipient_id"))));
            channel.put("type", 1);
            respond(ex, 200, channel.toJSONString());
        } else if (p.length == 4 && p[1].equals("channels") && p[3].equals("messages")) {
            if (body != null) {
                // Discord refuses a message with neither content nor embeds; here such a message
                // is stored with empty content.
                JSONObject msg = postDiscord(p[2], botUserId, (String) body.get("content"), true);
                msg.put("embeds", body.getOrDefault("embeds", new JSONArray()));
                printDiscord(p[2], msg);
                respond(ex, 200, msg.toJSONString());
                return;
            }
            Map<String, String> q = query(ex);
            long after = Long.parseLong(q.getOrDefault("after", "0"));
            // Discord accepts a limit of at most 100; here any limit is used as given.
            int limit = Integer.parseInt(q.getOrDefault("limit", "50"));
            JSONArray result = new JSONArray();
            List<JSONObject> list = channels.getOrDefault(p[2], List.of());
            synchronized (this) {
                for (int i = list.size() - 1; i >= 0 && result.size() < limit; i--) {
                    if (Long.parseLong((String) list.get(i).get("id")) > after) result.add(list.get(i));
                }
            }
            respond(ex, 200, result.toJSONString());
        } else {
            respond(ex, 404, "{\"message\": \"404: Not Found\", \"code\": 0}");
        }
    }

    private void printDiscord(String channelId, JSONObject msg) {
        StringBuilder sb = new StringBuilder("[discord #" + channelId + "]");
        if (!String.valueOf(msg.get("content")).isEmpty()) sb.append(' ').append(msg.get("content"));
        for (Object e : (JSONArray) msg.get("embeds")) {
            JSONObject embed = (JSONObject) e;
            sb.append(" embed: ").append(embed.get("title"));
            if (embed.get("description") != null) sb.append(" — ").append(embed.get("description"));
            if (embed.get("fields") instanceof JSONArray fields) {
                for (Object f : fields) {
                    sb.append(" | ").append(((JSONObject) f).get("name")).append(": ").append(((JSONObject) f).get("value"));
                }
            }
        }
        out.println(sb);
    }

    // ── Telegram ──────────────────────────────────────────────────────────

    private JSONObject user(String id, boolean bot) {
        JSONObject u = new JSONObject();
        u.put("id", Long.parseLong(id));
        u.put("is_bot", bot);
        u.put("first_name", bot ? "ValviLio" : "User" + id);
        return u;
    }

    private JSONObject tgMessage(String chatId, JSONObject from, String text) {
        JSONObject chat = new JSONObject();
        chat.put("id", Long.parseLong(chatId));
        chat.put("type", "private");
        JSONObject m = new JSONObject();
        synchronized (this) {
            m.put("message_id", nextMessageId++);
        }
        m.put("from", from);
        m.put("chat", chat);
        m.put("date", System.currentTimeMillis() / 1000);
        m.put("text", text);
        return m;
    }

    private synchronized void tgUpdate(String kind, JSONObject payload) {
        JSONObject u = new JSONObject();
        u.put("update_id", nextUpdateId++);
        u.put(kind, payload);
        updates.add(u);
        notifyAll();
    }

    private void telegram(HttpExchange ex) throws IOException {
        String[] p = ex.getRequestURI().getPath().split("/");
        if (p.length < 4 || !p[2].equals("bot" + options.get("telegram-token"))) {
            respond(ex, 401, "{\"ok\":false,\"error_code\":401,\"description\":\"Unauthorized\"}");
            return;
        }
        // Only a JSON body is read, so parameters passed in the query string or as form fields,
        // which Telegram also accepts, count as absent.
        JSONObject body = jsonBody(ex);
        Object result = true;
        switch (p[3].toLowerCase()) {
            case "getupdates" -> result = awaitUpdates(((Number) body.getOrDefault("offset", 0L)).longValue(),
                    ((Number) body.getOrDefault("timeout", 0L)).longValue());
            case "getme" -> result = user("1", true);
            case "sendmessage", "editmessagetext" -> {
                String chatId = String.valueOf(body.get("chat_id"));
                JSONObject m = tgMessage(chatId, user("1", true), String.valueOf(body.get("text")));
                if (body.get("message_id") != null) m.put("message_id", body.get("message_id"));
                StringBuilder sb = new StringBuilder("[telegram → " + chatId + "] " + m.get("text"));
                if (body.get("reply_markup") instanceof JSONObject markup) {
                    m.put("reply_markup", markup);
                    for (Object row : (JSONArray) markup.get("inline_keyboard")) {
                        for (Object b : (JSONArray) row) {
                            sb.append(" [").append(((JSONObject) b).get("text")).append(" → ")
                                    .append(((JSONObject) b).get("callback_data")).append(']');
                        }
                    }
                }
                if (p[3].equalsIgnoreCase("sendMessage")) lastToChat.put(chatId, m);
                out.println(sb);
                result = m;
            }
            case "answercallbackquery" -> out.println("[telegram] callback answered: " + body.get("text"));
            // An unknown method gets ok true and a result of true here, whereas Telegram answers
            // with a 404 error.
            default -> { }
        }
        JSONObject resp = new JSONObject();
        resp.put("ok", true);
        resp.put("result", result);
        respond(ex, 200, resp.toJSONString());
    }

    /** Long polling: waits for updates from offset on, at most 10 s so that a stopping bot is not held up. */
    private synchronized JSONArray awaitUpdates(long offset, long timeoutSeconds) {
        long deadline = System.currentTimeMillis() + Math.min(timeoutSeconds, 10) * 1000;
        updates.removeIf(u -> ((Number) u.get("update_id")).longValue() < offset);
        while (updates.isEmpty() && System.currentTimeMillis() < deadline) {
            try {
                wait(Math.max(1, deadline - System.currentTimeMillis()));
            } catch (InterruptedException e) {
                break;
            }
        }
        JSONArray result = new JSONArray();
        // The limit parameter of getUpdates is ignored, so every pending update is returned;
        // Telegram returns at most 100.
        result.addAll(updates);
        return result;
    }

    // ── Mojang and MineSkin ───────────────────────────────────────────────

    private void addProfile(String nick) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        Random rnd = new Random();
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) img.setRGB(x, y, new Color(rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256)).getRGB());
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        JSONObject profile = new JSONObject();
        String id = UUID.randomUUID().toString().replace("-", "");
        profile.put("id", id);
        profile.put("name", nick);
        profile.put("properties", texturesProperty(id, nick, png.toByteArray()));
        profilesByName.put(nick.toLowerCase(), profile);
        profilesById.put(id, profile);
        out.println("[mojang] profile " + nick + " " + UUID.fromString(id.replaceFirst(
                "(\\w{8})(\\w{4})(\\w{4})(\\w{4})(\\w{12})", "$1-$2-$3-$4-$5")));
    }

    /** A textures property: base64 JSON whose SKIN url ends in the PNG's SHA-256, signed with our key. */
    private JSONArray texturesProperty(String id, String nick, byte[] png) {
        try {
            String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(png));
            skins.put(hash, png);
            JSONObject skin = new JSONObject();
            skin.put("url", baseUrl + "/textures/" + hash);
            JSONObject textures = new JSONObject();
            textures.put("SKIN", skin);
            JSONObject decoded = new JSONObject();
            decoded.put("timestamp", System.currentTimeMillis());
            decoded.put("profileId", id);
            decoded.put("profileName", nick);
            decoded.put("textures", textures);
            String value = Base64.getEncoder().encodeToString(decoded.toJSONString().getBytes(StandardCharsets.UTF_8));
            Signature sig = Signature.getInstance("SHA1withRSA");
            // The signature comes from a key pair generated at start-up, so it does not verify
            // against Mojang's public key.
            sig.initSign(signingKey.getPrivate());
            sig.update(value.getBytes(StandardCharsets.UTF_8));
            JSONObject prop = new JSONObject();
            prop.put("name", "textures");
            prop.put("value", value);
            prop.put("signature", Base64.getEncoder().encodeToString(sig.sign()));
            JSONArray props = new JSONArray();
            props.add(prop);
            return props;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void mojangProfile(HttpExchange ex) throws IOException {
        String nick = ex.getRequestURI().getPath().substring("/mojang/users/profiles/minecraft/".length());
        JSONObject profile = profilesByName.get(nick.toLowerCase());
        if (profile == null) {
            ex.sendResponseHeaders(204, -1);
            ex.close();
            return;
        }
        JSONObject resp = new JSONObject();
        resp.put("id", profile.get("id"));
        resp.put("name", profile.get("name"));
        respond(ex, 200, resp.toJSONString());
    }

    private void sessionProfile(HttpExchange ex) throws IOException {
        String id = ex.getRequestURI().getPath().substring("/sessionserver/session/minecraft/profile/".length());
        JSONObject profile = profilesById.get(id.replace("-", ""));
        if (profile == null) {
            ex.sendResponseHeaders(204, -1);
            ex.close();
            return;
        }
        // The signature is always included here; Mojang's session server includes it only when
        // unsigned=false is asked for.
        respond(ex, 200, profile.toJSONString());
    }

    private void texture(HttpExchange ex) throws IOException {
        byte[] png = skins.get(ex.getRequestURI().getPath().substring("/textures/".length()));
        if (png == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "image/png");
        ex.sendResponseHeaders(200, png.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(png);
        }
    }

    /** MineSkin's upload: the multipart field "file" must hold a PNG. */
    private void mineskin(HttpExchange ex) throws IOException {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        byte[] body = ex.getRequestBody().readAllBytes();
        byte[] file = multipartFile(body, type.replaceFirst(".*boundary=", ""));
        byte[] pngMagic = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};
        if (file == null || file.length < 8 || !Arrays.equals(Arrays.copyOf(file, 8), pngMagic)) {
            respond(ex, 400, "{\"error\":\"Invalid image file\"}");
            return;
        }
        String id = UUID.randomUUID().toString().replace("-", "");
        JSONObject prop = (JSONObject) texturesProperty(id, "mineskin", file).get(0);
        JSONObject texture = new JSONObject();
        texture.put("value", prop.get("value"));
        texture.put("signature", prop.get("signature"));
        JSONObject data = new JSONObject();
        data.put("uuid", id);
        data.put("texture", texture);
        JSONObject resp = new JSONObject();
        resp.put("data", data);
        out.println("[mineskin] uploaded skin " + id);
        respond(ex, 200, resp.toJSONString());
    }

    private static byte[] multipartFile(byte[] body, String boundary) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + boundary)) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd < 0 || !part.substring(0, headersEnd).contains("name=\"file\"")) continue;
            String content = part.substring(headersEnd + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            return content.getBytes(StandardCharsets.ISO_8859_1);
        }
        return null;
    }

    // ── Website ───────────────────────────────────────────────────────────

    private void siteEvent(HttpExchange ex) throws IOException {
        JSONObject body = jsonBody(ex);
        if (!options.getOrDefault("site-secret", "").equals(body.get("secret"))) {
            out.println("[site] refused an event with a wrong secret");
            respond(ex, 403, "{\"error\":\"Invalid secret\"}");
            return;
        }
        out.println("[site] " + body.get("event") + " " + body.get("player") + (body.get("ip") != null ? " " + body.get("ip") : ""));
        respond(ex, 200, "{\"ok\":true}");
    }

    // ── HTTP helpers ──────────────────────────────────────────────────────

    private static JSONObject jsonBody(HttpExchange ex) throws IOException {
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            return text.isBlank() ? new JSONObject() : (JSONObject) new JSONParser().parse(text);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getQuery();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                String[] parts = kv.split("=", 2);
                q.put(parts[0], parts.length > 1 ? parts[1] : "");
            }
        }
        return q;
    }

    private static void respond(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
