/*
 * Routes admin notifications by their first argument: gift sends a gift record to the plugin's
 * gift logger, plus asks the Discord bot to announce a Plus grant, and anything else is rejected.
 * The gift branch is tested first, and each branch stops early when its target service is null.
 * Every path returns true, so Bukkit never prints the command's own usage text.
 */
package dev.valvilio.commands;

import dev.valvilio.ValviLioPlugin;

import java.util.Arrays;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

/**
 * <p>
 * Admin command <code>/notification ...</code> used to trigger
 * notifications that are delivered to Discord.
 * Currently supports:
 * <ul>
 *   <li><b>plus</b> &mdash; notify that a player received Plus for a duration</li>
 *   <li><b>gift</b> &mdash; log a gift given by an admin to a player</li>
 * </ul>
 * </p>
 */
public class NotificationCommand implements CommandExecutor {
    private final ValviLioPlugin plugin;

    /**
     * Constructs a new command executor.
     *
     * @param plugin plugin instance
     */
    public NotificationCommand(ValviLioPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Three arguments are the minimum for both sub-commands, so a shorter call ends here,
        // before any branch reads args[1] or args[2].
        if (args.length < 3) {
            sender.sendMessage(cfg("commands-feedback.notification-usage"));
            sender.sendMessage(cfg("commands-feedback.notification-usage-hint"));
            sender.sendMessage("§7/notification gift <admin> <player> <награда> [причина]");
            return true;
        }

        if (args[0].equalsIgnoreCase("gift")) {
            if (args.length < 4) {
                sender.sendMessage("§cИспользование: /notification gift <admin> <player> <награда> [причина]");
                return true;
            }
            if (plugin.getGiftLogger() == null) {
                sender.sendMessage("§cGiftLogger недоступен.");
                return true;
            }
            String admin = args[1];
            String player = args[2];
            String gift = args[3];
            // Every argument from index 4 on is joined with single spaces, so "gift A B sword for
            // event" gives the reason "for event". With exactly four arguments the reason is an
            // empty string.
            String reason = args.length > 4 ? String.join(" ", Arrays.copyOfRange(args, 4, args.length)) : "";
            plugin.getGiftLogger().logGift(admin, player, gift, reason);
            sender.sendMessage("§aЛог подарка отправлен в Discord.");
            plugin.getLogger().info("[ValviLio] Gift лог: " + admin + " → " + player + " (" + gift + ")");
            return true;
        }

        // This is reached only when the type is not gift, and the comparison ignores case, so PLUS
        // also matches. Any arguments after the duration are ignored.
        if (!args[0].equalsIgnoreCase("plus")) {
            sender.sendMessage(cfg("commands-feedback.notification-unknown"));
            return true;
        }

        if (plugin.getDiscordBot() == null) {
            sender.sendMessage(cfg("commands-feedback.notification-no-bot"));
            return true;
        }

        String playerName = args[1];
        String duration = args[2];

        plugin.getDiscordBot().notifyPlusGiven(playerName, duration);

        sender.sendMessage(cfg("commands-feedback.notification-sent").replace("{nick}", playerName));
        plugin.getLogger().info("[ValviLio] Plus выдан: " + playerName + " на " + duration);

        return true;
    }

    /**
     * Looks up a message by its config path and returns the path itself when the entry is unset,
     * so a missing message shows its key rather than null.
     */
    private String cfg(String key) {
        return plugin.getConfig().getString(key, key);
    }
}
