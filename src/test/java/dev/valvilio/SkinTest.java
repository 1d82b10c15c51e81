/*
 * Tests the skin commands and join-time skins by reading skins.yml in the plugin data folder and
 * the textures property of the player's profile. Entries are keyed by the lowercased player name
 * and hold the texture value and targetNick.
 */
package dev.valvilio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.destroystokyo.paper.profile.ProfileProperty;

import java.io.File;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** /skin and the skins applied at join, against the Mojang and MineSkin stand-ins. */
class SkinTest {

    private static YamlConfiguration skins(TestServer s) {
        return YamlConfiguration.loadConfiguration(new File(s.dataFolder, "skins.yml"));
    }

    private static String textures(TestServer s, String player) {
        return s.host.getPlayerExact(player).getPlayerProfile().getProperties().stream()
                .filter(p -> p.getName().equals("textures")).map(ProfileProperty::value).findFirst().orElse(null);
    }

    @Test
    void skinSetByNickIsStoredAppliedAndReappliedAtNextJoin() throws Exception {
        TestServer s = TestServer.get();
        // After this line Notch resolves, while the unregistered nick used next is reported as not
        // found.
        s.services("mojang Notch");
        s.siteAuth("Mia", "10.6.6.6");
        s.run("join Mia 10.6.6.6");
        s.run("as Mia skin set Nobody");
        s.await("[Mia] Игрок Nobody не найден.");

        s.run("as Mia skin set Notch");
        s.await("[Mia] Скин игрока Notch установлен!");
        String value = skins(s).getString("mia.value");
        assertEquals("Notch", skins(s).getString("mia.targetNick"));
        assertEquals(value, textures(s, "Mia"));

        s.run("quit Mia");
        s.run("join Mia 10.6.6.6");
        // The fixed wait gives the skin applied at join time to settle before the texture is
        // compared.
        Thread.sleep(1000);
        assertEquals(value, textures(s, "Mia"));
    }

    @Test
    void skinFromInternalAddressIsRefused() throws Exception {
        TestServer s = TestServer.get();
        s.siteAuth("Nina", "10.7.7.7");
        s.run("join Nina 10.7.7.7");
        // A texture URL on the local services host is refused with a download error, and nothing
        // is stored for the player.
        s.run("as Nina skin seturl " + s.servicesUrl + "/textures/none");
        s.await("[Nina] Не удалось скачать изображение.");
        assertTrue(!skins(s).contains("nina"));
    }

    @Test
    void licensedPlayersOwnSkinIsSavedAtJoin() throws Exception {
        TestServer s = TestServer.get();
        s.services("mojang Olga");
        String uuid = s.find("[mojang] profile Olga ", "Olga (\\S+)");
        s.siteAuth("Olga", "10.8.8.8");
        s.run("join Olga 10.8.8.8 " + uuid);
        // Polls up to 100 times at 50 ms, about 5 seconds, for the entry saved at join to appear.
        for (int i = 0; i < 100 && !skins(s).contains("olga.value"); i++) Thread.sleep(50);
        assertEquals("Olga", skins(s).getString("olga.targetNick"));
        // A length over 20 only shows that a non-trivial texture value was stored.
        assertTrue(skins(s).getString("olga.value").length() > 20);
    }
}
