package org.bukkit;

import java.util.Collection;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/** Stand-in for Paper's Server: the members the plug-in calls. */
public interface Server {
    boolean dispatchCommand(CommandSender sender, String commandLine);

    ConsoleCommandSender getConsoleSender();

    PluginCommand getPluginCommand(String name);

    OfflinePlayer getOfflinePlayer(String name);

    Player getPlayerExact(String name);

    Collection<? extends Player> getOnlinePlayers();

    BanList getBanList(BanList.Type type);

    BukkitScheduler getScheduler();

    PluginManager getPluginManager();
}
