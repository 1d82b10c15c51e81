package org.bukkit;

import java.util.Date;

/** Stand-in for Paper's BanEntry: one ban with its reason, expiry (null: permanent) and source. */
public record BanEntry(String target, String reason, Date expiration, String source) {
    public String getReason() { return reason; }

    public Date getExpiration() { return expiration; }

    public String getSource() { return source; }
}
