/*
 * Exposes the root folders held by PicApportProperties through the directory service interface,
 * resolving a root ID and relative path to a RelativeFolder.
 */
package de.elbevia.picapport.directoryservices;

import de.elbevia.picapport.IPicApportDirectoryServices;
import de.elbevia.picapport.PicApportProperties;

import java.util.SortedMap;

/**
 * Directory services over the root folders of PicApportProperties.
 */
public class PicApportDirectoryServices implements IPicApportDirectoryServices {

    private final PicApportProperties properties;

    public PicApportDirectoryServices(PicApportProperties properties) {
        this.properties = properties;
    }

    @Override
    public SortedMap<String, RootFolder> getAllRootFolders() {
        return properties.getRootMap();
    }

    @Override
    public RelativeFolder getFolder(String rootId, String relativePath) {
        RootFolder root = properties.getRootMap().get(rootId);
        // An unknown root ID gives null rather than an exception; the relative path is passed on
        // unchecked.
        return root == null ? null : new RelativeFolder(root, relativePath);
    }
}
