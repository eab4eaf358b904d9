package de.elbevia.base.net;

import java.rmi.Naming;
import java.rmi.RemoteException;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;

import net.brarara.util.GenLog;
import net.brarara.util.GenMsg;
import net.brarara.util.RmiUtil;

/**
 * Basisklasse für RmiServer
 * <br>Baut auf CcRmiServer auf
 *
 */
public abstract class CcRmiServerImpl extends UnicastRemoteObject implements CcRmiServer {

	public CcRmiServerImpl() throws Exception {
		// The export port comes from CcRmiUtils; every constructor registers the instance there
		// only after the export in super() succeeded.
		super( CcRmiUtils.getNextPortNumberForRmiServer() );
		CcRmiUtils.addRmiServerImpl(this);
	}

	protected CcRmiServerImpl(int port) throws RemoteException {
		super(port);
		CcRmiUtils.addRmiServerImpl(this);
	}

	/**
	 * Erzeuge Instanz und registriere sie als RMI-Server mit dem RMI-Namen name
	 *
	 */
	public CcRmiServerImpl(String name) throws Exception {
		super( CcRmiUtils.getNextPortNumberForRmiServer() );
		CcRmiUtils.addRmiServerImpl(this);
		init(name);
	}

	/**
	 * Erzeuge Instanz und registriere sie als RMI-Server mit dem RMI-Namen name
	 *
	 */
	public CcRmiServerImpl(String name,RMIClientSocketFactory csf,RMIServerSocketFactory ssf) throws Exception {
		super( CcRmiUtils.getNextPortNumberForRmiServer() ,csf,ssf);
		CcRmiUtils.addRmiServerImpl(this);
		init(name);
	}

	/**
	 * Registriert die Instanz unter der RMI-Url zu name, bei Fehler direkt unter name
	 */
	protected void init(String name) throws Exception {
		// First tries the full RMI URL for name; if that fails for any reason, rebinds under the
		// plain name. Only a failure of this second attempt is shown as RMI_REGISTRY_NOT_STARTED_0
		// and rethrown.
		boolean ok = false;
		try {
			try {
				GenLog.dumpDebugMessage("GenRmiServerImpl: ermittle RMI-Url ...");
				String url = net.brarara.util.RmiUtil.getRmiUrl(name);
				GenLog.dumpDebugMessage("GenRmiServerImpl: RMI-Url ermittelt Url="+url);
				Naming.rebind(url,this);
				GenLog.dumpDebugMessage("GenRmiServerImpl: rebind ok.");
				ok = true;
			} catch (Exception e) {
				GenLog.dumpException(e);
			}
			if(!ok) {
				GenLog.dumpDebugMessage("GenRmiServerImpl: rebind mit Url="+name);
				Naming.rebind(name,this);
				GenLog.dumpDebugMessage("GenRmiServerImpl: rebind ok.");
			}

		} catch (Exception e) {
			GenLog.dumpException(e);
			try {
				// Errors while showing the message are swallowed, so the registration exception
				// reaches the caller.
				GenMsg.getDefaultInstance().show(2, "RMI_REGISTRY_NOT_STARTED_0");
			}catch(Exception ex) {
			}
			throw e;
		}
	}

	public void finalize() {
		GenLog.dumpDebugMessage("GenRmiServerImpl finalized");
	}

	public void shutdown(final int localExitCode) throws Exception {
		GenLog.dumpInfoMessage("shutdown has been invoked");
		// shutdown() returns at once and the exit runs on its own thread, so the remote call
		// itself can complete instead of the JVM exiting inside it.
		Thread shutdownThread = new Thread("ThreadCcRmiServerImpl.shutdown") {
			@Override
			public void run() {
				System.exit(localExitCode);
			}
		};
		shutdownThread.start();
	} // shutdown(int)

	public void stillAlive() throws Exception {
		// leer: ein erfolgreicher Remote-Aufruf zeigt, dass der Server erreichbar ist
	}

} // CcRmiServerImpl
