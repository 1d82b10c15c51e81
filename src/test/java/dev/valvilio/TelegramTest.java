/*
 * Tests the Telegram bot: binding by a code sent in a private chat, login confirmation by inline
 * button, ban messages, and relay of a Discord channel into a Telegram chat. Lines such as "tg",
 * "tgpress" and "discord" are injected on the services console as updates from the given user id.
 */
package dev.valvilio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** Linking, login confirmation, ban messages and the relay of the Telegram bot, against the Telegram stand-in. */
class TelegramTest {

    @Test
    void codeInPrivateChatBindsSenderOnce() throws Exception {
        TestServer s = TestServer.get();
        s.linkTelegram("Ivan", "701");
        assertEquals("701", s.plugin.getSessionManager().getSession("Ivan").telegramUserId());

        // An already linked Telegram user who sends a code is refused with its own message.
        s.services("tg 701 123456");
        s.await("[telegram → 701] ❌ Этот Telegram уже привязан к другому игроку.");
        s.services("tg 709 000000");
        s.await("[telegram → 709] ❌ Неверный или просроченный код.");
    }

    @Test
    void confirmationPressBySessionOwnerLetsPlayerIn() throws Exception {
        TestServer s = TestServer.get();
        s.linkTelegram("Jack", "702");
        CompletableFuture<Void> join = s.host.console("join Jack 10.2.2.2");
        s.await("[telegram → 702] 🔐 Вход на сервер: игрок Jack, IP 10.2.2.2. Это вы? [✅ Подтвердить → confirm:Jack] [⛔ Отклонить → deny:Jack]");

        // A press by a different user leaves the pending login in place, so only the session's own
        // Telegram id confirms it.
        s.services("tgpress 799 confirm:Jack");
        Thread.sleep(1000);
        assertNotNull(s.plugin.getSessionManager().getPendingLogin("Jack"));
        s.services("tgpress 702 confirm:Jack");
        join.get(15, TimeUnit.SECONDS);
        assertNotNull(s.host.getPlayerExact("Jack"));
        assertEquals("10.2.2.2", s.plugin.getSessionManager().getSession("Jack").ip());
        s.await("[telegram] callback answered: ✅ Вход подтверждён.");
    }

    @Test
    void dcbanSendsTelegramMessage() throws Exception {
        TestServer s = TestServer.get();
        s.linkTelegram("Kirk", "703");
        s.run("dcban Kirk x-ray");
        s.await("[telegram → 703] 🔨 Игрок Kirk заблокирован.\nПричина: x-ray\nДо: Навсегда");
        s.run("dcpardon Kirk");
    }

    @Test
    void relayForwardsDiscordMessagesToTelegramChat() throws Exception {
        TestServer s = TestServer.get();
        // Waits for the bot again because a reload in another test restarts it off the main
        // thread.
        s.telegramReady();
        s.services("discord 105 8200 привет из Discord");
        // Relay channel 105 maps to chat 555 in the config, and the author is shown as user
        // followed by the Discord id.
        s.await("[telegram → 555] user8200: привет из Discord");
    }
}
