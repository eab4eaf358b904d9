/*
 * Records two small MP4 files with JavaCV, one tagged rotate 0 and one tagged rotate 90, both with
 * the same UTC creation time. It then runs the program with the video plugin in the Berlin time
 * zone. The test checks that both videos are indexed and that the creation date is reported in
 * local time. It also checks that the landscape preview has the configured height and keeps the
 * frame's red, and that the rotated video's preview stands upright.
 */
package de.elbevia.picapport.plugin.video;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elbevia.picapport.TestProcess;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Java2DFrameConverter;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VideoPluginIT {

    @TempDir
    File home;

    /**
     * Records two seconds of red frames, 320x240, with the given rotation tag (the mp4 muxer
     * writes it as the display matrix) and creation time.
     */
    private static void record(File video, String rotate, String creationTime) throws Exception {
        try (FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(video, 320, 240)) {
            recorder.setFormat("mp4");
            recorder.setFrameRate(25);
            recorder.setVideoMetadata("rotate", rotate);
            recorder.setMetadata("creation_time", creationTime);
            recorder.start();
            BufferedImage red = new BufferedImage(320, 240, BufferedImage.TYPE_3BYTE_BGR);
            Graphics2D g = red.createGraphics();
            g.setColor(Color.RED);
            g.fillRect(0, 0, 320, 240);
            Java2DFrameConverter converter = new Java2DFrameConverter();
            // 50 frames at 25 per second give the two seconds.
            for (int i = 0; i < 50; i++) {
                recorder.record(converter.convert(red));
            }
            recorder.stop();
        }
    }

    @Test
    void videosGetUprightPosterFramesAndTheirUtcDate() throws Exception {
        File photos = new File(home, "photos");
        photos.mkdirs();
        record(new File(photos, "holiday.mp4"), "0", "2016-09-21T21:28:22Z");
        record(new File(photos, "portrait.mp4"), "90", "2016-09-21T21:28:22Z");
        TestProcess.installPlugin(home);
        // resizing on, at the default size
        Files.write(new File(home, "plugins/picapport-video.properties").toPath(), "video.preview_resize=true\n".getBytes());
        try (TestProcess server = new TestProcess(home, "robot.root.0.id=photos", "robot.root.0.path=" + photos)) {
            // TZ is set only in the child process's environment, so the test JVM's own time zone
            // does not matter.
            server.environment.put("TZ", "Europe/Berlin");
            server.start().awaitPort(server.port);
            server.awaitCount("video", 2);
            JSONObject r = server.json("RunQuery&query=holiday");
            assertEquals(1, r.getInt("numPhotos"));
            // the server reports local time, here UTC+2
            assertEquals("2016-09-21T23:28:22", server.json("GetMetaData&vid=" + r.getInt("vid") + "&index=0").getString("creationDate"));
            BufferedImage preview = ImageIO.read(new File(photos, "holiday.mp4.jpg"));
            assertEquals(768, preview.getHeight());
            // the frame's own red through the blank overlay
            Color pixel = new Color(preview.getRGB(preview.getWidth() / 2, preview.getHeight() / 2));
            // The loose bounds allow for JPEG compression.
            assertTrue(pixel.getRed() > 200 && pixel.getGreen() < 60 && pixel.getBlue() < 60, pixel.toString());
            BufferedImage portrait = ImageIO.read(new File(photos, "portrait.mp4.jpg"));
            // The 320x240 frames are wider than they are tall, so a taller preview shows the
            // rotation was applied.
            assertTrue(portrait.getHeight() > portrait.getWidth(), portrait.getWidth() + "x" + portrait.getHeight());
            assertTrue(server.exit());
        }
    }
}
