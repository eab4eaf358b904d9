package net.brarara.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Static string helpers.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /**
     * @return the number in s, 0 for null or text that is no number
     */
    public static int string2int(String s) {
        if (s == null) {
            return 0;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Replaces every occurrence of from[i] by to[i], leftmost first.
     */
    public static String substString(String s, String[] from, String[] to) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        int i = 0;
        next:
        while (i < s.length()) {
            for (int k = 0; k < from.length; k++) {
                if (from[k].length() > 0 && s.startsWith(from[k], i)) {
                    sb.append(to[k]);
                    i += from[k].length();
                    continue next;
                }
            }
            sb.append(s.charAt(i++));
        }
        return sb.toString();
    }

    public static String substString(String s, String from, String to) {
        return substString(s, new String[] { from }, new String[] { to });
    }

    /**
     * Replaces each character that stands as from[i][0] by the characters of to[i].
     *
     * @param toLowerCase true also lower-cases the result (the search index holds lower case)
     */
    public static String substString(char[] s, char[][] from, char[][] to, boolean toLowerCase) {
        StringBuilder sb = new StringBuilder(s.length);
        next:
        for (char c : s) {
            for (int k = 0; k < from.length; k++) {
                if (c == from[k][0]) {
                    sb.append(to[k]);
                    continue next;
                }
            }
            sb.append(c);
        }
        return toLowerCase ? sb.toString().toLowerCase() : sb.toString();
    }

    public static String getFormattedString(ResourceBundle res, String key, String... args) {
        return MessageFormat.format(res.getString(key), (Object[]) args);
    }

    private static final String[] XML_SRC = { "&", "<", ">", "\"", "'" };
    private static final String[] XML_DST = { "&amp;", "&lt;", "&gt;", "&quot;", "&#39;" };

    /**
     * Escapes the characters that XML and HTML give a meaning.
     */
    public static String translateForXml(String s) {
        return substString(s, XML_SRC, XML_DST);
    }
}
