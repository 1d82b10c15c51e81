/*
 * Webhook server contract: it takes an internal URL and a key store with its password, registers
 * WebhookBot callbacks and starts the server, and both starting the server and setting the key
 * store can throw TelegramApiException.
 */
package dev.valvilio.shaded.telegram.telegrambots.meta.generics;

import dev.valvilio.shaded.telegram.telegrambots.meta.exceptions.TelegramApiException;

public interface Webhook {

    void startServer() throws TelegramApiException;

    void registerWebhook(WebhookBot callback);

    void setInternalUrl(String internalUrl);

    void setKeyStore(String keyStore, String keyStorePassword) throws TelegramApiException;
}
