package de.ixmevo;

import java.util.Timer;
import java.util.TimerTask;

import de.dranorex.gui.ScrollableCanvas;
import de.dranorex.gui.TextLabel;
import de.ixmevo.misc.AppState;

/**
 * Manages an array of characters
 * Provides iteration method to get the characters one at a time
 * This class is particularly useful for managing input from an array 
 * of characters on a telephone keypad, where the same key on the keypad
 * has several characters that will be repeatedly returned for every time
 * the user presses the same key.
 */
public class MultiTapInput {

	private Timer resetTimer = null;   // Timer object for the timer
	private ResetTask resetTask = null; // TimerTask object for resetting the keypad
	public boolean startNewChar = false; //marks the difference between new keyCode from the same KeyCode
	public boolean uppercase = false; //returns the characters in upper case when set
	/**
	 * -1000 never equals a key index (0..11), so the first press always starts a new character.
	 */
	private int lastKeyCode = -1000; //by giving a big number you assure a change in first presspad
	public TextLabel target = null;
	/**
	 * Position within the current key's row in activeKeyMap.
	 */
	private int charIndex = 0;
	
	/**
	 * Default key mapping set (Nokia)
	 */
	private static char[][] nokiaKeyMap = new char[][] {
		{ ' ', '0'},
		{ '.', ',', '?', '!','1', '@', '`', '-', '_', '(', ')', ':', ';', '&', '/', '%', '*', '#', '+', '<', '=', '>', '"', '$', '\u20ac', '\u00A7'},
		{ 'a','b', 'c', '2', '\u00E4', '\u00E1', '\u00E7', '\u00E6' },
		{ 'd','e','f','3','\u00E9', '\u00E8', '\u00EB'},
		{ 'g','h', 'i', '4', '\u00EF'},
		{ 'j','k','l','5' },
		{ 'm', 'n', 'o', '6', '\u00F1', '\u00F6', '\u00F4', '\u0153'},
		{ 'p', 'q', 'r', 's','7'},
		{ 't', 'u','v', '8', '\u00FC'},
		{ 'w','x','y','z','9'},
		{'-','[',']','{','}','^'} ,	
		{'^'}
	};
	
	/**
	 * Key mapping for Motorola phones
	 */
	private static char[][] motorolaKeyMap = new char[][] {
		{ '0', '^'},
		{ '.', ',', '?', '!','1', '@', '`', '-', '_', '(', ')', ':', ';', '&', '/', '%', '*', '#', '+', '<', '=', '>', '"', '$', '\u20ac', '\u00A7'},
		{ 'a','b', 'c', '2', '\u00E4', '\u00E1', '\u00E7', '\u00E6' },
		{ 'd','e','f','3','\u00E9', '\u00E8', '\u00EB'},
		{ 'g','h', 'i', '4', '\u00EF'},
		{ 'j','k','l','5' },
		{ 'm', 'n', 'o', '6', '\u00F1', '\u00F6', '\u00F4', '\u0153'},
		{ 'p', 'q', 'r', 's','7'},
		{ 't', 'u','v', '8', '\u00FC'},
		{ 'w','x','y','z','9'},
		{' '} ,	
		{'-'}
	};
	
	/**
	 * Key mapping for Sony Ericsson and Samsung phones
	 */
	private static char[][] sonyKeyMap = new char[][] {
		{ '0' },
		{ '.', ',', '?', '!','1', '@', '`', '-', '_', '(', ')', ':', ';', '&', '/', '%', '*', '#', '+', '<', '=', '>', '"', '$', '\u20ac', '\u00A7'},
		{ 'a','b', 'c', '2', '\u00E4', '\u00E1', '\u00E7', '\u00E6' },
		{ 'd','e','f','3','\u00E9', '\u00E8', '\u00EB'},
		{ 'g','h', 'i', '4', '\u00EF'},
		{ 'j','k','l','5' },
		{ 'm', 'n', 'o', '6', '\u00F1', '\u00F6', '\u00F4', '\u0153'},
		{ 'p', 'q', 'r', 's','7'},
		{ 't', 'u','v', '8', '\u00FC'},
		{ 'w','x','y','z','9'},
		{'^'},
		
		{' '} ,	
		
	};
	
	/**
	 * Static and shared by all instances. The constructor nulls the two unused maps, and any other
	 * handset keeps the Nokia map.
	 */
	private static char[][] activeKeyMap = nokiaKeyMap;
	public ScrollableCanvas owner = null;
	
   /**
	* Creates a new MultiTapInput and selects the key mapping for the handset
	*/
	public MultiTapInput(ScrollableCanvas owner) {
		this.owner = owner;
		
		 if (AppState.handsetModel.equals("nokia")) {
		 	activeKeyMap = nokiaKeyMap;
		 	motorolaKeyMap = null;
		 	sonyKeyMap = null;
		 } else if (AppState.handsetModel.equals("motorola")) {
		 	activeKeyMap = motorolaKeyMap;
		 	nokiaKeyMap = null;
		 	sonyKeyMap = null;
		 } else if (AppState.handsetModel.equals("sonyericsson") || AppState.handsetModel.equals("samsung")) {
		 	activeKeyMap = sonyKeyMap;
		 	nokiaKeyMap = null;
		 	motorolaKeyMap = null;
		 }
	}
		
	/**
	 * Returns the next character in the array, wrapping to the 
	 * beginning of the array if necessary
	 * @return the next character in the array
	 */
	
	public char nextChar(int key) {
		// -1 means no key matched, and yields '?'.
		if( key == -1)return '?';
		
		char ch;
		System.out.println("[EbayTextField] getting char for key code :" + key);
		// A new key or an expired timeout restarts at the first char. A repeat within the timeout
		// advances and wraps. For example, key 5 gives j, k, l, 5, then j again.
		if( key != lastKeyCode ){
			startNewChar = true;
			lastKeyCode = key;
			charIndex = 0;
		} else if( startNewChar ){
			charIndex = 0;
		}	else {
			char keys[] = activeKeyMap[key];
			if (charIndex < keys.length - 1) charIndex++;
			else charIndex = 0;
		
		}
		
		// Case only affects letters, and digits and symbols pass through unchanged.
		if (!uppercase)
			ch = Character.toLowerCase(activeKeyMap[lastKeyCode][charIndex]);
		else ch = Character.toUpperCase(activeKeyMap[lastKeyCode][charIndex]);
		
		
		return ch;
		
	}
	
	/**
	 * Starts the reset timer
	 */
	public void restartTimer( ) {
		// Cancels the previous timer so only one reset is ever pending, 1000 ms after the last
		// press.
		if (resetTimer != null) {
			
			resetTimer.cancel( );
			resetTimer = null;
			resetTask = null;
		}
		
		resetTask = new ResetTask(this);
		resetTimer = new Timer( );
		
		resetTimer.schedule(resetTask, 1000);
		
		// The next press of the same key within the timeout now cycles instead of appending.
		startNewChar = false;
		
	}

	/**
	 * Keeps the length and replaces every char with '*', e.g. "ab" becomes "**". The last typed
	 * char is stored first unless it is already '*'.
	 */
	public void maskText(){
		
		// hand the last typed char to the field, then replace the whole text with '*'
		
		if( target == null )return;
		
		if( target.getText().length() > 0 ){
			char[] typed = target.getText().toCharArray();
			char ch = typed[typed.length-1];
			
			if( ch  != '*')target.storeChar(ch);
		}
		
		char[] chars = new char[target.getText().length()];
		
		for( int i = 0; i < chars.length; i++)chars[i] = '*'; 
		target.setText(new String(chars));
	}
	
	public void setTarget(TextLabel target ) { this.target = target;}

	/**
	 * Fires 1000 ms after the last key press: the next press then starts a new character,
	 * even on the same key.
	 */
	private static final class ResetTask extends TimerTask {

		private final MultiTapInput input;

		ResetTask(MultiTapInput input) {
			this.input = input;
		}

		public void run() {
			input.startNewChar = true;
		}
	}

}
