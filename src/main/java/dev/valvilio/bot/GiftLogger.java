/*
 * Posts a purple embed for each gift to the discord.gifts-channel-id channel, using the Discord
 * bot's embed builder and request queue; the head thumbnail is looked up by player name only.
 */
package dev.valvilio.bot;

/**
 * Лог подарков администрации в канал discord.gifts-channel-id.
 */
public class GiftLogger {

    private final DiscordBot bot;

    public GiftLogger(DiscordBot bot) {
        this.bot = bot;
    }

    public void logGift(String admin, String player, String gift, String reason) {
        bot.postEmbed("discord.gifts-channel-id", bot.embed("gift-title", 0x9B59B6, player, null,
                "field-admin", admin, "field-player", player, "field-gift", gift, "field-reason", reason));
    }
}
