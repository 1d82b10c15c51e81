package org.bukkit.entity;

import com.destroystokyo.paper.profile.PlayerProfile;

import java.net.InetSocketAddress;

import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

/** Stand-in for Paper's Player: the members the plug-in calls. */
public interface Player extends CommandSender, OfflinePlayer {
    InetSocketAddress getAddress();

    Server getServer();

    PlayerProfile getPlayerProfile();

    void setPlayerProfile(PlayerProfile profile);

    void hidePlayer(Plugin plugin, Player player);

    void showPlayer(Plugin plugin, Player player);
}
