/*
 * Starts, configures and stops the application's single embedded OrientDB document database,
 * stored in plocal mode under a versioned directory inside the PicApport home. startDatabase
 * applies global settings first. It then wipes the database directory when a crash marker from the
 * previous start is present or the versioned subdirectory is missing. Next it opens the database
 * and recreates it when the stored version differs from DB_VERSION or creation is forced. Callers
 * then take pooled connections through getPooledDbInstance or getDbWrapper and queue background
 * work through execute, until stopDatabase shuts the executor and the global pool; a second
 * construction throws.
 */
package de.elbevia.picapport.db;

import com.orientechnologies.orient.core.config.OGlobalConfiguration;
import com.orientechnologies.orient.core.db.document.ODatabaseDocumentPool;
import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;
import com.orientechnologies.orient.core.record.ORecordInternal;
import com.orientechnologies.orient.core.record.impl.ODocument;

import de.elbevia.picapport.PicApport;
import de.elbevia.picapport.PicApportProperties;
import de.elbevia.picapport.PicApportUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import net.brarara.util.FileUtil;
import net.brarara.util.GenLog;
import net.brarara.util.StringUtil;

/**
 * Manages the internal database.
 */
public class PicApportDBService {

    /**
     * Version tag kept both in the directory name (db.1.6.2) and in the metadata document;
     * changing it makes the next start discard the old directory and build a new database.
     */
    private static final String DB_VERSION = "1.6.2";
    private static final String DB_DIRNAME = "db";
    /**
     * Prefix selecting OrientDB's local paged storage; startDatabase prepends it to the versioned
     * directory path to form dbName.
     */
    private final static String DB_STORAGE_TYPE = "plocal:";
    private static final String DB_CONFIG_DUMP = "dbconfig.txt";
    /**
     * Credentials passed to every pool acquire; they match the default admin account OrientDB sets
     * up in a newly created database.
     */
    private static final String USER_DEFAULT = "admin";
    private static final String PASSWORD_DEFAULT = "admin";

    private PicApportProperties props;
    private String dbName;

    private boolean isInitialized = false;
    private ExecutorService thumbPrefetchExecutor = null;
    /**
     * True from schema creation until setFirstDirScanCompleted; volatile so a change made on one
     * thread is seen by readers on others.
     */
    private volatile boolean dbHasBeenCreated = false;
    
    
    /**
     * Only the constructor sets this, so getInstance returns null until the first object is built.
     */
    private static PicApportDBService instance;

    public static PicApportDBService getInstance()
    {
        return instance;
    }
    
    private static void setGlobalInstance(PicApportDBService instance)
    {
        PicApportDBService.instance = instance;
    } 

    /**
     * A second construction throws even after stopDatabase, since nothing in this class resets the
     * static field.
     */
    public PicApportDBService() {
        if (getInstance()!=null)
        {
            throw new RuntimeException("Only one instance of PicApportDBService allowed.");
        }
        setGlobalInstance(this);
    }
    
    public boolean startDatabase(PicApportProperties props) {
        return startDatabase(props,false);
    }
    
    /**
     * Startet die Datenbank.
     * 
     */
    public boolean startDatabase(PicApportProperties props,boolean forceCreate) {
        // Returns true when the database was created during this call, because the versioned
        // directory was missing, the stored version did not match, or forceCreate was set. props
        // must be stored before setDbConfig, which reads the home directory from it.
        this.props = props;
        setDbConfig();

        // The database directory (the dir name is always the same, PicApport
        // homedirectory varies)
        File dbDirectory = props.getFileInPicApportHome(DB_DIRNAME);
        // The directory identified by version information
        File dbDirVersioned = new File(PicApportUtil.
                getAbsolutePath(dbDirectory)  
                + File.separator + DB_DIRNAME + "." + DB_VERSION);
        // The marker file lives inside dbDirectory, so deleting that directory also removes a
        // stale marker.
        File dbProblemIndicator = getDbProblemIndicatorFile();
        
        // Throw away old database, if necessary
        if (dbDirectory.exists())
        {
            // A marker left behind means the previous startup never reached
            // removeDBproblemIndicatorFile, so the whole database directory is discarded and
            // rebuilt.
            if (dbProblemIndicator.exists()) 
            {
                GenLog.dumpErrorMessage(
                        "PicApportDBService.recoverProblem: Database aborted on last Server startup."); 
                FileUtil.deleteDir(dbDirectory);
            }
            // With DB_VERSION 1.6.2 this checks <home>/db/db.1.6.2; data from any other version
            // lacks this subdirectory and is dropped.
            if ((!dbDirVersioned.exists())) {
                // database versioned directory does not exist. We delete database
                // in this case
                GenLog.dumpFormattedMessage(
                        "PicApportDBService.removeOldDatabaseVersion in: "
                                + dbDirectory.getAbsolutePath());
                FileUtil.deleteDir(dbDirectory);
            }
        }

        // Create database directory, if it does not yet exists
        if (!dbDirectory.exists())
        {
            GenLog.dumpFormattedMessage("PicApportDBService.createDatabaseDirectory: " 
                    + dbDirectory.getAbsolutePath());
            dbDirectory.mkdir();
        }

        // Create database problem indicator file. This allows us to detect
        // database problems on the next start
        createDBproblemIndicatorFile();
        
        // Do we need to create the database
        boolean needsCreating = !dbDirVersioned.exists();
        // Construct database name
        dbName = DB_STORAGE_TYPE + PicApportUtil.getAbsolutePath(dbDirVersioned);
        // For home /x, dbName becomes plocal:/x/db/db.1.6.2; every later pool acquire and the
        // creation step use this URL.
        dbName = StringUtil.substString(dbName, "\\", "/");
        GenLog.dumpFormattedMessage("PicApportDBService.startDatabase:" + dbName);

        if (!needsCreating) {
            // Opens the existing database to read its stored version; "unknown version" never
            // equals DB_VERSION and so forces recreation.
            ODatabaseDocumentTx dbTx = getPooledDbInstance();
            String dbVersion = getDatabaseVersion(dbTx);
            if (forceCreate || !DB_VERSION.equals(dbVersion)) {
                needsCreating = true;
                // Database changed
                StringBuilder buf = new StringBuilder(120);
                buf.append("PicApportDBService.startDatabase: ")
                        .append("Database version changed. Database will be recreated. DBV=")
                        .append(dbVersion).append(", PICV=").append(DB_VERSION);
                GenLog.dumpWarningMessage(buf.toString());
                // Drops the outdated storage so the creation step below can build a fresh one
                // under the same dbName.
                dbTx.drop();
                dbTx.close();

            }
            else
            {
            GenLog.dumpFormattedMessage(
                    "PicApportDBService.startDatabase: Database version="
                            + dbVersion);
            dbTx.close();
            }
        }

        if (needsCreating) {
            // Create database in case we need creating. This will also
            // insert version information
            ODatabaseDocumentTx dbTx = new ODatabaseDocumentTx(dbName);
            createDBSchema(dbTx);
            dbTx.close();
        }

        // Reached only if every earlier step returned normally; an exception above leaves the
        // marker in place, so the next start wipes the database.
        removeDBproblemIndicatorFile();
        dumpDbConfig();
        // Created last, so execute accepts background tasks only once the database is ready.
        thumbPrefetchExecutor = Executors.newCachedThreadPool();

        isInitialized = true;
        return needsCreating;
    }

    /**
     * Returns a File Object used to indicate a problem with the database.
     * 
     * @return Returns the File object.
     */
    private File getDbProblemIndicatorFile() {

        // Uses the global PicApportProperties instance rather than the props field; the file is
        // <home>/db/dbproblemindicator.txt.
        File dbDirectory = PicApportProperties.getInstance().getFileInPicApportHome(
                DB_DIRNAME);
        File dbProblemIndicator = new File(PicApportUtil.getAbsolutePath(dbDirectory)  
                + File.separator
                + "dbproblemindicator.txt");
        return dbProblemIndicator;
    }
    
    /**
     * Create indicator file for database problems. Application should delete
     * file after successfully starting up the database.
     */
    private void createDBproblemIndicatorFile() {
        File indicator = getDbProblemIndicatorFile();
        try {
            // createNewFile leaves an existing file untouched; a failure is only logged, so
            // startup goes on without a crash marker.
            indicator.createNewFile();
        } catch (IOException e) {
            if (GenLog.isTracelevel(4)) {
                GenLog.dumpException(e);
            } else {
                GenLog.dumpExceptionError(
                        "PicApportDBService.createDBproblemIndicatorFile", e);
            }
        }
    }

    /**
     * After a successful database creation we remove the indicator file for
     * database problems.
     */
    private void removeDBproblemIndicatorFile() {
        try {
            File indicator = getDbProblemIndicatorFile();
            indicator.delete();
        } catch (Exception e) {
            if (GenLog.isTracelevel(4)) {
                GenLog.dumpException(e);
            } else {
                GenLog.dumpExceptionError(
                        "PicApportDBService.removeDBproblemIndicatorFile", e);
            }
        }
    }

    /**
     * Writes the effective OrientDB global configuration to <home>/db/dbconfig.txt, replacing the
     * previous dump; errors are logged and never stop startup.
     */
    private void dumpDbConfig() {
        PrintStream printStream = null;
        try {
            File contents = new File(PicApportUtil.getAbsolutePath(props.getFileInPicApportHome(DB_DIRNAME)) +
                    File.separator + DB_CONFIG_DUMP);
            printStream = new PrintStream(contents);
            OGlobalConfiguration.dumpConfiguration(printStream);
        } catch (Exception ex) {
            GenLog.dumpException(ex);
        } finally {
            if (printStream != null) {
                printStream.close();
            }
        }
    }

    public void stopDatabase() {

        try {
            // The catch also covers a call before startDatabase, when the field is still null;
            // shutdownNow interrupts running tasks and discards queued ones.
            thumbPrefetchExecutor.shutdownNow();
            thumbPrefetchExecutor = null;
        } catch (Exception e) {
            if (GenLog.isTracelevel(4)) {
                GenLog.dumpException(e);
            } else {
                GenLog.dumpExceptionError(
                        "PicApportDBService.stopDatabasePrefetchExecutor", e);
            }
        }

        try {
            if (GenLog.isTracelevel(3)) {
                GenLog.dumpInfoMessage("PicApportDBService.stopDatabase:");
            }
            isInitialized = false;
            // Closes the process-wide OrientDB pool from which getPooledDbInstance hands out every
            // connection.
            ODatabaseDocumentPool.global().close();
        } catch (Exception e) {
            if (GenLog.isTracelevel(4)) {
                GenLog.dumpException(e);
            } else {
                GenLog.dumpExceptionError("PicApportDBService.stopDatabase", e);
            }
        }
    }

    public void stopAndDeleteDatabase() {
        stopDatabase();
        getPooledDbInstance().drop();
    }


    /**
     * True between creation of a new database and setFirstDirScanCompleted, telling callers a full
     * directory scan is still due.
     */
    public boolean isInFirstDirScan() {
        return dbHasBeenCreated;
    }

    /**
     * Database has been recreated. This should mark us to do the first
     * complete directory scan.
     * 
     */
    public void setFirstDirScanCompleted() {
        setDbHasBeenCreated(false);
    }

    /**
     * Sets if the database has been created new.
     * @param dbHasBeenCreated New value of property dbHasBeenCreated.
     */
    private void setDbHasBeenCreated(boolean dbHasBeenCreated) {
        this.dbHasBeenCreated = dbHasBeenCreated;
    }

    public DbWrapper getDbWrapper() {
        return new DbWrapper(getPooledDbInstance());
    }

    /**
     * Set database configuration.
     */
    private void setDbConfig() {
        // Defaults are set first; values from orientdb.properties are applied afterwards and so
        // override any key they share.
        Map<String, Object> config = new HashMap<>();

        config.put("storage.keepOpen", false);

        config.put("tx.useLog", true);
        config.put("tx.log.synch", true);

        config.put("tx.commit.synch", true);

        config.put("cache.level1.enabled", false);
        config.put("cache.level1.size", 0);
        config.put("cache.level2.enabled", false);
        config.put("cache.level2.size", 0);

        config.put("nonTX.recordUpdate.synch", true);

        config.put("index.auto.rebuildAfterNotSoftClose", true);
        config.put("mvrbtree.lazyUpdates", 1);

        OGlobalConfiguration.setConfiguration(config);

        // Optional overrides from a properties file in the PicApport home directory
        final String ORIENT_DB_PROPERTIES_FILE_NAME = "orientdb.properties";
        FileInputStream inputStream = null;
        try {
            File propFile = new File(props.getPicApportHome().getAbsolutePath()
                    + File.separator + ORIENT_DB_PROPERTIES_FILE_NAME);
            if (propFile.exists()) {
                GenLog.dumpInfoMessage(
                        "PicApportDBService.setDbConfig.setDbConfig:"
                                + PicApportUtil.getAbsolutePath(propFile));
                Properties dbProps = new Properties();
                inputStream = new FileInputStream(propFile);
                dbProps.load(inputStream);
                // Properties is a map of Object keys and values, so the raw cast copies every
                // entry as loaded, each value as a string.
                OGlobalConfiguration
                        .setConfiguration(new HashMap<>((Map) dbProps));
            }
        } catch (Exception ex) {
            GenLog.dumpException(ex);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // nothing to do
                }
            }
        }

        // At trace level 4 the merged configuration is also printed to standard output.
        if (GenLog.isTracelevel(4)) {
            GenLog.dumpDebugMessage("PicApportDBService.setDbConfig: "
                    + "----- start dump db-configuration -----");
            OGlobalConfiguration.dumpConfiguration(System.out);
            GenLog.dumpDebugMessage("PicApportDBService.setDbConfig: "
                    + "----- end dump db-configuration -----");
        }
    }

    /**
     * Uses dbName, so it must follow startDatabase; callers close the returned instance to hand it
     * back to the pool.
     */
    public ODatabaseDocumentTx getPooledDbInstance() {
        ODatabaseDocumentTx tx = ODatabaseDocumentPool.global().acquire(dbName,
                USER_DEFAULT, PASSWORD_DEFAULT);
        return tx;
    }

    private String getDatabaseVersion(ODatabaseDocumentTx tx) {
        String version = "unknown version";
        try {
            // Reads the "picapport" entry written by insertMetaData; a missing entry or field
            // makes a dereference throw, and the default string is returned.
            ORecordInternal record = (ORecordInternal) tx.getDictionary().get("picapport");
            ODocument doc = ((ODocument) record.getRecord());
            version = doc.field("picapport-db-version").toString();

        } catch (Exception e) {
            // Ignore exception here
        }

        return version;
    }

    /**
     * Stores the creating application version and DB_VERSION under the dictionary key "picapport",
     * which getDatabaseVersion reads on the next start.
     */
    private void insertMetaData(ODatabaseDocumentTx tx) {
        ODocument doc = new ODocument();
        doc.field("picapport-version-db-created", PicApport.getVersionString());
        doc.field("picapport-db-version", DB_VERSION);
        tx.getDictionary().put("picapport", doc);

    }

    /**
     * Create database schema.
     */
    private void createDBSchema(ODatabaseDocumentTx dbTx) {

        // create() makes the storage at dbName; schema and metadata must follow on the same open
        // instance, and the flag then requests a first full scan.
        dbTx.create();
        DbSchema.createSchema(dbTx);
        insertMetaData(dbTx);
        setDbHasBeenCreated(true);
    }

    public void execute(Runnable task) {
        // Read once: stopDatabase may clear it meanwhile; a task for a stopped pool is dropped
        ExecutorService executor = thumbPrefetchExecutor;
        if (executor != null) {
            try {
                executor.execute(task);
            } catch (RejectedExecutionException e) {
            }
        }
    }

}
