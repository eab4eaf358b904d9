/*
 * JUnit tests of the network classes through the examples: framed socket requests with a maximum
 * length, a frame cut off by the peer, stopping a server that cannot bind, a TLS round trip, SFTP
 * upload by password and by key, and RMI calls across a server restart, to a missing name and
 * through a pool administrator. Several tests change JVM-wide state (system properties, user.home,
 * the static guard) and restore it in finally blocks.
 */
package examples;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elbevia.base.net.CcRemoteObjectGuard;
import de.elbevia.base.net.CcRmiServerConnection;
import de.elbevia.base.net.CcSftp;
import de.elbevia.base.net.CcSocketServer;
import de.elbevia.base.net.CcSocketServerClient;
import de.elbevia.stubs.RmiPoolAdministratorStub;

import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.rmi.Remote;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs of de.elbevia.base.net: framed sockets, TLS sockets, SFTP upload, RMI.
 */
class NetworkLibraryTest {

    @TempDir
    File dir;

    @Test
    void socketRoundTripAndRequestOverMaxLenRefused() throws Exception {
        int port = Examples.freePort();
        SocketExample.UpperCaseListener listener = new SocketExample.UpperCaseListener();
        listener.setMaxLen(16);
        CcSocketServer server = SocketExample.startServer(port, listener);
        try {
            CcSocketServerClient client = new CcSocketServerClient("127.0.0.1", port);
            // äpfel is 6 bytes in UTF-8, under the limit of 16; the 17-byte request is one over
            // and must make the call throw.
            assertEquals("ÄPFEL", new String(client.sendAndReceiveData("äpfel".getBytes("UTF-8")), "UTF-8"));
            assertThrows(Exception.class, () -> client.sendAndReceiveData(new byte[17]));
            // each request closes its connection
            int open = new File("/proc/self/fd").list().length;
            for (int i = 0; i < 30; i++) {
                client.sendAndReceiveData("a".getBytes("UTF-8"));
            }
            // Thirty requests adding fewer than 10 descriptors shows sockets are released;
            // /proc/self/fd exists only on Linux.
            assertTrue(new File("/proc/self/fd").list().length < open + 10);
        } finally {
            server.stop();
        }
    }

    @Test
    void peerClosingMidMessageEndsTheReadAndStopEndsAServerWaitingForItsPort() throws Exception {
        InetAddress localhost = InetAddress.getByName("127.0.0.1");
        try (ServerSocket taken = new ServerSocket(0, 1, localhost);
             Socket peer = new Socket(localhost, taken.getLocalPort());
             Socket accepted = taken.accept()) {
            DataOutputStream out = new DataOutputStream(peer.getOutputStream());
            // Announces 10 bytes but sends 3 and closes, so readData meets end of stream
            // mid-frame; the timeout turns a hanging read into a failure instead of a stuck test.
            out.writeInt(10);
            out.write(new byte[3]);
            peer.close();
            assertThrows(EOFException.class, () -> assertTimeoutPreemptively(Duration.ofSeconds(5),
                    () -> new SocketExample.UpperCaseListener().readData(accepted)));

            // the port is taken: the server retries to bind every 500 ms until it is stopped
            CcSocketServer server = new CcSocketServer("127.0.0.1", taken.getLocalPort());
            server.setListener(new SocketExample.UpperCaseListener());
            server.start();
            // Lets the server attempt a bind on the occupied port before stop is timed.
            Thread.sleep(300);
            // stop must return within 5 seconds although the server never bound.
            assertTimeoutPreemptively(Duration.ofSeconds(5), server::stop);
        }
    }

    @Test
    void tlsRoundTrip() throws Exception {
        SslSocketExample.initSsl(dir);
        // The prefix accepts any TLS version the session negotiates, such as TLSv1.2 or TLSv1.3.
        assertTrue(SslSocketExample.roundTrip("secret").startsWith("SECRET (TLS"));
    }

    @Test
    void sftpUploadsByPasswordAndByKey() throws Exception {
        String home = System.getProperty("user.home");
        // LocalSftpServer writes known_hosts under user.home, so it is redirected here and
        // restored in finally.
        System.setProperty("user.home", dir.getPath());
        File local = new File(dir, "list.txt");
        Files.write(local.toPath(), "content".getBytes());
        try (LocalSftpServer server = new LocalSftpServer(dir, "u", "pw", "pass")) {
            CcSftp byPassword = new CcSftp("localhost", server.port, "u", "pw");
            byPassword.connect();
            byPassword.uploadFile(local.getPath(), "/a.txt");
            byPassword.disconnect();
            // Here the fourth argument is the key's passphrase and the fifth the private key file.
            CcSftp byKey = new CcSftp("localhost", server.port, "u", "pass", server.privateKey.getPath());
            byKey.connect();
            byKey.uploadFile(local.getPath(), "/b.txt");
            byKey.disconnect();
            assertEquals("content", new String(Files.readAllBytes(new File(server.root, "a.txt").toPath())));
            assertEquals("content", new String(Files.readAllBytes(new File(server.root, "b.txt").toPath())));
            // A wrong password must make connect throw.
            assertThrows(Exception.class, () -> new CcSftp("localhost", server.port, "u", "wrong").connect());
        } finally {
            System.setProperty("user.home", home);
        }
    }

    @Test
    void rmiCallReconnectUnavailableAndPool() throws Exception {
        RmiExample.startRegistry();
        // The guard is started and registered before any connection is made, so the connection
        // below is watched from its first call.
        CcRemoteObjectGuard guard = new CcRemoteObjectGuard(100);
        guard.start();
        CcRmiServerConnection.setCcRemoteObjectGuard(guard);
        try {
            GreetingServer server = new GreetingServer("test-greeting");
            GreetingConnection connection = new GreetingConnection("test-greeting");
            String first = connection.greet("a");
            assertTrue(first.startsWith("Hello a from server instance"), first);

            // Keeps the stub in use; awaitReconnect then polls up to 100 times, 100 ms apart,
            // until the connection holds a different one.
            Remote old = connection.getServerInstanceForGuard();
            server = RmiExample.restart(server, "test-greeting");
            RmiExample.awaitReconnect(connection, old);
            assertNotEquals(old, connection.getServerInstanceForGuard());
            // GreetingServer numbers instances with a static counter, so the restarted server's
            // greeting differs from the first.
            assertNotEquals(first, connection.greet("a"));

            Exception gone = assertThrows(Exception.class, () -> new GreetingConnection("nobody").greet("a"));
            // Without a pool, an unbound name fails with a message starting with the name's RMI
            // URL.
            assertTrue(gone.getMessage().startsWith("Server not available: rmi://localhost:"), gone.getMessage());

            new RmiPoolAdministratorStub("test-pool");
            // With the pool administrator named, a bound name is still reached and an unknown name
            // still fails.
            System.setProperty("de.elbevia.net.rmi.pool", "test-pool");
            assertTrue(new GreetingConnection("test-greeting").greet("b").startsWith("Hello b"));
            assertThrows(Exception.class, () -> new GreetingConnection("nobody").greet("b"));
        } finally {
            // Clears the pool and the guard so later tests start without them.
            System.clearProperty("de.elbevia.net.rmi.pool");
            CcRmiServerConnection.setCcRemoteObjectGuard(null);
            guard.stop();
        }
    }
}
