/*
 * Accepts TCP connections on one port and serves each connection on its own thread, which has the
 * listener read a request, compute a reply and write it back. start() runs run() on a worker
 * thread. run() opens a ServerSocket with a one-second accept timeout so that it checks the
 * interrupt flag at least once a second. After any failure it pauses half a second, closes the
 * socket and opens a new one. stop() interrupts that thread and waits a bounded time for it to
 * end. The first address the socket binds to is recorded in boundIpAdr unless an address was set
 * earlier.
 */
package de.elbevia.base.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import net.brarara.util.GenLog;

public class CcSocketServer implements Runnable
  {
    /**
     * Fixed at construction and used for every ServerSocket that run() opens.
     */
    private final int              port;
    /**
     * Resolved once in the constructor. It is null when the name could not be resolved, and a null
     * bind address makes ServerSocket listen on all local addresses.
     */
    private InetAddress            bindAdr;
    /**
     * Each WorkerThread calls it to read, compute and write. If it is still null when a connection
     * arrives, run() throws and the outer handler deals with it.
     */
    private CcSocketServerListener listener  = null;
    /**
     * The thread that executes run(). start() sets it and stop() clears it.
     */
    private Thread                 worker    = null;
    /**
     * Set only in the constructor, from the system property. When true, each WorkerThread logs its
     * elapsed time.
     */
    private boolean                traceTime = false;

    /**
     * Used only to turn received bytes into text for debug logging. It is volatile so that a
     * change made on another thread is seen by the worker threads.
     */
    private volatile String        encoding  = "UTF-8";
    /**
     * The first address the server bound to, or an address passed in earlier through
     * setBoundIpAdr.
     */
    private volatile String        boundIpAdr = null;

    /**
     * Konstruktor.
     *
     * @param port Listener Port
     */
    public CcSocketServer(int port)
      {
        // Passing null makes the other constructor bind to the local host address.
        this(null,port);
      }

    /**
     * Konstruktor
     *
     * @param bindAddr IP-Adresse an die sich das Socket binden soll. Falls null,
     * dann wird der lokale Hostname verwendet.
     *
     * @param port Listener Port.
     */
    public CcSocketServer(String bindAddr,int port)
      {
        InetAddress ia = null;
        try
          {
            if (bindAddr!=null)
              ia = InetAddress.getByName(bindAddr);
            else
              ia = InetAddress.getLocalHost();
          }
        catch (UnknownHostException e)
          {
            // A lookup failure is not reported to the caller: the server then binds to all local
            // addresses.
            ia = null;
          }
        this.bindAdr=ia;
        this.port = port;
        if (GenLog.isTracelevel(3))
          {
            GenLog.dumpInfoMessage("CcSocketServer: bindAdr=" + bindAdr + " , port=" + this.port);
          }
        /* Bei Bedarf kann dieses Property von aussen gesetzt werden,
         * dann wird die Rechenzeit jeder Anfrage protokolliert.
         */
        if (System.getProperty("de.elbevia.base.net.CcSocketServer.TraceTime")!=null)
          {
            // Only the presence of the property is checked, so any value turns timing on.
            traceTime=true;
          }
      }

    public void setEncoding(String value)
      {
        encoding = value;
      }

    public String getEncoding()
      {
        return encoding;
      }

    public void setListener(CcSocketServerListener listener)
      {
        this.listener=listener;
      }

     /**
     * Startet den Serverthread.
     *
     */
    public void start()
    {
      // Each call creates a new thread. Keeping it in worker lets stop() interrupt and join that
      // thread.
      worker = new Thread(this, "CcSocketServer.Workerthread");
      worker.start();
    }

    /**
     * Stoppt den Serverthread.
     */
    public void stop()
    {

      if (worker != null)
      {
        try
        {
          // Interrupting ends the accept loop within about one accept timeout of one second. join
          // then waits at most 15 s, and stop returns after that even if the thread is still
          // running.
          worker.interrupt();
          worker.join(15000L);
        }
        catch (Exception ex)
        {
          GenLog.dumpException(ex);
        }
        finally
        {
          // Cleared on every path, even when join failed, so a later start() creates a fresh
          // thread.
          worker = null;
        }
      }
    }

    /**
     * Oeffnet das Server-Socket und startet fuer jede Verbindung einen WorkerThread,
     * bis der Thread unterbrochen wird.
     */
    public void run()
    {

      // Each pass opens a new server socket. The loop ends only once the interrupt flag is set.
      while (true) {                             // endlosschleife
        if (Thread.currentThread().isInterrupted()) {
          break;
        }
        ServerSocket serverSocket = null;
        try
        {
          if (GenLog.isTracelevel(3))
            {
              GenLog.dumpInfoMessage("CcSocketServer.run: t="+Thread.currentThread()+" port=" + port
                            + "  bind="+bindAdr);
            }

          // Up to 50 pending connections can queue while accept is not being called.
          serverSocket = new ServerSocket(port, 50, bindAdr);
          // Without a connection, accept throws SocketTimeoutException after 1 s. That lets the
          // inner loop look at the interrupt flag regularly instead of blocking forever.
          serverSocket.setSoTimeout(1000);

          InetAddress boundAdr = serverSocket.getInetAddress();
          if (GenLog.isTracelevel(3))
            {
              // These host-name lookups may need a reverse name lookup, so they are done only when
              // tracing asks for them.
              String aktCanonicalHostName = boundAdr.getCanonicalHostName();
              String aktHostAddress       = boundAdr.getHostAddress();
              String aktHostName          = boundAdr.getHostName();
              GenLog.dumpInfoMessage("CcSocketServer.run: canonicalHostName="+aktCanonicalHostName+" hostAddress="+aktHostAddress+" hostName="+aktHostName);
            }

          // Only the first successful bind is recorded. An address set through setBoundIpAdr
          // before run starts takes precedence.
          if (boundIpAdr==null)
            {
              setBoundIpAdr(boundAdr.getHostAddress());
            }

          Socket clientSocket = null;
          try
          {            
            while (true)
              {
                if (Thread.currentThread().isInterrupted()) {
                  break;
                }
                try
                {                    
                  clientSocket = serverSocket.accept();
                    if (GenLog.isTracelevel(4))
                      {
                        GenLog.dumpDebugMessage("CcSocketServer.run: verbunden mit " + clientSocket);
                      }

                    if (listener==null)
                      {
                        String msg = "CcSocketServerListener is null";
                        // Throwing leaves the inner loop. The outer catch logs it and pauses, then
                        // the finally closes the server socket and the outer loop opens a new one.
                        throw new NullPointerException(msg);
                      }
                    // One thread per connection, so a slow client does not hold up accept. The
                    // number of concurrent workers is not limited here.
                    WorkerThread workerThread = new WorkerThread(this,clientSocket);
                    workerThread.start();
                }
                catch (SocketTimeoutException e)
                {
                    // ignorieren
                }
              }
          }
          finally
          {
            clientSocket = null;
          }
        }
        catch (Throwable iE)
        {
          // A full stack dump at trace level 4, otherwise a short error entry.
          if (GenLog.isTracelevel(4))
          {
            GenLog.dumpException(iE);
          }
          else
          {
            GenLog.dumpExceptionError("CcSocketServer.run", iE);
          }

          try
          {
            // The pause keeps a failure that repeats, such as a port already in use, from retrying
            // in a tight loop.
            Thread.sleep(500L);
          }
          catch (InterruptedException e1)
          {
            // Thread.sleep clears the interrupt flag when it throws, so the flag has to be set
            // again.
            GenLog.dumpException(e1);
            // stop() came during the pause: keep the flag, so the loop ends
            Thread.currentThread().interrupt();
          }
        }
        finally
        {
          try
          {
            // serverSocket is still null when the ServerSocket constructor itself failed.
            if (serverSocket != null)
              serverSocket.close();
          }
          catch (Throwable iE)
          {
            GenLog.dumpExceptionError("serverSocket.close()", iE);
          }
          serverSocket = null;
        }

      }  // endlosschleife

    }

    /**
     * A null argument is ignored, so an address once recorded cannot be cleared. It may be called
     * before or during run().
     */
    public void setBoundIpAdr(String adr)
      {
        if (GenLog.isTracelevel(3))
          {
            GenLog.dumpInfoMessage("CcSocketServer.setBoundIpAdr="+adr);
          }
        if (adr!=null)
          boundIpAdr=adr;
      }

    public String getBoundIpAdr()
      {
        return boundIpAdr;
      }


    /**
     * Bearbeitet eine einzelne Client-Verbindung und schliesst sie danach.
     */
    private class WorkerThread
        extends Thread
    {
      private final CcSocketServer socketServer;
      private final Socket         socket;

      /**
       * The server instance is kept so it can be handed to computeData along with the socket.
       */
      public WorkerThread(CcSocketServer socketServer, Socket socket)
      {
        this.socketServer = socketServer;
        this.socket = socket;
      }

      /**
       * Handles one connection in three steps: read, compute, write. The socket is closed on every
       * path.
       */
      public void run()
      {
        try
          {
            long start = 0L;
            if (traceTime)
              start = System.currentTimeMillis();

            // Daten vom Socket empfangen
            byte[] data = listener.readData(socket);

            if (GenLog.isTracelevel(4))
              {
                // Decoding uses the server's current encoding. An unsupported encoding name throws
                // here, and the connection is closed without a reply.
                GenLog.dumpDebugMessage("CcSocketServer.WorkerThread.run: empfangene Daten="+((data!=null)?new String(data, getEncoding()):"null"));
              }

            // Daten verarbeiten
            byte[] result = listener.computeData(data,socketServer,socket);

            // Daten an Socket schicken
            listener.writeData(socket,result);

            /* Ist das TraceTime-Property von aussen gesetzt,
             * wird die Rechenzeit protokolliert.
             */
            if (traceTime)
              {
                long end = System.currentTimeMillis();
                // The measured span covers readData and writeData as well as computeData, not only
                // the computation.
                long compTime = end-start;
                GenLog.dumpFormattedMessage("CcSocketServer compute time = "+compTime);
              }
          }
        catch (Exception ex)
          {
            // An exception at any step is logged, and the reply is not written or not completed.
            GenLog.dumpException(ex);
          }
        finally
          {
            try {
              // Closing in finally releases the connection whether or not the listener calls
              // succeeded.
              socket.close();
            } catch (IOException e){
              GenLog.dumpException(e);
            }
          }
      }
    }
  }
