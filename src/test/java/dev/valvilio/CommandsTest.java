/*
 * Runs admin and player commands and the plugin's HTTP endpoints end to end on the shared
 * TestServer, asserting on printed console and chat lines and on HTTP status codes. Each test uses
 * its own player names because the server and its sessions persist across all tests.
 */
package dev.valvilio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.valvilio.models.Session;

import java.net.http.HttpResponse;

import org.bukkit.BanList;
import org.junit.jupiter.api.Test;

/** Admin and player commands and the website's HTTP server, on the stand-in host. */
class CommandsTest {

    @Test
    void getopcodeCodeBindsSiteAccountOnce() throws Exception {
        TestServer s = TestServer.get();
        s.run("getopcode Alice");
        // The bind code is the six digits after the colon in the console line that getopcode
        // prints.
        String code = s.find("Код привязки для Alice:", ": (\\d{6})");
        // The %s is filled per request, so the same body is sent with a wrong secret and then
        // twice with the right one.
        String body = "{\"secret\":\"%s\",\"code\":\"" + code + "\",\"sub\":\"g-1\",\"provider\":\"google\",\"email\":\"alice@example.com\"}";

        // A wrong secret gives 403 without using up the code, so the next request still binds it.
        // The repeat at 185 gets 404, which shows the code works only once.
        assertEquals(403, s.request("POST", "/api/site-bind", body.formatted("wrong")).statusCode());
        HttpResponse<String> bound = s.request("POST", "/api/site-bind", body.formatted("s3cret"));
        assertEquals(200, bound.statusCode());
        assertTrue(bound.body().contains("\"player\":\"Alice\""));
        assertEquals(404, s.request("POST", "/api/site-bind", body.formatted("s3cret")).statusCode());

        s.run("valvilio sessions info Alice");
        s.await("[CONSOLE] Site: google (alice@example.com)");
        assertTrue(s.request("GET", "/api/session?secret=s3cret&player=Alice", null).body().contains("\"site_sub\":\"g-1\""));
        assertTrue(s.request("GET", "/api/sessions?secret=s3cret", null).body().contains("\"total\""));
        assertEquals(403, s.request("GET", "/api/sessions?secret=nope", null).statusCode());

        // With the plugin secret set empty, site-auth is refused with 403 even for a body carrying
        // no secret. The secret is restored afterwards because later tests share this config.
        s.plugin.getConfig().set("site.plugin-secret", "");
        assertEquals(403, s.request("POST", "/api/site-auth", "{\"player\":\"Alice\",\"sub\":\"x\"}").statusCode());
        s.plugin.getConfig().set("site.plugin-secret", "s3cret");
    }

    @Test
    void relinkauthMovesSessionWithItsBindings() throws Exception {
        TestServer s = TestServer.get();
        s.siteAuth("Bob", "10.1.1.1");
        s.linkDiscord("Bob", "8001");
        s.run("join Bob 10.1.1.1");
        // Relinking to one's current name is refused with a message, and nothing moves.
        s.run("as Bob relinkauth Bob");
        s.await("[Bob] Это твой текущий ник.");

        // The move keeps the site, Discord and IP data of the session under the new name and
        // removes the old entry.
        s.run("as Bob relinkauth Bobby");
        s.await("[Bob] Сессия перенесена на ник Bobby.");
        Session moved = s.plugin.getSessionManager().getSession("Bobby");
        assertEquals("sub-Bob", moved.siteUserId());
        assertEquals("8001", moved.discordUserId());
        assertEquals("10.1.1.1", moved.ip());
        assertNull(s.plugin.getSessionManager().getSession("Bob"));

        s.run("quit Bob");
        s.run("join Bobby 10.1.1.1");
        // A second rename soon after is refused with the cooldown message, and the session stays
        // on the current name.
        s.run("as Bobby relinkauth Robert");
        s.await("[Bobby] Сменить ник можно через 30 дн.");
        assertEquals("sub-Bob", s.plugin.getSessionManager().getSession("Bobby").siteUserId());
        assertNull(s.plugin.getSessionManager().getSession("Robert"));
    }

    @Test
    void dcbanBansNameAndSessionIpAndDcpardonLiftsBoth() throws Exception {
        TestServer s = TestServer.get();
        s.siteAuth("Carl", "10.9.9.9");
        // dcban bans the name and also the IP stored in the session, so the later join from that
        // IP is kicked.
        s.run("dcban Carl griefing");
        s.await("[CONSOLE] Banned Carl: griefing");
        s.await("[CONSOLE] IP 10.9.9.9 заблокирован (из сессии).");
        assertTrue(s.host.getBanList(BanList.Type.IP).isBanned("10.9.9.9"));
        s.run("join Carl 10.9.9.9");
        s.await("[Carl kicked]\nYou are banned from this server.");

        s.run("dcpardon Carl");
        s.await("[CONSOLE] Игрок Carl разбанен, IP 10.9.9.9 разблокирован.");
        // Only the lifted name ban is asserted here; the IP unban is checked through the printed
        // message.
        assertTrue(!s.host.getBanList(BanList.Type.NAME).isBanned("Carl"));
    }

    @Test
    void adminCommandsNeedOp() throws Exception {
        TestServer s = TestServer.get();
        s.siteAuth("Dave", "10.1.2.3");
        s.run("join Dave 10.1.2.3");
        // Without op the stats subcommand hits the permission refusal, and after op the same line
        // answers.
        s.run("as Dave valvilio stats");
        s.await("[Dave] I'm sorry, but you do not have permission");
        s.run("op Dave");
        s.run("as Dave valvilio stats");
        s.await("[Dave] Авторизовано: ");
    }
}
