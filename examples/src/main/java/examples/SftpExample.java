/*
 * Points user.home at a temporary folder, writes a small file, starts LocalSftpServer there and
 * uploads the file twice with CcSftp: once with user and password, once with the generated private
 * key and its passphrase. user.home is changed first because the server writes known_hosts beneath
 * it. Finally prints the sorted names found in the server root.
 */
package examples;

import de.elbevia.base.net.CcSftp;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Uploads a file with CcSftp to a local SFTP server, once by password and once by private key.
 */
public class SftpExample {

    public static void main(String[] args) throws Exception {
        File dir = Files.createTempDirectory("sftp-example").toFile();
        System.setProperty("user.home", dir.getPath());
        File local = new File(dir, "photo-list.txt");
        Files.write(local.toPath(), "beach.jpg\nmountain.jpg\n".getBytes("UTF-8"));
        try (LocalSftpServer server = new LocalSftpServer(dir, "photos", "secret", "key-pass")) {
            CcSftp byPassword = new CcSftp("localhost", server.port, "photos", "secret");
            byPassword.connect();
            byPassword.uploadFile(local.getPath(), "/by-password.txt");
            byPassword.disconnect();

            CcSftp byKey = new CcSftp("localhost", server.port, "photos", "key-pass", server.privateKey.getPath());
            byKey.connect();
            byKey.uploadFile(local.getPath(), "/by-key.txt");
            byKey.disconnect();

            String[] uploaded = server.root.list();
            Arrays.sort(uploaded);
            System.out.println("Uploaded: " + Arrays.toString(uploaded));
        }
    }
}
