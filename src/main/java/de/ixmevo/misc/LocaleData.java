/*
 * Holds per-locale tables and picks the loading message for the locale in AppState.localeIndex.
 * Every table except maxPictures has one row per locale, seven in all, in the order of
 * localeCodes. One index therefore selects the matching code, name, currency, menu rows and
 * message.
 */
package de.ixmevo.misc;

import java.util.Random;

final public class LocaleData {

    // locale menu options
    public static final String[] localeCodes = {"en-us", "en-gb", "de-de", "fr-fr", "es-es", "it-it", "en-ie"};
    /**
     * Same locales as localeCodes at the same index, written with an underscore and an upper-case
     * country.
     */
    public static final String[] localeNames = {"en_US", "en_GB", "de_DE", "fr_FR", "es_ES", "it_IT", "en_IE"};
    public static final short[] maxPictures = {3, 5, 0};

    // currency reference
    public static final String[] currencies = {"USD", "GBP", "EUR", "EUR", "EUR", "EUR", "EUR"};

    // localized strings for storefront menu
    public static final String[][][] menuItems = {
        {
        {"-1", "Getting Started", "00DBFDDC", "002D672E", "-1"},
        {"-2", "Top Mobile Searches", "00E1152E", "0065040F", "-1"},
        {"-3", "Popular Keywords", "004052A1", "00071661", "-1"},},
        {
        {"-1", "Getting Started", "00DBFDDC", "002D672E", "-1"},
        {"-2", "Top Mobile Searches", "00E1152E", "0065040F", "-1"},
        {"-3", "Popular Keywords", "004052A1", "00071661", "-1"},},
        {
        {"-1", "Erste Schritte", "00DBFDDC", "002D672E", "-1"},
        {"-2", "Top Suchw\u00f6rter mobil", "00E1152E", "0065040F", "-1"},
        {"-3", "Beliebte Suchbegriffe", "004052A1", "00071661", "-1"},},
        {
        {"-1", "Pr\u00e9sentation", "00DBFDDC", "002D672E", "-1"},
        {"-2", "Recherches les plus fr\u00e9quentes sur eBay Mobile", "00E1152E", "0065040F", "-1"},
        {"-3", "Mots-cl\u00e9s les plus fr\u00e9quents", "004052A1", "00071661", "-1"},},
        {
        {"-1", "Primeros pasos", "00DBFDDC", "002D672E", "-1"},
        {"-2", "Lo m\u00e1s buscado por m\u00f3vil", "00E1152E", "0065040F", "-1"},
        {"-3", "Palabras clave populares", "004052A1", "00071661", "-1"},},
        {
        {"-1", "Primi passi", "00DBFDDC", "002D672E", "-1"},
        {"-2", "Ricerche pi\u00f9 frequenti", "00E1152E", "0065040F", "-1"},
        {"-3", "Parole chiave pi\u00f9 cercate", "004052A1", "00071661", "-1"},},
        {
        {"-1", "Getting Started", "00DBFDDC", "002D672E", "-1"},
        {"-2", "Top Mobile Searches", "00E1152E", "0065040F", "-1"},
        {"-3", "Popular Keywords", "004052A1", "00071661", "-1"},},};
    /**
     * Index returned by the previous random pick. randomMessage() redraws until the new index
     * differs from it.
     */
    private static int lastIndex = 0;
    // localized strings for "Loading..." screens
    private static String[][] messages = {
        {"Thanks for using eBay Mobile, this will only take a few seconds."},
        {"Thanks for using this app, this will only take a few seconds."},
        {"Danke, dass Sie eBay Mobile nutzen. Bitte gedulden Sie sich einen Moment, Ihre Anfrage wird bearbeitet."},
        {""},
        {""},
        {""},
        {""},};

    /**
     * Picks the loading message for AppState.localeIndex. An index out of range returns "". A
     * row with exactly one message returns it directly, and every row in the current table has
     * one.
     */
    public static String randomMessage() {
        String ret = "";

        // Guards against an empty table before the locale index is used.
        if (messages == null) {
            return ret;
        }

        if (messages.length == 0) {
            return ret;
        }

        if (AppState.localeIndex < 0 || AppState.localeIndex >= messages.length) {
            return ret;
        }

        if (messages[AppState.localeIndex].length == 1) {
            return messages[AppState.localeIndex][0];
        }

        Random random = new Random();
        // The remainder of nextInt() lies between -(length-1) and length-1, so Math.abs gives 0 to
        // length-1; with seven rows that is 0 to 6.
        int index = Math.abs(random.nextInt() % messages.length);

        // Redraws until the pick differs from the previous one, so two consecutive picks from this
        // branch never return the same index.
        while (index == lastIndex) {
            index = Math.abs(random.nextInt() % messages.length);
        }

        // Remembered for the next call's comparison.
        lastIndex = index;

        return messages[AppState.localeIndex][index];
    }
}
