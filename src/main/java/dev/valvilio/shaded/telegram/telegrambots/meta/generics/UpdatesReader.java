/*
 * Reader contract that exposes a single start method and nothing else.
 */
package dev.valvilio.shaded.telegram.telegrambots.meta.generics;

public interface UpdatesReader {

    void start();
}
