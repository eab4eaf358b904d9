package de.elbevia.base.net;

import java.util.ArrayList;
import java.util.List;

/**
 * The RMI servers this process exports, and their ports: from the system property
 * de.elbevia.net.rmi.exportPort on, one port a server; 0 (the default) lets the system choose.
 */
public final class CcRmiUtils {

    private static final List<CcRmiServerImpl> servers = new ArrayList<CcRmiServerImpl>();

    private CcRmiUtils() {
    }

    public static synchronized int getNextPortNumberForRmiServer() {
        int base = Integer.getInteger("de.elbevia.net.rmi.exportPort", 0);
        return base == 0 ? 0 : base + servers.size();
    }

    public static synchronized void addRmiServerImpl(CcRmiServerImpl impl) {
        servers.add(impl);
    }
}
