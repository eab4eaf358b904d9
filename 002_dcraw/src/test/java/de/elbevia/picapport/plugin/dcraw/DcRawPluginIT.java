/*
 * Runs the program with the dcraw plugin installed on a folder holding a RAW file that dcraw can
 * read and a .nef file that is not RAW at all. It checks that both are indexed and that a JPEG
 * preview is written beside each.
 */
package de.elbevia.picapport.plugin.dcraw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elbevia.picapport.TestProcess;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Needs the programs dcraw and cjpeg (Debian: dcraw, libjpeg-turbo-progs).
 */
class DcRawPluginIT {

    @TempDir
    File home;

    @Test
    void rawIsFoundWithItsCameraAndAnUnreadableOneGetsThePlaceholder() throws Exception {
        File photos = new File(home, "photos");
        photos.mkdirs();
        // dcraw knows headerless RAW files by their size: 786432 bytes are an AVT F-080C
        byte[] raw = new byte[786432];
        // The fixed seed makes the random sensor data the same on every run.
        new Random(1).nextBytes(raw);
        Files.write(new File(photos, "sensor.raw").toPath(), raw);
        Files.write(new File(photos, "broken.nef").toPath(), "not a raw file".getBytes());
        TestProcess.installPlugin(home);
        try (TestProcess server = new TestProcess(home, "robot.root.0.id=photos", "robot.root.0.path=" + photos)) {
            server.start().awaitPort(server.port);
            // The photo is found by its camera model, which is read from the RAW file.
            server.awaitCount("080c", 1);
            JSONObject r = server.json("RunQuery&query=sensor");
            assertEquals("AVT F-080C", server.json("GetMetaData&vid=" + r.getInt("vid") + "&index=0").getString("model"));
            // The preview written beside the file must be 512 pixels wide.
            assertEquals(1024, ImageIO.read(new File(photos, "sensor.raw.jpg")).getWidth() * 2);
            server.awaitCount("broken", 1);
            // The unreadable file is still indexed, with a placeholder preview 160 pixels wide.
            assertEquals(160, ImageIO.read(new File(photos, "broken.nef.jpg")).getWidth());
            assertTrue(server.exit());
        }
    }
}
