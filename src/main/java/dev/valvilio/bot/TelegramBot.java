/*
 * Runs a Telegram long-polling bot that links accounts by a six-digit code in private chat,
 * confirms logins with inline buttons, and sends ban notices. Instances are created only through
 * restart. restart stops the previous bot, rebuilds the options from config, and keeps or replaces
 * the local proxy bridge; when a SOCKS5 host is set, the client's HTTP proxy points at that
 * bridge. Incoming updates call into the session manager. Outgoing messages go through
 * executeAsync, and failures are only logged.
 */
package dev.valvilio.bot;

import dev.valvilio.ValviLioPlugin;
import dev.valvilio.managers.SessionManager;
import dev.valvilio.models.Session;
import dev.valvilio.shaded.telegram.telegrambots.bots.DefaultBotOptions;
import dev.valvilio.shaded.telegram.telegrambots.bots.TelegramLongPollingBot;
import dev.valvilio.shaded.telegram.telegrambots.meta.TelegramBotsApi;
import dev.valvilio.shaded.telegram.telegrambots.meta.api.methods.BotApiMethod;
import dev.valvilio.shaded.telegram.telegrambots.meta.api.methods.AnswerCallbackQuery;
import dev.valvilio.shaded.telegram.telegrambots.meta.api.methods.send.SendMessage;
import dev.valvilio.shaded.telegram.telegrambots.meta.api.methods.updatingmessages.EditMessageText;
import dev.valvilio.shaded.telegram.telegrambots.meta.api.objects.CallbackQuery;
import dev.valvilio.shaded.telegram.telegrambots.meta.api.objects.Message;
import dev.valvilio.shaded.telegram.telegrambots.meta.api.objects.Update;
import dev.valvilio.shaded.telegram.telegrambots.meta.api.objects.replykeyboard.InlineKeyboardMarkup;
import dev.valvilio.shaded.telegram.telegrambots.meta.api.objects.replykeyboard.buttons.InlineKeyboardButton;
import dev.valvilio.shaded.telegram.telegrambots.meta.exceptions.TelegramApiException;
import dev.valvilio.shaded.telegram.telegrambots.meta.generics.BotSession;
import dev.valvilio.shaded.telegram.telegrambots.updatesreceivers.DefaultBotSession;

import java.net.InetSocketAddress;
import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Telegram-бот (long polling): привязка по коду в личке, подтверждение входа кнопками,
 * сообщение о бане. При заданном telegram.proxy.host ходит через SOCKS5 по мосту SocksHttpBridge.
 */
public class TelegramBot extends TelegramLongPollingBot {

    private final ValviLioPlugin plugin;
    private final String username;
    /**
     * Owned by this bot: close shuts it, or restart passes it on to the next bot.
     */
    private final SocksHttpBridge bridge;
    /**
     * Set right after registration inside restart.
     */
    private BotSession session;

    private TelegramBot(ValviLioPlugin plugin, DefaultBotOptions options, String token, SocksHttpBridge bridge) {
        super(options, token);
        this.plugin = plugin;
        this.username = plugin.getConfig().getString("telegram.username", "");
        this.bridge = bridge;
    }

    /**
     * Останавливает бота previous и запускает нового по текущему config.yml. Мост к прокси
     * переиспользуется, пока настройки прокси те же. Без токена возвращает null.
     */
    public static TelegramBot restart(ValviLioPlugin plugin, TelegramBot previous) {
        SocksHttpBridge bridge = null;
        if (previous != null) {
            // The old polling stops before the new bot registers, so two sessions never poll for
            // updates at the same time.
            previous.stopSession();
            // Only the session is stopped; the bridge is kept so it can be reused below.
            bridge = previous.bridge;
        }
        FileConfiguration c = plugin.getConfig();
        String token = c.getString("telegram.token", "");
        String proxyHost = c.getString("telegram.proxy.host", "");
        try {
            DefaultBotOptions options = new DefaultBotOptions();
            options.setBaseUrl(c.getString("telegram.api-url", "https://api.telegram.org/bot"));
            // The proxy is used only when there is also a token.
            if (!token.isEmpty() && !proxyHost.isEmpty()) {
                InetSocketAddress socks = new InetSocketAddress(proxyHost, c.getInt("telegram.proxy.port", 1080));
                String user = c.getString("telegram.proxy.username", "");
                String pass = c.getString("telegram.proxy.password", "");
                // A new bridge is made when there is none, when host, port, user or password
                // changed, or when the old one is no longer running.
                if (bridge == null || !bridge.matches(socks, user, pass) || !bridge.isRunning()) {
                    if (bridge != null) bridge.close();
                    bridge = new SocksHttpBridge(socks, user, pass);
                }
                // The library sends its requests as an HTTP proxy client to the bridge's port on
                // loopback.
                options.setProxyType(DefaultBotOptions.ProxyType.HTTP);
                options.setProxyHost("127.0.0.1");
                options.setProxyPort(bridge.getPort());
            } else if (bridge != null) {
                bridge.close();
                bridge = null;
            }
            // With no token, null is returned after the bridge cleanup above.
            if (token.isEmpty()) return null;
            TelegramBot bot = new TelegramBot(plugin, options, token, bridge);
            // registerBot starts polling and returns the session that stopSession later stops.
            bot.session = new TelegramBotsApi(DefaultBotSession.class).registerBot(bot);
            plugin.getLogger().info("[Telegram] Бот запущен" + (bridge != null ? " через SOCKS5 " + proxyHost : ""));
            return bot;
        } catch (Exception e) {
            plugin.getLogger().severe("[Telegram] Не удалось запустить бота: " + e.getMessage());
            if (bridge != null) bridge.close();
            return null;
        }
    }

    private void stopSession() {
        if (session != null && session.isRunning()) session.stop();
    }

    /** Останавливает бота и закрывает мост к прокси */
    public void close() {
        stopSession();
        if (bridge != null) bridge.close();
    }

    @Override
    public String getBotUsername() {
        return username;
    }

    @Override
    public void onUpdateReceived(Update update) {
        // Button presses are handled before text messages.
        if (update.hasCallbackQuery()) {
            onButton(update.getCallbackQuery());
            return;
        }
        // Only text messages from private chats are handled; group messages are ignored.
        if (!update.hasMessage() || !update.getMessage().hasText() || !update.getMessage().isUserMessage()) return;
        Message m = update.getMessage();
        String chatId = String.valueOf(m.getChatId());
        String text = m.getText().trim();
        // Matches "/start" with or without a parameter after it.
        if (text.startsWith("/start")) {
            sendText(chatId, msg("start"));
            return;
        }
        if (!text.matches("\\d{6}")) return;
        String userId = String.valueOf(m.getFrom().getId());
        SessionManager sessions = plugin.getSessionManager();
        // Checked before the code is consumed, so an already linked Telegram account does not use
        // up a valid code.
        if (sessions.isTelegramIdUsed(userId)) {
            sendText(chatId, msg("link-used"));
            return;
        }
        String playerName = sessions.consumeCode(text);
        if (playerName == null) {
            sendText(chatId, msg("link-invalid"));
            return;
        }
        // Passes null for the Discord id, so only the Telegram side is bound.
        sessions.bindAccount(playerName, null, userId);
        sendText(chatId, msg("link-success").replace("{player}", playerName));
    }

    /** Нажатие «Подтвердить» или «Отклонить»; учитывается только от Telegram этой сессии */
    private void onButton(CallbackQuery q) {
        // The data is "confirm:" or "deny:" followed by the player name; the limit of 2 keeps any
        // colons in the name.
        String[] data = String.valueOf(q.getData()).split(":", 2);
        SessionManager sessions = plugin.getSessionManager();
        Session s = data.length == 2 ? sessions.getSession(data[1]) : null;
        String reply = null;
        // Three checks must all pass: the session exists, the presser is its linked Telegram user,
        // and a login is pending. Otherwise the prompt is left as it is.
        if (s != null && String.valueOf(q.getFrom().getId()).equals(s.telegramUserId())
                && sessions.getPendingLogin(data[1]) != null) {
            // Any prefix other than "confirm" counts as a denial.
            boolean yes = data[0].equals("confirm");
            if (yes) sessions.confirmLogin(data[1]);
            else sessions.denyLogin(data[1]);
            reply = msg(yes ? "confirm-yes" : "confirm-no");
            send(EditMessageText.builder().chatId(q.getMessage().getChatId())
                    .messageId(q.getMessage().getMessageId()).text(reply).build());
        }
        // Always answered, with null text when nothing was done, so the press gets a reply.
        send(AnswerCallbackQuery.builder().callbackQueryId(q.getId()).text(reply).build());
    }

    /** Сообщение с кнопками подтверждения входа */
    public void requestLoginConfirmation(String playerName, String telegramId, String ip) {
        InlineKeyboardMarkup buttons = InlineKeyboardMarkup.builder().keyboardRow(List.of(
                InlineKeyboardButton.builder().text(msg("confirm-button")).callbackData("confirm:" + playerName).build(),
                InlineKeyboardButton.builder().text(msg("deny-button")).callbackData("deny:" + playerName).build()
        )).build();
        send(SendMessage.builder().chatId(telegramId)
                .text(msg("confirm-request").replace("{player}", playerName).replace("{ip}", ip))
                .replyMarkup(buttons).build());
    }

    public void notifyBanDm(String telegramId, String nick, String reason, String until) {
        sendText(telegramId, msg("ban").replace("{nick}", nick).replace("{reason}", reason).replace("{until}", until));
    }

    public void sendText(String chatId, String text) {
        send(SendMessage.builder().chatId(chatId).text(text).build());
    }

    /**
     * Failures can come from two places: the synchronous exception and the asynchronous
     * completion. Both are only logged, and nothing is retried.
     */
    private void send(BotApiMethod<?> method) {
        try {
            executeAsync(method).exceptionally(e -> {
                plugin.getLogger().warning("[Telegram] " + method.getMethod() + ": " + e.getMessage());
                return null;
            });
        } catch (TelegramApiException e) {
            plugin.getLogger().warning("[Telegram] " + method.getMethod() + ": " + e.getMessage());
        }
    }

    private String msg(String key) {
        return plugin.getConfig().getString("telegram.messages." + key, "");
    }
}
