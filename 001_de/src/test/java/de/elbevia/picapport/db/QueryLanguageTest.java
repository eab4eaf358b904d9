/*
 * Runs queries against the database inside the test JVM, without HTTP, and checks the number of
 * hits for each expression.
 */
package de.elbevia.picapport.db;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.elbevia.picapport.TestServer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The query language of DbWrapper.executeQuery over the photos of TestServer: beach (Strand, sea
 * sun, *4, 2010), mountain (Berg, snow, *2, 2011), city (Stadt, street, *5, 2012), zoo (Zoo, sun,
 * *0, 2012).
 */
class QueryLanguageTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    static int count(String query) {
        // The DbWrapper is closed by try-with-resources. No vid is created, so nothing needs
        // clearing.
        try (DbWrapper dbw = PicApportDBService.getInstance().getDbWrapper()) {
            return dbw.executeQuery(query).getNumPhotosFound();
        }
    }

    @Test
    void operatorsAndBrackets() {
        assertEquals(2, count("strand or berg"));
        assertEquals(1, count("sun not strand"));
        assertEquals(1, count("sun -strand"));
        assertEquals(1, count("sun and 2012"));
        assertEquals(1, count("sun 2012"));
        // The not applies to all that comes before it: strand, berg or zoo gives three photos, and
        // dropping the two with sun leaves the mountain.
        assertEquals(1, count("(strand or berg) or zoo not sun"));
        assertEquals(1, count("(strand or berg) 2010"));
        // Words side by side must all match, and no photo is both.
        assertEquals(0, count("strand berg"));
    }

    @Test
    void years() {
        assertEquals(2, count("2012"));
        assertEquals(3, count(">=2011"));
        assertEquals(2, count(">2011"));
        assertEquals(1, count("<2011"));
        assertEquals(2, count("<=2011"));
        assertEquals(2, count("2010-2011"));
    }

    @Test
    void ratingsLimitAndFolders() {
        // *4 matches ratings of 4 and above (beach, city). ** matches the three photos rated 2 or
        // more. *0 matches only the unrated zoo.
        assertEquals(2, count("*4"));
        assertEquals(3, count("**"));
        assertEquals(1, count("*0"));
        assertEquals(1, count("limitresult:1 sun"));
        String root = TestServer.root.getAbsolutePath();
        assertEquals(2, count("dir:\"" + root + "/2012\""));
        // dir: covers only the named folder itself, and the photos lie in year subfolders, which
        // dirall: includes.
        assertEquals(0, count("dir:\"" + root + "\""));
        assertEquals(4, count("dirall:\"" + root + "\""));
        assertEquals(4, count("@ll"));
    }
}
