package de.elbevia.picapport.directoryservices;

import de.elbevia.picapport.PicApportUtil;

import java.io.File;
import java.util.Arrays;

/**
 * A folder below a root folder, named by a path relative to the root that starts with a separator
 * (a lone separator, or an empty path, is the root itself).
 */
public class RelativeFolder {

    private final RootFolder root;
    private final String relativePath;
    private final File absolutFolder;

    public RelativeFolder(RootFolder root, String relativePath) {
        this.root = root;
        this.relativePath = relativePath;
        this.absolutFolder = new File(root.getFolder(), relativePath);
    }

    /**
     * @return "rootId:relativePath", with empty parts for null
     */
    public static String createIdString(String rootId, String folder) {
        return (rootId == null ? "" : rootId) + ":" + (folder == null ? "" : folder);
    }

    public File getAbsolutFolder() {
        return absolutFolder;
    }

    /**
     * @return true if the folder is a directory inside its root
     */
    public boolean isValid() {
        return absolutFolder.isDirectory()
                && (PicApportUtil.getAbsolutePath(absolutFolder) + File.separator).startsWith(PicApportUtil.getAbsolutePath(root.getFolder()) + File.separator);
    }

    /**
     * @return the number of photos (.jpg, .jpeg) directly in the folder
     */
    public int getNumPhotos() {
        File[] photos = absolutFolder.listFiles((dir, name) -> name.toLowerCase().endsWith(".jpg") || name.toLowerCase().endsWith(".jpeg"));
        return photos == null ? 0 : photos.length;
    }

    public int getNumChilds() {
        return getChildDirectorys().length;
    }

    public File[] getChildDirectorys() {
        File[] children = absolutFolder.listFiles(File::isDirectory);
        if (children == null) {
            return new File[0];
        }
        Arrays.sort(children);
        return children;
    }

    public String getRootId() {
        return root.getId();
    }

    public String getRelativePath() {
        return relativePath;
    }

    /**
     * @return the path of child relative to the root, starting with a separator
     */
    public String extractRelativePath(File child) {
        return PicApportUtil.getAbsolutePath(child).substring(PicApportUtil.getAbsolutePath(root.getFolder()).length());
    }

    @Override
    public String toString() {
        return root.getName() + relativePath;
    }
}
