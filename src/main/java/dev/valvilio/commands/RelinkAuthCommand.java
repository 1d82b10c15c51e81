package dev.valvilio.commands;

import dev.valvilio.ValviLioPlugin;
import dev.valvilio.managers.SessionManager;
import dev.valvilio.models.Session;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

/**
 * <p>
 * Re-linking command <code>/relinkauth &lt;newNick&gt;</code> used to bind
 * an existing session to a new Minecraft nickname.
 * </p>
 * <p>
 * A configurable cooldown (default 30 days) prevents abuse. When invoked
 * the previous nick is checked to exist and the new nick must be free.
 * </p>
 */
public class RelinkAuthCommand implements CommandExecutor {
    private final ValviLioPlugin plugin;

    /**
     * Constructs a new command executor.
     *
     * @param plugin plugin instance
     */
    public RelinkAuthCommand(ValviLioPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Executes the {@code /relinkauth} command.
     *
     * @param sender   command sender (only players are allowed)
     * @param command  command instance
     * @param label    alias used
     * @param args     single argument &mdash; the desired new nickname
     * @return always {@code true}
     */
    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (sender instanceof Player player) {
            if (args.length < 1) {
                player.sendMessage(cfg("commands-feedback.relink-usage"));
                return true;
            }

            String newNick = args[0];
            String oldNick = player.getName();

            if (oldNick.equalsIgnoreCase(newNick)) {
                player.sendMessage(cfg("commands-feedback.relink-same-nick"));
                return true;
            }

            SessionManager sessions = plugin.getSessionManager();
            Session oldSession = sessions.getSession(oldNick);

            if (oldSession == null) {
                player.sendMessage(cfg("commands-feedback.relink-not-bound"));
                return true;
            }
            int cooldownDays = plugin.getConfig().getInt("session.relink-cooldown-days", 30);
            long lastRelinkTime = getLastRelinkTime(oldNick);
            long currentTime = System.currentTimeMillis();
            long timeSinceRelink = currentTime - lastRelinkTime;
            long cooldownMs = TimeUnit.DAYS.toMillis(cooldownDays);

            if (lastRelinkTime > 0 && timeSinceRelink < cooldownMs) {
                long remainingMs = cooldownMs - timeSinceRelink;
                long remainingDays = TimeUnit.MILLISECONDS.toDays(remainingMs);
                player.sendMessage(cfg("commands-feedback.relink-cooldown").replace("{days}", String.valueOf(remainingDays + 1)));
                return true;
            }

            Session newSession = sessions.getSession(newNick);
            if (newSession != null) {
                player.sendMessage(cfg("commands-feedback.relink-already-bound").replace("{nick}", newNick));
                return true;
            }

            sessions.relinkSession(oldNick, newNick);

            saveRelinkTime(newNick, currentTime);

            player.sendMessage(cfg("commands-feedback.relink-success").replace("{nick}", newNick));
            plugin.getLogger().info("[ValviLio] Игрок " + oldNick + " перелинкован на " + newNick);

            return true;
        } else {
            sender.sendMessage(cfg("commands-feedback.relink-only-players"));
            return true;
        }
    }

    private long getLastRelinkTime(String playerName) {
        File relinkFile = new File(plugin.getDataFolder(), "relink_" + playerName.toLowerCase() + ".txt");
        if (!relinkFile.exists()) {
            return 0;
        }

        try {
            String content = new String(Files.readAllBytes(relinkFile.toPath())).trim();
            return Long.parseLong(content);
        } catch (Exception e) {
            return 0;
        }
    }

    private void saveRelinkTime(String playerName, long timestamp) {
        File relinkFile = new File(plugin.getDataFolder(), "relink_" + playerName.toLowerCase() + ".txt");
        try {
            Files.write(relinkFile.toPath(), String.valueOf(timestamp).getBytes());
        } catch (Exception e) {
            plugin.getLogger().warning("Не удалось сохранить время перелинковки для " + playerName);
        }
    }

    private String cfg(String key) {
        return plugin.getConfig().getString(key, key);
    }
}
