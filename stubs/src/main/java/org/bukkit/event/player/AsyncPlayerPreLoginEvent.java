package org.bukkit.event.player;

import java.net.InetAddress;

import net.kyori.adventure.text.Component;

import org.bukkit.event.Event;

/** Stand-in for Paper's AsyncPlayerPreLoginEvent, fired off the main thread before a join. */
public class AsyncPlayerPreLoginEvent extends Event {
    public enum Result { ALLOWED, KICK_FULL, KICK_BANNED, KICK_WHITELIST, KICK_OTHER }

    private final String name;
    private final InetAddress address;
    private Result result = Result.ALLOWED;
    private Component kickMessage = Component.empty();

    /**
     * Unlike Paper, whose constructor marks this event asynchronous, nothing in this stub records
     * that it runs off the main thread.
     */
    public AsyncPlayerPreLoginEvent(String name, InetAddress address) {
        this.name = name;
        this.address = address;
    }

    public String getName() { return name; }

    public InetAddress getAddress() { return address; }

    public Result getLoginResult() { return result; }

    public Component kickMessage() { return kickMessage; }

    public void disallow(Result result, Component message) {
        this.result = result;
        this.kickMessage = message;
    }
}
