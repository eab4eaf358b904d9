package de.elbevia.picapport.db;

import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;
import com.orientechnologies.orient.core.record.impl.ODocument;

import de.elbevia.picapport.PicApportUtil;

import java.io.File;
import java.util.Date;

/**
 * A scanned directory: its absolute name, its date when it was scanned and its number of photos.
 */
public class Directory {

    public static final String CLASSNAME_DIRECTORY = Directory.class.getSimpleName();

    private String directoryName;
    private Date lastUpdate;
    private Integer numPhotos;

    public Directory(File dir, Integer numPhotos) {
        this.directoryName = PicApportUtil.getAbsolutePath(dir);
        this.lastUpdate = new Date(dir.lastModified());
        this.numPhotos = numPhotos;
    }

    /**
     * Always creates a new document, as Photo.save does.
     */
    protected void save(ODatabaseDocumentTx tx) {
        ODocument doc = new ODocument(CLASSNAME_DIRECTORY);
        doc.field(Field.DIRECTORY_NAME.getName(), directoryName);
        doc.field(Field.DIRECTORY_LAST_UPDATE.getName(), lastUpdate);
        doc.field(Field.DIRECTORY_NUM_PHOTOS.getName(), numPhotos);
        tx.save(doc);
    }
}
