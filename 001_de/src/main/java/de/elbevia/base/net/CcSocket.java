package de.elbevia.base.net;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Properties;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import net.brarara.util.GenLog;

/**
 * <h1>Werkzeugkasten für alles rund um Ssl</h1>
 * <p>Beim Start überprüfe, ob Ssl-Kram gewünscht ist.
 * <p>Dann erzeuge eine Socket für die Kommunikation.
 * <br>Dazu CcSocket.createCcSocket(String,int) für das normale Ding.
 * <p>Dann erzeuge eine Socket für die Kommunikation.
 * <br>Dazu CcSocket.createCcSocket(InetAddress,int,InetAddress,int,int) für einen gebundenen Connect + TimeOut
 *
 */
public class CcSocket {

	private static boolean doSSL = false;
	private static String ccTrustStore = null;
	private static SSLSocketFactory factory = null;

	// ===================================

	public static synchronized void init() {
		// wenn de.elbevia.net.ssl.trustStore gesetzt -> mach SSL-Kram
		// wenn javax.net.ssl.trustStorePassword gesetzt -> benutze es <br>ansonsten hole das Passwort anhand des TrustStore-Namens

		ccTrustStore = System.getProperty("de.elbevia.net.ssl.trustStore");
		// SSL is switched on only by this property; init() must run before the first
		// createCcSocket(), otherwise plain sockets are created.
		if (ccTrustStore != null) {
			doSSL = true;

			Properties systemProps = System.getProperties();

			// wenn nicht als SystemProperty gesetzt -> ccTrustStore verwenden
			String trustStore = systemProps.getProperty("javax.net.ssl.trustStore");
			// An explicitly set javax.net.ssl.trustStore wins; ccTrustStore only fills the gap.
			// These properties must be set before the default factory is first created below.
			if (trustStore==null) {
				// Client auf SSLClientSocket umbiegen
				systemProps.setProperty("javax.net.ssl.trustStore",ccTrustStore);
			}

			String password = systemProps.getProperty("javax.net.ssl.trustStorePassword");
			// The password is looked up by truststore name only when none was given as a system
			// property.
			if (password==null) {

				// Passwort nachschauen ...
				String kurzname = CcCertificates.get(ccTrustStore);
				// Property setzen
				systemProps.setProperty("javax.net.ssl.trustStorePassword",kurzname);

			}
		}
	} // init()

	/**
	 * Liefert die Standard-SSLSocketFactory
	 */
	private static synchronized SSLSocketFactory getSSLSocketFactory() throws Exception {
		// Created once and cached; later changes to the truststore properties have no effect on
		// it.
		if (factory==null) {
			factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
		}
		return factory;
	}

	/**
	 * Erzeuge Socket zum Aufbau der Verbindung
	 */
	public static Socket createCcSocket(String address,int port) throws Exception {
		// doSSL is static and set only by init(), so every overload picks the same mode.
		if (doSSL) {
			if(GenLog.isTracelevel(4))GenLog.dumpDebugMessage("CcSocket.createCcSocket: adr="+address+" port="+port);
			SSLSocketFactory factory = getSSLSocketFactory();
			return factory.createSocket(address,port);
		} else {
			return new Socket(address,port);
		}
	}

	/**
	 * Erzeuge Socket zum Aufbau der Verbindung
	 */
	public static Socket createCcSocket(InetAddress adr,int port) throws Exception {
		if (doSSL) {
			if(GenLog.isTracelevel(4))GenLog.dumpDebugMessage("CcSocket.createCcSocket: adr="+adr+" port="+port);
			SSLSocketFactory factory = getSSLSocketFactory();
			return factory.createSocket(adr,port);
		} else {
			return new Socket(adr,port);
		}
	}

	/**
	 * Erzeuge Socket zum Aufbau der Verbindung
	 */
	public static Socket createCcSocket(String host,int port,InetAddress localhost,int localport) throws Exception {
		if (doSSL) {
			if(GenLog.isTracelevel(4))GenLog.dumpDebugMessage("CcSocket.createCcSocket: adr="+host+" port="+port+"  localAdr="+localhost+"  localPort="+localport);
			SSLSocketFactory factory = getSSLSocketFactory();
			return factory.createSocket(host,port,localhost,localport);
		} else {
			return new Socket(host,port,localhost,localport);
		}
	}

	/**
	 * Erzeuge Socket zum Aufbau der Verbindung
	 */
	public static Socket createCcSocket(InetAddress adr,int port,InetAddress localhost,int localport) throws Exception {
		// -1 means no connect or read timeout.
		return createCcSocket(adr,port,localhost, localport, -1);
	}

	/**
	 * Erzeuge Socket zum Aufbau der Verbindung.
	 * <br>Wenn timeout -1 ist, wird keins auf den AufbauSocket gesetzt
	 *
	 */
	public static Socket createCcSocket(InetAddress adr,int port,InetAddress localhost,int localport,int timeout) throws Exception {
		if (doSSL) {
			if(GenLog.isTracelevel(4))GenLog.dumpDebugMessage("CcSocket.createCcSocket: adr="+adr+" port="+port+"  localAdr="+localhost+"  localPort="+localport+" timeout="+timeout);
			SSLSocketFactory factory = getSSLSocketFactory();
			SSLSocket ss = null;
			// With a timeout, a plain socket is bound and connected first so the connect timeout
			// applies, then wrapped in SSL; autoClose=true closes the plain socket together with
			// the SSL socket.
			if(timeout!=-1) {
				Socket sock = new Socket();
				// A null local address binds to the wildcard address, and local port 0 lets the
				// system pick a free port.
				sock.bind(new InetSocketAddress(localhost,localport));
				sock.connect(new InetSocketAddress(adr,port),timeout);
				// The same value also becomes the read timeout: a read blocking longer throws
				// SocketTimeoutException.
				sock.setSoTimeout(timeout);
				if(GenLog.isTracelevel(4))GenLog.dumpDebugMessage("CcSocket.createCcSocket: timeout="+timeout+"  socket="+sock);
				ss = (SSLSocket)factory.createSocket(sock,adr.getHostAddress(),port,true);
			}else {
				// Without a timeout the factory connects directly, with no connect or read timeout
				// set.
				ss = (SSLSocket)factory.createSocket(adr,port,localhost,localport);
			}
			if(GenLog.isTracelevel(4))GenLog.dumpDebugMessage("CcSocket.createCcSocket-1: sslSocket="+ss);
			return ss;
		} else {
			// Same bind/connect/read-timeout sequence as the SSL branch, returning the plain
			// socket.
			if(timeout!=-1) {
				Socket sock = new Socket();
				sock.bind(new InetSocketAddress(localhost,localport));
				sock.connect(new InetSocketAddress(adr,port),timeout);
				sock.setSoTimeout(timeout);
				if(GenLog.isTracelevel(4))GenLog.dumpDebugMessage("CcSocket.createCcSocket-2: timeout="+timeout+"  socket="+sock);
				return sock;
			}
			return new Socket(adr,port,localhost,localport);
		}
	} // createCcSocket(InetAddress,int,InetAddress,int,int)->Socket

	// ===================================

	private static void dumpSslInfos(SSLSocket ss) {
		if(GenLog.isTracelevel(4)) {
			String[] supportedCipherSuites = ss.getSupportedCipherSuites();
			if(supportedCipherSuites != null) {
				for (int i = 0; i < supportedCipherSuites.length; i++) {
					GenLog.dumpMessage("SupportedCipherSuite-"+(i+1)+": "+supportedCipherSuites[i]);
				}
			}
			String[] supportedProtocols = ss.getSupportedProtocols();
			if(supportedProtocols != null) {
				for (int i = 0; i < supportedProtocols.length; i++) {
					GenLog.dumpMessage("SupportedProtocol-"+(i+1)+": "+supportedProtocols[i]);
				}
			}
		}
	}
}
