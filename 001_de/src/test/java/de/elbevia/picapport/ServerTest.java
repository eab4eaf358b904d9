/*
 * Talks to the shared TestServer through its JSON and image URLs: status and photo count, queries
 * by word, year and folder, scaled and square images, metadata, saved queries with icons, and
 * sorting. One case encodes a transparent PNG through CcJpegUtils directly. The expected counts
 * and names come from the photos TestServer puts under its root.
 */
package de.elbevia.picapport;

import static de.elbevia.picapport.TestServer.count;
import static de.elbevia.picapport.TestServer.enc;
import static de.elbevia.picapport.TestServer.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elbevia.imageutils.CcJpegUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ServerTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    @Test
    void statusReportsThePhotoCount() throws Exception {
        JSONObject status = json("GetStatus");
        assertEquals("OK", status.getString("status"));
        // 4 is the number of photos the TestServer fixture is expected to have indexed.
        assertEquals(4, status.getLong("photoCount"));
        assertEquals(false, json("GetDbInitMsg").getBoolean("isInInitialBuild"));
    }

    @Test
    void repeatedStatusLeavesTheDatabaseAnswering() throws Exception {
        // Thirty status calls in a row; a query must still answer afterwards.
        for (int i = 0; i < 30; i++) {
            json("GetStatus");
        }
        assertEquals(1, count("strand"));
    }

    @Test
    void runQueryFindsByWordYearAndFolder() throws Exception {
        assertEquals(1, count("strand"));
        // Two photos match the year, and the same two lie in the folder of that name under the
        // root.
        assertEquals(2, count("2012"));
        assertEquals(2, count("dir:\"" + TestServer.root.getCanonicalPath() + "/2012\""));
        JSONObject none = json("RunQuery&query=" + enc("nothere"));
        assertEquals("NORESULT", none.getString("status"));
    }

    @Test
    void imagesAreServedScaledAndSquare() throws Exception {
        // vid names the result that /lp reads images from by index.
        int vid = json("RunQuery&query=strand").getInt("vid");
        // sq asks for a square of that side; cx and cy below give a box the scaled image must fit
        // in and touch on at least one side.
        BufferedImage square = image("/lp?vid=" + vid + "&index=0&sq=100");
        assertEquals(100, square.getWidth());
        assertEquals(100, square.getHeight());
        BufferedImage scaled = image("/lp?vid=" + vid + "&index=0&cx=200&cy=150");
        assertTrue(scaled.getWidth() <= 200 && scaled.getHeight() <= 150, scaled.getWidth() + "x" + scaled.getHeight());
        assertTrue(scaled.getWidth() == 200 || scaled.getHeight() == 150);
        JSONObject meta = json("GetMetaData&vid=" + vid + "&index=0");
        assertEquals("Strand", meta.getString("title"));
        assertEquals("2010-07-14T12:00:00", meta.getString("creationDate"));
    }

    @Test
    void transparentImageIsEncodedAsJpeg() throws Exception {
        // The PNG has an alpha channel; the test checks only that the output decodes with the
        // PNG's width.
        File png = new File(TestServer.home, "clear.png");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_ARGB), "png", png);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        CcJpegUtils.getInstance().writeUnscaledImage(out, png);
        assertEquals(64, ImageIO.read(new ByteArrayInputStream(out.toByteArray())).getWidth());
    }

    @Test
    void savedQueriesRoundTripWithIcon() throws Exception {
        // Saves a query, finds its id in ListQueries, fetches its 64 pixel square icon from /qt,
        // then removes it and checks the list no longer holds the id.
        JSONObject saved = json("SaveQuery&query=sun&qName=Sunny&qDesc=d&sort=datetimeascending&view=thumbs&viewtime=5")
                .getJSONObject("query");
        String qid = saved.getString("id");
        JSONArray list = TestServer.jsonArray("ListQueries");
        assertTrue(list.toString().contains(qid), list.toString());
        BufferedImage icon = image("/qt?qid=" + qid + "&sq=64");
        assertEquals(64, icon.getWidth());
        json("RemoveQuery&qid=" + qid);
        assertTrue(!TestServer.jsonArray("ListQueries").toString().contains(qid));
    }

    @Test
    void sortByNameDescending() throws Exception {
        JSONObject r = json("RunQuery&query=sun&sort=namedescending");
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < r.getInt("numPhotos"); i++) {
            names.add(json("GetMetaData&vid=" + r.getInt("vid") + "&index=" + i).getString("fileName"));
        }
        assertEquals(2, names.size());
        // Descending by name, zoo.jpg must come before beach.jpg among the two photos that match
        // sun.
        assertTrue(names.get(0).endsWith("zoo.jpg") && names.get(1).endsWith("beach.jpg"), names.toString());
    }

    /**
     * Fetches path from the test server and decodes the bytes; ImageIO gives null when no reader
     * accepts them.
     */
    static BufferedImage image(String path) throws Exception {
        return ImageIO.read(new ByteArrayInputStream(TestServer.getBytes(path)));
    }
}
