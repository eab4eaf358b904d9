package examples;

import de.elbevia.base.net.CcRmiServerImpl;

/**
 * A CcRmiServerImpl bound by name; each instance counts itself, so a restart shows.
 */
public class GreetingServer extends CcRmiServerImpl implements Greeting {

    private static final long serialVersionUID = 1L;
    private static int instances = 0;
    private final int instance;

    public GreetingServer(String name) throws Exception {
        super(name);
        instance = ++instances;
    }

    @Override
    public String greet(String name) {
        return "Hello " + name + " from server instance " + instance;
    }
}
