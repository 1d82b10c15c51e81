/*
 * Prints each message sent to it through its server, marked with its name, and asks the server
 * whether that name is op.
 */
package dev.valvilio.stubs;

import com.destroystokyo.paper.profile.PlayerProfile;

import java.net.InetSocketAddress;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Stand-in for Paper's online player: what it is sent is printed, marked with its name. */
final class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    private final InetSocketAddress address;
    private PlayerProfile profile = new PlayerProfile();

    StandInPlayer(StandInServer server, String name, UUID uuid, InetSocketAddress address) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
        this.address = address;
    }

    @Override public void sendMessage(String message) { server.print(name, message); }

    @Override public void sendMessage(Component message) { server.print(name, StandInServer.plain(message)); }

    @Override public String getName() { return name; }

    @Override public UUID getUniqueId() { return uuid; }

    @Override public boolean isOp() { return server.isOp(name); }

    /** Every permission of the plug-in defaults to op. */
    @Override public boolean hasPermission(String permission) { return isOp(); }

    @Override public InetSocketAddress getAddress() { return address; }

    @Override public Server getServer() { return server; }

    @Override public PlayerProfile getPlayerProfile() { return profile; }

    @Override public void setPlayerProfile(PlayerProfile profile) { this.profile = profile; }

    /**
     * Does nothing here, whereas Paper hides the given player from this player's view.
     */
    @Override public void hidePlayer(Plugin plugin, Player player) {}

    @Override public void showPlayer(Plugin plugin, Player player) {}
}
