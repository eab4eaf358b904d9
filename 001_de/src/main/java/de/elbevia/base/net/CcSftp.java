/*
 * Opens an SFTP session over SSH with JSch and uploads files through it, authenticating either by
 * password or by a private key file, depending on which constructor was used. connect() must run
 * before uploadFile() or disconnect(), because it fills the session, channel and chaSftp fields
 * those methods use.
 */
package de.elbevia.base.net;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpProgressMonitor;

import java.io.File;
import java.util.Hashtable;

import net.brarara.util.GenLog;

/**
 * class for secure copy files 
 *
 */
public class CcSftp {

	private final String host;
	private final int port;
	private final String userId;
	private String password = null;
	private String passphrase = null;
	private String fullPathPrivateKey = null;
	
	private final JSch jSch;
	private Session session;
	private Channel channel;
	private ChannelSftp chaSftp;

	/** Ich mach mich per Passwort ran ...*/
	public CcSftp(String host,int port,String userId,String userPwd) {
		this.host = host;
		this.port = port;
		this.userId = userId;
		this.password = userPwd;
		
		this.jSch = new JSch();
	} // CcSftp-CTOR
	
	/** Ich mach mich per PrivateKey ran */
	public CcSftp(String host,int port,String userId,String privateKeyPassphrase,String fullPathPrivateKey) {
		this.host = host;
		this.port = port;
		this.userId = userId;
		this.passphrase = privateKeyPassphrase;
		this.fullPathPrivateKey  = fullPathPrivateKey;
		
		this.jSch = new JSch();
	} // CcSftp-CTOR
	
	public void connect() throws Exception {
		// The known_hosts file in the user's home .ssh folder is the only source of host keys, and
		// with StrictHostKeyChecking set to yes, session.connect rejects any host whose key is not
		// listed there.
		this.jSch.setKnownHosts(new File(System.getProperty("user.home"), ".ssh" + File.separator + "known_hosts").getPath());
		if(this.fullPathPrivateKey==null) {
			this.session = this.jSch.getSession(this.userId, this.host, this.port);
			//especially for strict host key checking
			Hashtable<String,String> config = new Hashtable<String,String>();
			config.put("StrictHostKeyChecking",	"yes");
			this.session.setConfig(config);
			this.session.setPassword(this.password);	
		}else {
			// The key identity is added to the JSch instance before the session is created so that
			// the session can authenticate with it; the passphrase unlocks the key file.
			jSch.addIdentity(fullPathPrivateKey, passphrase);
			this.session = this.jSch.getSession(this.userId, this.host, this.port);
			//especially for strict host key checking
			Hashtable<String,String> config = new Hashtable<String,String>();
			config.put("StrictHostKeyChecking",	"yes");
			this.session.setConfig(config);
			//wegen PrivateKey gibts kein password !
		}
		
		this.session.connect();
		
		// The channel is opened only after the session is connected, because openChannel needs a
		// live session.
		this.channel = this.session.openChannel("sftp");
		this.channel.connect();
		this.chaSftp = (ChannelSftp)this.channel;
	}
	
	
	public void uploadFile(String localFilePath,String remoteDir) throws Exception {
		
		SftpProgressMonitor sftpProgressMonitor = new MyProgressMonitor();
		// A new monitor is made for each upload, so its byte count starts at zero; OVERWRITE
		// replaces a remote file of the same name.
		this.chaSftp.put(localFilePath, remoteDir  ,sftpProgressMonitor,ChannelSftp.OVERWRITE);

	} // uploadFile(str,str)
	
	
	public void disconnect() {
		// Teardown runs from the inside out: the SFTP channel, then the channel, then the session.
		this.chaSftp.quit();

	    this.channel.disconnect();

	    this.session.disconnect();		
	}
	
	//===========================================================================
	
	public static void main(String[] args) {
		try {
			// Any failure is only logged, and the process still exits with code 0.
			CcSftp cs = new CcSftp("sftp.example",9671,"USER","<PASSPHRASE>","z:/Temp/CcSFtp/private_key");
			cs.connect();
			cs.uploadFile("z:/Test/jtds-1.2.jar", "/sftp");
			GenLog.dumpFormattedMessage("CcSftp.main: ok.");
			cs.disconnect();
		} catch (Throwable t) {
			GenLog.dumpException(t);
		}
		System.exit(0);
	} // main()

	//====================================================
	
	private class MyProgressMonitor implements SftpProgressMonitor {
		
		private long count=0;

		public MyProgressMonitor() {
			super();
		}
		
		@Override
		public void init(int op, String src, String dest, long max) {
			if(GenLog.isTracelevel(3))GenLog.dumpInfoMessage("CcSftp.MyProgressMonitor.init: op="+op+", src="+src+", dest="+dest+", max="+max);
		}

		@Override
		public boolean count(long count) {
			// Adds each reported chunk to the running total; returning true lets JSch continue the
			// transfer.
			this.count += count;
			if(GenLog.isTracelevel(4))GenLog.dumpDebugMessage("CcSftp.MyProgressMonitor.count: "+this.count);
			return true;
		}

		@Override
		public void end() {
			if(GenLog.isTracelevel(3))GenLog.dumpInfoMessage("CcSftp.MyProgressMonitor.end:");
		}
		
	} // CcSftp::MyProgressMonitor	
	
} // CcSftp
