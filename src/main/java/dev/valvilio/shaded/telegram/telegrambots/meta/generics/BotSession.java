/*
 * Lifecycle contract for a polling session that takes options, a token and a LongPollingBot
 * callback, can be started and stopped, and reports whether it is running.
 */
package dev.valvilio.shaded.telegram.telegrambots.meta.generics;

public interface BotSession {

    void setOptions(BotOptions options);

    void setToken(String token);

    void setCallback(LongPollingBot callback);

    void start();

    void stop();

    boolean isRunning();
}
