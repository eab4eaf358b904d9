/*
 * Starts and stops an embedded Jetty server. startServer first hands the properties and directory
 * services to PicApportSession's static fields. It then builds one connector per configured bind
 * address, all on one port, registers the servlets on a root context with HTTP sessions, and
 * starts the server. createConnector chooses an SSL or a plain socket connector from the
 * properties, and terminateServer stops whatever server startServer created.
 */
package de.elbevia.picapport.server;

import de.elbevia.picapport.IPicApportDirectoryServices;
import de.elbevia.picapport.IPicApportServer;
import de.elbevia.picapport.PicApportProperties;
import de.elbevia.picapport.server.servlet.PicApportFolderServlet;
import de.elbevia.picapport.server.servlet.PicApportGlobalServlet;
import de.elbevia.picapport.server.servlet.PicApportJsonServlet;
import de.elbevia.picapport.server.servlet.PicApportLPServlet;
import de.elbevia.picapport.server.servlet.PicApportQTServlet;
import de.elbevia.picapport.server.servlet.PicApportResourceServlet;
import de.elbevia.picapport.server.servlet.PicApportRestoreFromTrayServlet;
import de.elbevia.picapport.server.servlet.PicApportServlet;
import de.elbevia.picapport.server.servlet.PicApportViewerServlet;

import java.util.ArrayList;
import java.util.List;

import net.brarara.util.GenLog;

import org.mortbay.jetty.Connector;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.bio.SocketConnector;
import org.mortbay.jetty.security.SslSocketConnector;
import org.mortbay.jetty.servlet.Context;
import org.mortbay.jetty.servlet.ServletHolder;

public class PicApportServer implements IPicApportServer {

	private Server server;
	
	/**
	 * 
	 * @see de.elbevia.picapport.IPicApportServer#startServer(de.elbevia.picapport.PicApportProperties, de.elbevia.picapport.IPicApportDirectoryServices)
	 */
	@Override
	public void startServer(PicApportProperties properties,
			IPicApportDirectoryServices directoryservices) throws Exception {

		// wire PicApportSession with directoryServices and properties
		PicApportSession.setDirectoryServices(directoryservices);
		// Both values are set before server.start, so servlets handling the first request already
		// find them through PicApportSession.
		PicApportSession.setProperties(properties);

		// Get config values
		final int port = properties.getServerPort();
		final boolean ssl = properties.getServerSSL();
		String[] binds = properties.getServerBinds();

		server = new Server();

		// create connectors
		List<Connector> cl = new ArrayList<Connector>();
		// All connectors share the same port and SSL setting and differ only in host, so two bind
		// entries give two connectors on the same port.
		if (binds != null) {
			for (String bind : binds) {
				cl.add(createConnector(port, bind, ssl, properties));
			}		
		}
		// no valid bind interface found?
		if (cl.size() == 0) {
			// Reached only when binds is null or empty: a single connector is created with no host
			// set.
			cl.add(createConnector(port, null, ssl, properties));
		}
		server.setConnectors(cl.toArray(new Connector[cl.size()]));


		// initialize servlets
		Context root = new Context(this.server, "/", Context.SESSIONS);
		// The resource servlet mapped to "/" below is the default servlet and receives every path
		// that no more specific mapping claims.
		root.setWelcomeFiles(new String[]{"index.html"});
		// static resources
		root.addServlet(new ServletHolder(new PicApportResourceServlet()), "/");
		// picapport servlet
		root.addServlet(new ServletHolder(new PicApportServlet()), "/picapport");
		// picapport viewer
		root.addServlet(new ServletHolder(new PicApportViewerServlet()), "/picapport_viewer");
		// lp interface
		root.addServlet(new ServletHolder(new PicApportLPServlet()), "/lp");
		// json interface
		root.addServlet(new ServletHolder(new PicApportJsonServlet()), "/picapport_json");
		// query interface
		root.addServlet(new ServletHolder(new PicApportQTServlet()), "/qt");
		// folder interface
		root.addServlet(new ServletHolder(new PicApportFolderServlet()), "/picapport_folder");
		// restore tray icon
		root.addServlet(new ServletHolder(new PicApportRestoreFromTrayServlet()), "/restorefromtray");
		// appcache, css and mobile init script
		root.addServlet(new ServletHolder(new PicApportGlobalServlet()), "/picapport.appcache");
		// Three separate PicApportGlobalServlet instances serve the appcache, CSS and mobile init
		// script paths; the last two paths come from constants of that servlet.
		root.addServlet(new ServletHolder(new PicApportGlobalServlet()), "/" + PicApportGlobalServlet.PA_CSS);
		root.addServlet(new ServletHolder(new PicApportGlobalServlet()), "/" + PicApportGlobalServlet.PA_JS_MOBILE_INIT);

		// Start the http server
		server.start();
	}
	
	/**
	 * 
	 * @see de.elbevia.picapport.IPicApportServer#terminateServer()
	 */
	@Override
	public void terminateServer() {
		// Failures while stopping are logged, not thrown, and the null check covers a call before
		// startServer has created the server.
		try {
			// stop jetty server
			if (server != null) {
				server.stop();
			}
		} catch (Exception e) {
			GenLog.dumpException(e);
		}

	}
	
	/**
	 * Creates a connector
	 * 
	 * @param port     The port
	 * @param bind     The bind interface
	 * @param ssl      true, if ssl should be enabled.
	 * @param properties The properties
	 * @return connector The connector
	 */
	private Connector createConnector(final int port, final String bind, final boolean ssl, PicApportProperties properties)
	{
		Connector connector;
		// In both branches the bind host is applied only when one is given; otherwise the
		// connector has no host set.
		if (ssl) {
		    // Create a connector using SSL
			SslSocketConnector sslConnector = new SslSocketConnector();
			sslConnector.setPort(port);
			if (bind != null) {
		       sslConnector.setHost(bind);
			}
			// Idle connections close after 30000 ms (30 seconds). Key and trust store locations
			// and passwords come from the properties, and the char arrays are turned into Strings
			// for the setters.
			sslConnector.setMaxIdleTime(30000);
			sslConnector.setKeystore(properties.getServerSSLKeystore());
			sslConnector.setPassword(new String(properties.getServerSSLPassword()));
			sslConnector.setKeyPassword(new String(properties.getServerSSLKeyPassword()));
			sslConnector.setTruststore(properties.getServerSSLTruststore());
			sslConnector.setTrustPassword(new String(properties.getServerSSLTrustPassword()));
			// The SSL connector gets a 16192-byte header buffer; the plain connector keeps its
			// default.
			sslConnector.setHeaderBufferSize(16192);
 	        connector = sslConnector;
		}
		else {
			// Create a connector using no SSL
			SocketConnector socketConnector = new SocketConnector();
			if (bind != null) {
				socketConnector.setHost(bind);
			}
			socketConnector.setPort(port);
			connector = socketConnector;
		}
		return connector;		
	}


}
