package de.elbevia.base.net;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Properties;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

import net.brarara.util.GenLog;

/**
 * <h1>Werkzeugkasten für alles rund um Ssl</h1>
 * <p>Beim Start überprüfe, ob Ssl-Kram gewünscht ist.
 * <p>Dann erzeuge eine ServerSocket für den Kommunikationskanal<br>
 * Dazu CcServerSocket.createCcServerSocket(int port); für das normale Ding.
 *
 */
public class CcServerSocket {

	private static boolean doSSL = false;
	private static String ccKeyStore = null;
	private static SSLServerSocketFactory ssf = null;

	// ===================================

	public static synchronized void init() {
		// wenn de.elbevia.net.ssl.keyStore gesetzt -> mach SSL-Kram
		// wenn javax.net.ssl.keyStorePassword gesetzt -> benutze es <br>ansonsten hole das Passwort anhand des KeyStore-Namens
		ccKeyStore = System.getProperty("de.elbevia.net.ssl.keyStore");
		
		// SSL is switched on only by this property; init() must run before the first
		// createCcServerSocket(), otherwise plain ServerSockets are created.
		if(ccKeyStore!=null) {
			
			doSSL = true;

			Properties systemProps = System.getProperties();

			// wenn nicht als SystemProperty gesetzt -> ccKeyStore verwenden
			String trustStore = systemProps.getProperty("javax.net.ssl.keyStore");
			// An explicitly set javax.net.ssl.keyStore wins; ccKeyStore only fills the gap. JSSE
			// reads these properties when the default factory is first created, so they must be
			// set before getSSLServerSocketFactory().
			if (trustStore==null) {
				// KeyStore für die SSLServerSocketFactory setzen
				systemProps.setProperty("javax.net.ssl.keyStore",ccKeyStore);
			}

			String password = systemProps.getProperty("javax.net.ssl.keyStorePassword");
			// The password is looked up by keystore name only when none was given as a system
			// property.
			if (password==null) {

				// Passwort nachschauen ...
				String kurzname = CcCertificates.get(ccKeyStore);
				// Property setzen
				systemProps.setProperty("javax.net.ssl.keyStorePassword",kurzname);

			}

		}

	} // init()

	/**
	 * Liefert die Standard-SSLServerSocketFactory
	 */
	private static synchronized SSLServerSocketFactory getSSLServerSocketFactory() throws Exception {
		// Created once and cached; later changes to the keystore properties have no effect on it.
		if(ssf==null) {
			ssf = (SSLServerSocketFactory) SSLServerSocketFactory.getDefault();
		}
		return ssf;
	}

	/**
	 * Erzeuge ServerSocket für Server
	 */
	public static ServerSocket createCcServerSocket(int port) throws Exception {
		// 50 is also the default backlog of java.net.ServerSocket.
		return createCcServerSocket(port,50,null);
	}

	/**
	 * Erzeuge ServerSocket für Server
	 */
	public static ServerSocket createCcServerSocket(int port,int backlog) throws Exception {
		return createCcServerSocket(port,backlog,null);
	}

	/**
	 * Erzeuge ServerSocket für Server
	 */
	public static ServerSocket createCcServerSocket(int port,int backlog,InetAddress bindAddress) throws Exception {
		// doSSL is static and set only by init(), so all sockets created afterwards use the same
		// mode.
		if(doSSL) {
			SSLServerSocketFactory ssf = getSSLServerSocketFactory();
			SSLServerSocket ss = (SSLServerSocket)ssf.createServerSocket(port,backlog,bindAddress);
			dumpSslInfos(ss);
			return ss;
		} else {
			return new ServerSocket(port,backlog,bindAddress);
		}
	} // createCcServerSocket(int,int,InetAddress)->ServerSocket

	// ===================================

	private static void dumpSslInfos(javax.net.ssl.SSLServerSocket ss) {
		// The supported suite and protocol lists are only fetched at trace level 4.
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
	} // dumpSslInfos(SSLServerSocket)

}
