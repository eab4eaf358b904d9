package de.elbevia.imageutils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Calendar;

import javax.imageio.ImageIO;

/**
 * Makes JPEG files for the tests, optionally with XMP metadata written through CcJpegFile.
 */
public final class TestJpegs {

    private TestJpegs() {
    }

    public static File write(File file, int width, int height) throws Exception {
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    /**
     * @param keywords comma separated, may be null
     * @param created may be null
     */
    public static File write(File file, String title, String keywords, Integer rating, Calendar created) throws Exception {
        write(file, 400, 300);
        CcJpegFile jpeg = new CcJpegFile(file);
        jpeg.readSegments();
        CcXMPMetaData meta = jpeg.getCcXmpMeta();
        meta.setTitle(title);
        if (keywords != null) {
            meta.addSubject(keywords);
        }
        meta.setRating(rating);
        if (created != null) {
            meta.setCreationDate(created);
        }
        jpeg.setCcXmpMeta(meta);
        jpeg.writeSegments();
        return file;
    }
}
