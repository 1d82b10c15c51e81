package dev.valvilio.commands;

import dev.valvilio.ValviLioPlugin;
import dev.valvilio.managers.SessionManager;
import dev.valvilio.models.Session;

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
 * Player command <code>/getcode</code> which generates a linking code.
 * The generated code is shown to the player so that the not yet bound
 * Discord or Telegram account can be linked.
 * </p>
 */
public class GetCodeCommand implements CommandExecutor {
    private final ValviLioPlugin plugin;

    /**
     * Constructs a new command executor bound to the main plugin.
     *
     * @param plugin plugin instance
     */
    public GetCodeCommand(ValviLioPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Executes the {@code /getcode} command.
     *
     * @param sender   command sender (only players are allowed)
     * @param command  command instance
     * @param label    alias used
     * @param args     unused
     * @return always {@code true}
     */
    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (sender instanceof Player player) {
            SessionManager sessions = plugin.getSessionManager();
            Session session = sessions.getSession(player.getName());
            if (session == null) {
                player.sendMessage(cfg("commands-feedback.getcode-one-bound"));
                return true;
            }
            boolean hasDiscord = session.discordUserId() != null && !session.discordUserId().isEmpty();
            boolean hasTelegram = session.telegramUserId() != null && !session.telegramUserId().isEmpty();

            if (hasDiscord && hasTelegram) {
                player.sendMessage(cfg("commands-feedback.getcode-both-bound"));
                return true;
            }
            String targetBot = !hasDiscord ? "Discord" : "Telegram";

            String code = sessions.generateCode(player.getName());

            String template = plugin.getConfig().getString(
                "commands.getcode-success",
                cfg("bot.commands.getcode-success")
                    .replace("{bot}", targetBot)
            );

            String msgPrefix = template.replace("{bot}", targetBot).replace("{code}", "");

            TextComponent codeComponent = Component.text(code)
            .color(NamedTextColor.AQUA)
            .decorate(TextDecoration.BOLD)
            .clickEvent(ClickEvent.copyToClipboard(code))
            .hoverEvent(HoverEvent.showText(Component.text(cfg("commands-feedback.click-to-copy"))));

            player.sendMessage(
                Component.text(msgPrefix
                    .replace("§a", "")
                    .replace("§b", "")
                    .replace("§l", ""))
                    .color(NamedTextColor.GREEN)
                    .append(codeComponent)
            );

            player.sendMessage(cfg("bot.commands.getcode-hint").replace("{bot}", targetBot));

            return true;
        } else {
            sender.sendMessage(cfg("commands-feedback.getcode-players-only"));
            return true;
        }
    }

    private String cfg(String key) {
        return plugin.getConfig().getString(key, key);
    }
}
