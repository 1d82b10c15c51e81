/*
 * Bot settings contract that exposes only a base URL string.
 */
package dev.valvilio.shaded.telegram.telegrambots.meta.generics;

public interface BotOptions {

    String getBaseUrl();
}
