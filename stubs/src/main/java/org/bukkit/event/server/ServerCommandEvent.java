package org.bukkit.event.server;

import org.bukkit.command.CommandSender;
import org.bukkit.event.Event;

/** Stand-in for Paper's ServerCommandEvent: a command typed at the console, without a slash. */
public class ServerCommandEvent extends Event {
    private final CommandSender sender;
    private final String command;

    public ServerCommandEvent(CommandSender sender, String command) {
        this.sender = sender;
        this.command = command;
    }

    public CommandSender getSender() { return sender; }

    public String getCommand() { return command; }
}
