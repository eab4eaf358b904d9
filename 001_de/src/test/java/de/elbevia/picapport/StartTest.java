/*
 * Each test starts the program in its own process through TestProcess with a fresh home, talks to
 * it over HTTP, HTTPS or its console, and mostly ends it with exit.
 */
package de.elbevia.picapport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;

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

    private TestProcess server;

    /**
     * Runs after every test, failed ones too, so no server process outlives its test.
     */
    @AfterEach
    void stop() {
        if (server != null) {
            server.close();
        }
    }

    @Test
    void portArgumentOverridesTheFileAndExitStops() throws Exception {
        server = new TestProcess(home);
        // Another free port, passed as -pserver.port; a status answer on it shows the argument is
        // used instead of the port in the properties.
        int port = TestServer.freePort();
        server.start("-pserver.port=" + port).awaitPort(port);
        assertEquals("OK", new JSONObject(server.get(port, "/picapport_json?cmd=GetStatus")).getString("status"));
        assertTrue(server.exit());
    }

    @Test
    void restartServerAnswersAgain() throws Exception {
        server = new TestProcess(home, "gui.enabled=false");
        server.start().awaitPort(server.port);
        server.command("restart server");
        // Polls every 200 ms for at most 300 rounds until Server started appears twice; two
        // occurrences split the log into three parts.
        for (int i = 0; i < 300 && server.log().split("Server started").length < 3; i++) {
            Thread.sleep(200);
        }
        Thread.sleep(2000); // the process outlives the restart
        assertEquals("OK", server.json("GetStatus").getString("status"));
        assertTrue(server.exit());
    }

    @Test
    void dbinitMakesTheNextStartRebuildTheDatabase() throws Exception {
        server = new TestProcess(home);
        // dbinit is written to standard input right after start, without waiting for the port.
        server.start().command("dbinit");
        assertTrue(server.exit());
        // The log is checked before the second start, since starting again replaces out.log.
        assertTrue(server.log().contains("Database initialized"), server.log());
        server.start();
        assertTrue(server.exit());
        assertTrue(server.log().contains("Database will be recreated"), server.log());
    }

    @Test
    void sslAnswersWithTheKeystoreOfTheHome() throws Exception {
        server = new TestProcess(home, "server.ssl=true");
        server.start().awaitPort(server.port);
        assertTrue(new File(home, "picapport.ks").exists());
        SSLContext ctx = SSLContext.getInstance("TLS");
        // The trust manager accepts any certificate and the verifier any host, so the test
        // connects to the key store in the home without a trust store that holds it.
        ctx.init(null, new TrustManager[] { new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] c, String a) {
            }

            public void checkServerTrusted(X509Certificate[] c, String a) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        } }, null);
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://localhost:" + server.port + "/picapport_json?cmd=GetStatus").openConnection();
        c.setSSLSocketFactory(ctx.getSocketFactory());
        c.setHostnameVerifier((h, s) -> true);
        try (InputStream in = c.getInputStream()) {
            assertEquals("OK", new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("status"));
        }
    }

    @Test
    void demoModeKeepsQueriesUnchanged() throws Exception {
        server = new TestProcess(home, "server.demomode=true");
        server.start().awaitPort(server.port);
        server.json("SaveQuery&query=sun&qName=n&qDesc=d&view=thumbs&viewtime=5");
        // In demo mode SaveQuery is expected to store nothing: the list stays empty and the
        // queries folder holds no file.
        assertEquals(0, new JSONArray(server.get(server.port, "/picapport_json?cmd=ListQueries")).length());
        assertEquals(0, new File(home, "queries").list().length);
    }
}
