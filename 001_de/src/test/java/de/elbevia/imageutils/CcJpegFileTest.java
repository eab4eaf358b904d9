/*
 * Tests the JPEG metadata round trip: files made by TestJpegs are opened through CcJpegFile, their
 * XMP metadata is changed and written back, and the result is checked through
 * CcImageMetaDataExtractor and by decoding the image again with ImageIO. Further cases cover a
 * file without XMP, a region whose person name holds a comma, and a file that is no image at all.
 */
package de.elbevia.imageutils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import com.adobe.xmp.XMPMeta;
import com.adobe.xmp.options.PropertyOptions;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CcJpegFileTest {

    @TempDir
    File dir;

    @Test
    void metadataWrittenThroughCcJpegFileIsReadBackByTheExtractor() throws Exception {
        // clear() resets every field, including milliseconds, so the creation date compared at the
        // end holds only the whole seconds set here.
        Calendar created = new GregorianCalendar(TimeZone.getDefault());
        created.clear();
        created.set(2013, Calendar.JULY, 14, 10, 20, 0);
        File f = TestJpegs.write(new File(dir, "beach.jpg"), "Strand", "sea, sun", 4, created);

        CcJpegFile jpeg = new CcJpegFile(f);
        // Same order as TestJpegs uses: readSegments, getCcXmpMeta, change, setCcXmpMeta,
        // writeSegments.
        jpeg.readSegments();
        CcXMPMetaData meta = jpeg.getCcXmpMeta();
        meta.setDescription("At the lake");
        jpeg.setCcXmpMeta(meta);
        jpeg.writeSegments();

        CcImageMetaDataExtractor ex = new CcImageMetaDataExtractor(f);
        // Title, keywords, rating and date were written by TestJpegs; only the description changes
        // here, so both the old values and the new one must survive the second rewrite.
        assertEquals("Strand", ex.getTitle());
        assertEquals("At the lake", ex.getDescription());
        assertTrue(ex.getKeyWords().contains("sea") && ex.getKeyWords().contains("sun"), ex.getKeyWords().toString());
        assertEquals(4, ex.getRating());
        assertEquals(created.getTime(), ex.getCreationDate());
        // 400 by 300 is the size TestJpegs.write gives every image it makes with metadata.
        assertEquals(400, ex.getWidth());
        assertNotNull(ex.getFingerprint());
        // the image itself is untouched
        assertEquals(300, ImageIO.read(f).getHeight());
    }

    @Test
    void fileWithoutXmpGivesEmptyMetadataAndKeepsOtherSegments() throws Exception {
        File f = TestJpegs.write(new File(dir, "plain.jpg"), 50, 40);
        // Bytes before the rewrite, so the length can be compared afterwards.
        byte[] before = Files.readAllBytes(f.toPath());
        CcJpegFile jpeg = new CcJpegFile(f);
        jpeg.readSegments();
        assertNull(jpeg.getCcXmpMeta().getTitle());
        jpeg.writeSegments();
        // an empty XMP segment was added; all other bytes stay
        byte[] after = Files.readAllBytes(f.toPath());
        assertTrue(after.length > before.length);
        assertEquals(50, ImageIO.read(f).getWidth());
        // With no title in the metadata, the extractor is expected to report the file name.
        assertEquals("plain.jpg", new CcImageMetaDataExtractor(f).getTitle());
    }

    @Test
    void regionNameWithACommaIsWrittenBackAsOneRegion() throws Exception {
        // Builds one region by hand, with a person name padded by spaces and holding a comma, then
        // adds a second person through addPerson.
        String ns = CcXMPMetaData.SCHEMA_NAMESPACE_MICROSOFT_PHOTO_1_2;
        String regions = "MP:RegionInfo/MPRI:Regions";
        CcXMPMetaData meta = new CcXMPMetaData();
        XMPMeta xmp = meta.getXmpMeta();
        xmp.appendArrayItem(ns, regions, new PropertyOptions(PropertyOptions.ARRAY), null, new PropertyOptions(PropertyOptions.STRUCT));
        xmp.setProperty(ns, regions + "[1]/MPReg:PersonDisplayName", " Doe, John ");
        xmp.setProperty(ns, regions + "[1]/MPReg:Rectangle", "0.1, 0.1, 0.2, 0.2");
        meta.addPerson("Anna");
        xmp = meta.getXmpMeta();
        // Two items prove the name was not split at its comma; the first is expected trimmed, with
        // its rectangle kept, and Anna is expected second.
        assertEquals(2, xmp.countArrayItems(ns, regions));
        assertEquals("Doe, John", xmp.getPropertyString(ns, regions + "[1]/MPReg:PersonDisplayName"));
        assertEquals("0.1, 0.1, 0.2, 0.2", xmp.getPropertyString(ns, regions + "[1]/MPReg:Rectangle"));
        assertEquals("Anna", xmp.getPropertyString(ns, regions + "[2]/MPReg:PersonDisplayName"));
    }

    @Test
    void unreadableFileGetsFileNameAsTitleAndFileDate() throws Exception {
        File f = new File(dir, "broken.jpg");
        Files.write(f.toPath(), "no image".getBytes());
        // A fixed modification time, which the extractor is expected to report as the creation
        // date when the bytes are no image.
        f.setLastModified(1400000000000L);
        CcImageMetaDataExtractor ex = new CcImageMetaDataExtractor(f);
        assertEquals("broken.jpg", ex.getTitle());
        assertEquals(1400000000000L, ex.getCreationDate().getTime());
        assertNull(ex.getFingerprint());
    }
}
