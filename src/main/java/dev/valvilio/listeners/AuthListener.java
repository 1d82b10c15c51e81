/*
 * Gates each login before the player joins. The async pre-login handler looks up the player's
 * session. A missing session, or one with no Discord, Telegram or site binding, is kicked with a
 * freshly generated bind code. A live session on its own IP passes at once. Any other case creates
 * a pending login, sends confirmation requests to each bound bot and to the site, and blocks the
 * pre-login thread until the login is confirmed or the wait ends. Join then marks the player
 * authorized and applies skins, and quit clears the mark.
 */
package dev.valvilio.listeners;

import dev.valvilio.ValviLioPlugin;
import dev.valvilio.managers.SessionManager;
import dev.valvilio.models.Session;
import dev.valvilio.util.KickBuilder;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Проверка входа: без привязки — кик с кодом; новый IP или истёкшая сессия — подтверждение
 * через Discord, Telegram и сайт, пока вход ждёт.
 */
public class AuthListener implements Listener {

    private final ValviLioPlugin plugin;

    public AuthListener(ValviLioPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        SessionManager sessions = plugin.getSessionManager();
        FileConfiguration cfg = plugin.getConfig();
        String name = event.getName();
        String ip = event.getAddress().getHostAddress();
        Session s = sessions.getSession(name);

        if (s == null || (!bound(s.discordUserId()) && !bound(s.telegramUserId()) && !s.hasSite())) {
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER,
                    KickBuilder.build(sessions.generateBindCode(name), cfg, "kick.not-linked"));
            return;
        }
        // Fast path: the same IP with an unexpired session needs no confirmation.
        if (ip.equals(s.ip()) && !s.isExpired()) return;

        // Тот же IP — продление истёкшей сессии, иначе — смена IP
        SessionManager.PendingLogin pending = ip.equals(s.ip())
                ? sessions.createPendingRenew(name, ip) : sessions.createPendingIpChange(name, ip);
        // A bot may be null, so each bound channel gets a request only when its bot exists, while
        // the site is notified in every case.
        if (bound(s.discordUserId()) && plugin.getDiscordBot() != null) {
            plugin.getDiscordBot().requestLoginConfirmation(name, s.discordUserId(), ip);
        }
        if (bound(s.telegramUserId()) && plugin.getTelegramBot() != null) {
            plugin.getTelegramBot().requestLoginConfirmation(name, s.telegramUserId(), ip);
        }
        plugin.getSiteNotifier().notifyLoginRequest(name, ip);

        // Blocks the async pre-login thread for up to the configured seconds, 60 by default. A
        // false result covers both denial and timeout, and both lead to denyLogin and the kick.
        if (pending.await(cfg.getLong("session.confirm-timeout-seconds", 60))) {
            plugin.getSiteNotifier().notifyConfirmed(name);
            return;
        }
        sessions.denyLogin(name);
        plugin.getSiteNotifier().notifyDenied(name);
        event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER, KickBuilder.build(cfg, "kick.login-denied"));
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        plugin.getSessionManager().markAuthorized(player.getName());
        plugin.getSkinManager().applyStoredSkin(player);
        plugin.getSkinManager().autoApplyLicensedSkin(player, player.getUniqueId().toString());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        plugin.getSessionManager().markUnauthorized(event.getPlayer().getName());
    }

    /**
     * Null and empty ids both count as not bound.
     */
    private static boolean bound(String id) {
        return id != null && !id.isEmpty();
    }
}
