package de.dranorex.event;

/**
 * Receiver that an HTTP connector can be given; it declares no callbacks.
 */
public interface EventListener {
}
