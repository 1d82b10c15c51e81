/*
 * Builds one shared test environment. It starts StandInServices, picks a free port for the
 * plugin's HTTP server, and writes a config that points every external URL at the services. It
 * then loads and enables the real plugin on StandInServer. Every line printed by the host and the
 * services goes through one PrintStream into a thread-safe list, and the await, find, printed and
 * count helpers search that list. siteAuth, linkDiscord and linkTelegram replay the user steps
 * that create sessions and bindings.
 */
package dev.valvilio;

import static org.junit.jupiter.api.Assertions.fail;

import dev.valvilio.stubs.StandInServer;
import dev.valvilio.stubs.StandInServices;

import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPluginLoader;

/**
 * The real plug-in on the stand-in host, with the stand-in services, started once for all tests.
 * Every line printed by the host and the services is kept, so tests wait for what a user would read.
 */
public final class TestServer {
    /**
     * Created on first get and never reset, so the sessions, bans and config changes made by one
     * test are visible to all later ones.
     */
    private static TestServer instance;

    public final StandInServer host;
    public final StandInServices services;
    public final ValviLioPlugin plugin;
    public final File dataFolder;
    public final String servicesUrl;
    private final int bindPort;
    /**
     * CopyOnWriteArrayList lets await iterate while server and service threads keep appending.
     */
    private final List<String> lines = new CopyOnWriteArrayList<>();
    private final HttpClient http = HttpClient.newHttpClient();

    public static synchronized TestServer get() throws Exception {
        if (instance == null) instance = new TestServer();
        return instance;
    }

    private TestServer() throws Exception {
        PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8) {
            @Override public void println(String x) { lines.add(x); super.println(x); }

            // Routes println(Object) through println(String) so both forms are recorded once.
            @Override public void println(Object x) { println(String.valueOf(x)); }
        };
        services = new StandInServices(Map.of("discord-token", "dtoken", "telegram-token", "ttoken",
                "site-secret", "s3cret"), out);
        servicesUrl = services.start();
        // Binding port 0 asks the system for a free port, and the socket is closed so the plugin
        // can bind that port itself.
        try (ServerSocket s = new ServerSocket(0)) {
            bindPort = s.getLocalPort();
        }
        File plugins = Files.createTempDirectory("valvilio-test").toFile();
        dataFolder = new File(plugins, "ValviLio");
        ClassLoader loader = getClass().getClassLoader();
        YamlConfiguration cfg = new YamlConfiguration();
        // Starts from the bundled config.yml so that keys not set below keep their defaults.
        cfg.loadFromString(new String(loader.getResourceAsStream("config.yml").readAllBytes(), StandardCharsets.UTF_8));
        // Each URL is prefixed with servicesUrl plus a service path, and a Discord poll interval
        // of 1 second keeps message handling within the await timeout.
        Map.ofEntries(
                Map.entry("site.url", servicesUrl + "/site"), Map.entry("site.plugin-secret", "s3cret"),
                Map.entry("site.bind-port", bindPort),
                Map.entry("discord.token", "dtoken"), Map.entry("discord.api-url", servicesUrl + "/discord"),
                Map.entry("discord.poll-seconds", 1), Map.entry("discord.moderation-channel-id", "100"),
                Map.entry("discord.notifications-channel-id", "101"), Map.entry("discord.broadcast-channel-id", "102"),
                Map.entry("discord.link-channel-id", "103"), Map.entry("discord.gifts-channel-id", "104"),
                Map.entry("telegram.token", "ttoken"), Map.entry("telegram.username", "valvilio_bot"),
                Map.entry("telegram.api-url", servicesUrl + "/telegram/bot"),
                Map.entry("relay.discord-channel-id", "105"), Map.entry("relay.telegram-chat-id", "555"),
                Map.entry("skin.mojang-api-url", servicesUrl + "/mojang"),
                Map.entry("skin.session-server-url", servicesUrl + "/sessionserver"),
                Map.entry("skin.mineskin-url", servicesUrl + "/mineskin")
        ).forEach(cfg::set);
        // The config is written into plugins/ValviLio before the plugin is loaded, so the plugin
        // reads it at enable.
        cfg.save(new File(dataFolder, "config.yml"));

        host = new StandInServer(out);
        plugin = (ValviLioPlugin) JavaPluginLoader.create(host, loader, loader.getResourceAsStream("plugin.yml"), plugins);
        host.enable(plugin);
        // Waits for the Telegram bot so that the first test does not race its startup.
        telegramReady();
    }

    /** Waits for the Telegram bot, which starts off the main thread at enable and on reload. */
    public void telegramReady() throws InterruptedException {
        // Waits at most 400 times 50 ms, 20 seconds, and returns without failing if the bot never
        // appears.
        for (int i = 0; i < 400 && plugin.getTelegramBot() == null; i++) Thread.sleep(50);
    }

    /** Types a console line and waits until it has run. */
    public void run(String line) {
        host.console(line).join();
    }

    /** Waits for a printed line that contains fragment, and returns it. */
    public String await(String fragment) throws InterruptedException {
        // Tries 300 times at 50 ms, about 15 seconds, scanning every line since startup. A line
        // printed by an earlier test also matches, which is why fragments name test-specific
        // players.
        for (int i = 0; i < 300; i++) {
            for (String line : lines) if (line.contains(fragment)) return line;
            Thread.sleep(50);
        }
        // fail throws, so this return only satisfies the String result type.
        return fail("no line with: " + fragment);
    }

    public boolean printed(String fragment) {
        return lines.stream().anyMatch(l -> l.contains(fragment));
    }

    /**
     * Counts across the whole run, not only the current test.
     */
    public long count(String fragment) {
        return lines.stream().filter(l -> l.contains(fragment)).count();
    }

    /** The first group of pattern in the line that contains fragment. */
    public String find(String fragment, String pattern) throws InterruptedException {
        Matcher m = Pattern.compile(pattern).matcher(await(fragment));
        // The pattern must contain a capture group, since group 1 is returned.
        return m.find() ? m.group(1) : fail("no " + pattern + " in " + fragment);
    }

    public void services(String line) throws Exception {
        services.console(line);
    }

    public HttpResponse<String> request(String method, String path, String json) throws Exception {
        // Requests always go to the plugin's HTTP server on loopback at bindPort.
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + bindPort + path));
        // A null json sends no body, as for GET.
        b.method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
        return http.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** The website authorizes a player from an IP: a session with a site binding. */
    public void siteAuth(String player, String ip) throws Exception {
        // The response is not checked. The session gets sub "sub-" plus the player name, and an
        // email built from the lowercased name.
        request("POST", "/api/site-auth", "{\"secret\":\"s3cret\",\"player\":\"" + player + "\",\"sub\":\"sub-" + player
                + "\",\"provider\":\"google\",\"email\":\"" + player.toLowerCase() + "@example.com\",\"ip\":\"" + ip + "\"}");
    }

    /** Links a player's Discord by posting his /getopcode code in the link channel. */
    public void linkDiscord(String player, String userId) throws Exception {
        run("getopcode " + player);
        // Posts the six-digit code from the getopcode line in link channel 103 as the given
        // Discord user.
        services("discord 103 " + userId + " " + find("Код привязки для " + player + ":", ": (\\d{6})"));
        await("Discord привязан к игроку " + player + ".");
    }

    /** Links a player's Telegram by sending his /getopcode code in a private chat. */
    public void linkTelegram(String player, String userId) throws Exception {
        telegramReady();
        run("getopcode " + player);
        services("tg " + userId + " " + find("Код привязки для " + player + ":", ": (\\d{6})"));
        await("Telegram привязан к игроку " + player + ".");
    }
}
