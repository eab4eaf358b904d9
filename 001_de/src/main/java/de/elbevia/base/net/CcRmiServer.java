package de.elbevia.base.net;

import java.rmi.Remote;

/**
 * A RMI server of the application.
 */
public interface CcRmiServer extends Remote {

    /**
     * Does nothing: a call that returns shows that the server is there.
     */
    void stillAlive() throws Exception;

    /**
     * Ends the server's process with the exit code.
     */
    void shutdown(int localExitCode) throws Exception;
}
