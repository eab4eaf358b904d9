/*
 * Runs the program as a separate process against a GreenMail POP3 server and checks what it saves
 * from mailed photos. Each test gets a fresh home with two mail accounts on that server, one with
 * a wrong password. Both accounts save to photos/mail below the crawled root, so saved photos
 * become searchable. Tests deliver mails straight into the mailbox, trigger startfetchmail and
 * wait until the server holds no messages. The first test reads the saved file's metadata back,
 * and the second counts files with the fingerprint check off.
 */
package de.elbevia.picapport.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import de.elbevia.imageutils.CcImageMetaDataExtractor;
import de.elbevia.imageutils.TestJpegs;
import de.elbevia.picapport.TestProcess;
import de.elbevia.picapport.TestServer;

import java.io.File;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Photos mailed to a GreenMail POP3 server, fetched by the program in a process of its own.
 */
class MailTest {

    @TempDir
    File home;

    GreenMail greenMail;
    GreenMailUser user;
    File photo;
    File savepath;

    @BeforeEach
    void startMailServer() throws Exception {
        int pop3 = TestServer.freePort();
        greenMail = new GreenMail(new ServerSetup(pop3, "127.0.0.1", ServerSetup.PROTOCOL_POP3));
        greenMail.start();
        user = greenMail.setUser("photos@localhost", "photos", "secret");
        // Only a date is given, so the title, keywords and rating can come only from the mail.
        photo = TestJpegs.write(new File(home, "beach.jpg"), null, null, null, new GregorianCalendar(2015, Calendar.MAY, 1, 9, 30, 0));
        savepath = new File(home, "photos/mail");
        new File(home, "mail").mkdirs();
        account("a-wrong", pop3, "wrong");
        // Both accounts share host, user and savepath and differ only in the password. The log
        // check in the first test shows the wrong account is tried as well.
        account("b-right", pop3, "secret");
    }

    @AfterEach
    void stopMailServer() {
        greenMail.stop();
    }

    void account(String name, int port, String password) throws Exception {
        try (PrintWriter pw = new PrintWriter(new File(home, "mail/" + name + ".properties"))) {
            pw.println("host=127.0.0.1");
            pw.println("port=" + port);
            pw.println("user=photos");
            pw.println("password=" + password);
            pw.println("savepath=" + savepath.getAbsolutePath());
        }
    }

    /**
     * Builds a multipart mail with the text body as the first part, then each file as an
     * image/jpeg attachment under its own name. deliver puts the mail into the user's mailbox
     * without going through SMTP.
     */
    void mail(String subject, String body, File... attachments) throws Exception {
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
        message.setFrom("anna@localhost");
        message.setSubject(subject);
        MimeMultipart multipart = new MimeMultipart();
        MimeBodyPart text = new MimeBodyPart();
        text.setText(body);
        multipart.addBodyPart(text);
        for (File attachment : attachments) {
            MimeBodyPart image = new MimeBodyPart();
            image.setDataHandler(new DataHandler(new FileDataSource(attachment)));
            image.setFileName(attachment.getName());
            image.setDisposition(Part.ATTACHMENT);
            image.setHeader("Content-Type", "image/jpeg");
            multipart.addBodyPart(image);
        }
        message.setContent(multipart);
        user.deliver(message);
    }

    /**
     * Fetches and waits until the mailbox is empty and the crawler had time to run.
     */
    void fetch(TestProcess server) throws Exception {
        server.command("startfetchmail");
        long end = System.currentTimeMillis() + 30000;
        // Polls every 200 ms for up to 30 s, waiting for the program to remove the fetched mails
        // from the server, the one without a photo included. The process log serves as the failure
        // message.
        while (greenMail.getReceivedMessages().length > 0 && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        assertEquals(0, greenMail.getReceivedMessages().length, server.log());
    }

    TestProcess start(boolean checkFingerprint) throws Exception {
        TestProcess server = new TestProcess(home, "robot.root.0.id=photos", "robot.root.0.path=" + new File(home, "photos"),
                "mail.check.fingerprint=" + checkFingerprint, "mail.rescan.minutes=600");
        server.start().awaitPort(server.port);
        return server;
    }

    @Test
    void mailedPhotoGetsTheMetadataOfItsMailAndDuplicatesAreDropped() throws Exception {
        try (TestProcess server = start(true)) {
            // The markers set the metadata checked below: Beach becomes the title, r:4 the rating,
            // t: the keywords, p: the persons, and d: in the body the description.
            mail("Beach r:4 [t:sea, sun] [p:Anna]", "[d:At the lake]", photo);
            mail("No photo", "just text");
            fetch(server);
            server.awaitCount("sea", 1);
            assertTrue(server.log().contains("MailFetcher.fetch a-wrong.properties"), server.log());
            File saved = new File(savepath, "beach.jpg");
            CcImageMetaDataExtractor meta = new CcImageMetaDataExtractor(saved);
            assertEquals("Beach", meta.getTitle());
            assertEquals(4, meta.getRating());
            assertTrue(meta.getKeyWords().contains("sea") && meta.getKeyWords().contains("sun"), meta.getKeyWords().toString());
            assertTrue(meta.getPersons().contains("Anna"), meta.getPersons().toString());
            assertEquals("At the lake", meta.getDescription());
            assertEquals(1, savepath.list().length);

            // With mail.check.fingerprint=true, the same photo mailed again is not saved a second
            // time, so the folder still holds one file.
            mail("Beach again r:4 [t:sea, sun]", "", photo);
            fetch(server);
            assertEquals(1, savepath.list().length);
            assertTrue(server.exit());
        }
    }

    @Test
    void duplicatesAreKeptWithoutTheFingerprintCheck() throws Exception {
        try (TestProcess server = start(false)) {
            mail("Beach", "", photo);
            mail("Beach", "", photo);
            // two attachments of the same name in one mail
            mail("Beach twice", "", photo, photo);
            fetch(server);
            assertTrue(new File(savepath, "beach.jpg").exists());
            assertTrue(new File(savepath, "beach-1.jpg").exists());
            // Three mails carry four copies and each copy is saved. Clashing names get a suffix,
            // as beach-1.jpg shows.
            assertEquals(4, savepath.list().length);
            assertTrue(server.exit());
        }
    }
}
