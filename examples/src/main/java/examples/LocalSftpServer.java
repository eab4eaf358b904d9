/*
 * Runs an Apache SSHD server with the SFTP subsystem on localhost. The constructor does everything
 * in order: it generates an RSA client key pair with JSch, writes the private key encrypted with
 * the passphrase plus an authorized_keys entry, starts the server on a system-chosen port, and
 * then writes known_hosts under user.home for that port. user.home must therefore be set before
 * construction; close stops the server at once.
 */
package examples;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * An SFTP server on localhost for the SFTP example: files land in root; it accepts the user with
 * its password or with the private key it makes; its host key is written to the known_hosts in
 * the user.home it is given.
 */
public class LocalSftpServer implements AutoCloseable {

    public final File root;
    public final File privateKey;
    public final int port;
    private final SshServer sshd;

    public LocalSftpServer(File dir, String user, String password, String passphrase) throws Exception {
        root = new File(dir, "sftp-root");
        root.mkdirs();
        privateKey = new File(dir, "id_rsa");
        KeyPair clientKey = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048);
        clientKey.writePrivateKey(privateKey.getPath(), passphrase.getBytes("UTF-8"));
        File authorizedKeys = new File(dir, "authorized_keys");
        clientKey.writePublicKey(authorizedKeys.getPath(), user);

        sshd = SshServer.setUpDefaultServer();
        sshd.setHost("localhost");
        // Port 0 lets the system choose, so the real port is read only after start.
        sshd.setPort(0);
        // The RSA host key is kept in hostkey.ser in the folder, so a later server in the same
        // folder can reuse it.
        SimpleGeneratorHostKeyProvider hostKey = new SimpleGeneratorHostKeyProvider(new File(dir, "hostkey.ser").toPath());
        hostKey.setAlgorithm(KeyUtils.RSA_ALGORITHM);
        sshd.setKeyPairProvider(hostKey);
        sshd.setPasswordAuthenticator((u, p, session) -> user.equals(u) && password.equals(p));
        sshd.setPublickeyAuthenticator(new AuthorizedKeysAuthenticator(authorizedKeys.toPath()));
        sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        // Clients see root as /, so an upload to /a.txt lands in root/a.txt.
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(root.toPath()));
        sshd.start();
        port = sshd.getPort();

        File ssh = new File(System.getProperty("user.home"), ".ssh");
        ssh.mkdirs();
        java.security.KeyPair host = hostKey.loadKeys(null).iterator().next();
        // Non-default ports need the [host]:port form in known_hosts; Files.write replaces any
        // earlier file, so only this server's key is listed.
        Files.write(new File(ssh, "known_hosts").toPath(),
                ("[localhost]:" + port + " " + PublicKeyEntry.toString(host.getPublic()) + "\n").getBytes("UTF-8"));
    }

    @Override
    public void close() throws Exception {
        sshd.stop(true);
    }
}
