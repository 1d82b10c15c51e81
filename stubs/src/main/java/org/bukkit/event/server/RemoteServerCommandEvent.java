package org.bukkit.event.server;

/** Stand-in for Paper's RemoteServerCommandEvent: a command that came in through RCON. */
public class RemoteServerCommandEvent extends ServerCommandEvent {
    public RemoteServerCommandEvent(String command) { super(command); }
}
