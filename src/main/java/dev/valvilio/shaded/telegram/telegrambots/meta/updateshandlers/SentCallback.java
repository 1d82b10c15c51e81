/*
 * Result listener for a BotApiMethod, typed by its Serializable result: onResult receives the
 * response, onError receives a TelegramApiRequestException, and onException receives any other
 * exception, each paired with the method.
 */
package dev.valvilio.shaded.telegram.telegrambots.meta.updateshandlers;

import dev.valvilio.shaded.telegram.telegrambots.meta.api.methods.BotApiMethod;
import dev.valvilio.shaded.telegram.telegrambots.meta.exceptions.TelegramApiRequestException;

import java.io.Serializable;

public interface SentCallback<T extends Serializable> {

    void onResult(BotApiMethod<T> method, T response);

    void onError(BotApiMethod<T> method, TelegramApiRequestException apiException);

    void onException(BotApiMethod<T> method, Exception exception);
}
