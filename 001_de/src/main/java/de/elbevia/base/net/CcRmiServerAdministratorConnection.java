package de.elbevia.base.net;

import net.brarara.util.RmiUtil;

/**
 * Connection to the pool administrator (system property de.elbevia.net.rmi.pool names it), which
 * gives the URL of each pooled server.
 */
public class CcRmiServerAdministratorConnection extends CcRmiServerConnection {

    private static CcRmiServerAdministratorConnection instance;

    public static synchronized String getRmiServerUrl(String serverName) throws Exception {
        if (instance == null) {
            instance = new CcRmiServerAdministratorConnection();
        }
        try {
            return ((CcRmiServerAdministrator) instance.getServerInstanceRemote()).getRmiServerUrl(serverName);
        } catch (Exception e) {
            throw instance.handleExceptionFromRmiCall(e);
        }
    }

    @Override
    protected String getServerName() {
        return RmiUtil.getRmiPoolName();
    }

    /**
     * The administrator itself is found in the registry, not through the pool.
     */
    @Override
    protected String getRmiServerUrl() {
        return RmiUtil.getRmiUrl(getServerName());
    }
}
