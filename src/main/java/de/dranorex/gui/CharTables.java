/*
 * Supplies key-to-character tables for the text input modes. Each table has twelve rows, one per
 * key index, and a row lists the characters that repeated presses of that key cycle through. Rows
 * 1 to 9 are the same arrays in all three tables; the tables differ only in rows 0, 10 and 11.
 * tableFor() picks the table from the field's input type.
 */
package de.dranorex.gui;

// char-lookup tables for different input modes
final class CharTables
{
	/**
	 * Row k-1 belongs to key k, in tap order: letters first, then the digit, then accented
	 * variants. For example, the second press of key 2 gives 'b'.
	 */
	private static final char[][] multiTapChars = 
	{
		// 1
		".,?!1@`-_():;&/%*#+<=>\"$€£¥§¢~ø÷×±¤¦¨©ª¬ ®¯°²³´µ¶•¸¹º¼½¾^".toCharArray(),
		// 2
		"abc2äáàâãåçæ".toCharArray(),
		// 3
		"def3éèêëÐ".toCharArray(),
		// 4
		"ghi4íìîï".toCharArray(),
		// 5
		"jkl5".toCharArray(),
		// 6
		"mno6ñöóòôõð".toCharArray(),
		// 7
		"pqrs7ß".toCharArray(),
		// 8
		"tuv8üúùûþ".toCharArray(),
		// 9
		"wxyz9ýÿ".toCharArray()
	};
		
	/**
	 * These small arrays are shared by reference between tables, so changing one would change
	 * every table row that uses it.
	 */
	private static final char[] caretChars = {'^'};			
	private static final char[] spaceZeroChars = {' ', '0'};
	private static final char[] symbolChars = {'0', '-', '[', ']', '{', '}', '|', '«', '»', '¿', '¡'};
	
	/**
	 * Row 0 gives space and then '0', row 10 the bracket and symbol set, and row 11 only the
	 * caret.
	 */
	private static final char[][] lowerTable = // LOWER
	{ 
		spaceZeroChars, 
		multiTapChars[0],
		multiTapChars[1],
		multiTapChars[2],
		multiTapChars[3],
		multiTapChars[4],
		multiTapChars[5],		
		multiTapChars[6],
		multiTapChars[7],
		multiTapChars[8],
		symbolChars,
		caretChars
	};
	
	/**
	 * Row 0 gives '0' and then '^', row 10 only a space, and row 11 the symbol set.
	 */
	private static final char[][] symbolsTable = // SYMBOLS
	{ 
		{'0', '^'},
		multiTapChars[0],
		multiTapChars[1],
		multiTapChars[2],
		multiTapChars[3],
		multiTapChars[4],
		multiTapChars[5],
		multiTapChars[6],
		multiTapChars[7],
		multiTapChars[8],
		{' '},
		symbolChars
	};	
	
	/**
	 * The symbol set moves to row 0, the caret to row 10, and space and '0' to row 11.
	 */
	private static final char[][] fallbackTable =
	{ 
		symbolChars,
		multiTapChars[0],
		multiTapChars[1],
		multiTapChars[2],
		multiTapChars[3],
		multiTapChars[4],
		multiTapChars[5],
		multiTapChars[6],
		multiTapChars[7],
		multiTapChars[8],
		caretChars,
		spaceZeroChars
	};
	
	/**
	 * Any input type other than MODE_LOWER or MODE_SYMBOLS falls back to fallbackTable.
	 */
	public static char[][] tableFor(int inputType)
	{
		if (inputType == TextInputField.MODE_LOWER)
			return lowerTable;	
		else if (inputType == TextInputField.MODE_SYMBOLS)
			return symbolsTable;
		else
			return fallbackTable;			
	}
}
