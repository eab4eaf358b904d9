package de.elbevia.picapport;

import de.elbevia.picapport.directoryservices.RelativeFolder;
import de.elbevia.picapport.directoryservices.RootFolder;

import java.util.SortedMap;

/**
 * The root folders and the folders below them, as the web server sees them.
 */
public interface IPicApportDirectoryServices {

    SortedMap<String, RootFolder> getAllRootFolders();

    /**
     * @return the folder, null when rootId is no root
     */
    RelativeFolder getFolder(String rootId, String relativePath);
}
