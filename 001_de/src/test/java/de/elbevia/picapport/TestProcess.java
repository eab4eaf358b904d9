/*
 * Wraps one program process for the tests: the constructor writes picapport.properties with a free
 * port into the home, start launches java with that home and sends all output to out.log, and the
 * other methods wait for a port, send HTTP and JSON requests, count query results and write
 * console lines to the process. start must come before awaitPort, command, exit and log, which use
 * the process or its log; close kills the process if one was started.
 */
package de.elbevia.picapport;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * The program in a process of its own, started as a user starts it: from the jar named by the
 * system property picapport.jar, else from the test class path.
 */
public class TestProcess implements AutoCloseable {

    /**
     * Passed as picapport.home; holds the properties, out.log and whatever the program writes.
     */
    public final File home;
    /**
     * json always uses this port, while awaitPort and get take one as argument for servers started
     * on another.
     */
    public final int port;
    /** Environment variables of the process beside the inherited ones, such as TZ. */
    public final Map<String, String> environment = new HashMap<String, String>();
    /**
     * Set by start and replaced on each start, so the same home can be started again after exit.
     */
    private Process process;

    /**
     * @param configLines lines of picapport.properties besides server.port
     */
    public TestProcess(File home, String... configLines) throws Exception {
        // Installs a JVM-wide cookie manager once, so the requests of get share cookies across
        // calls.
        if (CookieHandler.getDefault() == null) {
            CookieHandler.setDefault(new CookieManager());
        }
        this.home = home;
        this.port = TestServer.freePort();
        // The file is written anew, so earlier contents of the properties are replaced.
        try (PrintWriter pw = new PrintWriter(new File(home, "picapport.properties"))) {
            pw.println("server.port=" + port);
            for (String line : configLines) {
                pw.println(line);
            }
        }
    }

    /**
     * Copies the jar and the properties of the plug-in module under test (system properties
     * plugin.dir and plugin.name) into home/plugins, as a user installs a plug-in.
     */
    public static void installPlugin(File home) throws Exception {
        File plugins = new File(home, "plugins");
        plugins.mkdirs();
        for (String ext : new String[] { ".jar", ".properties" }) {
            // Copies plugin.name plus .jar, then plus .properties; Files.copy throws if the target
            // already exists.
            String name = System.getProperty("plugin.name") + ext;
            Files.copy(new File(System.getProperty("plugin.dir"), name).toPath(), new File(plugins, name).toPath());
        }
    }

    public TestProcess start(String... args) throws Exception {
        // The add-exports flag opens sun.security.x509 to the program's unnamed module.
        List<String> cmd = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "--add-exports=java.base/sun.security.x509=ALL-UNNAMED", "-Dpicapport.home=" + home.getAbsolutePath()));
        // With picapport.jar set the jar's main class runs; otherwise PicApport runs from the test
        // class path.
        if (System.getProperty("picapport.jar") != null) {
            cmd.addAll(Arrays.asList("-jar", System.getProperty("picapport.jar")));
        } else {
            cmd.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), PicApport.class.getName()));
        }
        cmd.addAll(Arrays.asList(args));
        ProcessBuilder builder = new ProcessBuilder(cmd);
        builder.environment().putAll(environment);
        // Standard error is merged into standard output, and both go to out.log, which is replaced
        // on each start.
        process = builder.redirectErrorStream(true).redirectOutput(new File(home, "out.log")).start();
        return this;
    }

    public void awaitPort(int port) throws Exception {
        // Tries to connect every 200 ms for up to 60 seconds; a dead process ends the wait at
        // once, and either failure carries the log.
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            try (Socket s = new Socket("localhost", port)) {
                return;
            } catch (Exception e) {
                if (System.currentTimeMillis() > end || !process.isAlive()) {
                    throw new AssertionError("server did not start: " + log(), e);
                }
                Thread.sleep(200);
            }
        }
    }

    public String get(int port, String pathAndQuery) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + pathAndQuery).openConnection();
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public JSONObject json(String cmdAndParams) throws Exception {
        return new JSONObject(get(port, "/picapport_json?cmd=" + cmdAndParams));
    }

    /**
     * Waits until RunQuery finds the expected number of photos.
     */
    public void awaitCount(String query, int expected) throws Exception {
        // Polls every 500 ms for up to 120 seconds; the last count and the log go into the error.
        long end = System.currentTimeMillis() + 120000;
        int found;
        while ((found = count(query)) != expected) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(query + ": " + found + " photos, expected " + expected + "\n" + log());
            }
            Thread.sleep(500);
        }
    }

    public int count(String query) throws Exception {
        // The query is URL-encoded; ClearVid is sent with the result's vid before numPhotos of the
        // first answer is returned.
        JSONObject r = json("RunQuery&query=" + URLEncoder.encode(query, "UTF-8"));
        json("ClearVid&vid=" + r.getInt("vid"));
        return r.getInt("numPhotos");
    }

    public void command(String line) throws Exception {
        OutputStream in = process.getOutputStream();
        // One command per line, encoded with the platform charset.
        in.write((line + "\n").getBytes());
        in.flush();
    }

    /**
     * @return true when the process ended with 0 after the command exit
     */
    public boolean exit() throws Exception {
        command("exit");
        // Waits up to 60 seconds; false on timeout or nonzero exit, and && reads exitValue only
        // after the process has ended.
        return process.waitFor(60, TimeUnit.SECONDS) && process.exitValue() == 0;
    }

    public String log() throws Exception {
        // Holds the output of the latest start only, decoded with the platform charset.
        return new String(Files.readAllBytes(new File(home, "out.log").toPath()));
    }

    @Override
    public void close() {
        // Does nothing if start was never called.
        if (process != null) {
            process.destroyForcibly();
        }
    }
}
