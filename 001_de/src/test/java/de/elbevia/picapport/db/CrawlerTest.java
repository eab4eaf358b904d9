/*
 * Adds a second root folder by typed command and checks what the crawler makes of it. Files below
 * a skipped path stay out through the filter TestServer configures, while an upper-case folder and
 * a .JPEG extension are found. A new file is picked up and a deleted one is dropped on the next
 * crawl. The metadata export lists every photo. Removing the root drops both its photos and its
 * entry in picapport.properties.
 */
package de.elbevia.picapport.db;

import static de.elbevia.picapport.TestServer.command;
import static de.elbevia.picapport.TestServer.count;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elbevia.imageutils.TestJpegs;
import de.elbevia.picapport.TestServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The crawler and the typed commands over a second root folder, added and removed by command.
 */
class CrawlerTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    static String config() throws Exception {
        // Properties files are stored as ISO-8859-1 by default, hence this charset.
        return new String(Files.readAllBytes(new File(TestServer.home, "picapport.properties").toPath()), StandardCharsets.ISO_8859_1);
    }

    @Test
    void rootIsCrawledUpdatedExportedAndRemoved() throws Exception {
        File extra = Files.createTempDirectory("extra").toFile();
        File meer = TestJpegs.write(new File(extra, "nested/a/meer.jpg"), "Meeresblick", null, null, null);
        TestJpegs.write(new File(extra, "nested/skipped/hidden.jpg"), "Versteckt", null, null, null);
        TestJpegs.write(new File(extra, "NESTED/UPPER.JPEG"), "Grossbuchstaben", null, null, null);

        command("addroot extra, " + extra.getAbsolutePath());
        // The root id appears as a property value, so "=extra" shows that the entry was written.
        assertTrue(config().contains("=extra"), config());
        assertEquals(1, count("meeresblick"));
        assertEquals(1, count("grossbuchstaben"));
        assertEquals(0, count("versteckt"));

        // a new photo in a known directory, whose date changes with it
        TestJpegs.write(new File(extra, "nested/a/neu.jpg"), "Neuzugang", null, null, null);
        command("startcrawler");
        assertEquals(1, count("neuzugang"));

        // a vanished photo leaves the database
        assertTrue(meer.delete());
        command("startcrawler");
        assertEquals(0, count("meeresblick"));

        command("exportmetadata");
        String xml = new String(Files.readAllBytes(new File(TestServer.home, "PicApportMeta.xml").toPath()), StandardCharsets.UTF_8);
        // Splitting at "<Photo " gives one more piece than there are tags, for example 5 tags give
        // 6 pieces, hence the minus one.
        assertEquals(TestServer.json("GetStatus").getLong("photoCount"), xml.split("<Photo ").length - 1);
        assertTrue(xml.contains("<title>Neuzugang</title>"), xml);

        command("removeroot extra");
        assertFalse(config().contains("=extra"), config());
        assertEquals(0, count("neuzugang"));
    }
}
