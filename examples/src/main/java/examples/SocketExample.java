package examples;

import de.elbevia.base.net.CcSimpleSocketServerListener;
import de.elbevia.base.net.CcSocketServer;
import de.elbevia.base.net.CcSocketServerClient;

import java.net.Socket;

/**
 * Framed request and response: a CcSocketServer whose listener answers each request in upper
 * case, and a CcSocketServerClient that sends a text and prints the answer.
 */
public class SocketExample {

    /**
     * Answers a request with its text in upper case.
     */
    public static class UpperCaseListener extends CcSimpleSocketServerListener {
        @Override
        public byte[] computeData(byte[] request, CcSocketServer server, Socket socket) throws Exception {
            return new String(request, server.getEncoding()).toUpperCase().getBytes(server.getEncoding());
        }
    }

    public static CcSocketServer startServer(int port, CcSimpleSocketServerListener listener) throws Exception {
        CcSocketServer server = new CcSocketServer("127.0.0.1", port);
        server.setListener(listener);
        server.start();
        while (server.getBoundIpAdr() == null) {
            Thread.sleep(50);
        }
        return server;
    }

    public static void main(String[] args) throws Exception {
        int port = Examples.freePort();
        CcSocketServer server = startServer(port, new UpperCaseListener());
        CcSocketServerClient client = new CcSocketServerClient("127.0.0.1", port);
        byte[] answer = client.sendAndReceiveData("hello socket server".getBytes(client.getEncoding()));
        System.out.println("Answer: " + new String(answer, client.getEncoding()));
        server.stop();
    }
}
