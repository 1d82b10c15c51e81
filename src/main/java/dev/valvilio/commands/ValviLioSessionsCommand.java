/*
 * Hands the admin session sub-commands list, info, delete, cleanup and stats to a
 * SessionManagerUtil built around the plugin's session manager, then prints the results to the
 * sender. ValviLioCommand calls this executor directly and passes a null command, so the
 * permission check here also covers that path. The command argument is never read. Sub-command
 * names are lower-cased, so matching ignores case, and every path returns true.
 */
package dev.valvilio.commands;

import dev.valvilio.ValviLioPlugin;
import dev.valvilio.managers.SessionManager;
import dev.valvilio.util.SessionManagerUtil;

import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;

/**
 * <p>
 * Command {@code /valvilio sessions ...} for advanced session management.
 * </p>
 * <p>Supported sub-commands:</p>
 * <ul>
 *   <li>{@code list [page]} &mdash; show paginated list of all sessions</li>
 *   <li>{@code info <player>} &mdash; detailed info about a player's session</li>
 *   <li>{@code delete <player>} &mdash; delete a session</li>
 *   <li>{@code cleanup} &mdash; remove expired sessions</li>
 *   <li>{@code stats} &mdash; show session statistics</li>
 * </ul>
 */
public class ValviLioSessionsCommand implements CommandExecutor {
    private final ValviLioPlugin plugin;

    /**
     * Constructs a new sessions command executor.
     *
     * @param plugin plugin instance
     */
    public ValviLioSessionsCommand(ValviLioPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (!sender.hasPermission("valvilio.admin")) {
            sender.sendMessage(cfg("commands-feedback.no-permission"));
            return true;
        }

        SessionManager sessions = plugin.getSessionManager();
        // A new helper is built for each invocation and is used by whichever branch runs.
        SessionManagerUtil util = new SessionManagerUtil(plugin, sessions);

        if (args.length == 0) {
            sender.sendMessage("§6/valvilio sessions <подкоманда>");
            sender.sendMessage("§eПодкоманды:");
            sender.sendMessage("  §flist [страница] §7- список сессий");
            sender.sendMessage("  §finfo <ник> §7- информация о сессии");
            sender.sendMessage("  §fdelete <ник> §7- удалить сессию");
            sender.sendMessage("  §fcleanup §7- удалить истёкшие сессии");
            sender.sendMessage("  §fstats §7- статистика");
            return true;
        }

        String subCmd = args[0].toLowerCase();

        switch (subCmd) {
            case "list": {
                // The page defaults to 1 when it is omitted. A non-numeric value stops the command
                // with an error, while any integer, including zero or a negative one, is passed to
                // listSessions unchanged.
                int page = 1;
                if (args.length > 1) {
                    try {
                        page = Integer.parseInt(args[1]);
                    } catch (NumberFormatException e) {
                        sender.sendMessage("§cНеверный номер страницы");
                        return true;
                    }
                }
                util.listSessions(sender, page);
                break;
            }

            case "info": {
                // info and delete both need a nickname in args[1]; without it, only the usage line
                // is sent.
                if (args.length < 2) {
                    sender.sendMessage("§cИспользование: /valvilio sessions info <ник>");
                    return true;
                }
                util.printSessionInfo(sender, args[1]);
                break;
            }

            case "delete": {
                if (args.length < 2) {
                    sender.sendMessage("§cИспользование: /valvilio sessions delete <ник>");
                    return true;
                }

                String playerToDelete = args[1];
                // deleteSession returns true only when it removed a session. Only that case is
                // logged with the admin's name, so a failed attempt leaves no server log entry.
                if (util.deleteSession(playerToDelete)) {
                    sender.sendMessage("§a[ValviLio] Сессия для " + playerToDelete + " удалена");
                    plugin.getLogger().info("[ValviLio] Администратор " + sender.getName() + " удалил сессию " + playerToDelete);
                } else {
                    sender.sendMessage("§cСессия для " + playerToDelete + " не найдена");
                }
                break;
            }

            case "cleanup": {
                // The returned count is sent to the sender and also logged, so a result of zero is
                // reported as well.
                int deleted = util.cleanupExpired();
                sender.sendMessage("§a[ValviLio] Удалено истёкших сессий: " + deleted);
                plugin.getLogger().info("[ValviLio] Администратор " + sender.getName() + " удалил " + deleted + " истёкших сессий");
                break;
            }

            case "stats": {
                // Values are read by fixed keys. A key that is absent from the map prints as the
                // text null through string concatenation.
                Map<String, Object> stats = util.getStats();
                sender.sendMessage("§6=== Статистика сессий ===");
                sender.sendMessage("§eВсего: §f" + stats.get("total"));
                sender.sendMessage("§eАктивных: §f" + stats.get("active"));
                sender.sendMessage("§eИстёкших: §f" + stats.get("expired"));
                sender.sendMessage("§eС Discord: §f" + stats.get("discord"));
                sender.sendMessage("§eС Telegram: §f" + stats.get("telegram"));
                sender.sendMessage("§eС сайтом: §f" + stats.get("site"));
                break;
            }

            default:
                sender.sendMessage("§cНеизвестная подкоманда. Используйте /valvilio sessions");
        }

        return true;
    }

    /**
     * Returns the config string at the given path, or the path itself when it is unset. Only the
     * permission message in this class goes through it.
     */
    private String cfg(String key) {
        return plugin.getConfig().getString(key, key);
    }
}
