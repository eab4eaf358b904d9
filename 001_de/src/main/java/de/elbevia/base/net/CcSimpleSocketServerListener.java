package de.elbevia.base.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

import net.brarara.util.GenLog;

/**
 * Einfache Socketkommunikation: die Datenlänge als int, gefolgt von den Daten
 *
 */
public abstract class CcSimpleSocketServerListener implements CcSocketServerListener {

	/**
	 * 1024 * 1024 * 32 = 33,554,432 bytes.
	 */
	private int maxLen = 1024 * 1024 * 32; // 32mb

	public CcSimpleSocketServerListener() {
		super();
	}

	/**
	 * Wer es anders möchte muss es mit dieser Methode tun
	 */
	public void setMaxLen(int maxLen) {
		this.maxLen = maxLen;
	}

	@Override
	public byte[] readData(Socket socket) throws Exception {
		byte[] datas = null;
		try {
			DataInputStream dataInputStream = new DataInputStream(socket.getInputStream());
			int dataLen = dataInputStream.readInt();
			// Checked before allocating, so a large length header cannot allocate more than maxLen
			// bytes.
			if(dataLen > this.maxLen){
				throw new Exception("dataLen > this.maxLen! dataLen="+dataLen+"  maxLen="+this.maxLen);
			}
			datas = new byte[dataLen];
			int bytesToRead = dataLen;
			int bytesRead = 0;
			int bytesOnBuffer = 0;
			// Reads what available() reports; when nothing is buffered it sleeps 100 ms and then
			// waits for one byte, because available() is 0 at the end of the stream too: a peer
			// that closed the connection mid-message ends in readFully's EOFException.
			while (!Thread.currentThread().isInterrupted() && bytesToRead > 0) {
				bytesOnBuffer = dataInputStream.available();
				if (bytesOnBuffer < 1) {
					Thread.sleep(100); // schmeisst InterruptedException
					bytesOnBuffer = 1;
				}
				// Clamped so bytes of a following message stay in the stream.
				if (bytesOnBuffer > bytesToRead) {
					bytesOnBuffer = bytesToRead;
				}
				dataInputStream.readFully(datas, bytesRead, bytesOnBuffer);
				bytesRead += bytesOnBuffer;
				bytesToRead -= bytesOnBuffer;
			} // while
			// Interrupted between two reads: the message is incomplete
			if (bytesToRead > 0) {
				throw new InterruptedException("interrupted after " + bytesRead + " of " + dataLen + " bytes");
			}
		} catch (InterruptedException e) {
			// An interruption is passed on without logging.
			throw e;
		} catch (Exception e) {
			if (GenLog.isTracelevel(4))
				GenLog.dumpException(e);
			else
				GenLog.dumpExceptionError("CcRpcSocketServer.workWithConnection", e);
			throw e;
		}
		return datas;
	}

	@Override
	public void writeData(Socket socket, byte[] datas) throws Exception {
		if (datas == null) {
			throw new NullPointerException("datas is null");
		}
		DataOutputStream dataOutputStream = new DataOutputStream(socket.getOutputStream());
		// Frame is a 4-byte big-endian length then the payload, matching readInt() in readData();
		// e.g. 3 bytes are sent as 00 00 00 03 plus the 3 bytes, 7 in total.
		dataOutputStream.writeInt(datas.length);
		dataOutputStream.write(datas);
		dataOutputStream.flush();
	} // writeData(Socket,byte[])

} // CcSimpleSocketServerListener
