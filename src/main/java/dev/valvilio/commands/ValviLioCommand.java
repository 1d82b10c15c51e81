package dev.valvilio.commands;

import dev.valvilio.ValviLioPlugin;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;

/**
 * <p>
 * Admin command <code>/valvilio</code> with the following sub-commands:
 * <ul>
 *   <li>{@code reload} &mdash; reloads plugin configuration, sessions and bots</li>
 *   <li>{@code stats} &mdash; shows session statistics</li>
 *   <li>{@code sessions ...} &mdash; delegates to {@link ValviLioSessionsCommand}</li>
 * </ul>
 * Requires {@code valvilio.admin} permission.
 * </p>
 */
public class ValviLioCommand implements CommandExecutor {
    private final ValviLioPlugin plugin;

    /**
     * Constructs a new admin command executor.
     *
     * @param plugin plugin instance
     */
    public ValviLioCommand(ValviLioPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Executes the {@code /valvilio} command.
     *
     * @param sender   command sender (must have {@code valvilio.admin})
     * @param command  command instance
     * @param label    alias used
     * @param args     sub-command arguments
     * @return always {@code true}
     */
    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (!sender.hasPermission("valvilio.admin")) {
            sender.sendMessage(cfg("commands-feedback.no-permission"));
            return true;
        }

        if (args.length == 0) {
            sender.sendMessage(ChatColor.GOLD + "=== ValviLio Admin Commands ===");
            sender.sendMessage(cfg("commands-feedback.valvilio-help-reload"));
            sender.sendMessage(cfg("commands-feedback.valvilio-help-stats"));
            sender.sendMessage(cfg("commands-feedback.valvilio-help-sessions"));
            return true;
        }

        switch (args[0].toLowerCase()) {
            case "reload": {
                plugin.reloadConfig();
                plugin.getConfig().options().copyDefaults(true);
                plugin.saveConfig();
                plugin.getSessionManager().reload();
                plugin.restartTelegram();
                if (plugin.getDiscordBot() != null) {
                    plugin.getDiscordBot().resetTokenGuardAndReconnect();
                }
                if (plugin.getSiteNotifier() != null && plugin.getSiteNotifier().getDiscordToTelegramRelay() != null) {
                    plugin.getSiteNotifier().getDiscordToTelegramRelay().reload();
                }
                sender.sendMessage(cfg("commands-feedback.valvilio-reload-success"));
                break;
            }
            case "stats": {
                int sessions = plugin.getSessionManager().getSessionCount();
                int authorized = plugin.getSessionManager().getAuthorizedCount();
                sender.sendMessage(cfg("commands-feedback.valvilio-stats-header"));
                sender.sendMessage(cfg("commands-feedback.valvilio-stats-total").replace("{n}", String.valueOf(sessions)));
                sender.sendMessage(cfg("commands-feedback.valvilio-stats-online").replace("{n}", String.valueOf(authorized)));
                break;
            }
            case "sessions": {
                String[] subArgs = new String[args.length - 1];
                System.arraycopy(args, 1, subArgs, 0, subArgs.length);
                new ValviLioSessionsCommand(plugin).onCommand(sender, null, "valvilio", subArgs);
                break;
            }
            default:
                sender.sendMessage(cfg("commands-feedback.valvilio-unknown-sub"));
        }
        return true;
    }

    private String cfg(String key) {
        return plugin.getConfig().getString(key, key);
    }
}
