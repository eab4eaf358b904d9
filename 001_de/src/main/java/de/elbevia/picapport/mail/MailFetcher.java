package de.elbevia.picapport.mail;

import de.elbevia.imageutils.CcImageMetaDataExtractor;
import de.elbevia.picapport.PicApportCmdQueue;
import de.elbevia.picapport.PicApportProperties;
import de.elbevia.picapport.db.DbWrapper;
import de.elbevia.picapport.db.FingerprintManager;
import de.elbevia.picapport.db.PicApportDBService;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;

import net.brarara.util.FileUtil;
import net.brarara.util.GenLog;

/**
 * Fetches the photos mailed to the accounts in &lt;home&gt;/mail by POP3 (pop3s with ssl): the
 * metadata of each mail goes into its JPEGs, photos already known by their fingerprint are
 * dropped when mail.check.fingerprint is set, the rest are moved into the account's savepath.
 */
public final class MailFetcher {

    private static final ResourceBundle res = ResourceBundle.getBundle("de.elbevia.picapport.Res");

    private MailFetcher() {
    }

    /**
     * Fetches all accounts; a failing account is logged and the next one fetched. Starts the
     * crawler when a photo arrived.
     */
    public static synchronized void fetchAll() {
        PicApportCmdQueue.statusMessage(res.getString("Status.StartFetchmail"));
        File mailDir = PicApportProperties.getInstance().getFileInPicApportHome("mail");
        File[] files = mailDir.listFiles((dir, name) -> name.endsWith(".properties"));
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        int arrived = 0;
        for (File file : files) {
            try {
                arrived += fetch(new MailAccountDefinition(file), new File(mailDir, "tmp"));
            } catch (Exception e) {
                GenLog.dumpExceptionError("MailFetcher.fetch " + file.getName(), e);
            }
        }
        if (arrived > 0) {
            PicApportCmdQueue.executeCommand("startcrawler");
        }
    }

    /**
     * @return the number of photos saved
     */
    static int fetch(MailAccountDefinition account, File tempDir) throws Exception {
        Store store = Session.getInstance(new Properties()).getStore(account.isSsl() ? "pop3s" : "pop3");
        store.connect(account.getHost(), account.getPort(), account.getUser(), account.getPassword());
        int saved = 0;
        try {
            Folder inbox = store.getFolder("INBOX");
            inbox.open(Folder.READ_WRITE);
            for (Message message : inbox.getMessages()) {
                FileUtil.deleteDir(tempDir);
                tempDir.mkdirs();
                ReceivedMailData mail = new ReceivedMailData(tempDir, message);
                mail.receiveMessage(account, message);
                for (File jpeg : mail.getFiles()) {
                    mail.getMailMetaData().applyToFile(jpeg);
                    if (save(jpeg, account.getSavePath())) {
                        saved++;
                    }
                }
                if (account.isRemove()) {
                    message.setFlag(Flags.Flag.DELETED, true);
                }
            }
            inbox.close(true);
        } finally {
            store.close();
            FileUtil.deleteDir(tempDir);
        }
        GenLog.dumpInfoMessage("MailFetcher: " + account.getName() + ": " + saved + " photos saved");
        return saved;
    }

    /**
     * Moves the photo into the folder under a name no other file has there, unless its fingerprint
     * is known already.
     *
     * @return true when it was saved
     */
    private static boolean save(File jpeg, File saveDir) throws Exception {
        String fingerprint = new CcImageMetaDataExtractor(jpeg).getFingerprint();
        if (fingerprint != null && PicApportProperties.getInstance().getMailCheckFingerprint()) {
            try (DbWrapper dbw = PicApportDBService.getInstance().getDbWrapper()) {
                if (dbw.doesFingerprintExist(fingerprint) || FingerprintManager.getInstance().containsFingerprint(fingerprint)) {
                    GenLog.dumpInfoMessage("MailFetcher: duplicate dropped: " + jpeg.getName());
                    return false;
                }
            }
        }
        saveDir.mkdirs();
        Files.move(jpeg.toPath(), freeFile(saveDir, jpeg.getName()).toPath());
        if (fingerprint != null) {
            FingerprintManager.getInstance().addFingerprint(fingerprint);
        }
        return true;
    }

    /**
     * @return the file of that name in dir, or when it exists the first free one of "name-1.jpg",
     *         "name-2.jpg" ...
     */
    static File freeFile(File dir, String name) {
        int dot = name.lastIndexOf('.') < 0 ? name.length() : name.lastIndexOf('.');
        File file = new File(dir, name);
        for (int i = 1; file.exists(); i++) {
            file = new File(dir, name.substring(0, dot) + "-" + i + name.substring(dot));
        }
        return file;
    }
}
