package de.elbevia.imageutils;

import com.adobe.xmp.XMPException;
import com.adobe.xmp.XMPMetaFactory;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads the segments of a JPEG file and writes the file back with a new XMP segment; all other
 * segments and the image data stay as they are.
 */
public class CcJpegFile {

    /**
     * Something that writes itself as a JPEG segment.
     */
    public interface SegmentProxy {
        void writeJpegSegment(BufferedOutputStream writer) throws IOException, XMPException;
    }

    private static final int APP0 = 0xE0;
    private static final int APP1 = 0xE1;
    private static final int SOS = 0xDA;
    private static final byte[] XMP_HEADER = (CcXMPMetaData.SCHEMA_NAMESPACE_ADOBE_XAP_1_0 + "\0").getBytes(StandardCharsets.US_ASCII);

    private final File file;
    /** Segments before the image data, each with marker and length. */
    private final List<byte[]> segments = new ArrayList<byte[]>();
    /** From the start of scan on, up to the end of the file. */
    private byte[] imageData;
    private int xmpIndex = -1;
    private CcXMPMetaData xmpMeta;

    public CcJpegFile(File jpeg) {
        this.file = jpeg;
    }

    public void readSegments() throws IOException, XMPException {
        byte[] b = Files.readAllBytes(file.toPath());
        if (b.length < 4 || (b[0] & 0xFF) != 0xFF || (b[1] & 0xFF) != 0xD8) {
            throw new IOException("Not a JPEG file: " + file);
        }
        segments.clear();
        xmpIndex = -1;
        xmpMeta = null;
        int pos = 2;
        while (pos + 4 <= b.length && (b[pos + 1] & 0xFF) != SOS) {
            if ((b[pos] & 0xFF) != 0xFF) {
                throw new IOException("Invalid JPEG segment at " + pos + ": " + file);
            }
            int len = ((b[pos + 2] & 0xFF) << 8) | (b[pos + 3] & 0xFF);
            byte[] seg = Arrays.copyOfRange(b, pos, pos + 2 + len);
            if ((b[pos + 1] & 0xFF) == APP1 && startsWith(seg, 4, XMP_HEADER)) {
                xmpIndex = segments.size();
                xmpMeta = new CcXMPMetaData(XMPMetaFactory.parseFromBuffer(Arrays.copyOfRange(seg, 4 + XMP_HEADER.length, seg.length)));
            }
            segments.add(seg);
            pos += 2 + len;
        }
        imageData = Arrays.copyOfRange(b, pos, b.length);
    }

    /**
     * @return the XMP of the file, an empty one when it has none
     */
    public CcXMPMetaData getCcXmpMeta() throws XMPException {
        if (xmpMeta == null) {
            xmpMeta = new CcXMPMetaData();
        }
        return xmpMeta;
    }

    public void setCcXmpMeta(CcXMPMetaData meta) {
        this.xmpMeta = meta;
    }

    /**
     * Writes the file anew; the XMP segment takes the place of the old one, or follows the
     * leading APP0/APP1 segments.
     */
    public void writeSegments() throws IOException, XMPException {
        ByteArrayOutputStream xmpBytes = new ByteArrayOutputStream();
        if (xmpMeta != null) {
            BufferedOutputStream out = new BufferedOutputStream(xmpBytes);
            xmpMeta.writeJpegSegment(out);
            out.flush();
        }
        List<byte[]> all = new ArrayList<byte[]>(segments);
        if (xmpIndex >= 0) {
            all.set(xmpIndex, xmpBytes.toByteArray());
        } else {
            int at = 0;
            while (at < all.size() && ((all.get(at)[1] & 0xFF) == APP0 || (all.get(at)[1] & 0xFF) == APP1)) {
                at++;
            }
            all.add(at, xmpBytes.toByteArray());
        }
        File tmp = new File(file.getAbsolutePath() + ".tmp");
        try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(tmp))) {
            out.write(0xFF);
            out.write(0xD8);
            for (byte[] seg : all) {
                out.write(seg);
            }
            out.write(imageData);
        }
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Writes an APPn segment: marker, length, namespace with a terminating zero, data.
     */
    public static void writeAPPSegment(BufferedOutputStream out, int marker, String namespace, byte[] data) throws IOException {
        byte[] ns = (namespace + "\0").getBytes(StandardCharsets.US_ASCII);
        int len = 2 + ns.length + data.length;
        if (len > 0xFFFF) {
            throw new IOException("JPEG segment too large: " + len);
        }
        out.write(0xFF);
        out.write(marker);
        out.write(len >> 8);
        out.write(len & 0xFF);
        out.write(ns);
        out.write(data);
    }

    private static boolean startsWith(byte[] b, int off, byte[] prefix) {
        return b.length >= off + prefix.length && Arrays.equals(Arrays.copyOfRange(b, off, off + prefix.length), prefix);
    }
}
