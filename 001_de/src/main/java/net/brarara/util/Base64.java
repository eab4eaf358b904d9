/*
 * Encodes bytes as standard padded Base64 text through the JDK encoder.
 */
package net.brarara.util;

/**
 * Base64 text of bytes.
 */
public final class Base64 {

    private Base64() {
    }

    public static String encodeBytes(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }
}
