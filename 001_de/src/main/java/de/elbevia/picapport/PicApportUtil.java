package de.elbevia.picapport;

import de.elbevia.imageutils.CcJpegUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.BitSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;

import net.brarara.util.GenImage;
import net.brarara.util.GenLog;
import net.brarara.util.StringUtil;

import org.imgscalr.Scalr;

/**
 * Some static utility Methods
 *
 */
public final class PicApportUtil {

    /**
     * Replaces accented characters in the given name by their ASCII equivalents.
     *
     * @param name In/Out name
     * @param replacementChar Flag passed to StringUtil.substString
     * @return input string with the characters of SRC replaced by those of DST
     */
    public static final String translateKeyForNls(final String name, final boolean replacementChar) {
        // name must not be null. SRC and DST pair by index and must stay the same length. Some
        // entries expand to two characters, for example 'Ä' to "AE" and 'ß' to "ss".
        return StringUtil.substString(name.toCharArray(), SRC, DST, replacementChar);
    }

    /**
     * Characters to be replaced.
     */
    private static char[][] SRC = {
        {'\u00c0'}, {'\u00c1'}, {'\u00c2'}, {'\u00c3'}, {'\u00c4'}, {'\u00c5'}, {'\u00c6'}, {'\u00c7'}, {'\u00c8'}, {'\u00c9'}, {'\u00ca'}, {'\u00cb'}, {'\u00cc'}, {'\u00cd'}, {'\u00ce'}, {'\u00cf'}, {'\u00d0'}, {'\u00d1'}, {'\u00d2'}, {'\u00d3'}, {'\u00d4'}, {'\u00d5'}, {'\u00d6'}, {'\u00d8'}, {'\u00d9'}, {'\u00da'}, {'\u00db'}, {'\u00dc'}, {'\u00dd'}, {'\u00df'},
        {'\u00e0'}, {'\u00e1'}, {'\u00e2'}, {'\u00e3'}, {'\u00e4'}, {'\u00e5'}, {'\u00e6'}, {'\u00e7'}, {'\u00e8'}, {'\u00e9'}, {'\u00ea'}, {'\u00eb'}, {'\u00ec'}, {'\u00ed'}, {'\u00ee'}, {'\u00ef'}, {'\u00f0'}, {'\u00f1'}, {'\u00f2'}, {'\u00f3'}, {'\u00f4'}, {'\u00f5'}, {'\u00f6'}, {'\u00f8'}, {'\u00f9'}, {'\u00fa'}, {'\u00fb'}, {'\u00fc'}, {'\u00fd'}, {'\u00ff'}, {'\u00b5'}};

    /**
     * Replacements for the characters in SRC (same index).
     */
    private static char[][] DST = {
        {'A'}, {'A'}, {'A'}, {'A'}, {'A', 'E'}, {'A'}, {'A'}, {'C'}, {'E'}, {'E'}, {'E'}, {'E'}, {'I'}, {'I'}, {'I'}, {'I'}, {'D'}, {'N'}, {'O'}, {'O'}, {'O'}, {'O'}, {'O', 'E'}, {'O'}, {'U'}, {'U'}, {'U'}, {'U', 'E'}, {'Y'}, {'s', 's'},
        {'a'}, {'a'}, {'a'}, {'a'}, {'a', 'e'}, {'a'}, {'a'}, {'c'}, {'e'}, {'e'}, {'e'}, {'e'}, {'i'}, {'i'}, {'i'}, {'i'}, {'d'}, {'n'}, {'o'}, {'o'}, {'o'}, {'o'}, {'o', 'e'}, {'o'}, {'u'}, {'u'}, {'u'}, {'u', 'e'}, {'y'}, {'y'}, {'u'}};

    /**
     * @param month 0 for january to 11 for december
     * @return Three character long month name, empty when month is out of range
     */
    public static String getMonth3(int month) {
        try {
            // Any index outside the array, including negatives, is caught and yields "".
            return MONTH_3[month];
        } catch (Exception ex) {
            return "";
        }
    }

    /** Resources */
    private static final transient ResourceBundle res = ResourceBundle.getBundle("de.elbevia.picapport.Res");

    /**
     * Read from the resource bundle when the class is initialised. A missing "Month3" key makes
     * initialisation fail.
     */
    private final static transient String[] MONTH_3 = res.getStringArray("Month3");

    private static Object dummyThumbSem = new Object();

    private static volatile byte[] dummyThumbData = null;

    /*
     * Creates the dummy thumb (once) and returns byte[] holding thumb
     */
    public static byte[] getDummyThumb() {
        // Holding the lock ensures concurrent first calls build the image only once.
        synchronized (dummyThumbSem) {
            if (dummyThumbData == null) {
                ImageIcon ii = GenImage.iconFactory("dummy.jpg");
                // Draws into an RGB image without alpha before encoding as JPEG. Scalr then fits
                // the image within the configured thumb height, keeping its proportions.
                BufferedImage bi = new BufferedImage(ii.getIconWidth(), ii.getIconHeight(), BufferedImage.TYPE_INT_RGB);
                bi.getGraphics().drawImage(ii.getImage(), 0, 0, null);
                bi = Scalr.resize(bi, PicApportProperties.getInstance().getThumbHeight());
                ByteArrayOutputStream bos = null;
                try {
                    bos = new ByteArrayOutputStream();
                    CcJpegUtils.getInstance().writeImage(bi, bos);
                    // If encoding fails, dummyThumbData stays null. This call returns null and the
                    // next call tries again.
                    dummyThumbData = bos.toByteArray();
                } catch (Exception ex) {
                    if (GenLog.isTracelevel(4)) {
                        GenLog.dumpException(ex);
                    } else {
                        GenLog.dumpExceptionError("PicApportUtil.getDummyThumb", ex);
                    }
                } finally {
                    if (bos != null) {
                        try {
                            bos.close();
                        } catch (java.io.IOException ioex) {
                            GenLog.dumpException(ioex);
                        }
                    }
                }
            }
            return dummyThumbData;
        }
    }

    /**
     *
     * @param dirOrFile
     * @return The canonical path, or the absolute path if the canonical path cannot be determined
     */
    public static final String getAbsolutePath(final File dirOrFile) {
        try {
            // The canonical path resolves "." and ".." and symbolic links. If that raises
            // IOException, the absolute path is used instead.
            return dirOrFile.getCanonicalPath();
        } catch (IOException ex) {
            return dirOrFile.getAbsolutePath();
        }
    }

    /**
     *
     * @param path A path, optionally enclosed in double quotes
     * @return the path without the enclosing double quotes
     */
    public final static String pathToQuery(final String path) {
        // For "\"abc\"" the result is "abc", and for "\"abc" it is also "abc". A lone "\"" gives
        // "", an empty path is returned as is, and a path with only a trailing quote keeps it.
        int begin = 0;
        int len = path.length();
        if (len > 0) {
            if (path.charAt(begin) == '"') {
                begin++;
                if (--len > 0) {
                    if (path.charAt(len) == '"') {
                        --len;
                    }
                }
            }
            GenLog.dumpMessage("FIXME- " + begin + " len=" + len);
            if (len > 0) {
                return path.substring(begin, begin + len);
            }
            return "";
        } else {
            return path;
        }
    }

    /**
     * Produces random int values in the given range.
     *
     * @param _min
     * @param _max
     * @return an integer in the range x where _min <= x < _max
     */
    public final static int getRandom(final int _min,
            final int _max) {
        // For _max greater than _min, Math.random() stays below 1, so _max is never returned. For
        // example, getRandom(0, 10) yields 0 to 9. When _max equals _min the result is _min.
        return (int) (Math.random() * (_max - _min) + _min);
    }

    /**
     * Returns a random bit number which is set in "field" AND in "shadow".
     * The returned bit is cleared in shadow. An empty shadow is refilled from field first.
     *
     * Algorithm:
     * - Maximum NUM_DIRECT_SHOTS direct shots on shadow are made
     * - If one hits a bit still set in shadow, this is used
     * - If none is found and the last shot is even, the next set bit after it is used
     * - Otherwise the first set bit beginning at 0 is used
     *
     * @param field
     * @param shadow
     * @return the selected bit number
     */
    public final static int getRandomFromBitSet(final BitSet field, final BitSet shadow) {
        // field must have at least one bit set. An empty shadow is refilled from field, so each
        // bit of field is returned once per round before any repeats.
        if (field.isEmpty()) {
            throw new IllegalArgumentException("At least one bit must be set.");
        }
        if (shadow.isEmpty()) {
            shadow.or(field);
        }
        int subject = -1;
        for (int i = 0; i < NUM_DIRECT_SHOTS; i++) {
            // field.length() is the highest set bit plus 1. For bits {2, 5} it is 6, so shots fall
            // in 0 to 5.
            subject = getRandom(0, field.length());
            if (shadow.get(subject)) {
                shadow.clear(subject);
                return subject;
            }
        }
        // all direct shots were already deleted
        if ((subject % 2) == 0) { //take the next bit if bit number even
            subject = shadow.nextSetBit(subject);
            if (subject < 0) {
                subject = shadow.nextSetBit(0);
            }
        } else {// take the first bit if bit number is odd
            subject = shadow.nextSetBit(0);
        }
        if (subject < 0) {
            throw new IllegalStateException("Could not find a bit set in shadow");
        }
        shadow.clear(subject);
        return subject;
    }

    /**
     * Retrieve the first pattern in the list that is found in the string
     * @param patterns The patterns to find inside the string
     * @param s The string to scan
     * @return The pattern or null, when not found
     */
    public static final java.util.regex.Pattern findStringInPatternList(List<java.util.regex.Pattern> patterns, String s) {
        for (java.util.regex.Pattern p : patterns) {
            // find() matches anywhere in s, not the whole string. The first matching pattern in
            // list order wins.
            if (p.matcher(s).find()) {
                return p;
            }
        }
        return null;
    }

    /**
     * Checks the file path against the configured path filters.
     *
     * @param fotoFile the file to check
     * @return true, if the path matches one of the path filters
     */
    public static final boolean shouldFotoFileRemoved(final File fotoFile) {
        if (PicApportProperties.getInstance().hasPathFilters()) {
            java.util.regex.Pattern filter = null;
            // Filters are matched against the absolute path, so they must be written against full
            // paths.
            if ((filter = findStringInPatternList(PicApportProperties.getInstance().getPathFiltersPatterns(), fotoFile.getAbsolutePath())) != null) {
                if (GenLog.isTracelevel(2)) {
                    GenLog.dumpWarningMessage("PhotoCrawler.addDirectory.rejected: " + fotoFile.getAbsolutePath() + " Regexp:<" + filter.pattern() + ">");
                }
                return true;
            }
        }
        return false;
    }

    /** Maximum number of random attempts in getRandomFromBitSet. */
    private static final int NUM_DIRECT_SHOTS = 10000;

}
