/*
 * Drives the Discord side of the plugin through console commands, HTTP calls and lines injected on
 * the services console, then checks the embeds printed per channel id. TestServer's config maps
 * 100 to moderation, 101 to notifications, 102 to broadcast, 103 to linking, 104 to gifts and 105
 * to the relay. The counts at the end of some tests guard against a single event producing
 * duplicate messages.
 */
package dev.valvilio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

/** Notifications, linking and the token guard of the Discord bot, against the Discord stand-in. */
class DiscordTest {

    @Test
    void plusReachesNotificationsChannel() throws Exception {
        TestServer s = TestServer.get();
        s.run("notification plus Eve 30d");
        s.await("[discord #101] embed: ⭐ Выдан Plus | Игрок: Eve | Срок: 30d");
    }

    @Test
    void giftReachesGiftsChannel() throws Exception {
        TestServer s = TestServer.get();
        s.run("notification gift Admin Eve diamonds за помощь");
        s.await("[discord #104] embed: 🎁 Подарок от администрации | Администратор: Admin | Игрок: Eve | Подарок: diamonds | Причина: за помощь");
    }

    @Test
    void dcbanDmReachesUsersDmChannel() throws Exception {
        TestServer s = TestServer.get();
        s.siteAuth("Frank", "10.11.1.1");
        s.linkDiscord("Frank", "8101");
        s.run("join Frank 10.11.1.1");
        s.run("dcban Frank spam");
        s.await("embed: 🔨 Вы заблокированы на сервере | Игрок: Frank | Причина: spam");
        s.run("dcpardon Frank");
        // The fixed wait gives any extra DM from dcban or dcpardon time to print before counting,
        // and exactly one ban DM is expected for an online player.
        Thread.sleep(1000);
        assertEquals(1, s.count("Вы заблокированы на сервере | Игрок: Frank"), "one DM for an online player");
    }

    @Test
    void consoleModerationCommandsReachModerationChannel() throws Exception {
        TestServer s = TestServer.get();
        s.siteAuth("Gina", "10.11.2.2");
        s.linkDiscord("Gina", "8104");
        s.run("join Gina 10.11.2.2");
        s.run("ban Gina cheating");
        s.await("[discord #100] embed: 🔨 Игрок заблокирован | Игрок: Gina | Причина: cheating | До: Навсегда | Кем: Консоль");
        s.await("embed: 🔨 Вы заблокированы на сервере | Игрок: Gina");
        s.run("mute Gina 2h flood");
        s.await("[discord #100] embed: 🔇 Игрок замучен | Игрок: Gina | Причина: flood | Срок: 2h");
        s.run("rcon pardon Gina");
        s.await("[discord #100] embed: ✅ Игрок разблокирован | Игрок: Gina");
        // The ban also kicks the online player, and this count shows the kick adds no second
        // moderation notice.
        assertEquals(1, s.count("Игрок заблокирован | Игрок: Gina"), "the kick of an online player adds no notice");
        assertEquals(1, s.count("Вы заблокированы на сервере | Игрок: Gina"));
    }

    @Test
    void broadcastFieldsReachBroadcastChannel() throws Exception {
        TestServer s = TestServer.get();
        // A broadcast without a message is rejected with 400. One with a title, a message and
        // fields returns 200, and the embed joins each field as name: value.
        assertEquals(400, s.request("POST", "/api/broadcast", "{\"secret\":\"s3cret\",\"title\":\"x\"}").statusCode());
        assertEquals(200, s.request("POST", "/api/broadcast", "{\"secret\":\"s3cret\",\"title\":\"Новости\","
                + "\"message\":\"Вайп в пятницу\",\"fields\":[{\"name\":\"Когда\",\"value\":\"пятница\"}]}").statusCode());
        s.await("[discord #102] embed: Новости — Вайп в пятницу | Когда: пятница");
    }

    @Test
    void codeInLinkChannelBindsItsAuthorOnce() throws Exception {
        TestServer s = TestServer.get();
        s.linkDiscord("Hugo", "8102");
        assertEquals("8102", s.plugin.getSessionManager().getSession("Hugo").discordUserId());

        s.run("getopcode Hugo2");
        // "discord <channel> <user> <text>" posts text in a channel as that user. Here an already
        // linked user posts another player's code and is refused.
        s.services("discord 103 8102 " + s.find("Код привязки для Hugo2:", ": (\\d{6})"));
        s.await("[discord #103] ❌ Этот Discord уже привязан к другому игроку.");
        s.services("discord 103 8103 000000");
        s.await("[discord #103] ❌ Неверный или просроченный код.");
    }

    @Test
    void rejectedTokenSilencesBotUntilReload() throws Exception {
        TestServer s = TestServer.get();
        // A wrong token is saved and reloaded, and the notification sent while it is active must
        // never print, even after the right token is restored and the next notification arrives.
        s.plugin.getConfig().set("discord.token", "wrong");
        s.plugin.saveConfig();
        s.run("valvilio reload");
        s.run("notification plus Ivy 1d");
        // The wait gives the bot time in which a wrongly queued or sent message would appear.
        Thread.sleep(1500);
        s.plugin.getConfig().set("discord.token", "dtoken");
        s.plugin.saveConfig();
        s.run("valvilio reload");
        s.run("notification plus Ivy 2d");
        s.await("Игрок: Ivy | Срок: 2d");
        assertFalse(s.printed("Игрок: Ivy | Срок: 1d"));
    }
}
