/*
 * Bridges server moderation to Discord and Telegram notifications in three ways. It registers its
 * own ban, IP-ban, mute and pardon commands. It watches player, console and RCON command text
 * against configurable templates. It reacts to kicks whose reason looks like a ban. Matched typed
 * commands are handled by tasks scheduled two ticks later so the server's own command has run
 * first, and the shared pendingBans set stops onKick from notifying the same ban twice. IP lookups
 * fall back from the online player's address to the IP stored in the session, and every message
 * text comes from config keys read through cfg.
 */
package dev.valvilio.listeners;

import dev.valvilio.ValviLioPlugin;
import dev.valvilio.models.Session;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.BanEntry;
import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.server.RemoteServerCommandEvent;
import org.bukkit.event.server.ServerCommandEvent;

/**
 * Обрабатывает команды бана/мута/разбана для Discord/Telegram уведомлений.
 *
 * Discord/Telegram ID ищутся через SessionManager.
 *
 * Источники событий:
 *   1. PlayerKickEvent     — кик с причиной бана, уведомление
 *   2. Команды через чат   — PlayerCommandPreprocessEvent + ServerCommandEvent
 *                            + RemoteServerCommandEvent,
 *                            паттерны из config.yml moderation.commands.*
 *   3. dcban / dcbanip / dcmute / dcpardon — собственные команды с IP-бан логикой
 */
public class BanMuteListener implements Listener {

    /**
     * Kept for the server, config, session manager and bot accessors used throughout.
     */
    private final ValviLioPlugin plugin;
    /**
     * Formats ban expiry dates; a ban with no expiration keeps the configured permanent label
     * instead.
     */
    private static final SimpleDateFormat DATE_FMT = new SimpleDateFormat("HH:mm dd.MM.yyyy");
    /** Ники из набранных команд бана: о них сообщает отложенная задача, а не onKick. */
    private final Set<String> pendingBans = ConcurrentHashMap.newKeySet();

    /**
     * Executors are bound at construction, so creating this listener is what activates the four
     * commands.
     */
    public BanMuteListener(ValviLioPlugin plugin) {
        this.plugin = plugin;
        registerCmd("dcban",    this::cmdBan);
        registerCmd("dcmute",   this::cmdMute);
        registerCmd("dcpardon", this::cmdPardon);
        registerCmd("dcbanip",  this::cmdBanIp);
    }

    /**
     * getPluginCommand returns null when the name is not declared for the plugin, and that command
     * is then skipped without any error.
     */
    private void registerCmd(String name, CommandExecutor executor) {
        PluginCommand cmd = plugin.getServer().getPluginCommand(name);
        if (cmd != null) cmd.setExecutor(executor);
    }

    // ════════════════════════════════════════════════════════════════════════
    // Команды /dcban, /dcbanip, /dcmute, /dcpardon
    // ════════════════════════════════════════════════════════════════════════

    private boolean cmdBan(CommandSender sender, Command cmd, String label, String[] args) {
        // Ops and the console are the only senders allowed to run this; every rejection or usage
        // error returns true so Bukkit prints no usage line of its own.
        if (!sender.isOp() && !(sender instanceof ConsoleCommandSender)) {
            sender.sendMessage(cfg("commands-feedback.no-permission")); return true;
        }
        if (args.length < 1) {
            sender.sendMessage(cfg("commands-feedback.dcban-usage")); return true;
        }
        String targetNick = args[0];
        // Joins every word after the nick back into one reason, e.g. "/dcban Steve x-ray use"
        // gives reason "x-ray use".
        String reason = args.length > 1 ? joinArgs(args, 1) : cfg("moderation.default-ban-reason");

        // Order: name ban via the server's ban command, then IP ban, then the DM to the player.
        // An online player is kicked by the name ban and gets the DM from onKick instead.
        boolean online = plugin.getServer().getPlayerExact(targetNick) != null;
        // Going through the console's ban command also fires ServerCommandEvent, so
        // processModCommand sees this ban too and sends the Discord ban notice.
        plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(),
                "ban " + targetNick + " " + reason);

        // Passing the sender lets banIpFromSession report which IP source was used, or that none
        // was found.
        banIpFromSession(targetNick, reason, sender);
        // For an offline target there is no kick, so the direct message has to be sent here.
        if (!online) notifyBannedPlayer(targetNick, reason, cfg("moderation.ban-permanent-label"),
                sender.getName());
        sender.sendMessage(cfg("commands-feedback.dcban-success")
                .replace("{nick}", targetNick).replace("{reason}", reason));
        return true;
    }

    private boolean cmdBanIp(CommandSender sender, Command cmd, String label, String[] args) {
        if (!sender.isOp() && !(sender instanceof ConsoleCommandSender)) {
            sender.sendMessage(cfg("commands-feedback.no-permission")); return true;
        }
        if (args.length < 1) {
            sender.sendMessage(cfg("commands-feedback.dcbanip-usage")); return true;
        }
        String targetNick = args[0];
        String reason = args.length > 1 ? joinArgs(args, 1)
                : cfg("moderation.default-ban-reason");
        banIpFromSession(targetNick, reason, sender);
        sender.sendMessage(cfg("commands-feedback.dcbanip-success").replace("{nick}", targetNick));
        return true;
    }

    private boolean cmdMute(CommandSender sender, Command cmd, String label, String[] args) {
        if (!sender.isOp() && !(sender instanceof ConsoleCommandSender)) {
            sender.sendMessage(cfg("commands-feedback.no-permission")); return true;
        }
        if (args.length < 1) {
            sender.sendMessage(cfg("commands-feedback.dcmute-usage")); return true;
        }
        String targetNick = args[0];
        // An empty or missing key falls back to the plain "mute" command.
        String muteCmd = cfg("moderation.mute-command");
        if (muteCmd.isEmpty()) muteCmd = "mute";
        // Any words after the nick are passed on unchanged, so duration and reason follow whatever
        // syntax the mute command expects.
        String cmdStr = muteCmd + " " + targetNick +
                (args.length > 1 ? " " + joinArgs(args, 1) : "");
        plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(), cmdStr);
        sender.sendMessage(cfg("commands-feedback.dcmute-success").replace("{nick}", targetNick));
        return true;
    }

    private boolean cmdPardon(CommandSender sender, Command cmd, String label, String[] args) {
        if (!sender.isOp() && !(sender instanceof ConsoleCommandSender)) {
            sender.sendMessage(cfg("commands-feedback.no-permission")); return true;
        }
        if (args.length < 1) {
            sender.sendMessage(cfg("commands-feedback.dcpardon-usage")); return true;
        }
        String targetNick = args[0];
        // The name ban is lifted first; the IP ban can only be lifted when a session still holds
        // the IP.
        plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(),
                "pardon " + targetNick);

        // Снять IP-бан по IP из сессии
        Session s = plugin.getSessionManager().getSession(targetNick);
        // Only the session IP is used here, not the online address, so a player without a stored
        // IP keeps any IP ban and the sender is told no IP was lifted.
        if (s != null && s.ip() != null && !s.ip().isEmpty()) {
            plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(),
                    "pardon-ip " + s.ip());
            sender.sendMessage(cfg("commands-feedback.dcpardon-success-ip")
                    .replace("{ip}", s.ip()).replace("{nick}", targetNick));
        } else {
            sender.sendMessage(cfg("commands-feedback.dcpardon-success-no-ip")
                    .replace("{nick}", targetNick));
        }
        return true;
    }

    // ════════════════════════════════════════════════════════════════════════
    // Слушатели чата и консоли
    // ════════════════════════════════════════════════════════════════════════

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
        // Command text from non-op players is ignored; the message already starts with "/" as
        // typed in chat.
        if (!event.getPlayer().isOp()) return;
        processModCommand(event.getMessage().trim(), event.getPlayer().getName());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onServerCommand(ServerCommandEvent event) {
        String cmd = event.getCommand().trim();
        // Console text has no leading slash, so one is added to give the same form as chat
        // commands.
        if (!cmd.startsWith("/")) cmd = "/" + cmd;
        processModCommand(cmd, cfg("moderation.console-name"));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onRemoteCommand(RemoteServerCommandEvent event) {
        String cmd = event.getCommand().trim();
        if (!cmd.startsWith("/")) cmd = "/" + cmd;
        // RCON commands are credited to the fixed name "RCON" rather than a configured one.
        processModCommand(cmd, "RCON");
    }

    // ════════════════════════════════════════════════════════════════════════
    // Слушатель PlayerKickEvent — уведомление о бане при кике
    // ════════════════════════════════════════════════════════════════════════

    @EventHandler
    public void onKick(PlayerKickEvent event) {
        Player player = event.getPlayer();
        // The kick reason is a component, so it is flattened to plain text before the keyword
        // test.
        String kickReason = PlainTextComponentSerializer
                .plainText().serialize(event.reason());
        // Только кики от бана — проверяем по тексту причины
        boolean isBan = kickReason.toLowerCase().contains("ban")
                || kickReason.toLowerCase().contains("блок");
        // Any kick whose text holds "ban" or "блок" in any case counts as a ban; every other kick
        // is ignored.
        if (!isBan) return;
        // Kicked by a typed ban command: its delayed task sends the notifications.
        if (pendingBans.contains(player.getName().toLowerCase())) return;

        // A kick from a player whose current address is already IP-banned sends nothing from this
        // handler.
        BanList ipBanList = player.getServer().getBanList(BanList.Type.IP);
        if (player.getAddress() != null) {
            String ip = player.getAddress().getAddress().getHostAddress();
            if (ipBanList.isBanned(ip)) return;
        }

        // Reason, expiry and source are read from the name-ban entry when one exists, each field
        // overriding the kick-derived default only if it is not null.
        BanList banList = player.getServer().getBanList(BanList.Type.NAME);
        BanEntry entry  = banList.getBanEntry(player.getName());
        String reason   = kickReason;
        // An empty "bot.ban-permanent" setting falls back to a built-in permanent label.
        String until    = cfg("bot.ban-permanent").isEmpty() ? "Навсегда" : cfg("bot.ban-permanent");
        String bannedBy = cfg("moderation.console-name");
        if (entry != null) {
            if (entry.getReason() != null) reason = entry.getReason();
            Date exp = entry.getExpiration();
            if (exp != null) until = DATE_FMT.format(exp);
            if (entry.getSource() != null) bannedBy = entry.getSource();
        }
        // The public ban notice needs the Discord bot; the direct message below makes its own bot
        // check.
        if (plugin.getDiscordBot() != null) {
            plugin.getDiscordBot().notifyBan(player.getName(),
                    player.getUniqueId().toString(), reason, until, bannedBy);
        }
        notifyBannedPlayer(player.getName(), reason, until, bannedBy);
    }

    // ════════════════════════════════════════════════════════════════════════
    // Обработка команд через паттерны из config.yml
    // ════════════════════════════════════════════════════════════════════════

    private void processModCommand(String fullCmd, String senderName) {
        // The first template that matches wins and returns, checked in order ban, then mute, then
        // pardon, so a command matching templates in more than one list only sends the ban notice.
        List<String> banCmds    = cfgList("moderation.commands.ban");
        List<String> muteCmds   = cfgList("moderation.commands.mute");
        List<String> pardonCmds = cfgList("moderation.commands.pardon");

        // Each template is compiled again on every command, so config edits take effect without a
        // restart.
        for (String tpl : banCmds) {
            Pattern p = buildPattern(tpl);
            Matcher m = p.matcher(fullCmd);
            if (!m.matches()) continue;
            // The nick is group 1 and the reason group 2; with "/ban Steve" the optional reason
            // group does not take part and reason stays null.
            String targetNick = m.groupCount() >= 1 ? m.group(1) : "";
            String reason     = m.groupCount() >= 2 && m.group(2) != null ? m.group(2) : null;
            // Stored in lower case before scheduling so onKick, which fires while the ban command
            // runs, finds the nick and stays silent.
            pendingBans.add(targetNick.toLowerCase());
            // Небольшая задержка чтобы ban-list был обновлён
            // Command events fire before the command itself runs, so the 2-tick delay lets the ban
            // land before the ban list is read.
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                // Removed before the notices are sent, so a later unrelated kick of this player is
                // handled by onKick again.
                pendingBans.remove(targetNick.toLowerCase());
                // A null sender means the IP result goes only to the log, as no one waits for
                // feedback here.
                banIpFromSession(targetNick, reason, null);
                if (plugin.getDiscordBot() != null) {
                    OfflinePlayer op = plugin.getServer().getOfflinePlayer(targetNick);
                    // The UUID comes from the server's offline-player lookup by name, so it is
                    // filled in even for a player who never joined.
                    String uuid = op.getUniqueId() != null ? op.getUniqueId().toString() : "";
                    BanList bl = plugin.getServer().getBanList(BanList.Type.NAME);
                    BanEntry entry = bl.getBanEntry(targetNick);
                    String finalReason = reason != null ? reason
                            : cfg("moderation.default-ban-reason");
                    // Unlike onKick, an empty permanent label is used as is, with no built-in
                    // fallback.
                    String until = cfg("bot.ban-permanent");
                    if (entry != null) {
                        if (entry.getReason() != null) finalReason = entry.getReason();
                        Date exp = entry.getExpiration();
                        if (exp != null) until = DATE_FMT.format(exp);
                    }
                    plugin.getDiscordBot().notifyBan(targetNick, uuid, finalReason, until, senderName);
                    notifyBannedPlayer(targetNick, finalReason, until, senderName);
                }
            }, 2L);
            // Only the first matching ban template schedules a task.
            return;
        }
        for (String tpl : muteCmds) {
            Pattern p = buildPattern(tpl);
            Matcher m = p.matcher(fullCmd);
            if (!m.matches()) continue;
            String targetNick = m.groupCount() >= 1 ? m.group(1) : "";
            // Group 2 holds the raw words after the nick, which sendMuteNotification splits into
            // duration and reason.
            String args       = m.groupCount() >= 2 ? m.group(2) : null;
            // The same two-tick delay lets the mute command run before the notice goes out.
            Bukkit.getScheduler().runTaskLater(plugin, () ->
                    sendMuteNotification(targetNick, args, senderName), 2L);
            return;
        }
        for (String tpl : pardonCmds) {
            Pattern p = buildPattern(tpl);
            Matcher m = p.matcher(fullCmd);
            if (!m.matches()) continue;
            String targetNick = m.groupCount() >= 1 ? m.group(1) : "";
            // The pardon notice needs only the nick, so any extra group is ignored.
            Bukkit.getScheduler().runTaskLater(plugin, () -> sendUnbanNotification(targetNick), 2L);
            return;
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    // Вспомогательные методы
    // ════════════════════════════════════════════════════════════════════════

    /** Bans the online player by IP (if online) or by session-stored IP. */
    private void banIpFromSession(String targetNick, String reason,
                                   CommandSender notifySender) {
        // Сначала проверяем онлайн
        Player online = plugin.getServer().getPlayerExact(targetNick);
        // An online player's live address wins over the session IP, since it is the one currently
        // in use.
        if (online != null && online.getAddress() != null) {
            String ip = online.getAddress().getAddress().getHostAddress();
            String banCmd = "ban-ip " + ip + (reason != null && !reason.isEmpty() ? " " + reason : "");
            plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(), banCmd);
            plugin.getLogger().info("[ValviLio] Auto ban-ip (online) " + ip + " for " + targetNick);
            if (notifySender != null)
                notifySender.sendMessage(cfg("commands-feedback.dcban-ip-online").replace("{ip}", ip));
            return;
        }
        // Fallback — IP из сессии
        Session s = plugin.getSessionManager().getSession(targetNick);
        // The session IP is the only source left for an offline player; null and empty values both
        // count as missing.
        if (s != null && s.ip() != null && !s.ip().isEmpty()) {
            String ip = s.ip();
            String banCmd = "ban-ip " + ip + (reason != null && !reason.isEmpty() ? " " + reason : "");
            plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(), banCmd);
            plugin.getLogger().info("[ValviLio] Auto ban-ip (session) " + ip + " for " + targetNick);
            if (notifySender != null)
                notifySender.sendMessage(cfg("commands-feedback.dcban-ip-session").replace("{ip}", ip));
        } else {
            // Without any IP the name ban still stands; only the log and the optional sender learn
            // the IP ban was skipped.
            plugin.getLogger().warning("[ValviLio] Не найден IP для бана: " + targetNick);
            if (notifySender != null)
                notifySender.sendMessage(cfg("commands-feedback.dcban-ip-not-found")
                        .replace("{nick}", targetNick));
        }
    }

    /** Sends a DM to the banned player via Discord and Telegram using SessionManager. */
    private void notifyBannedPlayer(String targetNick, String reason, String until, String bannedBy) {
        // Returns early without the Discord bot, so no Telegram message is sent either in that
        // case.
        if (plugin.getDiscordBot() == null) return;
        // Все данные берём из SessionManager
        Session s = plugin.getSessionManager().getSession(targetNick);
        // Discord and Telegram ids both come from the session, so a player with no session gets no
        // direct message.
        if (s == null) return;

        if (s.discordUserId() != null && !s.discordUserId().isEmpty())
            plugin.getDiscordBot().notifyBanDm(s.discordUserId(), targetNick, reason, until, bannedBy);
        // Each channel is tried on its own: a linked Telegram id gets its message even when no
        // Discord id is stored, and the reverse.
        if (s.telegramUserId() != null && !s.telegramUserId().isEmpty()
                && plugin.getTelegramBot() != null)
            plugin.getTelegramBot().notifyBanDm(s.telegramUserId(), targetNick, reason, until);
    }

    private void sendMuteNotification(String targetNick, String args, String mutedBy) {
        if (plugin.getDiscordBot() == null) return;
        String duration = cfg("moderation.default-mute-duration");
        String reason   = cfg("moderation.reason-not-specified");
        if (args != null && !args.isBlank()) {
            // Splits off only the first word, e.g. "30m spamming chat" gives "30m" and "spamming
            // chat".
            String[] parts = args.trim().split("\\s+", 2);
            // A first word that looks like a duration such as "10m", "2d", "1month" or "5д"
            // becomes the duration; otherwise all args are the reason and the configured default
            // duration stays.
            if (parts[0].matches("\\d+[dhmsyDHMSY]|\\d+month.*|\\d+д|\\d+ч|\\d+м")) {
                duration = parts[0];
                reason   = parts.length > 1 ? parts[1] : cfg("moderation.reason-not-specified");
            } else {
                reason = args.trim();
            }
        }
        // The UUID is looked up by name in the same way as for the ban and unban notices.
        OfflinePlayer op = plugin.getServer().getOfflinePlayer(targetNick);
        String uuid = op.getUniqueId() != null ? op.getUniqueId().toString() : "";
        plugin.getDiscordBot().notifyMute(targetNick, uuid, reason, duration, mutedBy);
    }

    private void sendUnbanNotification(String targetNick) {
        if (plugin.getDiscordBot() == null) return;
        OfflinePlayer op = plugin.getServer().getOfflinePlayer(targetNick);
        String uuid = op.getUniqueId() != null ? op.getUniqueId().toString() : "";
        plugin.getDiscordBot().notifyUnban(targetNick, uuid);
    }

    /**
     * Turns a template such as "ban {nick} {reason?}" into "^/?ban\s+(\S+)(?:\s+(.+))?", which
     * matches both "/ban Steve" and "BAN Steve griefing".
     */
    private Pattern buildPattern(String template) {
        String t = template.trim();
        // Optional placeholders swallow the space before them, so the whitespace is only required
        // when the text is actually given.
        t = t.replaceAll("\\s+\\{args\\?\\}", "(?:\\\\s+(.+))?");   // optional: (opt args)
        t = t.replaceAll("\\s+\\{reason\\?\\}", "(?:\\\\s+(.+))?"); // optional: (opt reason)
        t = t.replaceAll("\\s+\\{reason\\}", "\\\\s+(.+)");         // required: (reason)
        t = t.replace("{nick}", "(\\S+)");                           // required: (nick)
        // Spaces are replaced last, after the placeholders, so each remaining literal space
        // accepts one or more whitespace characters.
        t = t.replace(" ", "\\s+");
        // Callers use matches(), so the whole command must fit; "/ban-ip Steve" therefore does not
        // match the plain "ban" template.
        return Pattern.compile("^/?" + t, Pattern.CASE_INSENSITIVE);
    }

    private List<String> cfgList(String key) {
        List<String> list = plugin.getConfig().getStringList(key);
        // Defaults apply only when the config list is empty or missing, never merged with a list
        // that has entries.
        if (list.isEmpty()) {
            if (key.endsWith(".ban"))    return List.of("ban {nick} {reason?}", "ban-ip {nick} {reason?}");
            if (key.endsWith(".mute"))   return List.of("mute {nick} {args?}", "tempmute {nick} {args?}");
            if (key.endsWith(".pardon")) return List.of("pardon {nick}");
        }
        return list;
    }

    private String cfg(String key) {
        // A missing key gives an empty string, never null, so callers can call replace or isEmpty
        // on the result directly.
        return plugin.getConfig().getString(key, "");
    }

    /**
     * Joins args[from..] with single spaces, e.g. ["Steve","x","ray"] from 1 gives "x ray"; from
     * at or past the end gives "".
     */
    private String joinArgs(String[] args, int from) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < args.length; i++) { if (i > from) sb.append(" "); sb.append(args[i]); }
        return sb.toString();
    }
}
