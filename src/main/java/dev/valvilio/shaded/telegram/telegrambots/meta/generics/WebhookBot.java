/*
 * Bot driven by webhook calls: each incoming Update goes to onWebhookUpdateReceived, which returns
 * a BotApiMethod of any result type or null, while setWebhook takes a SetWebhook request and
 * getBotPath supplies the bot's path string.
 */
package dev.valvilio.shaded.telegram.telegrambots.meta.generics;

import dev.valvilio.shaded.telegram.telegrambots.meta.api.methods.BotApiMethod;
import dev.valvilio.shaded.telegram.telegrambots.meta.api.methods.updates.SetWebhook;
import dev.valvilio.shaded.telegram.telegrambots.meta.api.objects.Update;
import dev.valvilio.shaded.telegram.telegrambots.meta.exceptions.TelegramApiException;

public interface WebhookBot extends TelegramBot {

    BotApiMethod<?> onWebhookUpdateReceived(Update update);

    void setWebhook(SetWebhook setWebhook) throws TelegramApiException;

    String getBotPath();
}
