/*
 * Keeps per-locale tables that line up by position and picks a wait message for the locale chosen
 * by Client.localeIndex. randomWaitMessage checks the message table and that index, returns a
 * single-entry row directly, and otherwise draws a random index that differs from the previous
 * pick. The previous pick is kept in the static lastIndex, so it is shared by every call.
 */
package de.ixmevo.misc;

import java.util.Random;

public class WaitMessages {  
	/**
	 * Entry i here, in localeCodes, in currencies and in menuItems describes the same locale; for
	 * example, index 2 gives "de-de", "de_DE", "EUR" and the German menu titles.
	 */
	public static final String[] locales     = { "en-us", "en-gb", "de-de", "fr-fr", "es-es", "it-it", "en-ie" };  
	public static final String[] localeCodes = { "en_US", "en_GB", "de_DE", "fr_FR", "es_ES", "it_IT", "en_IE" };  
	public static final short[] sizes        = {3,5,0};  
	public static final String[] currencies  = { "USD", "GBP", "EUR", "EUR", "EUR", "EUR", "EUR" };   
	/**
	 * Each locale holds three items of five strings; the first field is an id from -1 to -3 and
	 * the second the title in that locale's language.
	 */
	public static final String[][][] menuItems = {{{ "-1", "Getting Started", "00DBFDDC", "002D672E", "-1"},{ "-2", "Top Mobile Searches", "00E1152E", "0065040F", "-1"},{ "-3", "Popular Keywords", "004052A1", "00071661", "-1"}},{{ "-1", "Getting Started", "00DBFDDC", "002D672E", "-1"},{ "-2", "Top Mobile Searches", "00E1152E", "0065040F", "-1"},{ "-3", "Popular Keywords", "004052A1", "00071661", "-1"}},{{ "-1", "Erste Schritte", "00DBFDDC", "002D672E", "-1"},{ "-2", "Top Suchwörter mobil", "00E1152E", "0065040F", "-1"},{ "-3", "Beliebte Suchbegriffe", "004052A1", "00071661", "-1"}},{{ "-1", "Premiers pas", "00DBFDDC", "002D672E", "-1"},{ "-2", "Recherches mobiles les plus fréquentes", "00E1152E", "0065040F", "-1"},{ "-3", "Mots-clés populaires", "004052A1", "00071661", "-1"}},{{ "-1", "Primeros pasos", "00DBFDDC", "002D672E", "-1"},{ "-2", "Lo más buscado por móvil", "00E1152E", "0065040F", "-1"},{ "-3", "Palabras clave populare", "004052A1", "00071661", "-1"}},{{ "-1", "Primi passi", "00DBFDDC", "002D672E", "-1"},{ "-2", "Ricerche più frequenti", "00E1152E", "0065040F", "-1"},{ "-3", "Parole chiave più cercate", "004052A1", "00071661", "-1"}},{{ "-1", "Getting Started", "00DBFDDC", "002D672E", "-1"},{ "-2", "Top Mobile Searches", "00E1152E", "0065040F", "-1"},{ "-3", "Popular Keywords", "004052A1", "00071661", "-1"}}};  
						  /**
						   * Starts at 0, so the first random draw can't return index 0.
						   */
						  private static int lastIndex = 0;  
						
						  /**
						   * Rows are indexed by Client.localeIndex. There are 6 rows against 7
						   * locales, so slide 6 or higher yields "".
						   */
						  private static String[][] messages = {  
						  {"Thanks for using Auctora, this will only take a few seconds."},  
						  {"Thanks for using Auctora, this will only take a few seconds."},  
						  {"Danke, dass Sie Auctora nutzen. Bitte gedulden Sie sich einen Moment, Ihre Anfrage wird bearbeitet."},  
						  {""},  
						  {""},  
						  {""}  
						  };   
						
						  public static final byte[] rawBytes = {  
						      (byte)254,  
						      (byte)1,  
						      (byte)253,  
						      (byte)60,  
						      (byte)252,  
						      (byte)64,  
						      (byte)91,   
						      (byte)8,  
						      (byte)92,   
						      (byte)8,  
						      (byte)93,   
						      (byte)8,  
						      (byte)94,   
						      (byte)8,  
						      (byte)95,   
						      (byte)8,  
						      (byte)96,   
						      (byte)8,  
						      (byte)97,   
						      (byte)8,  
						      (byte)98,   
						      (byte)8         
						  };  
						    
						  /**
						   * Returns "" when localeIndex is outside the rows of messages. A row
						   * with a single entry is returned directly, without using Random.
						   */
						  public static String randomWaitMessage() {  
						      if (messages == null) {  
						          return "";  
						      }  
						      if (messages.length == 0) {  
						          return "";  
						      }  
						      if (Client.localeIndex < 0 || Client.localeIndex >= messages.length) {  
						          return "";  
						      }  
						      // Every row in messages has one entry, so with this table each call
						      // returns here.
						      if (messages[Client.localeIndex].length == 1) {  
						          return messages[Client.localeIndex][0];  
						      }  
						      Random random = new Random();  
						      // The remainder of nextInt() lies between -(n-1) and n-1, and
						      // Math.abs maps it into 0 to n-1; for n = 6, a value of -7 gives -1
						      // and then 1.
						      int index = Math.abs(random.nextInt() % messages.length);  
						      // Redraws until the index differs from the last one returned, so two
						      // calls in a row give different messages.
						      while (index == lastIndex) {  
						          index = Math.abs(random.nextInt() % messages.length);  
						      }  
						      lastIndex = index;  
						      return messages[Client.localeIndex][index];  
						    }  
						  
						}
