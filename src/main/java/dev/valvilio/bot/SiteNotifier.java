/*
 * Sends login events for a player to the website as JSON POSTs carrying the shared
 * site.plugin-secret. Each notify method delegates to sendEvent with its own event name, and
 * sendEvent makes the call synchronously, so the calling thread blocks for up to the connect and
 * read timeouts. Failures and non-2xx replies are only logged at debug level and never reach the
 * caller. The class also holds a relay reference that other code sets and reads; sendEvent does
 * not use it.
 */
package dev.valvilio.bot;

import dev.valvilio.ValviLioPlugin;
import dev.valvilio.shaded.okhttp3.MediaType;
import dev.valvilio.shaded.okhttp3.OkHttpClient;
import dev.valvilio.shaded.okhttp3.Request;
import dev.valvilio.shaded.okhttp3.RequestBody;
import dev.valvilio.shaded.okhttp3.Response;

import java.util.concurrent.TimeUnit;

import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Отправляет уведомления на сайт о событиях авторизации.
 */
public class SiteNotifier {

    private static final Logger LOGGER = LoggerFactory.getLogger(SiteNotifier.class);

    private final ValviLioPlugin plugin;
    private final OkHttpClient client;
    private DiscordToTelegramRelay discordToTelegramRelay;

    public SiteNotifier(ValviLioPlugin plugin) {
        this.plugin = plugin;
        // Eight-second connect and read timeouts cap how long one event can block the thread that
        // calls it.
        this.client = new OkHttpClient.Builder()
                .connectTimeout(8, TimeUnit.SECONDS)
                .readTimeout(8, TimeUnit.SECONDS)
                .build();
    }

    public void setDiscordToTelegramRelay(DiscordToTelegramRelay relay) {
        this.discordToTelegramRelay = relay;
    }

    public DiscordToTelegramRelay getDiscordToTelegramRelay() {
        return discordToTelegramRelay;
    }

    /** Уведомить сайт о запросе входа игрока */
    public void notifyLoginRequest(String playerName, String ip) {
        sendEvent(playerName, "login_request", ip, null);
    }

    /** Уведомить сайт что вход подтверждён */
    public void notifyConfirmed(String playerName) {
        sendEvent(playerName, "login_confirmed", null, null);
    }

    /** Уведомить сайт что вход отклонён */
    public void notifyDenied(String playerName) {
        sendEvent(playerName, "login_denied", null, null);
    }

    private void sendEvent(String playerName, String event, String ip, String extra) {
        String siteUrl = plugin.getConfig().getString("site.url", "");
        String secret  = plugin.getConfig().getString("site.plugin-secret", "");
        // An empty site.url turns every notification into a no-op before any request is built.
        if (siteUrl.isEmpty()) return;

        try {
            JSONObject body = new JSONObject();
            body.put("player", playerName);
            body.put("event", event);
            body.put("secret", secret);
            if (ip != null) body.put("ip", ip);
            // Each notify method passes null for extra, so they never add that key.
            if (extra != null) body.put("extra", extra);

            Request req = new Request.Builder()
                    .url(siteUrl + "/api/plugin/event")
                    .post(RequestBody.create(body.toJSONString(), MediaType.get("application/json")))
                    .build();

            // try-with-resources closes the response and frees its connection even when the status
            // is not successful.
            try (Response resp = client.newCall(req).execute()) {
                if (!resp.isSuccessful()) {
                    LOGGER.debug("[SiteNotifier] Event {} → HTTP {}", event, resp.code());
                }
            }
        } catch (Exception e) {
            LOGGER.debug("[SiteNotifier] Ошибка при отправке event {}: {}", event, e.getMessage());
        }
    }
}
