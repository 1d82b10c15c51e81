/*
 * Keeps per-player session records keyed by lowercased player name, plus in-memory state for
 * six-digit bind codes, pending login confirmations and the players authorized in the current run.
 * Session values are never edited in place: each change builds a new Session from the old one's
 * fields and puts it back under the same key, and most mutators then call save, which rewrites
 * sessions.yml from the whole map. Only sessions are persisted; codes, pending logins and
 * authorizations live in concurrent collections and are emptied by reload. A PendingLogin lets one
 * thread block in await until another thread resolves it through confirmLogin or denyLogin.
 */
package dev.valvilio.managers;

import dev.valvilio.ValviLioPlugin;
import dev.valvilio.models.Session;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.bukkit.configuration.file.YamlConfiguration;

public final class SessionManager {
    private final ValviLioPlugin plugin;
    private final File file;

    /**
     * Keyed by the lowercased player name, so lookups are case-insensitive; the Session itself
     * keeps the name as given.
     */
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    /**
     * Maps a six-digit code string to the player name it was issued for; generateBindCode keeps at
     * most one code per player, compared ignoring case.
     */
    private final Map<String, String> pendingCodes = new ConcurrentHashMap<>();
    /**
     * Codes already consumed, kept so they are never issued again; the set only grows until reload
     * clears it.
     */
    private final Set<String> usedCodes = ConcurrentHashMap.newKeySet();
    /**
     * At most one pending confirmation per lowercased name; a new one replaces the old.
     */
    private final Map<String, PendingLogin> pendingLogins = new ConcurrentHashMap<>();
    private final Set<String> authorizedPlayers = ConcurrentHashMap.newKeySet();

    public SessionManager(final ValviLioPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "sessions.yml");
        // Creates an empty sessions.yml on first run; an IOException here is ignored and load
        // still runs.
        if (!file.exists()) try { file.createNewFile(); } catch (IOException ignored) {}
        load();
    }

    // ── Коды привязки (6 цифр) ──────────────────────────────────────────────

    /** Основной метод генерации кода для привязки аккаунта */
    public String generateBindCode(final String playerName) {
        // Drops any code already pending for this player, so a new request replaces the earlier
        // code rather than adding a second one.
        pendingCodes.values().removeIf(playerName::equalsIgnoreCase);
        final Random rnd = new SecureRandom();
        String code;
        do {
            // nextInt(1_000_000) gives 0 to 999999, and %06d pads with zeros, so 42 becomes
            // "000042"; the loop retries until the code is neither pending nor already used.
            code = String.format("%06d", rnd.nextInt(1_000_000));
        } while (pendingCodes.containsKey(code) || usedCodes.contains(code));
        pendingCodes.put(code, playerName);
        return code;
    }

    /** Псевдоним */
    public String generateCode(final String playerName) {
        return generateBindCode(playerName);
    }

    /** Потребляет код, возвращает имя игрока или null */
    public String consumeCode(final String code) {
        // remove on the concurrent map is atomic, so if two callers race with the same code only
        // one gets the name and the other gets null.
        final String name = pendingCodes.remove(code);
        // A successfully consumed code is recorded so generateBindCode will not reissue it.
        if (name != null) usedCodes.add(code);
        return name;
    }

    // ── Подтверждение входа с нового IP ─────────────────────────────────────

    /** Создаёт PendingLogin с isIpChange=false */
    public PendingLogin createPendingConfirmation(final String playerName, final String ip) {
        final String key = playerName.toLowerCase();
        final PendingLogin pl = new PendingLogin(playerName, ip, false);
        // Replaces any earlier PendingLogin for this player without confirming or denying it, so a
        // thread awaiting the old one returns false when its timeout ends.
        pendingLogins.put(key, pl);
        return pl;
    }

    /**
     * Хранит ip чтобы при подтверждении обновить сессию.
     */
    public PendingLogin createPendingIpChange(final String playerName, final String ip) {
        final String key = playerName.toLowerCase();
        // Marked as an IP change, so confirmLogin will renew the session with this ip.
        final PendingLogin pl = new PendingLogin(playerName, ip, true);
        pendingLogins.put(key, pl);
        plugin.getLogger().info("Создан PendingLogin (IP-change) для " + playerName + " с IP: " + ip);
        return pl;
    }

    /** Создаёт PendingLogin с isIpChange=true */
    public PendingLogin createPendingRenew(final String playerName, final String ip) {
        final String key = playerName.toLowerCase();
        // Built with the same ipChange flag as createPendingIpChange; only the log message
        // differs.
        final PendingLogin pl = new PendingLogin(playerName, ip, true);
        pendingLogins.put(key, pl);
        plugin.getLogger().info("Создан PendingLogin (renew) для " + playerName + " с IP: " + ip);
        return pl;
    }

    public PendingLogin getPendingLogin(final String playerName) {
        return pendingLogins.get(playerName.toLowerCase());
    }

    /** Псевдоним */
    public PendingLogin getPending(final String playerName) {
        return pendingLogins.get(playerName.toLowerCase());
    }

    /**
     * Подтверждает вход. При смене IP продлевает сессию с новым IP.
     */
    public PendingLogin confirmLogin(final String playerName) {
        final String key = playerName.toLowerCase();
        // Removing before confirming means only the first confirmLogin for a pending entry takes
        // effect; later calls find nothing and return null.
        final PendingLogin pl = pendingLogins.remove(key);
        if (pl == null) {
            plugin.getLogger().warning("confirmLogin: PendingLogin не найден для " + playerName);
            return null;
        }
        // Wakes any thread blocked in await on this entry before the session is renewed, so the
        // waiter may resume before renewSession has finished.
        pl.confirm();
        plugin.getLogger().info("confirmLogin: подтверждён вход для " + playerName + " с IP: " + pl.getIp());
        if (pl.isIpChange()) {
            // The new IP and a fresh expiry come from the pending entry; if the player has no
            // session, renewSession logs a warning and changes nothing.
            renewSession(playerName, pl.getIp());
            plugin.getLogger().info("Сессия игрока " + playerName + " обновлена с новым IP: " + pl.getIp());
        }
        return pl;
    }

    /** Отклоняет ожидающий вход */
    public void denyLogin(final String playerName) {
        // A missing entry is silently ignored; otherwise the waiter is released with a false
        // result.
        final PendingLogin pl = pendingLogins.remove(playerName.toLowerCase());
        if (pl != null) {
            pl.deny();
            plugin.getLogger().info("denyLogin: вход отклонён для " + playerName);
        }
    }

    // ── Сессии ──────────────────────────────────────────────────────────────

    /**
     * Создаёт или обновляет сессию.
     */
    public void createOrUpdateSession(final String playerName, final String uuid,
                                      final String discordId, final String telegramId, final String ip) {
        final Session existing = getSession(playerName);

        // Сохраняем уже существующие привязки если новые не переданы
        final String d = discordId  != null ? discordId  : (existing != null ? existing.discordUserId()  : null);
        final String t = telegramId != null ? telegramId : (existing != null ? existing.telegramUserId() : null);

        // The configured hours become milliseconds: the default 720 hours times 3_600_000 is
        // 2_592_000_000 ms, thirty days from now.
        final long durationMs = plugin.getConfig().getLong("session.duration-hours", 720L) * 3_600_000L;

        final long expiresAt = System.currentTimeMillis() + durationMs;

        // A new player gets the six-argument constructor; an existing one keeps its site fields.
        // The ip argument always replaces the stored one, even when it is null.
        final Session session = existing == null ? new Session(playerName, uuid, d, t, ip, expiresAt)
                : new Session(playerName, uuid, d, t,
                        existing.siteUserId(), existing.siteProvider(), existing.siteEmail(), ip, expiresAt);
        sessions.put(playerName.toLowerCase(), session);
        save();
        plugin.getLogger().info("Сессия создана/обновлена для " + playerName + " с IP: " + ip + ", истекает: " + expiresAt);
    }

    /**
     * Последний аргумент не используется, IP не сохраняется.
     */
    public void createSession(final String playerName, final String uuid,
                              final String discordId, final String telegramId, final Object unused) {
        // Passes null as the IP, so an existing session's stored IP is replaced by null.
        createOrUpdateSession(playerName, uuid, discordId, telegramId, null);
    }

    /** Продлевает сессию — обновляет IP и время истечения */
    public void renewSession(final String playerName, final String newIp) {
        final String key = playerName.toLowerCase();
        final Session old = sessions.get(key);
        if (old == null) {
            plugin.getLogger().warning("Попытка продлить сессию для несуществующего игрока: " + playerName);
            return;
        }
        final long durationMs = plugin.getConfig().getLong("session.duration-hours", 720L) * 3_600_000L;
        final long newExpires = System.currentTimeMillis() + durationMs;
        // A null newIp keeps the old IP while the expiry still moves forward by the configured
        // duration.
        final String ipToSave = newIp != null ? newIp : old.ip();
        final Session renewed = new Session(
                old.playerName(), old.uuid(), old.discordUserId(), old.telegramUserId(),
                old.siteUserId(), old.siteProvider(), old.siteEmail(),
                ipToSave, newExpires
        );
        sessions.put(key, renewed);
        save();
        plugin.getLogger().info("Сессия игрока " + playerName + " продлена до " + newExpires + " с IP: " + ipToSave);
    }

    /** Полная инвалидация сессии */
    public void invalidateSession(final String playerName) {
        final String key = playerName.toLowerCase();
        final Session s = sessions.get(key);
        if (s == null) return;
        // Keeps the uuid and all bindings but stores a null IP and an expiry of 0, so the record
        // stays in the map and still counts for the isDiscordIdUsed, isTelegramIdUsed and
        // isSiteIdUsed checks.
        final Session invalidated = new Session(
                s.playerName(), s.uuid(), s.discordUserId(), s.telegramUserId(),
                s.siteUserId(), s.siteProvider(), s.siteEmail(),
                null, 0L
        );
        sessions.put(key, invalidated);
        authorizedPlayers.remove(key);
        // Removes the pending entry without denying it, so a waiting thread returns false only
        // after its timeout.
        pendingLogins.remove(key);
        save();
        plugin.getLogger().info("Сессия игрока " + playerName + " полностью инвалидирована");
    }

    public Session getSession(final String playerName) {
        return sessions.get(playerName.toLowerCase());
    }

    // ── Авторизация ─────────────────────────────────────────────────────────

    public void markAuthorized(final String playerName) {
        authorizedPlayers.add(playerName.toLowerCase());
        plugin.getLogger().info("Игрок " + playerName + " отмечен как авторизованный");
    }

    /** Псевдоним */
    public void setAuthorized(final String playerName) { markAuthorized(playerName); }

    public void markUnauthorized(final String playerName) {
        authorizedPlayers.remove(playerName.toLowerCase());
    }

    /** Псевдоним */
    public void setUnauthorized(final String playerName) { markUnauthorized(playerName); }

    public boolean isAuthorized(final String playerName) {
        return authorizedPlayers.contains(playerName.toLowerCase());
    }

    // ── Проверка уникальности аккаунтов ─────────────────────────────────────

    public boolean isDiscordIdUsed(final String discordId) {
        if (discordId == null) return false;
        // Linear scan over every stored session, including invalidated ones.
        return sessions.values().stream().anyMatch(s -> discordId.equals(s.discordUserId()));
    }

    public Session getSessionByDiscordId(final String discordId) {
        // Unlike isDiscordIdUsed, a blank id is rejected here as well as null.
        if (discordId == null || discordId.isBlank()) return null;
        return sessions.values().stream()
                .filter(s -> discordId.equals(s.discordUserId()))
                .findFirst()
                .orElse(null);
    }

    public boolean isTelegramIdUsed(final String telegramId) {
        if (telegramId == null) return false;
        return sessions.values().stream().anyMatch(s -> telegramId.equals(s.telegramUserId()));
    }

    public int getSessionCount() { return sessions.size(); }

    public int getAuthorizedCount() { return authorizedPlayers.size(); }

    /**
     * Returns the map's live values view, so callers see later changes and removals.
     */
    public Collection<Session> getAllSessions() { return sessions.values(); }

    // ── Привязка к веб-аккаунту ──────────────────────────────────────────────

    public record SiteBinding(String sub, String provider, String email) {}

    /**
     * Записывает привязку к веб-аккаунту в сессию игрока.
     */
    public void setSiteBinding(final String playerName, final SiteBinding sb) {
        final String key = playerName.toLowerCase();
        final Session old = sessions.get(key);
        if (old == null) {
            plugin.getLogger().warning("setSiteBinding: нет сессии для " + playerName);
            return;
        }
        // This method does not call save itself; the new fields are written to sessions.yml the
        // next time any method saves.
        sessions.put(key, new Session(
                old.playerName(), old.uuid(),
                old.discordUserId(), old.telegramUserId(),
                sb.sub(), sb.provider(), sb.email(),
                old.ip(), old.expiresAt()
        ));
        plugin.getLogger().info("Site binding set for " + playerName + " (" + sb.provider() + ")");
    }

    /** Проверяет, привязан ли siteId к какому-либо аккаунту */
    public boolean isSiteIdUsed(final String sub) {
        if (sub == null) return false;
        return sessions.values().stream().anyMatch(s -> sub.equals(s.siteUserId()));
    }

    // ── Персистентность ──────────────────────────────────────────────────────

    private void load() {
        final YamlConfiguration cfg = YamlConfiguration.loadConfiguration(file);
        // Only top-level keys are read, each one being a player entry; the key is used as the map
        // key exactly as written in the file.
        for (final String key : cfg.getKeys(false)) {
            try {
                String name          = cfg.getString(key + ".name");
                final String uuid    = cfg.getString(key + ".uuid");
                final String did     = cfg.getString(key + ".discordId");
                final String tid     = cfg.getString(key + ".telegramId");
                final String ip      = cfg.getString(key + ".ip");
                // A missing expiresAt reads as 0, the same value invalidateSession stores.
                final long   expires = cfg.getLong(key + ".expiresAt", 0L);
                final String sid     = cfg.getString(key + ".siteId");
                final String sprov   = cfg.getString(key + ".siteProvider");
                final String semail  = cfg.getString(key + ".siteEmail");
                // A missing or empty name falls back to the file key, which is the lowercased name
                // that save writes.
                if (name == null || name.isEmpty()) name = key;
                sessions.put(key, new Session(name, uuid, did, tid, sid, sprov, semail, ip, expires));
            } catch (Exception e) {
                plugin.getLogger().warning("Повреждённая сессия в файле: " + key);
            }
        }
        plugin.getLogger().info("Загружено " + sessions.size() + " сессий");
    }

    public void save() {
        // A fresh configuration is filled from the whole map, so entries removed from memory also
        // disappear from the file.
        final YamlConfiguration cfg = new YamlConfiguration();
        sessions.forEach((key, s) -> {
            final String prefix = key + ".";
            cfg.set(prefix + "name",      s.playerName());
            cfg.set(prefix + "uuid",      s.uuid());
            cfg.set(prefix + "discordId", s.discordUserId());
            cfg.set(prefix + "telegramId", s.telegramUserId());
            cfg.set(prefix + "ip",        s.ip());
            cfg.set(prefix + "expiresAt", s.expiresAt());
            cfg.set(prefix + "siteId",    s.siteUserId());
            cfg.set(prefix + "siteProvider", s.siteProvider());
            cfg.set(prefix + "siteEmail", s.siteEmail());
        });
        try {
            cfg.save(file);
        } catch (IOException e) {
            // A write failure is only logged; the in-memory sessions stay as they are.
            plugin.getLogger().warning("Не удалось сохранить sessions.yml: " + e.getMessage());
        }
    }

    public void reload() {
        // Очищаем все коллекции перед перечитыванием
        sessions.clear();
        // Pending codes, used codes, pending logins and authorizations exist only in memory, so
        // after reload every player must authorize again and earlier codes become reusable.
        pendingCodes.clear();
        usedCodes.clear();
        pendingLogins.clear();
        authorizedPlayers.clear();
        load();
        plugin.getLogger().info("[SessionManager] Перезагружено.");
    }

    // ── PendingLogin ─────────────────────────────────────────────────────────

    public static final class PendingLogin {
        private final String  playerName;
        private final String  ip;
        private final boolean ipChange;
        /**
         * A count of one, released by whichever of confirm or deny runs first.
         */
        private final CountDownLatch latch     = new CountDownLatch(1);
        /**
         * Volatile and written before countDown, so a thread leaving await sees the value set by
         * the resolving thread.
         */
        private volatile boolean     confirmed = false;

        public PendingLogin(final String playerName, final String ip, final boolean isIpChange) {
            this.playerName = playerName;
            this.ip         = ip;
            this.ipChange   = isIpChange;
        }

        public void    confirm()   { confirmed = true;  latch.countDown(); }
        public void    deny()      { confirmed = false; latch.countDown(); }

        public boolean await(final long timeoutSeconds) {
            try {
                // True only if the latch was released within the timeout and the entry was
                // confirmed; a timeout or a deny both give false.
                return latch.await(timeoutSeconds, TimeUnit.SECONDS) && confirmed;
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller can still detect the interruption, and
                // treats it as not confirmed.
                Thread.currentThread().interrupt();
                return false;
            }
        }

        public String  getPlayerName() { return playerName; }
        public String  getIp()         { return ip; }
        public boolean isIpChange()    { return ipChange; }
    }

    /**
     * Обновляет сессию игрока, добавляя данные веб-аккаунта (SiteID, Provider, Email).
     */
    public void updateSessionWithSiteData(
            final String playerName,
            final String sub,
            final String provider,
            final String email
    ) {
        final String key = playerName.toLowerCase();
        final Session old = sessions.get(key);
        if (old == null) {
            plugin.getLogger().warning("Попытка обновить сессию для несуществующего игрока: " + playerName);
            return;
        }
        final Session updated = new Session(
                old.playerName(), old.uuid(),
                old.discordUserId(), old.telegramUserId(),
                sub, provider, email,
                old.ip(), old.expiresAt()
        );
        // Same result as setSiteBinding, except that this method writes the file immediately.
        sessions.put(key, updated);
        save();
        plugin.getLogger().info("[SiteAuth] Сессия " + playerName + " обновлена с данными сайта (" + provider + ")");
    }

    public void relinkSession(String oldNick, String newNick) {
        String oldKey = oldNick.toLowerCase();
        String newKey = newNick.toLowerCase();

        // Извлекаем старую сессию
        Session old = sessions.remove(oldKey);
        if (old == null) {
            plugin.getLogger().warning("Сессия для " + oldNick + " не найдена при перелинковке!");
            return;
        }

        // Создаём новую сессию с новым ником, но старыми данными
        Session newSession = new Session(
                newNick, old.uuid(), old.discordUserId(), old.telegramUserId(),
                old.siteUserId(), old.siteProvider(), old.siteEmail(),
                old.ip(), old.expiresAt()
        );
        // An existing session under the new name is overwritten by the relinked one.
        sessions.put(newKey, newSession);

        // Сохраняем на диск
        save();
        plugin.getLogger().info("[ValviLio] Сессия " + oldNick + " перелинкована на " + newNick);
    }

    /**
     * Привязывает Discord или Telegram (null — оставить как есть) к игроку, сохраняя UUID и IP
     * сессии. Без сессии берётся UUID игрока с сервера.
     */
    public void bindAccount(final String playerName, final String discordId, final String telegramId) {
        final Session s = getSession(playerName);
        final String uuid = s != null && s.uuid() != null
                ? s.uuid() : plugin.getServer().getOfflinePlayer(playerName).getUniqueId().toString();
        // Goes through createOrUpdateSession, so binding an account also resets the expiry to a
        // full duration from now while keeping the stored IP.
        createOrUpdateSession(playerName, uuid, discordId, telegramId, s != null ? s.ip() : null);
    }
}
