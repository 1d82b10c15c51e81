package org.bukkit.command;

/** Stand-in for Paper's Command: a command's usage line. */
public class Command {
    private final String usage;

    public Command(String usage) { this.usage = usage; }

    public String getUsage() { return usage; }
}
