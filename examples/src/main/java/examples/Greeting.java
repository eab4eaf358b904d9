package examples;

import de.elbevia.base.net.CcRmiServer;

/**
 * The remote interface of the RMI example.
 */
public interface Greeting extends CcRmiServer {

    String greet(String name) throws Exception;
}
