/*
 * Fetches the web client's pages from the shared test server and requests every file they link.
 * Each request must answer 200 with a body, and no $$ macro marker may be left in the pages.
 * Besides the main page, it follows the paths in the appcache manifest and the links of the viewer
 * page. It also checks that a resource whose $$ are not macros comes back unchanged. Finally it
 * checks that the folder page lists folders whose query links find photos.
 */
package de.elbevia.picapport.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elbevia.picapport.TestServer;
import de.elbevia.picapport.server.servlet.PicApportGlobalServlet;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WebClientTest {

    /**
     * Captures the value of a single- or double-quoted href or src up to the first quote or #.
     * Fragments are cut off, and a link that is only a fragment is not captured at all.
     */
    private static final Pattern LINK = Pattern.compile("(?:href|src)=['\"]([^'\"#]+)");

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    static List<String> links(String page) {
        List<String> links = new ArrayList<String>();
        Matcher m = LINK.matcher(page);
        while (m.find()) {
            links.add(m.group(1));
        }
        return links;
    }

    static void assertServed(String path) throws Exception {
        // Links are taken as relative to the server root, hence the added slash.
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + TestServer.port + "/" + path).openConnection();
        assertEquals(200, c.getResponseCode(), path);
        assertTrue(c.getInputStream().readAllBytes().length > 0, path);
    }

    @Test
    void everyLinkedFileIsServedWithItsMacrosReplaced() throws Exception {
        String page = TestServer.get("/picapport");
        assertFalse(page.contains("$$"), page);
        assertTrue(page.contains("manifest=\"picapport.appcache\""));
        List<String> links = links(page);
        assertTrue(links.size() > 20, links.toString());
        for (String link : links) {
            assertServed(link);
        }
        for (String line : TestServer.get("/picapport.appcache").split("\n")) {
            // Only manifest lines starting with a slash are paths. The slash is removed because
            // assertServed adds it back.
            if (line.startsWith("/")) {
                assertServed(line.substring(1));
                if (line.endsWith(".css") || line.contains("mobileinit")) {
                    assertFalse(TestServer.get(line).contains("$$"), line);
                }
            }
        }
        for (String link : links(TestServer.get("/picapport_viewer?query=sun"))) {
            assertServed(link);
        }
        assertTrue(TestServer.get("/").contains("/picapport"));
        assertTrue(TestServer.get("/js/picapport-mobileinit-001.js").contains("timeoutShort: "));
    }

    @Test
    void dollarsOfNoMacroStayInThePage() throws Exception {
        // The anonymous subclass reaches getResource directly, passing no request or response, and
        // reads the resource as UTF-8.
        var servlet = new PicApportGlobalServlet() {
            String page(String path) throws Exception {
                return new String(getResource(null, null, path).readAllBytes(), "UTF-8");
            }
        };
        assertEquals("Price: 5$$ and 3$$ more\n", servlet.page("/dollars.txt"));
    }

    @Test
    void folderPageListsFoldersWhoseLinksFindTheirPhotos() throws Exception {
        String page = TestServer.get("/picapport_folder");
        assertFalse(page.contains("$$"), page);
        assertEquals(1, page.split("<ul data-role='listview'").length - 1, page);
        // The 2012 folder holds two of the four photos.
        assertTrue(page.contains("<span class='ui-li-count'>2</span>"), page);
        for (String link : links(page)) {
            assertServed(link);
        }
        Matcher m = Pattern.compile("picapport#thumbs\\?query=([^']+)").matcher(page);
        List<String> queries = new ArrayList<String>();
        while (m.find()) {
            queries.add(URLDecoder.decode(m.group(1), "UTF-8"));
        }
        // There is one link per year folder of TestServer's root: 2010, 2011 and 2012.
        assertEquals(3, queries.size(), queries.toString());
        for (String query : queries) {
            assertTrue(TestServer.count(query) > 0, query);
        }
    }
}
