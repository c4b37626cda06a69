package de.dranorex.misc;

import java.util.NoSuchElementException;

/**
 * Splits a string at single delimiter characters. Only one delimiter is skipped per step, so
 * "a,,b" yields "a", "", "b". A leading delimiter is skipped, and a single trailing one yields no
 * empty token.
 */
public final class DelimitedTokenizer {
    private int position;
    private int nextStart;
    private int length;
    private String source;
    private String delimiters;
    /**
     * Holds the delimiter that ended the latest token. It keeps its previous value when a token
     * runs to the end of the string.
     */
    public char lastDelimiter = 0;

    /**
     * Creates a new DelimitedTokenizer using the source and delimiter.
     *
     * @param source     the String to split
     * @param delimiters the delimiting characters
     */
    public DelimitedTokenizer(String source, String delimiters) {
        position = 0;
        nextStart = -1;
        this.source = source;
        this.length = source.length();
        this.delimiters = delimiters;
    }

    private int skipDelimiter(int start) {
        int p = start;
        if (p < length) {
            char c = source.charAt(p);
            if (delimiters.indexOf(c) >= 0) {
                p++;
            }
        }
        return p;
    }

    private int findDelimiter(int start) {
        int p = start;
        while (p < length) {
            char c = source.charAt(p);
            if (delimiters.indexOf(c) >= 0) {
                lastDelimiter = c;
                break;
            }
            p++;
        }
        return p;
    }

    /**
     * Checks if there are more substrings.
     *
     * @return <code>true</code> if additional tokens are available for iteration
     */
    public final boolean hasMoreTokens() {
        // The token start is cached so the following nextToken() reuses it instead of skipping
        // again.
        nextStart = skipDelimiter(position);
        if (nextStart < length) {
            return true;
        }
        return false;
    }

    /**
     * Returns the next token.
     *
     * @return a String representing the next token
     */
    public final String nextToken() {
        if (nextStart >= 0) {
            position = nextStart;
        } else {
            position = skipDelimiter(position);
        }
        nextStart = -1;

        if (position >= length) {
            throw new NoSuchElementException();
        }

        int start = position;
        position = findDelimiter(position);
        return source.substring(start, position);
    }
}
