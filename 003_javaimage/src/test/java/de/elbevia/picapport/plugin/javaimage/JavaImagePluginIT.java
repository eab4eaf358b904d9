/*
 * Runs the program with the Java image plugin installed over a folder holding one blank 120x80
 * PNG. It checks that the plugin is loaded and that the PNG is found by its file name, which
 * becomes its title. It also checks that a JPEG preview of the same width is written beside it.
 */
package de.elbevia.picapport.plugin.javaimage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elbevia.picapport.TestProcess;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JavaImagePluginIT {

    @TempDir
    File home;

    @Test
    void pngIsConvertedAndFoundByItsFileName() throws Exception {
        File photos = new File(home, "photos");
        photos.mkdirs();
        ImageIO.write(new BufferedImage(120, 80, BufferedImage.TYPE_INT_ARGB), "png", new File(photos, "harbour.png"));
        TestProcess.installPlugin(home);
        try (TestProcess server = new TestProcess(home, "robot.root.0.id=photos", "robot.root.0.path=" + photos)) {
            server.start().awaitPort(server.port);
            server.awaitCount("harbour", 1);
            assertTrue(server.log().contains("Plugin loaded: PicApport PNG plugin"), server.log());
            JSONObject r = server.json("RunQuery&query=harbour");
            // The PNG carries no title of its own, so the file name is used.
            assertEquals("harbour.png", server.json("GetMetaData&vid=" + r.getInt("vid") + "&index=0").getString("title"));
            assertEquals(120, ImageIO.read(new File(photos, "harbour.png.jpg")).getWidth());
            assertTrue(server.exit());
        }
    }
}
