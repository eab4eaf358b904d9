package de.elbevia.base.net;

import java.io.File;

/**
 * Passwords of the key and trust stores: a store's password is its short name, the file name
 * without folder and extension.
 */
public final class CcCertificates {

    private CcCertificates() {
    }

    public static String get(String store) {
        String name = new File(store).getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }
}
