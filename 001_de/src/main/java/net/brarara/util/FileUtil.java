package net.brarara.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Static file helpers.
 */
public final class FileUtil {

    private FileUtil() {
    }

    /**
     * Deletes a directory with all its content.
     *
     * @return true when it is gone
     */
    public static boolean deleteDir(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File c : children) {
                if (c.isDirectory()) {
                    deleteDir(c);
                } else {
                    c.delete();
                }
            }
        }
        return dir.delete() || !dir.exists();
    }

    public static void writeBytesToFile(byte[] data, File f) throws IOException {
        Files.write(f.toPath(), data);
    }
}
