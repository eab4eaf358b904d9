package de.elbevia.base.net;

/**
 * The administrator of a pool of RMI servers: it knows where each server runs.
 */
public interface CcRmiServerAdministrator extends CcRmiServer {

    /**
     * @return the RMI URL of the server with that name
     */
    String getRmiServerUrl(String serverName) throws Exception;
}
