/*
 * Forwards new messages from one Discord channel to one Telegram chat. It does this by registering
 * a "relay" watch on the Discord bot, whose callback sends "username: content" through whichever
 * Telegram bot the plugin holds at that moment. Without a Discord bot, or with either setting
 * empty, nothing is forwarded.
 */
package dev.valvilio.bot;

import dev.valvilio.ValviLioPlugin;

import org.json.simple.JSONObject;

/**
 * Пересылает новые сообщения Discord-канала relay.discord-channel-id в Telegram-чат
 * relay.telegram-chat-id как «автор: текст».
 */
public class DiscordToTelegramRelay {

    private final ValviLioPlugin plugin;

    public DiscordToTelegramRelay(ValviLioPlugin plugin) {
        this.plugin = plugin;
        reload();
    }

    /** Перечитывает оба канала из config.yml */
    public void reload() {
        DiscordBot discord = plugin.getDiscordBot();
        if (discord == null) return;
        // Unwatched first, so a reload with a cleared setting stops forwarding.
        discord.unwatch("relay");
        String channelId = plugin.getConfig().getString("relay.discord-channel-id", "");
        String chatId = plugin.getConfig().getString("relay.telegram-chat-id", "");
        if (channelId.isEmpty() || chatId.isEmpty()) return;
        discord.watch("relay", channelId, msg -> {
            // Looked up for each message so that a restarted Telegram bot is used; while it is
            // null, messages are dropped.
            TelegramBot telegram = plugin.getTelegramBot();
            JSONObject author = (JSONObject) msg.get("author");
            if (telegram != null && author != null) {
                telegram.sendText(chatId, author.get("username") + ": " + msg.get("content"));
            }
        });
    }
}
