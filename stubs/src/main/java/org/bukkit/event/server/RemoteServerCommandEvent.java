package org.bukkit.event.server;

import org.bukkit.command.CommandSender;

/** Stand-in for Paper's RemoteServerCommandEvent: a command that came in through RCON. */
public class RemoteServerCommandEvent extends ServerCommandEvent {
    public RemoteServerCommandEvent(CommandSender sender, String command) { super(sender, command); }
}
