/*
 * Client side of the Greeting interface: getServerName gives the base class the name to look up,
 * and greet calls the remote stub, passing any failure through handleExceptionFromRmiCall before
 * rethrowing what it returns.
 */
package examples;

import de.elbevia.base.net.CcRmiServerConnection;

/**
 * The client side: a CcRmiServerConnection to the server of that name.
 */
public class GreetingConnection extends CcRmiServerConnection {

    private final String serverName;

    public GreetingConnection(String serverName) {
        this.serverName = serverName;
    }

    @Override
    protected String getServerName() {
        return serverName;
    }

    public String greet(String name) throws Exception {
        try {
            return ((Greeting) getServerInstanceRemote()).greet(name);
        } catch (Exception e) {
            throw handleExceptionFromRmiCall(e);
        }
    }
}
