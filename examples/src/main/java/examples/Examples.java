package examples;

import java.net.ServerSocket;
import java.net.Socket;

/**
 * Helpers of the examples.
 */
public final class Examples {

    private Examples() {
    }

    public static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * Waits until a server accepts connections on the local port.
     */
    public static void awaitPort(int port) throws Exception {
        for (int i = 0; ; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception e) {
                if (i > 100) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }
}
