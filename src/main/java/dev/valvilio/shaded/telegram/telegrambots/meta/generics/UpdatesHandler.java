/*
 * Marker interface with no methods, implemented only to tag types.
 */
package dev.valvilio.shaded.telegram.telegrambots.meta.generics;

public interface UpdatesHandler {}
