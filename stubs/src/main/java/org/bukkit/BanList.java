package org.bukkit;

/** Stand-in for Paper's BanList: the ban entries of one kind, by name or by IP. */
public interface BanList {
    enum Type { NAME, IP }

    BanEntry getBanEntry(String target);

    boolean isBanned(String target);
}
