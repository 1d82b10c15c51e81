/*
 * Handles the player skin command. Non-player senders get a configured refusal. A player with
 * fewer than two arguments, or an unknown subcommand, gets the usage text. "set" and "seturl" pass
 * the second argument to the skin manager along with the player's sendMessage as the reply
 * callback, so the manager decides when and what the player is told.
 */
package dev.valvilio.commands;

import dev.valvilio.ValviLioPlugin;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * <p>
 * Player command <code>/skin set &lt;nick|url&gt;</code> and
 * <code>/skin seturl &lt;url&gt;</code>, handed to {@link dev.valvilio.skin.SkinManager}.
 * </p>
 */
public class SkinCommand implements CommandExecutor {
    private final ValviLioPlugin plugin;

    /**
     * Constructs a new command executor.
     *
     * @param plugin plugin instance
     */
    public SkinCommand(ValviLioPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(cfg("skin.players-only"));
            return true;
        }
        // Only the second argument is used, so a nick or URL written with spaces is cut at the
        // first space.
        if (args.length < 2) {
            player.sendMessage(cfg("skin.usage"));
            return true;
        }
        switch (args[0].toLowerCase()) {
            case "set" -> plugin.getSkinManager().setSkin(player, args[1], player::sendMessage);
            case "seturl" -> plugin.getSkinManager().setSkinFromUrl(player, args[1], player::sendMessage);
            default -> player.sendMessage(cfg("skin.usage"));
        }
        return true;
    }

    /**
     * Falls back to the key itself when the config has no entry, so a missing message shows the
     * raw key, such as "skin.usage", instead of null.
     */
    private String cfg(String key) {
        return plugin.getConfig().getString(key, key);
    }
}
