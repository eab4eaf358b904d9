package de.elbevia.picapport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the program as a user does, in a process of its own, and stops it with exit.
 */
class StartTest {

    @TempDir
    File home;

    private Process process;

    Process start(String... args) throws Exception {
        try (PrintWriter pw = new PrintWriter(new File(home, "picapport.properties"))) {
            pw.println("server.port=" + TestServer.freePort());
        }
        List<String> cmd = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "--add-exports=java.base/sun.security.x509=ALL-UNNAMED", "-Dpicapport.home=" + home.getAbsolutePath(),
                "-cp", System.getProperty("java.class.path"), PicApport.class.getName()));
        cmd.addAll(Arrays.asList(args));
        process = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File(home, "out.log")).start();
        return process;
    }

    static void awaitPort(int port) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            try (Socket s = new Socket("localhost", port)) {
                return;
            } catch (Exception e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    static String read(HttpURLConnection c) throws Exception {
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @AfterEach
    void stop() {
        if (process != null) {
            process.destroyForcibly();
        }
    }

    @Test
    void portArgumentOverridesTheFileAndExitStops() throws Exception {
        int port = TestServer.freePort();
        start("-pserver.port=" + port);
        awaitPort(port);
        JSONObject status = new JSONObject(read((HttpURLConnection) new URL("http://localhost:" + port + "/picapport_json?cmd=GetStatus").openConnection()));
        assertEquals("OK", status.getString("status"));
        OutputStream in = process.getOutputStream();
        in.write("exit\n".getBytes());
        in.flush();
        assertTrue(process.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, process.exitValue());
    }

    @Test
    void dbinitMakesTheNextStartRebuildTheDatabase() throws Exception {
        start();
        process.getOutputStream().write("dbinit\nexit\n".getBytes());
        process.getOutputStream().flush();
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        String log = new String(Files.readAllBytes(new File(home, "out.log").toPath()));
        assertTrue(log.contains("Database initialized"), log);
        start();
        process.getOutputStream().write("exit\n".getBytes());
        process.getOutputStream().flush();
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        log = new String(Files.readAllBytes(new File(home, "out.log").toPath()));
        assertTrue(log.contains("Database will be recreated"), log);
    }

    @Test
    void sslAnswersWithTheKeystoreOfTheHome() throws Exception {
        int port = TestServer.freePort();
        start("-pserver.port=" + port, "-pserver.ssl=true");
        awaitPort(port);
        assertTrue(new File(home, "picapport.ks").exists());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, new TrustManager[] { new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] c, String a) {
            }

            public void checkServerTrusted(X509Certificate[] c, String a) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        } }, null);
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://localhost:" + port + "/picapport_json?cmd=GetStatus").openConnection();
        c.setSSLSocketFactory(ctx.getSocketFactory());
        c.setHostnameVerifier((h, s) -> true);
        assertEquals("OK", new JSONObject(read(c)).getString("status"));
    }

    @Test
    void demoModeKeepsQueriesUnchanged() throws Exception {
        int port = TestServer.freePort();
        start("-pserver.port=" + port, "-pserver.demomode=true");
        awaitPort(port);
        String base = "http://localhost:" + port + "/picapport_json?cmd=";
        read((HttpURLConnection) new URL(base + "SaveQuery&query=sun&qName=n&qDesc=d&view=thumbs&viewtime=5").openConnection());
        assertEquals(0, new JSONArray(read((HttpURLConnection) new URL(base + "ListQueries").openConnection())).length());
        assertEquals(0, new File(home, "queries").list().length);
    }
}
