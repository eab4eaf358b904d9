package examples;

import de.elbevia.base.net.CcCertificates;
import de.elbevia.base.net.CcServerSocket;
import de.elbevia.base.net.CcSocket;
import de.elbevia.picapport.security.utils.CertificateUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import javax.net.ssl.SSLSocket;

/**
 * TLS between CcServerSocket and CcSocket: a keystore made by CertificateUtils, whose password is
 * its short name, serves as key store of the server and trust store of the client.
 */
public class SslSocketExample {

    /**
     * Makes the keystore and sets it up for CcServerSocket and CcSocket.
     */
    public static void initSsl(File dir) throws Exception {
        File ks = new File(dir, "example.ks");
        CertificateUtils.createSSLServerKeyStore(ks, CcCertificates.get(ks.getPath()).toCharArray(), "example", "CN=localhost", 30);
        System.setProperty("de.elbevia.net.ssl.keyStore", ks.getPath());
        System.setProperty("de.elbevia.net.ssl.trustStore", ks.getPath());
        CcServerSocket.init();
        CcSocket.init();
    }

    /**
     * Sends a line over TLS to a server that answers it in upper case.
     *
     * @return the answer and the protocol
     */
    public static String roundTrip(String line) throws Exception {
        try (ServerSocket server = CcServerSocket.createCcServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            Thread t = new Thread(() -> {
                try (Socket s = server.accept()) {
                    String request = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8")).readLine();
                    PrintWriter out = new PrintWriter(s.getOutputStream(), true);
                    out.println(request.toUpperCase());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            t.start();
            try (Socket client = CcSocket.createCcSocket("localhost", server.getLocalPort())) {
                new PrintWriter(client.getOutputStream(), true).println(line);
                String answer = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8")).readLine();
                return answer + " (" + ((SSLSocket) client).getSession().getProtocol() + ")";
            }
        }
    }

    public static void main(String[] args) throws Exception {
        initSsl(Files.createTempDirectory("ssl-example").toFile());
        System.out.println("Answer: " + roundTrip("hello tls"));
    }
}
