/*
 * Talks to the Discord REST API with a bot token, using plain HTTP calls only. Every request runs
 * on one daemon scheduler thread, whether it is a startup check, a channel read or a queued
 * notification, so requests never run in parallel. Channel reading is a map of named watches: poll
 * walks the map every few seconds, fetches the messages newer than each watch's last seen id, and
 * hands them oldest first to that watch's callback. Account linking and login confirmation are
 * such callbacks, and they call into the session manager. After a 401 response, every call returns
 * null until resetTokenGuardAndReconnect runs.
 */
package dev.valvilio.bot;

import dev.valvilio.ValviLioPlugin;
import dev.valvilio.managers.SessionManager;
import dev.valvilio.shaded.okhttp3.MediaType;
import dev.valvilio.shaded.okhttp3.OkHttpClient;
import dev.valvilio.shaded.okhttp3.Request;
import dev.valvilio.shaded.okhttp3.RequestBody;
import dev.valvilio.shaded.okhttp3.Response;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Discord-бот через HTTP API (v10): уведомления о банах, мутах и Plus в каналы, бан в ЛС,
 * привязка по коду в канале привязки и подтверждение входа в ЛС.
 *
 * Все запросы идут по одному потоку бота. Новые сообщения каналов читаются каждые
 * discord.poll-seconds секунд; после ответа 401 бот молчит до resetTokenGuardAndReconnect().
 */
public class DiscordBot {

    /** Начало отсчёта снежинок Discord (2015-01-01) */
    private static final long DISCORD_EPOCH = 1_420_070_400_000L;
    private static final MediaType JSON = MediaType.get("application/json");

    private final ValviLioPlugin plugin;
    private final OkHttpClient client;
    /**
     * Keyed by "link", "relay" or "confirm:" plus the lowercased player name; a put under an
     * existing key replaces the old watch. Concurrent because watch and unwatch can run on other
     * threads while poll iterates.
     */
    private final Map<String, Watch> watches = new ConcurrentHashMap<>();
    /**
     * Replaced on each start; stop shuts down the previous executor first.
     */
    private ScheduledExecutorService worker;
    private volatile String token;
    private volatile String apiUrl;
    /**
     * Set on the first 401 response and checked at the top of call; only
     * resetTokenGuardAndReconnect clears it.
     */
    private volatile boolean tokenRejected;

    /** Канал, чьи сообщения после after передаются в onMessage; player — ожидающий вход */
    private static final class Watch {
        final String channelId;
        final String player;
        final Consumer<JSONObject> onMessage;
        /**
         * Snowflake id of the last message handed on; it is sent as the after parameter, so only
         * newer messages come back.
         */
        volatile String after;

        Watch(String channelId, String after, String player, Consumer<JSONObject> onMessage) {
            this.channelId = channelId;
            this.after = after;
            this.player = player;
            this.onMessage = onMessage;
        }
    }

    public DiscordBot(ValviLioPlugin plugin) {
        this.plugin = plugin;
        this.client = new OkHttpClient.Builder()
                .connectTimeout(8, TimeUnit.SECONDS)
                .readTimeout(8, TimeUnit.SECONDS)
                .build();
        // Polling starts as soon as the bot is constructed.
        start();
    }

    private void start() {
        token  = cfg("discord.token");
        apiUrl = plugin.getConfig().getString("discord.api-url", "https://discord.com/api/v10");
        String linkChannel = cfg("discord.link-channel-id");
        // On each start the link watch is recreated from the current time, so codes posted while
        // the bot was stopped are never read. If the setting was cleared on reload, the watch is
        // removed.
        if (linkChannel.isEmpty()) watches.remove("link");
        else watch("link", linkChannel, this::onLinkMessage);

        // The default is 3 seconds; zero or negative settings are raised to 1 second.
        long period = Math.max(1, plugin.getConfig().getLong("discord.poll-seconds", 3));
        // A daemon thread, so it does not keep the JVM alive by itself.
        worker = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "ValviLio-Discord");
            t.setDaemon(true);
            return t;
        });
        worker.execute(() -> {
            // The first queued task checks the token; if it gets a 401, tokenRejected is already
            // set before the first poll.
            Object me = call("GET", "/users/@me", null);
            if (me instanceof JSONObject user) {
                plugin.getLogger().info("[Discord] Бот подключён как " + user.get("username"));
            }
        });
        // With a fixed delay, each poll waits the full period after the previous one finishes, so
        // slow requests never pile up.
        worker.scheduleWithFixedDelay(this::poll, period, period, TimeUnit.SECONDS);
    }

    public void stop() {
        // shutdownNow drops queued tasks, so notifications that have not been sent yet are lost.
        if (worker != null) worker.shutdownNow();
    }

    /** Перечитывает настройки, снимает блокировку после 401 и проверяет токен заново */
    public void resetTokenGuardAndReconnect() {
        // The watches map is kept across the restart, so relay and confirmation watches survive;
        // only the link watch is rebuilt.
        stop();
        tokenRejected = false;
        start();
    }

    // ── Чтение каналов ──────────────────────────────────────────────────────

    /** Следит за новыми сообщениями канала; уже бывшие в нём сообщения не повторяются */
    public void watch(String key, String channelId, Consumer<JSONObject> onMessage) {
        // Starts from a snowflake for the current time, so earlier messages in the channel are
        // skipped.
        watches.put(key, new Watch(channelId, snowflakeNow(), null, onMessage));
    }

    public void unwatch(String key) {
        watches.remove(key);
    }

    private static String snowflakeNow() {
        // A snowflake is the milliseconds since the Discord epoch shifted left by 22 bits, with
        // the low bits zero. For example, 1000 ms after the epoch gives 1000 << 22 = 4194304000,
        // the smallest id a message from that instant can have.
        return String.valueOf((System.currentTimeMillis() - DISCORD_EPOCH) << 22);
    }

    private void poll() {
        SessionManager sessions = plugin.getSessionManager();
        watches.forEach((key, w) -> {
            // Вход уже подтверждён, отклонён или истёк
            if (w.player != null && sessions.getPendingLogin(w.player) == null) {
                // The two-argument remove drops this exact watch only, so a newer confirmation put
                // under the same key in the meantime is kept.
                watches.remove(key, w);
                return;
            }
            // Asks for at most 50 messages per watch on each poll.
            Object res = call("GET", "/channels/" + w.channelId + "/messages?limit=50&after=" + w.after, null);
            // null covers every failure, including after a 401; the watch is left as it is and
            // retried on the next poll.
            if (!(res instanceof JSONArray messages)) return;
            // Discord отдаёт новые сообщения первыми
            for (int i = messages.size() - 1; i >= 0; i--) {
                JSONObject msg = (JSONObject) messages.get(i);
                // The position advances before the callback runs, so a message whose handling
                // throws is not delivered again.
                w.after = (String) msg.get("id");
                try {
                    w.onMessage.accept(msg);
                } catch (RuntimeException e) {
                    plugin.getLogger().warning("[Discord] Ошибка обработки сообщения: " + e.getMessage());
                }
            }
        });
    }

    private static String authorId(JSONObject msg) {
        JSONObject author = (JSONObject) msg.get("author");
        return author != null ? (String) author.get("id") : null;
    }

    /** Код из канала привязки привязывает Discord автора к игроку */
    private void onLinkMessage(JSONObject msg) {
        // String.valueOf turns missing content into "null", which then fails the six-digit check.
        String code = String.valueOf(msg.get("content")).trim();
        if (!code.matches("\\d{6}")) return;
        String channelId = (String) msg.get("channel_id");
        String userId = authorId(msg);
        SessionManager sessions = plugin.getSessionManager();
        // Checked before the code is consumed, so an already linked Discord account does not use
        // up a valid code.
        if (sessions.isDiscordIdUsed(userId)) {
            send(channelId, text("link-used"), null);
            return;
        }
        // The code is consumed here, and null means it is unknown.
        String playerName = sessions.consumeCode(code);
        if (playerName == null) {
            send(channelId, text("link-invalid"), null);
            return;
        }
        // Passes null for the Telegram id, so only the Discord side is bound.
        sessions.bindAccount(playerName, userId, null);
        send(channelId, text("link-success").replace("{player}", playerName), null);
    }

    // ── Подтверждение входа ─────────────────────────────────────────────────

    /** Спрашивает игрока в ЛС, его ли это вход; ответ «да» или «нет» решает PendingLogin */
    public void requestLoginConfirmation(String playerName, String discordId, String ip) {
        async(() -> {
            // If the DM channel cannot be opened, nothing is asked on Discord and no watch is
            // created.
            String dm = dmChannel(discordId);
            if (dm == null) return;
            Object sent = send(dm, text("confirm-request").replace("{player}", playerName).replace("{ip}", ip), null);
            // Reading starts after the bot's own prompt so the prompt is not taken as an answer;
            // if the send failed, reading starts from the current time.
            String after = sent instanceof JSONObject m ? (String) m.get("id") : snowflakeNow();
            // Lowercasing the key means a new request for the same player replaces any earlier
            // confirmation watch.
            watches.put("confirm:" + playerName.toLowerCase(), new Watch(dm, after, playerName, msg -> {
                // Only messages from the linked user count, which also skips the bot's own
                // replies.
                if (!discordId.equals(authorId(msg))) return;
                String answer = String.valueOf(msg.get("content")).trim().toLowerCase();
                boolean yes = answer.equals("да") || answer.equals("yes");
                // Answers are matched after lowercasing: "да" or "yes" confirms, "нет" or "no"
                // denies. Any other text is ignored and the watch keeps waiting.
                if (!yes && !answer.equals("нет") && !answer.equals("no")) return;
                if (yes) plugin.getSessionManager().confirmLogin(playerName);
                else plugin.getSessionManager().denyLogin(playerName);
                // The watch is not removed here; poll drops it once getPendingLogin returns null.
                send(dm, text(yes ? "confirm-yes" : "confirm-no"), null);
            }));
        });
    }

    // ── Уведомления ─────────────────────────────────────────────────────────

    public void notifyBan(String nick, String uuid, String reason, String until, String bannedBy) {
        postEmbed("discord.moderation-channel-id", embed("ban-title", 0xE74C3C, nick, uuid,
                "field-player", nick, "field-reason", reason, "field-until", until, "field-by", bannedBy));
    }

    public void notifyMute(String nick, String uuid, String reason, String duration, String mutedBy) {
        postEmbed("discord.moderation-channel-id", embed("mute-title", 0xF39C12, nick, uuid,
                "field-player", nick, "field-reason", reason, "field-duration", duration, "field-by", mutedBy));
    }

    public void notifyUnban(String nick, String uuid) {
        postEmbed("discord.moderation-channel-id", embed("unban-title", 0x2ECC71, nick, uuid,
                "field-player", nick));
    }

    public void notifyBanDm(String discordId, String nick, String reason, String until, String bannedBy) {
        // The embed is built on the caller's thread; a null uuid means the head is looked up by
        // nick only.
        JSONObject embed = embed("ban-dm-title", 0xE74C3C, nick, null,
                "field-player", nick, "field-reason", reason, "field-until", until, "field-by", bannedBy);
        async(() -> {
            String dm = dmChannel(discordId);
            if (dm != null) send(dm, null, embed);
        });
    }

    public void notifyPlusGiven(String player, String duration) {
        postEmbed("discord.notifications-channel-id", embed("plus-title", 0xF1C40F, player, null,
                "field-player", player, "field-duration", duration));
    }

    /** Объявление с сайта: цвет в hex, картинка и поля как их передал /api/broadcast */
    public void broadcastMessage(String title, String message, String color, String imageUrl, Object fields) {
        JSONObject embed = new JSONObject();
        embed.put("title", title);
        embed.put("description", message);
        try {
            // A value such as "#FF8800" becomes 0xFF8800; text that is not hex falls back to
            // 0x5865F2.
            embed.put("color", Integer.parseInt(color.replace("#", ""), 16));
        } catch (NumberFormatException e) {
            embed.put("color", 0x5865F2);
        }
        if (imageUrl != null && !imageUrl.isEmpty()) embed.put("image", urlObject(imageUrl));
        // Fields are passed through only if they are already a JSON array; anything else is left
        // out.
        if (fields instanceof JSONArray) embed.put("fields", fields);
        postEmbed("discord.broadcast-channel-id", embed);
    }

    /**
     * Embed с головой игрока; fields — пары «ключ подписи из discord.messages, значение».
     */
    JSONObject embed(String titleKey, int color, String nick, String uuid, String... fields) {
        JSONObject embed = new JSONObject();
        embed.put("title", text(titleKey));
        embed.put("color", color);
        embed.put("thumbnail", urlObject(plugin.getSkinManager().getSkinDisplayUrl(uuid, nick, "head")));
        JSONArray list = new JSONArray();
        // Walks the pairs; an unpaired last entry is ignored, so five strings give two fields.
        for (int i = 0; i + 1 < fields.length; i += 2) {
            JSONObject field = new JSONObject();
            field.put("name", text(fields[i]));
            // Discord не принимает пустые значения полей
            field.put("value", fields[i + 1] == null || fields[i + 1].isEmpty() ? "—" : fields[i + 1]);
            field.put("inline", true);
            list.add(field);
        }
        embed.put("fields", list);
        return embed;
    }

    private static JSONObject urlObject(String url) {
        JSONObject o = new JSONObject();
        o.put("url", url);
        return o;
    }

    /** Отправляет embed в канал из настройки channelKey, если он задан */
    void postEmbed(String channelKey, JSONObject embed) {
        // An empty channel setting turns off that kind of notice.
        String channelId = cfg(channelKey);
        if (channelId.isEmpty()) return;
        async(() -> send(channelId, null, embed));
    }

    // ── HTTP ────────────────────────────────────────────────────────────────

    private void async(Runnable task) {
        // After stop, execute throws a RejectedExecutionException; it is logged and the message is
        // dropped.
        try {
            worker.execute(task);
        } catch (RuntimeException e) {
            plugin.getLogger().warning("[Discord] Бот остановлен, сообщение не отправлено");
        }
    }

    private String dmChannel(String userId) {
        JSONObject body = new JSONObject();
        body.put("recipient_id", userId);
        Object channel = call("POST", "/users/@me/channels", body);
        return channel instanceof JSONObject c ? (String) c.get("id") : null;
    }

    private Object send(String channelId, String content, JSONObject embed) {
        JSONObject body = new JSONObject();
        if (content != null) body.put("content", content);
        if (embed != null) {
            JSONArray embeds = new JSONArray();
            embeds.add(embed);
            body.put("embeds", embeds);
        }
        return call("POST", "/channels/" + channelId + "/messages", body);
    }

    private Object call(String method, String path, JSONObject body) {
        // Once the token is rejected, no network request is made at all.
        if (tokenRejected) return null;
        Request req = new Request.Builder()
                .url(apiUrl + path)
                .header("Authorization", "Bot " + token)
                .method(method, body == null ? null : RequestBody.create(body.toJSONString(), JSON))
                .build();
        try (Response resp = client.newCall(req).execute()) {
            // A 401 switches off all later calls, not just this one.
            if (resp.code() == 401) {
                tokenRejected = true;
                plugin.getLogger().warning("[Discord] Токен отклонён (401). Запросы к Discord остановлены до /valvilio reload.");
                return null;
            }
            // The body is read before the status check; try-with-resources closes the response on
            // every path.
            String text = resp.body() != null ? resp.body().string() : "";
            if (!resp.isSuccessful()) {
                plugin.getLogger().warning("[Discord] " + method + " " + path + " → HTTP " + resp.code());
                return null;
            }
            // An empty body yields null; parse errors land in the catch below, and every caller
            // treats null as failure.
            return text.isEmpty() ? null : new JSONParser().parse(text);
        } catch (Exception e) {
            plugin.getLogger().warning("[Discord] Ошибка запроса " + path + ": " + e.getMessage());
            return null;
        }
    }

    private String text(String key) {
        return cfg("discord.messages." + key);
    }

    private String cfg(String key) {
        // Missing keys read as an empty string, never null.
        return plugin.getConfig().getString(key, "");
    }
}
