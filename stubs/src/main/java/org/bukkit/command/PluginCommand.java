package org.bukkit.command;

/** Stand-in for Paper's PluginCommand: a plugin.yml command with its permission and executor. */
public class PluginCommand extends Command {
    private final String permission;
    private CommandExecutor executor;

    public PluginCommand(String usage, String permission) {
        super(usage);
        this.permission = permission;
    }

    public String getPermission() { return permission; }

    public CommandExecutor getExecutor() { return executor; }

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
}
