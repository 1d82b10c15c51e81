package dev.valvilio.models;

/**
 * Сессия игрока: привязки к Discord, Telegram и сайту, последний IP и срок действия.
 * expiresAt is in epoch milliseconds; 0 means the session has been invalidated.
 */
public record Session(String playerName, String uuid, String discordUserId, String telegramUserId,
                      String siteUserId, String siteProvider, String siteEmail,
                      String ip, long expiresAt) {

    /** Сессия без привязки к сайту */
    public Session(String playerName, String uuid, String discordUserId, String telegramUserId,
                   String ip, long expiresAt) {
        this(playerName, uuid, discordUserId, telegramUserId, null, null, null, ip, expiresAt);
    }

    public boolean isExpired() {
        return expiresAt <= System.currentTimeMillis();
    }

    public boolean hasSite() {
        return siteUserId != null && !siteUserId.isEmpty();
    }
}
