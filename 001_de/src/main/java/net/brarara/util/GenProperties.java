/*
 * Reads a properties file and offers typed lookups that fall back to a default instead of failing.
 * It covers integers limited to a range, booleans, strings and numbered lists.
 */
package net.brarara.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Properties with typed, optional getters.
 */
public class GenProperties extends Properties {

    private static final long serialVersionUID = 1L;

    public GenProperties() {
        super();
    }

    public void loadFromFile(File file) throws IOException {
        // Try-with-resources closes the stream even when load fails. Properties.load(InputStream)
        // reads the bytes as ISO-8859-1.
        try (InputStream in = new FileInputStream(file)) {
            load(in);
        }
    }

    /**
     * @return the value when it is a number in [min, max], else def
     */
    public int getOptionalInt(String key, int def, int min, int max) {
        String v = getProperty(key);
        if (v != null) {
            try {
                int i = Integer.parseInt(v.trim());
                // A value outside the range is handled like an unparsable one: with min 1 and max
                // 10, " 12" parses to 12 and yields def.
                if (i >= min && i <= max) {
                    return i;
                }
            } catch (NumberFormatException e) {
                // def
            }
        }
        return def;
    }

    public boolean getOptionalBoolean(String key, boolean def) {
        String v = getProperty(key);
        return v == null || v.trim().isEmpty() ? def : Boolean.parseBoolean(v.trim());
    }

    public String getOptionalString(String key, String def) {
        String v = getProperty(key);
        return v == null ? def : v;
    }

    /**
     * Values of prefix.0, prefix.1, ...; the list ends after gap missing indices in a row.
     */
    public String[] getStringArrayFromList(String keyPrefix, int gap) {
        List<String> values = new ArrayList<String>();
        int missing = 0;
        // Each found key resets the count. With gap 2 and keys .0, .2 and .3, all three are
        // returned and the loop stops once .4 and .5 are missing. A gap of 0 gives an empty array.
        for (int i = 0; missing < gap; i++) {
            String v = getProperty(keyPrefix + "." + i);
            if (v == null) {
                missing++;
            } else {
                missing = 0;
                values.add(v);
            }
        }
        return values.toArray(new String[values.size()]);
    }
}
