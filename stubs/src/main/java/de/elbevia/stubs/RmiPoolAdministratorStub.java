package de.elbevia.stubs;

import de.elbevia.base.net.CcRmiServerAdministrator;
import de.elbevia.base.net.CcRmiServerImpl;

import java.rmi.Naming;

import net.brarara.util.RmiUtil;

/**
 * Stand-in for the administrator of a pool of RMI servers (a server that commands other
 * machines). This one knows only the servers bound in the local registry: it answers the URL of
 * the one bound under the name asked for.
 */
public class RmiPoolAdministratorStub extends CcRmiServerImpl implements CcRmiServerAdministrator {

    private static final long serialVersionUID = 1L;

    /**
     * Binds the stand-in under the name.
     */
    public RmiPoolAdministratorStub(String name) throws Exception {
        super(name);
    }

    @Override
    public String getRmiServerUrl(String serverName) throws Exception {
        for (String bound : Naming.list(RmiUtil.getRmiUrl(""))) {
            if (bound.endsWith("/" + serverName)) {
                return RmiUtil.getRmiUrl(serverName);
            }
        }
        throw new Exception("No server " + serverName + " in the pool");
    }
}
