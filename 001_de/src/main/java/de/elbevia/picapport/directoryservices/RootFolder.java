package de.elbevia.picapport.directoryservices;

import java.io.File;

/**
 * A configured root folder of photos, known by its id.
 */
public class RootFolder {

    private final String id;
    private final File folder;

    public RootFolder(String id, File folder) {
        this.id = id;
        this.folder = folder;
    }

    public String getId() {
        return id;
    }

    public File getFolder() {
        return folder;
    }

    /**
     * The display name: the id.
     */
    public String getName() {
        return id;
    }

    /**
     * The parameters of the command addroot: "&lt;id&gt;, &lt;path&gt;".
     */
    public String asCmdPar() {
        return id + ", " + folder.getAbsolutePath();
    }
}
