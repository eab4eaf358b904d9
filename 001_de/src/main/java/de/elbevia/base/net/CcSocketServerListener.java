package de.elbevia.base.net;

import java.net.Socket;

/**
 * What CcSocketServer does with a connection: read the request, compute the answer, write it.
 */
public interface CcSocketServerListener {

    byte[] readData(Socket socket) throws Exception;

    byte[] computeData(byte[] request, CcSocketServer server, Socket socket) throws Exception;

    void writeData(Socket socket, byte[] data) throws Exception;
}
