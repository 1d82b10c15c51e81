package org.bukkit.command;

/** Stand-in for Paper's Command: a command's name and usage line. */
public class Command {
    private final String name;
    private final String usage;

    public Command(String name, String usage) {
        this.name = name;
        this.usage = usage;
    }

    public String getName() { return name; }

    public String getUsage() { return usage; }
}
