package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

/** Stand-in for Paper's CommandSender: an adventure Audience that also takes legacy text. */
public interface CommandSender extends Audience {
    void sendMessage(String message);

    String getName();

    boolean isOp();

    boolean hasPermission(String permission);
}
