/*
 * Builds the document-database schema: a photo class and a directory class, each in its own new
 * physical cluster. Each class gets one property per entry of its Field list, with the entry's
 * type and mandatory flag, plus an index where the entry names an index type. The schema is saved
 * once, after both classes exist.
 */
package de.elbevia.picapport.db;

import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;
import com.orientechnologies.orient.core.metadata.schema.OClass;
import com.orientechnologies.orient.core.metadata.schema.OProperty;
import com.orientechnologies.orient.core.metadata.schema.OSchema;
import com.orientechnologies.orient.core.storage.OStorage;

import net.brarara.util.GenLog;

public class DbSchema {

    /**
     * Cluster names passed to addCluster, one per class.
     */
    public static final String CLUSTER_PHOTOS = "photos";
    public static final String CLUSTER_DIRECTORYS = "directorys";
    public static final String META_FIELD_DB_CREATED = "picapport-version-db-created";
    public static final String META_FIELD_DB_VERSION = "picapport-db-version";

    /** This method builds the database schema.
     */
    public static void createSchema(ODatabaseDocumentTx db) {

        OSchema schema = db.getMetadata().getSchema();

        // The class is bound to the cluster id returned by addCluster, so photo records go to the
        // photos cluster.
        createSchema(schema.createClass(Photo.CLASSNAME_PHOTO, db.addCluster(
                CLUSTER_PHOTOS, OStorage.CLUSTER_TYPE.PHYSICAL)), Field.PHOTO_FIELDS);

        createSchema(schema.createClass(Directory.CLASSNAME_DIRECTORY, db.addCluster(
                CLUSTER_DIRECTORYS, OStorage.CLUSTER_TYPE.PHYSICAL)), Field.DIRECTORY_FIELDS);

        // Persists the new classes, properties and indexes together.
        schema.save();
    }

    private static void createSchema(OClass oclass, Field[] fields) {
        for (Field field : fields) {
            String sIndex = null;
            OProperty op = oclass.createProperty(field.getName(), field.getType()).
                    setMandatory(field.isMantadory());
            if (field.getIndexType() != null) {
                // Index names are "idx" plus the property name, e.g. idxfileName for the photo
                // file name.
                sIndex = "idx" + field.getName();
                oclass.createIndex(sIndex, field.getIndexType(), field.getName());
            }
            // The detail line is built only at trace level 4 or above.
            if (GenLog.isTracelevel(4)) {
                GenLog.dumpDebugMessage("DbSchema.createSchema: " + oclass.toString() + "." + op.toString() + (field.isMantadory() ? " mantadory" : " may be null") + (sIndex != null ? " Index Name=" + sIndex : ""));
            }
        }
    }
}
