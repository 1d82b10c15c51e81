package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** Stand-in for Paper's PlayerQuitEvent. */
public class PlayerQuitEvent extends PlayerEvent {
    /**
     * Unlike Paper's constructors, this takes no quit message or reason.
     */
    public PlayerQuitEvent(Player player) { super(player); }
}
