package de.elbevia.base.net;

import java.rmi.Remote;

/**
 * Told by CcRemoteObjectGuard when a remote object is lost and when it is there again.
 */
public interface CcRemoteObjectGuardListener {

    void remoteObjectDisconnected();

    void remoteObjectReconnected(Remote newInstance);
}
