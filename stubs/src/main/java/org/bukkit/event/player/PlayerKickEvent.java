package org.bukkit.event.player;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

/** Stand-in for Paper's PlayerKickEvent. */
public class PlayerKickEvent extends PlayerEvent {
    private final Component reason;

    /**
     * Unlike Paper's, this event holds no leave message and cannot be cancelled.
     */
    public PlayerKickEvent(Player player, Component reason) {
        super(player);
        this.reason = reason;
    }

    public Component reason() { return reason; }
}
