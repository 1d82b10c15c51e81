package org.bukkit.event.server;

import org.bukkit.event.Event;

/** Stand-in for Paper's ServerCommandEvent: a command typed at the console, without a slash. */
public class ServerCommandEvent extends Event {
    private final String command;

    public ServerCommandEvent(String command) { this.command = command; }

    public String getCommand() { return command; }
}
