package net.brarara.util;

/**
 * RMI settings, from system properties: de.elbevia.net.rmi.host and de.elbevia.net.rmi.port (the
 * registry, default localhost:1099), de.elbevia.net.rmi.pool (the name of the pool administrator,
 * when servers are found through one).
 */
public final class RmiUtil {

    private RmiUtil() {
    }

    public static String getRmiUrl(String serverName) {
        return "rmi://" + System.getProperty("de.elbevia.net.rmi.host", "localhost") + ":"
                + System.getProperty("de.elbevia.net.rmi.port", "1099") + "/" + serverName;
    }

    public static boolean hasRmiPool() {
        return getRmiPoolName() != null;
    }

    public static String getRmiPoolName() {
        return System.getProperty("de.elbevia.net.rmi.pool");
    }
}
