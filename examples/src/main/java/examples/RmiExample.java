package examples;

import de.elbevia.base.net.CcRemoteObjectGuard;
import de.elbevia.base.net.CcRmiServerConnection;
import de.elbevia.stubs.RmiPoolAdministratorStub;

import java.rmi.Naming;
import java.rmi.Remote;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.UnicastRemoteObject;

import net.brarara.util.RmiUtil;

/**
 * A registry, a CcRmiServerImpl bound by name and a CcRmiServerConnection that calls it; the
 * connection survives the server's restart through the guard, gets SERVER_NOT_AVAILABLE when the
 * server is gone, and finds a server through the pool administrator (a stand-in).
 */
public class RmiExample {

    /**
     * Starts a registry on a free port, where RmiUtil looks.
     */
    public static void startRegistry() throws Exception {
        int port = Examples.freePort();
        LocateRegistry.createRegistry(port);
        System.setProperty("de.elbevia.net.rmi.port", Integer.toString(port));
    }

    /**
     * Stops the server and binds a new one under the same name.
     */
    public static GreetingServer restart(GreetingServer server, String name) throws Exception {
        UnicastRemoteObject.unexportObject(server, true);
        return new GreetingServer(name);
    }

    /**
     * Waits until the guard has handed the connection a new stub.
     */
    public static void awaitReconnect(CcRmiServerConnection connection, Remote old) throws Exception {
        for (int i = 0; i < 100 && (connection.getServerInstanceForGuard() == null || connection.getServerInstanceForGuard().equals(old)); i++) {
            Thread.sleep(100);
        }
    }

    public static void main(String[] args) throws Exception {
        startRegistry();
        CcRemoteObjectGuard guard = new CcRemoteObjectGuard(200);
        guard.start();
        CcRmiServerConnection.setCcRemoteObjectGuard(guard);

        GreetingServer server = new GreetingServer("greeting");
        GreetingConnection connection = new GreetingConnection("greeting");
        System.out.println(connection.greet("RMI"));

        Remote old = connection.getServerInstanceForGuard();
        server = restart(server, "greeting");
        awaitReconnect(connection, old);
        System.out.println("After restart: " + connection.greet("RMI"));

        UnicastRemoteObject.unexportObject(server, true);
        Naming.unbind(RmiUtil.getRmiUrl("greeting"));
        try {
            new GreetingConnection("greeting").greet("RMI");
        } catch (Exception e) {
            System.out.println("Gone: " + e.getMessage());
        }

        new GreetingServer("pooled");
        new RmiPoolAdministratorStub("pool");
        System.setProperty("de.elbevia.net.rmi.pool", "pool");
        System.out.println("Through the pool: " + new GreetingConnection("pooled").greet("pool"));
        System.exit(0);
    }
}
