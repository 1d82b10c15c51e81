/*
 * Acts as a Paper server for one plug-in, run from main, which feeds console lines to console().
 * Each line becomes a task on the single main thread, except join, which runs pre-login and the
 * ban check on its own thread before adding the player on the main thread. Commands go to the
 * plug-in's executor or to built-in ban and pardon handling, and events reach handlers by
 * reflection, in priority order. Everything sent to players or the console is printed to one
 * stream, with the recipient's name in front.
 */
package dev.valvilio.stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.BanEntry;
import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.RemoteServerCommandEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Stand-in for a Paper server: loads one plug-in, runs a main thread for its tasks and takes
 * console lines. Every message to a player or to the console is printed as plain text, marked with
 * who received it.
 *
 * <pre>
 * java -jar stubs/target/valvilio-stubs-2.5.jar plugin/target/valvilio-2.5.jar
 * </pre>
 */
public final class StandInServer implements Server, PluginManager, BukkitScheduler {
    private static final Logger LOGGER = Logger.getLogger("Server");

    private final PrintStream out;
    private final ScheduledExecutorService mainThread =
            Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "Server thread"));
    private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Worker");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, StandInPlayer> online = new ConcurrentHashMap<>();
    private final Set<String> ops = ConcurrentHashMap.newKeySet();
    private final Map<BanList.Type, Map<String, BanEntry>> bans = Map.of(
            BanList.Type.NAME, new ConcurrentHashMap<>(), BanList.Type.IP, new ConcurrentHashMap<>());
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final ConsoleCommandSender console = new Console("CONSOLE");
    private final ConsoleCommandSender rcon = new Console("Rcon");
    private JavaPlugin plugin;

    private record Handler(Class<?> type, int priority, Listener listener, Method method) {}

    private final class Console implements ConsoleCommandSender {
        private final String name;

        Console(String name) { this.name = name; }

        @Override public void sendMessage(String message) { print(name, message); }

        @Override public void sendMessage(Component message) { print(name, plain(message)); }

        @Override public String getName() { return name; }

        @Override public boolean isOp() { return true; }

        @Override public boolean hasPermission(String permission) { return true; }
    }

    public StandInServer(PrintStream out) {
        this.out = out;
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: java -jar valvilio-stubs.jar <plug-in jar>");
            System.exit(2);
        }
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%1$tT %4$s] [%3$s] %5$s%6$s%n");
        StandInServer server = new StandInServer(System.out);
        server.enable(JavaPluginLoader.load(server, new File(args[0]), new File("plugins")));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            if (line.isBlank()) continue;
            CompletableFuture<Void> done = server.console(line.trim());
            if (!line.trim().startsWith("join ")) done.join();
        }
        server.stop();
        System.exit(0);
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────

    public void enable(JavaPlugin plugin) {
        this.plugin = plugin;
        onMain(() -> {
            LOGGER.info("Enabling " + plugin.getName());
            plugin.onEnable();
        }).join();
    }

    public void stop() {
        onMain(() -> {
            LOGGER.info("Disabling " + plugin.getName());
            plugin.onDisable();
        }).join();
        mainThread.shutdownNow();
        workers.shutdownNow();
    }

    // ── Console ───────────────────────────────────────────────────────────

    /**
     * Takes one console line. The future completes once it has run; for {@code join}, once the
     * player has joined or been kicked.
     */
    public CompletableFuture<Void> console(String line) {
        String[] w = line.split("\\s+", 3);
        switch (w[0]) {
            case "join": {
                if (w.length < 3) return onMain(() -> print("CONSOLE", "usage: join <name> <ip> [uuid]"));
                String[] rest = w[2].split("\\s+");
                UUID uuid = rest.length > 1 ? UUID.fromString(rest[1]) : offlineUuid(w[1]);
                return CompletableFuture.runAsync(() -> preLogin(w[1], rest[0], uuid), this::newLoginThread);
            }
            case "as":
                return onMain(() -> {
                    StandInPlayer p = w.length < 3 ? null : online.get(w[1].toLowerCase());
                    if (p == null) { print("CONSOLE", "No player online: " + (w.length > 1 ? w[1] : "")); return; }
                    String cmd = w[2].startsWith("/") ? w[2].substring(1) : w[2];
                    // In Paper, a cancelled PlayerCommandPreprocessEvent stops the command and a
                    // changed message replaces it; here the original command always runs.
                    callEvent(new PlayerCommandPreprocessEvent(p, "/" + cmd));
                    dispatchCommand(p, cmd);
                });
            case "quit":
                return onMain(() -> {
                    StandInPlayer p = online.remove(w.length > 1 ? w[1].toLowerCase() : "");
                    if (p != null) quit(p);
                });
            case "op":
                return onMain(() -> {
                    ops.add(w[1].toLowerCase());
                    print("CONSOLE", "Made " + w[1] + " a server operator");
                });
            case "rcon": {
                String cmd = line.substring(4).trim();
                return onMain(() -> {
                    callEvent(new RemoteServerCommandEvent(cmd));
                    dispatchCommand(rcon, cmd);
                });
            }
            default:
                return onMain(() -> {
                    // Cancelling or changing the ServerCommandEvent, or the
                    // RemoteServerCommandEvent above, has no effect here, unlike Paper.
                    callEvent(new ServerCommandEvent(line));
                    dispatchCommand(console, line);
                });
        }
    }

    private void newLoginThread(Runnable r) {
        new Thread(r, "User Authenticator").start();
    }

    private void preLogin(String name, String ip, UUID uuid) {
        try {
            AsyncPlayerPreLoginEvent event = new AsyncPlayerPreLoginEvent(name, InetAddress.getByName(ip));
            callEvent(event);
            if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
                printKick(name, plain(event.kickMessage()));
                return;
            }
            BanEntry ban = bans.get(BanList.Type.NAME).getOrDefault(name.toLowerCase(), bans.get(BanList.Type.IP).get(ip));
            if (ban != null) {
                printKick(name, bannedMessage(ban));
                return;
            }
            // Paper also fires PlayerLoginEvent before the join; this stub goes straight from
            // pre-login to PlayerJoinEvent.
            onMain(() -> {
                StandInPlayer p = new StandInPlayer(this, name, uuid, new InetSocketAddress(ip, 25565));
                online.put(name.toLowerCase(), p);
                LOGGER.info(name + " joined the game");
                callEvent(new PlayerJoinEvent(p));
            }).join();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Login of " + name + " failed", e);
        }
    }

    private void quit(StandInPlayer p) {
        LOGGER.info(p.getName() + " left the game");
        callEvent(new PlayerQuitEvent(p));
    }

    private void kick(StandInPlayer p, String reason) {
        // Cancelling the PlayerKickEvent or changing its reason has no effect here; in Paper a
        // cancelled kick leaves the player online.
        callEvent(new PlayerKickEvent(p, Component.text(reason)));
        online.remove(p.getName().toLowerCase());
        printKick(p.getName(), reason);
        quit(p);
    }

    private static String bannedMessage(BanEntry ban) {
        return "You are banned from this server.\nReason: " + ban.getReason();
    }

    private void printKick(String name, String screen) {
        out.println("[" + name + " kicked]\n" + screen);
    }

    static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    static String plain(Component c) {
        return PlainTextComponentSerializer.plainText().serialize(c);
    }

    void print(String to, String message) {
        out.println("[" + to + "] " + message.replaceAll("§[0-9a-fk-orA-FK-OR]", ""));
    }

    boolean isOp(String name) { return ops.contains(name.toLowerCase()); }

    // ── Commands ──────────────────────────────────────────────────────────

    /** Runs a command as Paper does, without firing ServerCommandEvent. */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.trim().split("\\s+");
        String label = parts[0].toLowerCase();
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        PluginCommand pc = getPluginCommand(label);
        if (pc != null && pc.getExecutor() != null) {
            if (pc.getPermission() != null && !sender.hasPermission(pc.getPermission())) {
                sender.sendMessage("§cI'm sorry, but you do not have permission to perform this command.");
                return true;
            }
            try {
                if (!pc.getExecutor().onCommand(sender, pc, label, args)) {
                    sender.sendMessage(pc.getUsage().replace("<command>", label));
                }
            } catch (RuntimeException e) {
                LOGGER.log(Level.SEVERE, "Unhandled exception executing '" + commandLine + "'", e);
                sender.sendMessage("§cAn internal error occurred while attempting to perform this command");
            }
            return true;
        }
        String reason = args.length > 1 ? String.join(" ", Arrays.copyOfRange(args, 1, args.length)) : "Banned by an operator.";
        switch (label) {
            case "ban":
            case "ban-ip": {
                if (args.length < 1) { sender.sendMessage("Usage: /" + label + " <target> [reason]"); return true; }
                StandInPlayer target = online.get(args[0].toLowerCase());
                boolean byIp = label.equals("ban-ip");
                String key = byIp && target != null ? target.getAddress().getAddress().getHostAddress() : args[0].toLowerCase();
                BanEntry ban = new BanEntry(key, reason, null, sender.getName());
                bans.get(byIp ? BanList.Type.IP : BanList.Type.NAME).put(key, ban);
                sender.sendMessage("Banned " + (byIp ? "IP " + key : args[0]) + ": " + reason);
                for (StandInPlayer p : online.values()) {
                    boolean hit = byIp ? p.getAddress().getAddress().getHostAddress().equals(key) : p.getName().equalsIgnoreCase(key);
                    if (hit) kick(p, bannedMessage(ban));
                }
                return true;
            }
            case "pardon":
            case "pardon-ip": {
                if (args.length < 1) { sender.sendMessage("Usage: /" + label + " <target>"); return true; }
                BanList.Type type = label.equals("pardon") ? BanList.Type.NAME : BanList.Type.IP;
                boolean removed = bans.get(type).remove(args[0].toLowerCase()) != null;
                sender.sendMessage(removed ? "Unbanned " + args[0] : "Nothing changed. " + args[0] + " isn't banned");
                return true;
            }
            default:
                sender.sendMessage("Unknown or incomplete command, see below for error: " + commandLine);
                return false;
        }
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return plugin == null ? null : plugin.getCommand(name);
    }

    @Override public ConsoleCommandSender getConsoleSender() { return console; }

    // ── Players and bans ──────────────────────────────────────────────────

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        StandInPlayer p = online.get(name.toLowerCase());
        if (p != null) return p;
        // Paper on an online-mode server looks an unknown name up; here it always gets the
        // offline-mode UUID.
        UUID uuid = offlineUuid(name);
        return new OfflinePlayer() {
            @Override public String getName() { return name; }

            @Override public UUID getUniqueId() { return uuid; }
        };
    }

    @Override public Player getPlayerExact(String name) { return online.get(name.toLowerCase()); }

    @Override public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(online.values()); }

    @Override
    public BanList getBanList(BanList.Type type) {
        Map<String, BanEntry> list = bans.get(type);
        return new BanList() {
            @Override public BanEntry getBanEntry(String target) { return list.get(target.toLowerCase()); }

            @Override public boolean isBanned(String target) { return list.containsKey(target.toLowerCase()); }
        };
    }

    // ── Events ────────────────────────────────────────────────────────────

    @Override public PluginManager getPluginManager() { return this; }

    /**
     * The plugin argument is ignored, and only public methods are scanned, whereas Bukkit also
     * registers handlers declared non-public on the listener's own class.
     */
    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method m : listener.getClass().getMethods()) {
            EventHandler h = m.getAnnotation(EventHandler.class);
            if (h == null || m.getParameterCount() != 1) continue;
            handlers.add(new Handler(m.getParameterTypes()[0], h.priority().ordinal(), listener, m));
        }
        handlers.sort(Comparator.comparingInt(Handler::priority));
    }

    /** Each handler gets the events of its exact class, as Paper's handler lists do. */
    @Override
    public void callEvent(Event event) {
        // The ignoreCancelled flag of @EventHandler is not checked, so cancelled events still
        // reach every handler, unlike Bukkit.
        for (Handler h : handlers) {
            if (h.type() != event.getClass()) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (ReflectiveOperationException e) {
                LOGGER.log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName(), e.getCause());
            }
        }
    }

    // ── Scheduler ─────────────────────────────────────────────────────────

    @Override public BukkitScheduler getScheduler() { return this; }

    private CompletableFuture<Void> onMain(Runnable task) {
        return CompletableFuture.runAsync(() -> guard(task), mainThread);
    }

    @Override public void runTask(Plugin plugin, Runnable task) { runTaskLater(plugin, task, 0); }

    @Override
    public void runTaskLater(Plugin plugin, Runnable task, long delayTicks) {
        // Ticks become 50 ms of wall time each, and no BukkitTask is returned, unlike Bukkit's
        // scheduler.
        mainThread.schedule(() -> guard(task), delayTicks * 50, TimeUnit.MILLISECONDS);
    }

    @Override public void runTaskAsynchronously(Plugin plugin, Runnable task) { workers.execute(() -> guard(task)); }

    private static void guard(Runnable task) {
        try {
            task.run();
        } catch (RuntimeException e) {
            LOGGER.log(Level.WARNING, "Task threw an exception", e);
        }
    }
}
