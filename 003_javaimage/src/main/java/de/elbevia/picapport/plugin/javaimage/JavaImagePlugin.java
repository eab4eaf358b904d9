/*
 * Makes image formats that Java's ImageIO can read available as converters to JPEG. init stores
 * the logger and collects *.jar files from the plugin directory. When the thread's context loader
 * is a URLClassLoader, it adds those JARs to it. It then has ImageIO rescan for reader plugins and
 * builds format descriptors from the configuration. createJpegFile later reads a source file
 * through ImageIO, flattens it onto an opaque RGB image and writes it as JPEG. It then fills in
 * the XMP metadata it returns. init must run first because the other methods use the logger it
 * sets.
 */
package de.elbevia.picapport.plugin.javaimage;

import de.elbevia.imageutils.CcXMPMetaData;
import de.elbevia.picapport.plugins.IPicApportPlugInLogger;
import de.elbevia.picapport.plugins.otherformats.IOtherFileFormat;
import de.elbevia.picapport.plugins.otherformats.OtherFormatsDescriptor;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.imageio.ImageIO;

/**
 * IOtherFileFormat plugin implementation based on internal Java image readers.
 */
public class JavaImagePlugin implements IOtherFileFormat {

    /**
     * Assigned only in init; scanForJars and addJarsToClassPath dereference it, so calling them
     * earlier would throw NullPointerException.
     */
    private IPicApportPlugInLogger logger;

    @Override
    public List<OtherFormatsDescriptor> init(File pluginDirectory, Properties pluginConfig,
            IPicApportPlugInLogger logger) {

        this.logger = logger;
        // JARs are added before ImageIO.scanForPlugins so that image readers they register as
        // service providers are seen by that scan.
        scanForJars(pluginDirectory);
        ImageIO.scanForPlugins();
        logger.logMessage("JavaImagePlugin supported formats:"
                + Arrays.toString(ImageIO.getReaderFileSuffixes())
        );

        ArrayList<OtherFormatsDescriptor> result = new ArrayList<>();
        scanProps(pluginConfig, result);
        return result;
    }

    @Override
    public CcXMPMetaData createJpegFile(File src, File dest, CcXMPMetaData targetXMPMetaData) throws Exception {

        // ImageIO.read returns null when no registered reader accepts the file; the getWidth call
        // that follows then throws.
        BufferedImage srcImage = ImageIO.read(src);
        // TYPE_INT_RGB has no alpha channel, matching JPEG, which stores no transparency.
        BufferedImage destImage = new BufferedImage(srcImage.getWidth(), srcImage.getHeight(), BufferedImage.TYPE_INT_RGB);

        Graphics2D graphics = destImage.createGraphics();
        // The white background colour fills transparent source pixels, so they come out white in
        // the opaque copy; source and target sizes are equal, so nothing is scaled.
        graphics.drawImage(srcImage, 0, 0, destImage.getWidth(), destImage.getHeight(), Color.WHITE, null);

        ImageIO.write(destImage, "jpeg", dest);

        graphics.dispose();

        // The creation date comes from the file's last-modified time, which File.lastModified
        // reports as 0 for a missing file.
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(src.lastModified()));
        targetXMPMetaData.setCreationDate(cal);
        targetXMPMetaData.setTitle(src.getName());
        targetXMPMetaData.setDescription("PicApport JavaImagePlugin");
        return targetXMPMetaData;
    }

    /**
     * Scans plugin configuration properties for supported file formats.
     *
     * @param pluginConfig Plugin configuration properties
     * @param supportedFileFormats List of supported file formats
     */
    private void scanProps(Properties pluginConfig, ArrayList<OtherFormatsDescriptor> supportedFileFormats) {
        for (Map.Entry<Object, Object> entry : pluginConfig.entrySet()) {
            final String key = (String) entry.getKey();
            // Selects keys such as ".png.name"; the length test rejects ".name" (5) and "..name"
            // (6), so at least one character must sit between the leading dot and ".name".
            if (key.startsWith(".") && key.endsWith(".name") && key.length() > 6) {
                final String name = (String) entry.getValue();
                // Dropping the five characters of ".name" turns ".png.name" into ".png", which is
                // then used to look up ".png.mime".
                final String fileFormat = key.substring(0, key.length() - 5);
                final String mimeType = pluginConfig.getProperty(fileFormat + ".mime", "");
                // A format with a name but no or an empty mime entry is skipped.
                if (mimeType.length() > 0) {
                    supportedFileFormats.add(
                            new OtherFormatsDescriptor(
                                    fileFormat,
                                    mimeType,
                                    true,
                                    "PicApport " + name + " plugin",
                                    "(c) 2015 Example Vendor",
                                    "1.0",
                                    pluginConfig));
                }
            }
        }
    }

    /**
     * Adds all JAR files found in specified directory to VM context classpath.
     * @param pluginDirectory The directory to be checked for JAR files
     */
    private void scanForJars(File pluginDirectory) {
        List<File> jars = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(
                Paths.get(pluginDirectory.getAbsolutePath()), "*.{jar}")) {
            for (Path path : stream) {
                logger.logDebugMessage("JavaImagePlugin: Load .jar file: " + path);
                jars.add(path.toFile());
            }
            ClassLoader curThreadsClasLoader = Thread.currentThread().getContextClassLoader();
            addJarsToClassPath(curThreadsClasLoader, jars);
        } catch (IOException ex) {
            logger.logErrorMessage("JavaImagePlugin.scanForJars: " + ex.getLocalizedMessage());
            ex.printStackTrace();
        }
    }

    private void addJarsToClassPath(ClassLoader curClassLoader, List<File> jars) {
        // Only a URLClassLoader offers addURL; with any other context loader the collected JARs
        // are not added.
        if (curClassLoader instanceof URLClassLoader) {
            try {
                Method method = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
                // addURL is protected, so reflection needs setAccessible to call it from outside
                // the class.
                method.setAccessible(true);
                if (null != method) {
                    for (File jar : jars) {
                        try {
                            // Each JAR has its own try block, so one failing URL does not stop the
                            // remaining JARs from being added.
                            method.invoke(curClassLoader, jar.toURI().toURL());
                        } catch (Exception ex) {
                            logger.logErrorMessage("JavaImagePlugin.addJarsToClassPath1: " + ex.getLocalizedMessage());
                            ex.printStackTrace();
                        }
                    }
                }
            } catch (Exception ex) {
                logger.logErrorMessage("JavaImagePlugin.addJarsToClassPath2: " + ex.getLocalizedMessage());
                ex.printStackTrace();
            }
        }
    }

}
