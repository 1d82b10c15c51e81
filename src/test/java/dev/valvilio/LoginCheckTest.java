/*
 * Checks the pre-login gate. An unlinked player is kicked with a six-digit bind code. A linked
 * player joining from a new IP is held until a Discord reply confirms or denies the login. Joins
 * that must wait are started with host.console without joining, so the test can answer while the
 * login blocks.
 */
package dev.valvilio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** The join check: kick screen with a code, and confirmation of a new IP through Discord and the website. */
class LoginCheckTest {

    @Test
    void unlinkedJoinIsRefusedWithABindCode() throws Exception {
        TestServer s = TestServer.get();
        s.run("join Kate 10.3.3.3");
        String screen = s.await("[Kate kicked]");
        assertTrue(screen.contains("Аккаунт не привязан."));
        // The code from the kick screen binds through the site endpoint, while the kicked player
        // stays offline.
        String code = s.find("[Kate kicked]", "Твой код: (\\d{6})");
        assertEquals(200, s.request("POST", "/api/site-bind", "{\"secret\":\"s3cret\",\"code\":\"" + code
                + "\",\"sub\":\"y-7\",\"provider\":\"yandex\"}").statusCode());
        assertNull(s.host.getPlayerExact("Kate"));
    }

    @Test
    void newIpWaitsForConfirmationAndIsRefusedOnDenial() throws Exception {
        TestServer s = TestServer.get();
        s.siteAuth("Leo", "10.0.0.1");
        s.linkDiscord("Leo", "8300");

        CompletableFuture<Void> join = s.host.console("join Leo 10.4.4.4");
        s.await("🔐 Вход на сервер: игрок Leo, IP 10.4.4.4. Это вы?");
        s.await("[site] login_request Leo 10.4.4.4");
        // "dm <user> <text>" sends a direct message as that user, answering the pending
        // confirmation.
        s.services("dm 8300 да");
        // The join future completes once the blocked pre-login returns, and 15 seconds bounds the
        // wait.
        join.get(15, TimeUnit.SECONDS);
        assertNotNull(s.host.getPlayerExact("Leo"));
        s.await("[site] login_confirmed Leo");
        assertTrue(s.plugin.getSessionManager().isAuthorized("Leo"));
        assertTrue(s.plugin.getSessionManager().getSession("Leo").hasSite(), "the confirmation keeps the site binding");

        s.run("quit Leo");
        // The confirmed IP is now the session's own, so this join passes without a prompt.
        s.run("join Leo 10.4.4.4");
        assertNotNull(s.host.getPlayerExact("Leo"), "the session's own IP needs no confirmation");
        s.run("quit Leo");

        join = s.host.console("join Leo 10.5.5.5");
        s.await("🔐 Вход на сервер: игрок Leo, IP 10.5.5.5. Это вы?");
        s.services("dm 8300 нет");
        join.get(15, TimeUnit.SECONDS);
        String screen = s.await("[Leo kicked]");
        // A denial kick carries no bind code, and the session keeps the last confirmed IP.
        assertTrue(screen.contains("Вход не подтверждён.") && !screen.contains("Твой код"));
        s.await("[site] login_denied Leo");
        assertEquals("10.4.4.4", s.plugin.getSessionManager().getSession("Leo").ip());

        s.run("valvilio sessions delete Leo");
        // After the delete the player's links still exist, so the join asks for confirmation
        // instead of giving a bind code.
        join = s.host.console("join Leo 10.4.4.6");
        s.await("игрок Leo, IP 10.4.4.6. Это вы?");
        s.services("dm 8300 да");
        join.get(15, TimeUnit.SECONDS);
        assertNotNull(s.host.getPlayerExact("Leo"), "a deleted session keeps its links and is confirmed again");
    }
}
