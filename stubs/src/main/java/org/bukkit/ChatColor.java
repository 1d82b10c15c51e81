package org.bukkit;

/** Stand-in for Paper's ChatColor: the legacy colour codes the plug-in uses. */
public enum ChatColor {
    GOLD('6');

    private final char code;

    ChatColor(char code) { this.code = code; }

    @Override
    public String toString() { return "§" + code; }
}
