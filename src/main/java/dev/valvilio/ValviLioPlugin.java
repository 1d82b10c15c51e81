/*
 * Builds the plugin's services on enable and tears them down on disable. The config is written out
 * first, then the session, site-notifier and skin managers are created. The Discord bot and gift
 * logger are created only when their config keys are non-empty, and the Telegram bot is started on
 * a scheduler thread. Commands and listeners receive the plugin itself and reach the shared
 * objects through the getters, so a getter returns null for any bot that was not configured or has
 * not started yet. The Telegram field is replaced under the plugin's own monitor by
 * restartTelegram, and onDisable closes it under that same monitor.
 */
package dev.valvilio;

import dev.valvilio.bot.DiscordBot;
import dev.valvilio.bot.DiscordToTelegramRelay;
import dev.valvilio.bot.GiftLogger;
import dev.valvilio.bot.SiteBindServer;
import dev.valvilio.bot.SiteNotifier;
import dev.valvilio.bot.TelegramBot;
import dev.valvilio.commands.GetCodeCommand;
import dev.valvilio.commands.GetOpCodeCommand;
import dev.valvilio.commands.NotificationCommand;
import dev.valvilio.commands.RelinkAuthCommand;
import dev.valvilio.commands.SkinCommand;
import dev.valvilio.commands.ValviLioCommand;
import dev.valvilio.listeners.AuthListener;
import dev.valvilio.listeners.BanMuteListener;
import dev.valvilio.managers.SessionManager;
import dev.valvilio.skin.SkinManager;

import java.io.IOException;

import org.bukkit.command.CommandExecutor;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Главный класс плагина: создаёт менеджеры и ботов, регистрирует команды и слушатели.
 */
public final class ValviLioPlugin extends JavaPlugin {

    private SessionManager sessionManager;
    private SiteNotifier   siteNotifier;
    private SkinManager    skinManager;
    private DiscordBot     discordBot;
    private GiftLogger     giftLogger;
    /**
     * Volatile because it is written on an async scheduler thread and read through getTelegramBot
     * from other threads. It stays null while a restart runs, when the token is empty, or when
     * startup failed.
     */
    private volatile TelegramBot telegramBot;
    private SiteBindServer siteBindServer;

    @Override
    public void onEnable() {
        // Copies the bundled config.yml into the data folder only when no file exists there; an
        // existing file is left as it is.
        saveDefaultConfig();

        sessionManager = new SessionManager(this);
        siteNotifier   = new SiteNotifier(this);
        skinManager    = new SkinManager(this);

        // Discord-бот создаётся только при заданном токене
        if (!getConfig().getString("discord.token", "").isEmpty()) {
            discordBot = new DiscordBot(this);
            // The gift logger needs both the Discord bot and a gifts channel, so it is never
            // created without the bot.
            if (!getConfig().getString("discord.gifts-channel-id", "").isEmpty()) {
                giftLogger = new GiftLogger(discordBot);
            }
        }
        // Runs asynchronously, so telegramBot is still null right after this call; code set up
        // below must read it later, not at construction.
        restartTelegram();
        // The relay reads getDiscordBot while it is being constructed, so it has to come after the
        // Discord bot is created. With no Discord bot it watches nothing.
        siteNotifier.setDiscordToTelegramRelay(new DiscordToTelegramRelay(this));

        // Each command must be declared in plugin.yml; for an undeclared name getCommand returns
        // null and register skips it silently.
        register("getcode",      new GetCodeCommand(this));
        register("getopcode",    new GetOpCodeCommand(this));
        register("notification", new NotificationCommand(this));
        register("relinkauth",   new RelinkAuthCommand(this));
        register("valvilio",     new ValviLioCommand(this));
        register("skin",         new SkinCommand(this));

        // BanMuteListener сам назначает исполнителей dcban, dcbanip, dcmute и dcpardon
        getServer().getPluginManager().registerEvents(new BanMuteListener(this), this);
        getServer().getPluginManager().registerEvents(new AuthListener(this), this);

        // If the bind server fails to start, the error is logged and the plugin stays enabled
        // without it.
        siteBindServer = new SiteBindServer(this, sessionManager);
        try {
            siteBindServer.start();
        } catch (IOException e) {
            getLogger().severe("[SiteBindServer] Не удалось запустить: " + e.getMessage());
        }
        getLogger().info("ValviLio включён.");
    }

    @Override
    public void onDisable() {
        // Each step checks for null because the Discord bot is null when it is not configured, and
        // the other fields stay unset if enabling stopped early.
        if (siteBindServer != null) siteBindServer.stop();
        if (discordBot != null) discordBot.stop();
        // Takes the same lock as the restart task, so a restart already running finishes first and
        // close then sees the bot that restart produced.
        synchronized (this) {
            if (telegramBot != null) telegramBot.close();
        }
        // Sessions are saved last, after the components that update them have been told to stop.
        if (sessionManager != null) sessionManager.save();
    }

    private void register(String name, CommandExecutor executor) {
        PluginCommand cmd = getCommand(name);
        if (cmd != null) cmd.setExecutor(executor);
    }

    /**
     * Останавливает Telegram-бота и запускает его заново по текущему config.yml. Остановка ждёт
     * конца текущего getUpdates, поэтому идёт вне главного потока; до запуска бот равен null.
     */
    public void restartTelegram() {
        // The whole stop-and-start runs under the plugin's lock, so two reloads run one after
        // another instead of overlapping.
        getServer().getScheduler().runTaskAsynchronously(this, () -> {
            synchronized (this) {
                TelegramBot previous = telegramBot;
                // Cleared before the restart so that getTelegramBot returns null rather than a bot
                // that is being stopped. If restart returns null, the field stays null.
                telegramBot = null;
                telegramBot = TelegramBot.restart(this, previous);
            }
        });
    }

    public SessionManager getSessionManager() { return sessionManager; }

    public SiteNotifier getSiteNotifier() { return siteNotifier; }

    public SkinManager getSkinManager() { return skinManager; }

    public DiscordBot getDiscordBot() { return discordBot; }

    public GiftLogger getGiftLogger() { return giftLogger; }

    public TelegramBot getTelegramBot() { return telegramBot; }
}
