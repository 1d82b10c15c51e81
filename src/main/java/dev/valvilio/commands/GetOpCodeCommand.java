package dev.valvilio.commands;

import dev.valvilio.ValviLioPlugin;
import dev.valvilio.managers.SessionManager;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * <p>
 * Admin command {@code /getopcode <player>} &mdash; generates a linking
 * code for the specified player.
 * </p>
 * <p>
 * Requires {@code valvilio.admin} permission.
 * </p>
 */
public class GetOpCodeCommand implements CommandExecutor {
    private final ValviLioPlugin plugin;

    /**
     * Constructs a new command executor.
     *
     * @param plugin plugin instance
     */
    public GetOpCodeCommand(ValviLioPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Executes the {@code /getopcode} command.
     *
     * @param sender   command sender
     * @param command  command instance
     * @param label    alias used
     * @param args     command arguments &mdash; expects the target player name
     * @return always {@code true}
     */
    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (!sender.hasPermission("valvilio.admin")) {
            sender.sendMessage(cfg("commands-feedback.getopcode-no-permission"));
            return true;
        }

        if (args.length == 0) {
            sender.sendMessage(cfg("commands-feedback.getopcode-usage"));
            return true;
        }

        String playerName = args[0];

        SessionManager sessions = plugin.getSessionManager();

        String code = sessions.generateCode(playerName);

        String msgPrefix = cfg("bot.commands.getopcode-success").replace("{player}", playerName);

        TextComponent codeComponent = Component.text(code)
            .color(NamedTextColor.AQUA)
            .decorate(TextDecoration.BOLD)
            .clickEvent(ClickEvent.copyToClipboard(code))
            .hoverEvent(HoverEvent.showText(Component.text(cfg("commands-feedback.click-to-copy"))));

        if (sender instanceof Player p) {
            p.sendMessage(
                Component.text(msgPrefix)
                    .color(NamedTextColor.GREEN)
                    .append(codeComponent)
            );
        } else {
            sender.sendMessage(msgPrefix + code);
        }

        return true;
    }

    private String cfg(String key) {
        return plugin.getConfig().getString(key, key);
    }
}
