package de.ixmevo.misc;

/**
 * Placeholder for EbayMain's dataStore field, which is only declared and set to null.
 */
public final class DataStore {
}
