/*
 * Bot identity, a username and a token, plus an onRegister hook that does nothing by default.
 */
package dev.valvilio.shaded.telegram.telegrambots.meta.generics;

public interface TelegramBot {

    String getBotUsername();

    String getBotToken();

    default void onRegister() {}
}
