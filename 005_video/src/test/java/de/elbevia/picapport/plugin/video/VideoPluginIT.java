package de.elbevia.picapport.plugin.video;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elbevia.picapport.TestProcess;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Java2DFrameConverter;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VideoPluginIT {

    @TempDir
    File home;

    @Test
    void videoIsFoundAsVideoWithAPosterFrameUnderTheOverlay() throws Exception {
        File photos = new File(home, "photos");
        photos.mkdirs();
        File video = new File(photos, "holiday.mp4");
        try (FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(video, 320, 240)) {
            recorder.setFormat("mp4");
            recorder.setFrameRate(25);
            recorder.start();
            Java2DFrameConverter converter = new Java2DFrameConverter();
            for (int i = 0; i < 50; i++) {
                recorder.record(converter.convert(new BufferedImage(320, 240, BufferedImage.TYPE_3BYTE_BGR)));
            }
            recorder.stop();
        }
        TestProcess.installPlugin(home);
        try (TestProcess server = new TestProcess(home, "robot.root.0.id=photos", "robot.root.0.path=" + photos)) {
            server.start().awaitPort(server.port);
            server.awaitCount("video", 1);
            assertEquals(1, server.count("holiday"));
            BufferedImage preview = ImageIO.read(new File(photos, "holiday.mp4.jpg"));
            assertEquals(768, preview.getHeight());
            // a black frame under the half transparent white overlay
            int gray = preview.getRGB(preview.getWidth() / 2, preview.getHeight() / 2) & 0xFF;
            assertTrue(gray > 100 && gray < 160, "pixel " + gray);
            assertTrue(server.exit());
        }
    }
}
