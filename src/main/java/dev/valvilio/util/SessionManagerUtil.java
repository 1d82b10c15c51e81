/*
 * Wraps a SessionManager with admin-facing helpers: paging a session list to a command sender,
 * printing one session's details, deleting by player name, purging expired sessions and counting
 * sessions by state and linked account. Each method asks the manager afresh on every call instead
 * of keeping its own copy. Removal goes through invalidateSession keyed by player name. Output is
 * plain strings carrying section-sign colour codes.
 */
package dev.valvilio.util;

import dev.valvilio.ValviLioPlugin;
import dev.valvilio.managers.SessionManager;
import dev.valvilio.models.Session;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.command.CommandSender;

/**
 * Утилита для управления сессиями.
 */
public class SessionManagerUtil {
    
    private final ValviLioPlugin plugin;
    private final SessionManager sessions;
    
    public SessionManagerUtil(ValviLioPlugin plugin, SessionManager sessions) {
        this.plugin = plugin;
        this.sessions = sessions;
    }
    
    /**
     * Показывает страницу списка сессий.
     */
    public void listSessions(CommandSender sender, int page) {
        Collection<Session> allSessions = sessions.getAllSessions();
        int pageSize = 10;
        // Page count rounds up: 25 sessions with pageSize 10 gives ceil(2.5) = 3. With no sessions
        // it is 0, so every page number fails the check below and the message reports 0 pages.
        int totalPages = (int) Math.ceil((double) allSessions.size() / pageSize);
        
        if (page < 1 || page > totalPages) {
            sender.sendMessage("§cНеверный номер страницы. Всего страниц: " + totalPages);
            return;
        }
        
        sender.sendMessage("§6=== Список сессий (страница " + page + "/" + totalPages + ") ===");
        sender.sendMessage("§7Всего сессий: §f" + allSessions.size());
        
        // Page 3 skips (3 - 1) * 10 = 20 sessions and shows at most 10, so sessions 21 to 25 in
        // the example above; the order is the collection's iteration order.
        int skip = (page - 1) * pageSize;
        allSessions.stream()
            .skip(skip)
            .limit(pageSize)
            .forEach(s -> {
                // Expired sessions are still listed, only tagged differently; Discord and Telegram
                // count as linked when their id is non-null, while the site uses hasSite.
                boolean expired = s.isExpired();
                String status = expired ? "§c[EXPIRED]" : "§a[ACTIVE]";
                sender.sendMessage(status + " §f" + s.playerName() + 
                    " §7| Discord: " + (s.discordUserId() != null ? "§a✓" : "§c✗") +
                    " §7| Telegram: " + (s.telegramUserId() != null ? "§a✓" : "§c✗") +
                    " §7| Site: " + (s.hasSite() ? "§a✓" : "§c✗"));
            });
    }
    
    /**
     * Находит сессию по нику игрока.
     */
    public Session findSession(String playerName) {
        // A null result means no session for that name; deleteSession and printSessionInfo both
        // rely on that.
        return sessions.getSession(playerName);
    }
    
    /**
     * Удаляет сессию.
     */
    public boolean deleteSession(String playerName) {
        // The lookup comes first so the boolean reports whether a session existed; an unknown name
        // returns false without calling invalidateSession.
        Session s = sessions.getSession(playerName);
        if (s == null) return false;
        
        sessions.invalidateSession(playerName);
        return true;
    }
    
    /**
     * Выводит информацию о сессии.
     */
    public void printSessionInfo(CommandSender sender, String playerName) {
        Session s = sessions.getSession(playerName);
        if (s == null) {
            sender.sendMessage("§cСессия для " + playerName + " не найдена");
            return;
        }
        
        sender.sendMessage("§6=== Информация о сессии ===");
        sender.sendMessage("§eНик: §f" + s.playerName());
        sender.sendMessage("§eUUID: §f" + s.uuid());
        sender.sendMessage("§eIP: §f" + (s.ip() != null ? s.ip() : "—"));
        sender.sendMessage("§eDiscord: §f" + (s.discordUserId() != null ? s.discordUserId() : "не привязан"));
        sender.sendMessage("§eTelegram: §f" + (s.telegramUserId() != null ? s.telegramUserId() : "не привязан"));
        sender.sendMessage("§eSite: §f" + (s.hasSite() ? s.siteProvider() + " (" + s.siteEmail() + ")" : "не привязан"));
        // Milliseconds left, computed against the current clock; integer division drops partial
        // minutes, so 119999 ms shows 1 min and under a minute shows 0 min while the session is
        // still active.
        long expiresIn = s.expiresAt() - System.currentTimeMillis();
        if (expiresIn <= 0) {
            sender.sendMessage("§eСтатус: §c§lИСТЕКЛА");
        } else {
            long minutes = expiresIn / 60000;
            sender.sendMessage("§eСтатус: §a§lАКТИВНА (истечёт через " + minutes + " мин)");
        }
    }
    
    /**
     * Очищает просроченные сессии.
     */
    public int cleanupExpired() {
        Collection<Session> allSessions = sessions.getAllSessions();
        // Names are gathered into a list first and invalidated afterwards, so the stream over
        // getAllSessions has finished before any removal; the return value is the number of names
        // gathered, e.g. 3 expired sessions give 3.
        List<String> toDelete = allSessions.stream()
            .filter(Session::isExpired)
            .map(Session::playerName)
            .collect(Collectors.toList());
        
        toDelete.forEach(sessions::invalidateSession);
        return toDelete.size();
    }
    
    /**
     * Возвращает все сессии.
     */
    public Collection<Session> getAllSessions() {
        return sessions.getAllSessions();
    }
    
    /**
     * Возвращает статистику сессий.
     */
    public Map<String, Object> getStats() {
        // Values mix types: total is an Integer from size(), the other counts are Longs from the
        // streams, so readers must not assume one numeric type; each count walks the collection
        // separately.
        Map<String, Object> stats = new HashMap<>();
        Collection<Session> all = sessions.getAllSessions();
        
        long active = all.stream().filter(s -> !s.isExpired()).count();
        long expired = all.stream().filter(Session::isExpired).count();
        long withDiscord = all.stream().filter(s -> s.discordUserId() != null).count();
        long withTelegram = all.stream().filter(s -> s.telegramUserId() != null).count();
        long withSite = all.stream().filter(Session::hasSite).count();
        
        stats.put("total", all.size());
        stats.put("active", active);
        stats.put("expired", expired);
        stats.put("discord", withDiscord);
        stats.put("telegram", withTelegram);
        stats.put("site", withSite);
        
        return stats;
    }
}
