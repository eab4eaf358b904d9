/*
 * Starts the program once per JVM in a temporary home and gives the tests helpers to reach it.
 * start writes four photos under home/photos and a picapport.properties naming a free port and
 * that root. It then points the picapport.home property at the home, calls PicApport.main and
 * waits for the first crawl. After that, the static home, root and port are shared by all test
 * classes. get, json and count reach the server over HTTP on that port, while command runs a typed
 * command and waits for the database again.
 */
package de.elbevia.picapport;

import de.elbevia.imageutils.TestJpegs;
import de.elbevia.picapport.db.DbWorker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The server of the tests: one per test JVM (the program holds its state in singletons), started
 * through PicApport.main on a temporary home whose root folder holds four photos.
 */
public final class TestServer {

    public static File home;
    public static File root;
    public static int port;

    private TestServer() {
    }

    /**
     * The method is synchronized and checks home for null, so the server starts only once however
     * many test classes call it.
     */
    public static synchronized void start() throws Exception {
        if (home != null) {
            return;
        }
        // With a default CookieManager, each HttpURLConnection of this JVM keeps the cookies the
        // server sets and sends them back on later requests.
        CookieHandler.setDefault(new CookieManager());
        home = Files.createTempDirectory("picapport-home").toFile();
        root = new File(home, "photos");
        TestJpegs.write(new File(root, "2010/beach.jpg"), "Strand", "sea, sun", 4, date(2010, 7));
        TestJpegs.write(new File(root, "2011/mountain.jpg"), "Berg", "snow", 2, date(2011, 2));
        TestJpegs.write(new File(root, "2012/city.jpg"), "Stadt", "street", 5, date(2012, 5));
        TestJpegs.write(new File(root, "2012/zoo.jpg"), "Zoo", "sun", 0, date(2012, 9));
        port = freePort();
        // This is written before main reads it. The filter keeps every path containing skipped out
        // of the crawl.
        try (PrintWriter pw = new PrintWriter(new File(home, "picapport.properties"))) {
            pw.println("server.port=" + port);
            pw.println("robot.root.0.id=photos");
            pw.println("robot.root.0.path=" + root.getAbsolutePath());
            pw.println("robot.filter.path.0=.*skipped.*");
        }
        System.setProperty("picapport.home", home.getAbsolutePath());
        PicApport.main(new String[0]);
        awaitIdle();
    }

    /**
     * Calendar months count from 0, so month 7 is passed as 6.
     */
    static Calendar date(int year, int month) {
        return new GregorianCalendar(year, month - 1, 14, 12, 0, 0);
    }

    public static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * Waits until the crawler and the database service have ended.
     */
    public static void awaitIdle() throws Exception {
        // Both rounds share one 60 s deadline. Each round first sleeps 500 ms, then polls every
        // 100 ms while DbWorker reports running workers. At the deadline it returns without an
        // error.
        long end = System.currentTimeMillis() + 60000;
        for (int round = 0; round < 2; round++) {
            Thread.sleep(500);
            while (DbWorker.hasRunningWorkers() && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
        }
    }

    /**
     * Runs a command as typed on standard input and waits until its database work is done.
     */
    public static void command(String line) throws Exception {
        PicApportCmdQueue.runCommand(line);
        awaitIdle();
    }

    public static byte[] getBytes(String pathAndQuery) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + pathAndQuery).openConnection();
        // At status 400 or above the error stream is read instead. It can be null, which yields an
        // empty array.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (in != null) {
                in.transferTo(out);
            }
            return out.toByteArray();
        }
    }

    public static String get(String pathAndQuery) throws Exception {
        return new String(getBytes(pathAndQuery), StandardCharsets.UTF_8);
    }

    public static JSONObject json(String cmdAndParams) throws Exception {
        // The text goes into the URL as given, so parameter values must be encoded with enc first.
        return new JSONObject(get("/picapport_json?cmd=" + cmdAndParams));
    }

    public static JSONArray jsonArray(String cmdAndParams) throws Exception {
        return new JSONArray(get("/picapport_json?cmd=" + cmdAndParams));
    }

    public static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    /**
     * @return the number of photos RunQuery finds for the query
     */
    public static int count(String query) throws Exception {
        // RunQuery creates a result under a vid, which ClearVid releases again.
        JSONObject r = json("RunQuery&query=" + enc(query));
        json("ClearVid&vid=" + r.getInt("vid"));
        return r.getInt("numPhotos");
    }
}
