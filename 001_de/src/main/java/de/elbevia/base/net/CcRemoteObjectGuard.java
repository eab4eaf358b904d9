/*
 * Keeps watch over RMI servers by URL: a daemon thread copies the watched entries under the lock,
 * checks each one outside it, then sleeps for the interval. When a stillAlive call fails, the
 * entry is marked disconnected and its listeners are told once. From then on each pass looks the
 * URL up again until a stub answers; that stub replaces the old one and goes to the listeners.
 * Entries and listener lists change only under the object's lock, and listeners are called on
 * copies of their lists.
 */
package de.elbevia.base.net;

import java.rmi.Naming;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.brarara.util.GenLog;

/**
 * Watches registered RMI servers: a thread calls stillAlive on each; when one fails, its listeners
 * are told remoteObjectDisconnected, its URL is looked up again until it answers, then they get
 * remoteObjectReconnected with the new stub.
 */
public class CcRemoteObjectGuard implements Runnable {

    /**
     * One watched URL; server is swapped for the fresh stub on reconnect, and connected stays
     * false from the failure until then.
     */
    private static class Guarded {
        final String url;
        CcRmiServer server;
        boolean connected = true;
        final List<CcRemoteObjectGuardListener> listeners = new ArrayList<CcRemoteObjectGuardListener>();

        Guarded(String url, CcRmiServer server) {
            this.url = url;
            this.server = server;
        }
    }

    private final Map<String, Guarded> guarded = new LinkedHashMap<String, Guarded>();
    private final long intervalMillis;
    private Thread thread;

    /**
     * @param intervalMillis time between two checks
     */
    public CcRemoteObjectGuard(long intervalMillis) {
        this.intervalMillis = intervalMillis;
    }

    /**
     * A second call while a thread runs starts none, and the daemon flag lets the JVM exit while
     * the guard still runs.
     */
    public synchronized void start() {
        if (thread == null) {
            thread = new Thread(this, "CcRemoteObjectGuard");
            thread.setDaemon(true);
            thread.start();
        }
    }

    public synchronized void stop() {
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
    }

    /**
     * @return true when the server was not watched yet
     */
    public synchronized boolean setRemoteObject(String url, CcRmiServer server) {
        // Duplicates are found by server, not by URL, so a different server given under a URL
        // already watched replaces that entry and its listeners.
        if (find(server) != null) {
            return false;
        }
        guarded.put(url, new Guarded(url, server));
        return true;
    }

    /**
     * Needs setRemoteObject first: a listener for a server that is not watched is dropped.
     */
    public synchronized void addRemoteObjectGuardListener(CcRmiServer server, CcRemoteObjectGuardListener listener) {
        Guarded g = find(server);
        if (g != null) {
            g.listeners.add(listener);
        }
    }

    public synchronized void clearRemoteObject(CcRmiServer server) {
        Guarded g = find(server);
        if (g != null) {
            guarded.remove(g.url);
        }
    }

    private Guarded find(CcRmiServer server) {
        for (Guarded g : guarded.values()) {
            if (g.server.equals(server)) {
                return g;
            }
        }
        return null;
    }

    @Override
    public void run() {
        while (!Thread.currentThread().isInterrupted()) {
            List<Guarded> all;
            synchronized (this) {
                // Copied so the checks, which may wait on the network, run without holding the
                // lock.
                all = new ArrayList<Guarded>(guarded.values());
            }
            for (Guarded g : all) {
                check(g);
            }
            try {
                Thread.sleep(intervalMillis);
            } catch (InterruptedException e) {
                // The exception clears the interrupt flag, so the loop condition would not see it;
                // returning ends the thread.
                return;
            }
        }
    }

    /**
     * For a server gone for three passes: the first pass fails stillAlive, notifies disconnected
     * and at once tries a lookup; the next passes only retry the lookup; the first lookup whose
     * stub answers notifies reconnected once.
     */
    private void check(Guarded g) {
        if (g.connected) {
            try {
                g.server.stillAlive();
                return;
            } catch (Exception e) {
                GenLog.dumpInfoMessage("CcRemoteObjectGuard: disconnected " + g.url);
                g.connected = false;
                for (CcRemoteObjectGuardListener l : listeners(g)) {
                    l.remoteObjectDisconnected();
                }
            }
        }
        try {
            // Reconnection needs both the lookup and a stillAlive on the new stub; the stub is
            // swapped under the lock because find reads it there.
            CcRmiServer server = (CcRmiServer) Naming.lookup(g.url);
            server.stillAlive();
            synchronized (this) {
                g.server = server;
            }
            g.connected = true;
            GenLog.dumpInfoMessage("CcRemoteObjectGuard: reconnected " + g.url);
            for (CcRemoteObjectGuardListener l : listeners(g)) {
                l.remoteObjectReconnected(server);
            }
        } catch (Exception e) {
            GenLog.dumpDebugMessage("CcRemoteObjectGuard: still not there " + g.url);
        }
    }

    private synchronized List<CcRemoteObjectGuardListener> listeners(Guarded g) {
        return new ArrayList<CcRemoteObjectGuardListener>(g.listeners);
    }
}
