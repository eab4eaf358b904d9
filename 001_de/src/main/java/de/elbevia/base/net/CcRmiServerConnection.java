package de.elbevia.base.net;

import java.awt.EventQueue;
import java.rmi.Naming;
import java.rmi.Remote;
import java.rmi.RemoteException;

import net.brarara.util.ActivityDisplay;
import net.brarara.util.GenLog;
import net.brarara.util.GenMsg;
import net.brarara.util.GuiUtil;
import net.brarara.util.RmiUtil;

/**
 * Repräsentiert eine Verbindung zu einem RMI-Server und pflegt die RMI-Instanz unter Berücksichtigung von Reconnects.
 * <br>Ist ein CcRemoteObjectGuard gesetzt, wird die Verbindung als RemoteGuardListener registriert.
 *
 */
public abstract class CcRmiServerConnection implements CcRemoteObjectGuardListener {

	/** Überwacht die Remote-Objekte und informiert die Listener über Disconnect/Reconnect */
	protected static CcRemoteObjectGuard ccRemoteObjectGuard = null;

	/** Gehaltene Instanz der ServerInstanz ! */
	protected Remote serverInstance = null;

	private ActivityDisplay activityDisplay = null;

	/** Liefert den Namen des RMI-Servers */
	protected abstract String getServerName();

	/** Lösche Referenz auf die Serverinstanz und deregistriere mit CcRemoteObjectGuard */
	private final synchronized void clearServerInstance() {
		// Logged only from trace level 3, as in the other setters.
		if(GenLog.isTracelevel(3))GenLog.dumpInfoMessage("clearServerInstance()");
		try {
			// Only CcRmiServer instances are ever registered with the guard, so only those need
			// deregistering; any other Remote is simply dropped.
			if(ccRemoteObjectGuard!=null && this.serverInstance instanceof CcRmiServer) {
				ccRemoteObjectGuard.clearRemoteObject((CcRmiServer)this.serverInstance);
			}
		} catch (Exception e) {
			GenLog.dumpException(e);
		}
		// Cleared even if deregistration threw, so the next getServerInstanceRemote() always does
		// a fresh lookup.
		this.serverInstance = null;
	}

	/**
	 * Ermittle die RMI-Url für den Server: str->getServerName()
	 * <br>Gibt es einen RMI-Pool, wird die Url bei der Administrator-Instanz geholt !
	 *
	 */
	protected String getRmiServerUrl() throws Exception {
		String url;
		// With an RMI pool the URL is obtained from the administrator connection instead of being
		// built locally from the server name.
		if(net.brarara.util.RmiUtil.hasRmiPool()) {
			url = CcRmiServerAdministratorConnection.getRmiServerUrl(getServerName());
		}else {
			url = net.brarara.util.RmiUtil.getRmiUrl(getServerName());
		}
		return url;
	} // getRmiServerUrl()->String

	/**
	 * Liefere die Instanz des RMI-Servers und pflege lokale Referenz auf die Instanz.
	 * <br>Kann keine gültige Verbindung aufgebaut werden, wird eine Exception SERVER_NOT_AVAILABLE_1 geworfen.
	 *
	 */
	 protected synchronized Remote getServerInstanceRemote() throws Exception {
		String url;
		// A cached instance is returned without any check; a lookup only happens on the first call
		// or after the reference was cleared by a RemoteException or a guard disconnect.
		if(this.serverInstance==null) {

			try {
				url = getRmiServerUrl();
				GenLog.dumpInfoMessage("Try to connect to "+url);
				this.serverInstance = Naming.lookup(url);
				//
				// konnte die Connection aufgebaut werden ?
				//
				if(this.serverInstance instanceof CcRmiServer) {
					try {
						GenLog.dumpInfoMessage("server instance is CcRmi"
								+ "" + "Server");
						((CcRmiServer)this.serverInstance).stillAlive();
					} catch (RemoteException e) {
						// A stub that fails stillAlive() is discarded, so the caller gets
						// SERVER_NOT_AVAILABLE_1 below instead of a dead reference.
						this.serverInstance = null;
						GenLog.dumpExceptionError("server instance not valid!",e);
						GenLog.dumpException(e);
						try {
							GenLog.dumpFormattedMessage("Naming.unbind was NOT called !");
						} catch (Exception e2) {
							GenLog.dumpExceptionError("Naming.unbind",e2);
						}
					}
				}
				if(this.serverInstance != null) {
					GenLog.dumpInfoMessage("connection established with "+url);
				}
				// Guard registration problems must not cost the connection: a working instance is
				// still returned.
				try {
					//
					// Fehler beim Registrieren am Guard nur loggen
					//
					if (ccRemoteObjectGuard != null && this.serverInstance != null && this.serverInstance instanceof CcRmiServer) {
						CcRmiServer ccRmiServer = (CcRmiServer)this.serverInstance;
						// Listener nur registrieren, wenn setRemoteObject true liefert
						if( ccRemoteObjectGuard.setRemoteObject(url,ccRmiServer) ) {
							ccRemoteObjectGuard.addRemoteObjectGuardListener(ccRmiServer,this);
						}
					}
				} catch (Exception e2) {
					GenLog.dumpException(e2);
				}
			} catch (Exception e) {
				//
				// Connection fehlgeschlagen ...
				//
				if(GenLog.isTracelevel(4))GenLog.dumpException(e);
				// Every lookup failure, including URL resolution, ends here; the cause is logged
				// only at trace level 4, and callers see only the exception thrown below.
				this.serverInstance = null;
			}
			//
			// keine gültige Instanz ...
			//
			if(this.serverInstance==null) {
				throw GenMsg.getDefaultInstance().createException(2,"SERVER_NOT_AVAILABLE_1",RmiUtil.getRmiUrl(getServerName()));
			}
		} // this.serverInstance==null
		return this.serverInstance;
	} // getServerInstanceRemote()->Remote

	/**
	 * Setzt den für alle Verbindungen gemeinsamen CcRemoteObjectGuard
	 *
	 */
	public static final void setCcRemoteObjectGuard(CcRemoteObjectGuard guard) {
		if(GenLog.isTracelevel(3))GenLog.dumpInfoMessage("CcRmiServerConnection.setCcRemoteObjectGuard: "+guard);
		// One guard shared by all connections; only connections that look up their instance after
		// this call register with it.
		ccRemoteObjectGuard = guard;
	}

	public void setServerInstance(Remote remote) {
		if(GenLog.isTracelevel(3))GenLog.dumpInfoMessage("CcRmiServerConnection.setServerInstance: "+remote);
		this.serverInstance = remote;
	}

	/**
	 * Liefere die interne Serverinstanz - evtl null
	 */
	public Remote getServerInstanceForGuard() {
		return this.serverInstance;
	}

	/**
	 * Verwirft die Serverinstanz nur bei RemoteException und liefert die Exception zurück
	 */
	protected final Exception handleExceptionFromRmiCall(Exception ex) {
		// Application exceptions keep the instance; only a RemoteException forces a new lookup on
		// the next call.
		if(ex instanceof RemoteException) {
			clearServerInstance();
		}
		return ex;
	}

	/**
	 * Verbindung zum Remote-Objekt verloren: Referenz verwerfen
	 * CcRemoteObjectGuardListener
	 */
	@Override
	public void remoteObjectDisconnected() {
		this.serverInstance = null;
	}

	/**
	 * übernimm die Instanz und alles wird wieder gut
	 * CcRemoteObjectGuardListener
	 */
	@Override
	public void remoteObjectReconnected(Remote remoteInstance) {
		// The guard hands over the new stub, so the next call uses it without a lookup.
		this.serverInstance = remoteInstance;
	}

	public void setActivityDisplay(ActivityDisplay activityDisplay) {
		this.activityDisplay = activityDisplay;
	} // setActivityDisplay(ActivityDisplay)

	/** Message activity started */
	protected void showHourGlass() {
		if (this.activityDisplay != null) {
			// Synchronized on the display, so started/done calls from several threads sharing one
			// display do not interleave.
			synchronized (this.activityDisplay) {
				this.activityDisplay.setActivityStarted();
			}
		}
		if (GuiUtil.genImageIsEnabled()) {
			// The hourglass is only switched from the event dispatch thread; calls from other
			// threads just notify the ActivityDisplay.
			if (java.awt.EventQueue.isDispatchThread()) {
				GuiUtil.showHourGlass();
			}
		}
	} // showHourGlass()

	/** Message activity done */
	protected void hideHourGlass() {
		if (this.activityDisplay != null) {
			synchronized (this.activityDisplay) {
				this.activityDisplay.setActivityDone();
			}
		}
		if (GuiUtil.genImageIsEnabled()) {
			if (java.awt.EventQueue.isDispatchThread()) {
				GuiUtil.hideHourGlass();
			}
		}
	} // hideHourGlass()

} // CcRmiServerConnection
