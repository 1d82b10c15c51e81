/*
 * Contract for a retry delay sequence: nextBackOffMillis gives the next wait in milliseconds, and
 * reset restarts the sequence.
 */
package dev.valvilio.shaded.telegram.telegrambots.meta.generics;

public interface BackOff {

    void reset();

    long nextBackOffMillis();
}
