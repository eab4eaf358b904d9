/*
 * Client side of the socket exchange. Each request opens a new connection to the fixed host and
 * port, either directly or through a SOCKS proxy when one is configured. It writes the request
 * with the inherited writeData, reads the answer with the inherited readData, and then closes the
 * socket. computeData, the server-side step of the listener, throws unless a subclass overrides
 * it.
 */
package de.elbevia.base.net;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;

import net.brarara.util.GenLog;

public class CcSocketServerClient extends CcSimpleSocketServerListener  implements CcSocketClient
  {
    /**
     * Target host, used either directly or as the destination behind the proxy.
     */
    private final String ipAdr;
    private final int    port;

    private String       ipAdrProxy = null;
    /**
     * -1 together with a null host means no proxy is set.
     */
    private int          portProxy = -1;

    public CcSocketServerClient(String ipAdr, int port )
      {
        this.ipAdr = ipAdr;
        this.port  = port;
        if (GenLog.isTracelevel(3))
          {
            GenLog.dumpInfoMessage("CcSocketServerClient: ipAdr="+ipAdr+" , port="+port);
          }
      }

    /**
     * Passing a null or blank host, or a negative port, turns the proxy off again (see hasProxy).
     */
    public void setProxy(String ipAdrProxy, int portProxy)
      {
        this.ipAdrProxy=ipAdrProxy;
        this.portProxy=portProxy;
      }

    public boolean hasProxy()
      {
        boolean tmp = false;
        // Examples: ("", 1080) gives false because the host is blank; ("h", 0) gives true because
        // 0 > -1; ("h", -1) gives false.
        if (ipAdrProxy!=null &&ipAdrProxy.trim().length()>0 && portProxy > -1)
          tmp=true;
        return tmp;
      }

    public String getEncoding()
      {
        // Always UTF-8, independent of the encoding set on any CcSocketServer.
        return "UTF-8";
      }
    
    public String dump()
      {
        // The proxy settings are not part of this text.
        StringBuffer sb = new StringBuffer(64);
        sb.append("CcSocketServerClient: ipAdr=").append(ipAdr).append(" , port=").append(port);
        return sb.toString();
      }

    /**
     * Writes the whole request before reading the reply, on one connection. Connect, write and
     * read errors reach the caller, and the socket is still closed in finally.
     */
    public byte[] sendAndReceiveData(byte[] data)
        throws Exception
      {
        byte[] tmp = null;
        Socket socket = null;
        try
          {
            if (hasProxy())
              {
                if (GenLog.isTracelevel(3))
                  {
                    GenLog.dumpInfoMessage("CcSocketServerClient.sendAndReceiveData: use proxy at "+ipAdrProxy+":"+portProxy);
                  }
                Proxy proxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(ipAdrProxy,portProxy));
                socket = new Socket(proxy);
                // The two-argument InetSocketAddress constructor tries to resolve the target name
                // locally, before the proxy is contacted.
                socket.connect(new InetSocketAddress(ipAdr,port));
              }
            else
              {
                // Direct connection. An unknown host or refused connection throws straight to the
                // caller.
                socket = new Socket(ipAdr,port);
              }

            writeData(socket, data);
            tmp = readData(socket);
          }
        finally
          {
            if (socket != null)
              socket.close();
          }
        return tmp;
      }

    /**
     * Only the server side calls this. The client path never reaches it.
     */
    public byte[] computeData(byte[] inputData, CcSocketServer socketServer, Socket socket)
      {
        // Diese Methode wird serverseitig aufgerufen und muss in einer ableitenden Klasse
        // überschrieben werden
        throw new RuntimeException("not implemented");
      }
  }
