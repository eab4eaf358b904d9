package de.elbevia.imageutils;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Semaphore;

import javax.imageio.ImageIO;

import net.brarara.util.GenLog;

import org.imgscalr.Scalr;

/**
 * Helper to create, scale, ... jpeg images
 */
public class CcJpegUtils {

    /**
     * Set by the constructor, so getInstance returns null until one CcJpegUtils has been
     * constructed; after that any further construction throws.
     */
    private static CcJpegUtils instance;
    public static CcJpegUtils getInstance() {
        return instance;
    }
    private static void setGlobalInstance(CcJpegUtils ins) {
        instance = ins;
    }



    /**
     * Limits how many decode/scale/encode jobs run at once. Every method that acquires a permit
     * releases it in a finally block, also when an OutOfMemoryError is caught.
     */
    private Semaphore sem;

    /**
     *
     * @param maxNumberOfConcurrentImageProcesses maximum number of concurrent permitted image processes
     */
    public CcJpegUtils(int maxNumberOfConcurrentImageProcesses) {
            if (instance != null) throw new RuntimeException("Only one instance of CcJpegUtils allowed.");
            // Fair mode hands permits out in arrival order, so a waiting caller is not overtaken
            // by later ones. With zero permits every acquiring call blocks until a permit is
            // released.
            sem = new Semaphore(maxNumberOfConcurrentImageProcesses, true);
            setGlobalInstance(this);
            GenLog.dumpInfoMessage("CcJpegUtils.CcJpegUtils: Init with " + maxNumberOfConcurrentImageProcesses + " permits.");
        }

    /**
     *
     * @return the number of image processes, that can be performed concurrently
     */
    public int getAvailablePermits() {
        return sem.availablePermits();
    }





    /**
     * Decodes the file and re-encodes it as JPEG at its original size while holding a permit.
     */
    public void writeUnscaledImage(OutputStream os, File imgfile) throws IOException, Exception {
        // sem.acquire can throw InterruptedException. It sits before the try, so that exception
        // leaves the method without releasing a permit it never took.
        sem.acquire();
        try {
            BufferedImage src = ImageIO.read(imgfile);
            writeImage(src, os);
        }
        catch (OutOfMemoryError t) {
            if (GenLog.isTracelevel(4)) {
                GenLog.dumpException(t);
            }
            else {
                GenLog.dumpExceptionError("CcJpegUtils.writeUnscaledImage.OutOfMemoryError", t);
            }
            throw new IOException("CcJpegUtils.writeUnscaledImage.OutOfMemoryError");
        }
        finally {
            sem.release();
        }
    }




    /**
     * Decodes the bytes and writes a size x size JPEG cut from the centre of the image.
     */
    public void writeSquareImage(OutputStream os, byte[] data, int size) throws IOException, Exception {
        sem.acquire();
        try {
            BufferedImage src = ImageIO.read(new ByteArrayInputStream(data));
            BufferedImage dest = createSquareThumb(src, size);
            writeImage(dest, os);
        }
        catch (OutOfMemoryError t) {
            if (GenLog.isTracelevel(4)) {
                GenLog.dumpException(t);
            }
            else {
                GenLog.dumpExceptionError("CcJpegUtils.writeSquareImage1.OutOfMemoryError", t);
            }
            throw new IOException("CcJpegUtils.writeSquareImage1.OutOfMemoryError");
        }
        finally {
            sem.release();
        }
    }





    public void writeSquareImage(OutputStream os, File imgfile, int size) throws IOException, Exception {
        sem.acquire();
        try {
            BufferedImage src = ImageIO.read(imgfile);
            BufferedImage dest = createSquareThumb(src, size);
            writeImage(dest, os);
        }
        catch (OutOfMemoryError t) {
            if (GenLog.isTracelevel(4)) {
                GenLog.dumpException(t);
            }
            else {
                GenLog.dumpExceptionError("CcJpegUtils.writeSquareImage2.OutOfMemoryError", t);
            }
            throw new IOException("CcJpegUtils.writeSquareImage2.OutOfMemoryError");
        }
        finally {
            sem.release();
        }
    }





    /**
     * Crops the centred square of src and scales it to size x size with bilinear interpolation.
     * The destination is RGB without alpha, so any transparency is dropped before JPEG encoding.
     */
    private BufferedImage createSquareThumb(BufferedImage src, int size) {
        BufferedImage dest = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);

        int w1, h1, x1, y1;
        int x2, y2;

        // Example: a source 400 wide and 300 high gives h1=300, w1=400, so the else branch picks x
        // 50..350 and y 0..300, a 300 x 300 centre square.
        h1 = src.getHeight();
        w1 = src.getWidth();

        if (h1 == w1) {
            x1 = 0;
            y1 = 0;
            x2 = h1;
            y2 = h1;
        }
        else if (h1 > w1) {
            x1 = 0;
            y1 = (h1 - w1) / 2;
            x2 = w1;
            y2 = y1 + w1;
        }
        else {
            x1 = (w1 - h1) / 2;
            y1 = 0;
            x2 = x1 + h1;
            y2 = h1;
        }

        Graphics2D g = dest.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        // The source rectangle (x1,y1)-(x2,y2) has an exclusive end corner and is stretched over
        // the whole destination.
        g.drawImage(src,
                0,
                0,
                size,
                size,
                x1,
                y1,
                x2,
                y2,
                null);

        return dest;
    }





    /**
     * Reads the file, scales it into a scaleSizeX x scaleSizeY box turned to match the image
     * orientation, and writes a JPEG. Timings are taken only at trace level 4.
     */
    public void writeScaledImage(OutputStream os, File imgfile, int scaleSizeX, int scaleSizeY) throws IOException, Exception {
        long t1 = 0;
        long semwait = 0;
        long t2 = 0;
        long t3 = 0;

        // Below level 4, t1 stays 0 and the timing values are meaningless, but they are only
        // logged at level 4.
        if (GenLog.isTracelevel(4)) t1 = System.currentTimeMillis();

        sem.acquire();
        if (GenLog.isTracelevel(4))
            semwait = System.currentTimeMillis() - t1;

        try {
            BufferedImage src = ImageIO.read(imgfile);

            if (GenLog.isTracelevel(4))
                t2 = System.currentTimeMillis() - t1 - semwait;

            BufferedImage dest = getScaledImage(src, scaleSizeX, scaleSizeY);
            writeImage(dest, os);

            if (GenLog.isTracelevel(4)) {
                // t2 is a duration and t1 a timestamp, so this is the time since t1 minus lock
                // wait and read time. That leaves scaling plus encoding.
                t3 = System.currentTimeMillis() - t2 - t1 - semwait;
                GenLog.dumpDebugMessage("CcJpegUtils.writeScaledImage:" +
                        imgfile.getAbsolutePath() +
                        " sem=" +
                        semwait +
                        "ms read=" +
                        t2 +
                        "ms write=" +
                        t3 +
                        "ms");
            }
        }
        catch (OutOfMemoryError t) {
            if (GenLog.isTracelevel(4)) {
                GenLog.dumpException(t);
            }
            else {
                GenLog.dumpExceptionError("CcJpegUtils.writeScaledImage.OutOfMemoryError", t);
            }
            throw new IOException("CcJpegUtils.writeScaledImage.OutOfMemoryError");
        }
        finally {
            sem.release();
        }
    }







    /**
     * Takes no permit; only scaling and encoding run here, on an image that is already decoded.
     */
    public void writeScaledImage(OutputStream os, BufferedImage orgimg, int scaleSizeX, int scaleSizeY) throws IOException, Exception {
        BufferedImage dest = getScaledImage(orgimg, scaleSizeX, scaleSizeY);
        writeImage(dest, os);
    }



    
    
    /**
     * Wrapper for {@link #writeThumbImageToStream(java.io.OutputStream, java.io.File, int, boolean, java.awt.image.BufferedImage) } to directly cretae thumbnail images from a File.
     * @param imgfile
     * @param size
     * @return byte-array containing the created imageStream.
     */
    public byte[] createThumbImage(File imgfile, int size) {
        // Always reads and scales the file, because no prepared thumbnail is passed. Returns null
        // on failure instead of throwing.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        if (writeThumbImageToStream(bos, imgfile, size, true, null)) {
            return bos.toByteArray();
        }
        else {
            return null;
        }
    }


    /**
     * Wrapper for {@link #writeThumbImageToStream(java.io.OutputStream, de.elbevia.imageutils.IccImageMetaData, int, boolean) } to directly return the created thumb
     * as byte array.
     * @param metaData
     * @param size
     * @param createIfNotAvailable if thumb is not available in the metaData, it is created by reading the full image and then storing it.
     * @return byte-array containing the created imageStream.
     * @throws Exception
     */
    public byte[] getThumbImage(IccImageMetaData metaData, int size, boolean createIfNotAvailable) throws Exception {
        // A null metaData raises NullPointerException to the caller. Any other failure inside the
        // thumb creation yields null.
        long t = System.currentTimeMillis();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        try {
            if (writeThumbImageToStream(bos, metaData, size, createIfNotAvailable)) {
                if (GenLog.isTracelevel(4)) {
                    GenLog.dumpDebugMessage("CcJpegUtils.getThumbImage created: " + metaData.getFileName() + " in " + (System.currentTimeMillis() - t) + " millis");
                }
                return bos.toByteArray();
            }
            else {
                return null;
            }
        }
        finally {
            bos.close();
        }
    }


    /**
     * This method first looks for an already stored thumbnail in the metaData and if available scales it to the requested size
     * and writes it into the OutputStream.
     *
     * If the thumb is not available in the metaData and if createIfNotAvailable=true, the thumb is created by reading the full image and then storing it to the OutputStream.
     *
     * @param os
     * @param metaData
     * @param size
     * @param createIfNotAvailable
     * @return true if the image was written to the OutputStream or false otherwise.
     * @throws Exception
     */
    private boolean writeThumbImageToStream(OutputStream os, IccImageMetaData metaData, int size, boolean createIfNotAvailable) throws Exception {
        // Any failure to decode the stored thumbnail is only logged, including an OutOfMemoryError
        // turned into IOException by the inner catch. orgimg then stays null, and the full image
        // file is used when createIfNotAvailable is set.
        BufferedImage orgimg = null;

        if (metaData == null) {
            throw new NullPointerException("metaData");
        }

        if (metaData != null) {
                try {
                    byte[] orgData = metaData.getThumbnaildata();
                    if (orgData != null) {
                        try {
                            try {
                                // ImageIO.read returns null when no reader recognises the data,
                                // which also leads to the file fallback.
                                orgimg = ImageIO.read(new ByteArrayInputStream(orgData));
                            }
                            catch (OutOfMemoryError t) {
                                if (GenLog.isTracelevel(4)) {
                                    GenLog.dumpException(t);
                                }
                                else {
                                    GenLog.dumpExceptionError("CcJpegUtils.writeThumbImageToStream.OutOfMemoryError", t);
                                }
                                throw new IOException("CcJpegUtils.writeThumbImageToStream.OutOfMemoryError");
                            }
                        }
                        catch (Exception e) {
                            if (GenLog.isTracelevel(3)) {
                                GenLog.dumpExceptionError("CcJpegUtils.writeThumbImageToStreamImage1 " + metaData.getFileName(), e);
                            }
                            if (GenLog.isTracelevel(4)) {
                                GenLog.dumpException(e);
                            }
                        }
                    }
                }
                catch (Exception e) {
                    if (GenLog.isTracelevel(3)) {
                        GenLog.dumpExceptionError("CcJpegUtils.writeThumbImageToStreamImage2 " + metaData.getFileName(), e);
                    }
                    if (GenLog.isTracelevel(4)) {
                        GenLog.dumpException(e);
                    }
                }
        }
        
        return writeThumbImageToStream(os, metaData.getFile(), size, createIfNotAvailable, orgimg);
    }


    /**
     * Creates a thump image and writes it into the OutputStream.
     * If orgimg is provided, it is scaled down; otherwise, if createIfNotAvailable=true, the image file imgfile is read and scaled.
     * If neither is possible, the thumb creation fails and nothing is written into the OutputStream.
     *
     * @param os
     * @param imgfile
     * @param size
     * @param createIfNotAvailable
     * @param orgimg
     * @return true if image was written into the OutputStream or false otherwise.
     */
    private boolean writeThumbImageToStream(OutputStream os, File imgfile, int size, boolean createIfNotAvailable, BufferedImage orgimg) {
        // Scalr.resize with a single size fits the image into size while keeping its proportions.
        // A stored thumbnail is scaled without a permit; only reading the full file takes one.
        try {
            // With createIfNotAvailable false and no stored thumbnail, nothing is written and
            // false is returned.
            if (createIfNotAvailable && orgimg == null) {
                // thumb is not available: create it from original
                sem.acquire();
                try {
                    BufferedImage img = Scalr.resize(ImageIO.read(imgfile), size);
                    orgimg = null;
                    if (GenLog.isTracelevel(4)) GenLog.dumpDebugMessage("CcJpegUtils.writeThumbImageToStreamImage1: cx=" + img.getWidth() + " cy=" + img.getHeight());
                    writeImage(img, os);
                    return true;
                }
                catch (OutOfMemoryError t) {
                    if (GenLog.isTracelevel(4)) {
                        GenLog.dumpException(t);
                    }
                    else {
                        GenLog.dumpExceptionError("CcJpegUtils.writeThumbImageToStream1.OutOfMemoryError", t);
                    }
                    throw new IOException("CcJpegUtils.writeThumbImageToStream1.OutOfMemoryError");
                }
                finally {
                    sem.release();
                }
            }
            else if (orgimg != null) {
                // thumb is available: scale it down
                BufferedImage img = Scalr.resize(orgimg, size);
                if (GenLog.isTracelevel(4)) GenLog.dumpDebugMessage("CcJpegUtils.writeThumbImageToStreamImage2: cx=" + img.getWidth() + " cy=" + img.getHeight());
                writeImage(img, os);
                return true;
            }
        }
        catch (Exception e) {
            if (GenLog.isTracelevel(3)) {
                GenLog.dumpExceptionError("CcJpegUtils.writeThumbImageToStreamImage3 " + imgfile.getAbsolutePath(), e);
            }
            if (GenLog.isTracelevel(4)) {
                GenLog.dumpException(e);
            }
        }
        return false;
    }





    /**
     * The box is turned when image and box differ in orientation. Example: a 600 x 900 portrait
     * with a requested 800 x 600 box is resized into 600 x 800. A square counts as not landscape.
     */
    private static BufferedImage getScaledImage(BufferedImage orgimg, int scaleSizeX, int scaleSizeY) {
        if (isLandscape(orgimg.getWidth(), orgimg.getHeight()) == isLandscape(scaleSizeX, scaleSizeY) ) {
            orgimg = Scalr.resize(orgimg, scaleSizeX, scaleSizeY);
        }
        else {
            orgimg = Scalr.resize(orgimg, scaleSizeY, scaleSizeX);
        }
        if (GenLog.isTracelevel(4)) GenLog.dumpDebugMessage("CcJpegUtils.getScaledImage: cx=" + orgimg.getWidth() + " cy=" + orgimg.getHeight());
        return orgimg;
    }

    private static BufferedImage createScaledImage(BufferedImage src, int scaleSizeX, int scaleSizeY) {
        BufferedImage dest = new BufferedImage(scaleSizeX, scaleSizeY, BufferedImage.TYPE_INT_RGB);

        Graphics2D g = dest.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src,
                0,
                0,
                scaleSizeX,
                scaleSizeY,
                null);

        return dest;
    }

    /**
     * @return true if the width x is greater than the height y
     */
    private static boolean isLandscape(int x, int y) {
        return x > y;
    }






    /**
     * All write methods end here, so their output is always encoded by the ImageIO "jpeg" writer.
     */
    public final void writeImage(BufferedImage dest, OutputStream os) throws Exception {
        // JPEG has no alpha channel: such an image (e.g. a transparent PNG) is drawn onto RGB first
        if (dest.getColorModel().hasAlpha()) {
            dest = createScaledImage(dest, dest.getWidth(), dest.getHeight());
        }
        ImageIO.write(dest, "jpeg", os);
    }

}
