/*
 * Builds an HTML img tag whose src joins path and file directly.
 */
package net.brarara.util;

/**
 * Static HTML snippets.
 */
public final class Html {

    private Html() {
    }

    public static String image(String path, String file) {
        return "<img src=\"" + path + file + "\">";
    }
}
