package de.ixmevo;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * The user interface texts of the current locale. They are read from the UTF-8 resource
 * "/messages/&lt;locale&gt;.txt", one "KEY=value" per line; empty lines and lines starting with
 * '#' are skipped, and "\n" in a value stands for a line break.
 */
public final class Messages {

    /** The locale used when the wanted one has no resource. */
    private static final String FALLBACK = "en_GB";

    /** The texts of the loaded locale, by key. */
    private static Hashtable texts = new Hashtable();

    private Messages() {
    }

    /**
     * Returns the text for the key, or the key itself when there is none. Never null.
     */
    public static String get(String key) {
        if (key == null) {
            return "";
        }
        Object value = texts.get(key);
        if (value == null) {
            return key;
        }
        return (String) value;
    }

    /**
     * Loads the texts of the locale ("de_DE"; "de-de" is accepted too). Returns false and keeps
     * the current texts when there is no resource for it.
     */
    public static boolean loadLocale(String locale) {
        if (locale == null) {
            return false;
        }
        InputStream in = null;
        try {
            in = Messages.class.getResourceAsStream("/messages/" + normalize(locale) + ".txt");
            if (in == null) {
                return false;
            }
            Hashtable table = parse(new InputStreamReader(in, "UTF-8"));
            if (table.isEmpty()) {
                return false;
            }
            texts = table;
            return true;
        } catch (Throwable t) {
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Throwable t) {
                }
            }
        }
    }

    /**
     * Switches to the locale; falls back to en_GB when it has no resource.
     */
    public static void set(String locale) {
        if (!loadLocale(locale)) {
            loadLocale(FALLBACK);
        }
    }

    /**
     * "de-de" and "de_DE" both become "de_DE".
     */
    private static String normalize(String locale) {
        String l = locale.trim().replace('-', '_');
        int pos = l.indexOf('_');
        if (pos < 0) {
            return l.toLowerCase();
        }
        return l.substring(0, pos).toLowerCase() + "_" + l.substring(pos + 1).toUpperCase();
    }

    private static Hashtable parse(InputStreamReader reader) throws java.io.IOException {
        Hashtable table = new Hashtable();
        StringBuffer line = new StringBuffer();
        int ch;
        while (true) {
            ch = reader.read();
            if (ch == -1 || ch == '\n') {
                addLine(table, line.toString());
                line.setLength(0);
                if (ch == -1) {
                    break;
                }
            } else if (ch != '\r' && ch != 0xFEFF) {
                line.append((char) ch);
            }
        }
        return table;
    }

    private static void addLine(Hashtable table, String line) {
        if (line.length() == 0 || line.charAt(0) == '#') {
            return;
        }
        int pos = line.indexOf('=');
        if (pos <= 0) {
            return;
        }
        String key = line.substring(0, pos).trim();
        String value = line.substring(pos + 1);
        // "\n" marks a line break
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' && i + 1 < value.length() && value.charAt(i + 1) == 'n') {
                sb.append('\n');
                i++;
            } else {
                sb.append(c);
            }
        }
        table.put(key, sb.toString());
    }
}
