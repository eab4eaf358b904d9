package de.elbevia.picapport;

import de.elbevia.picapport.server.PicApportViewSession;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import net.brarara.util.FileUtil;
import net.brarara.util.GenLog;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Responsible for managing queries in a PicApport installation.
 * Maintains an internal List of queries.
 *
 */
public class PicApportQueryManager {

    /**
     * Returns null until setGlobalInstance has been called.
     */
    public static PicApportQueryManager getInstance() {
        return instance;
    }

    private static final int DATAFILTER_AB = 25;

    static void setGlobalInstance(PicApportQueryManager instance) {
        PicApportQueryManager.instance = instance;
    }

    /**
     * Get the directory where all query parameter files are maintained
     * @return The directory where all query parameter files are maintained
     */
    public synchronized File getQueryDirectrory() {
        return queryDirectory;
    }

    /**
     * Get a file object for an arbitrary file inside the query directory
     * @param filename The filename
     * @return The file including the required path
     */
    public File getFileInQueryDirectory(String filename) {
        // The filename is joined unchecked. queryDirectory must be set first, or this throws
        // NullPointerException.
        return new File(queryDirectory.getPath() + File.separator + filename);
    }

    /**
     * Gets a file object for the given QueryId which points to the query icon.
     * The query icon must exist, else null is returned.
     * @param qid The QueryId
     * @return The file object
     */
    public File getThumbFileForQID(String qid) {
        return getThumbFileForQID(qid, true);
    }

    /**
     * Gets a file object for the given QueryId which points to the query icon.
     * The existence of the query icon can be checked.
     * @param qid The QueryId
     * @param checkExists When true, the file must exist else null is returned
     * @return The file object
     */
    public File getThumbFileForQID(String qid, boolean checkExists) {
        if (qid != null) {
            // Rejecting "..", "\\" and "/" keeps the resulting file inside the query directory.
            if (qid.contains("..") || qid.contains("\\") || qid.contains("/")) {
                return null;
            }
            // The icon file is the id plus ".jpg" and sits next to the id's ".xml" file.
            File result = getFileInQueryDirectory(qid + ".jpg");
            // With checkExists false the file is returned even if absent, so callers can create
            // it.
            if (checkExists == false) {
                return result;
            } else if (result.exists()) {
                return result;
            }
        }
        return null;
    }

    /**
     * Set the directory (should only be called once) where all query parameter files are maintained.
     * Will reload the internal list of queries.
     * @param queryDirectrory The query directory
     */
    public synchronized void setQueryDirectrory(File queryDirectrory) {
        // Reloading replaces the whole map with what is found in the new directory.
        this.queryDirectory = queryDirectrory;
        reloadMap();
    }

    /**
     * Reloads the whole internal list of queries by scanning the query directory.
     */
    public synchronized void reloadMap() {
        // Queries put into the old map but never written to file are dropped here.
        qMap = new HashMap<String, PicApportQuery>();
        if (GenLog.isTracelevel(3)) {
            GenLog.dumpInfoMessage("PicApportQueryManager.reloadQueryMap: " + queryDirectory.getAbsolutePath());
        }
        // listFiles returns null when the path is not a readable directory. The map then stays
        // empty.
        File[] fArr = queryDirectory.listFiles();
        if (fArr != null) {
            for (File xmlFile : fArr) {
                // Only regular files whose name ends in ".xml" in any letter case are read.
                // Subdirectories are not scanned.
                if (xmlFile.isFile() && xmlFile.getName().toLowerCase().endsWith(".xml")) {
                    if (GenLog.isTracelevel(4)) {
                        GenLog.dumpDebugMessage("PicApportQueryManager.reloadQueryMapFile: " + xmlFile.getAbsolutePath());
                    }
                    // A file that cannot be read is logged and skipped, so the remaining queries
                    // still load.
                    try {
                        PicApportQuery pq = new PicApportQuery(xmlFile);
                        // When two files hold the same id, the file listed later replaces the
                        // earlier one.
                        qMap.put(pq.getId(), pq);
                    } catch (Exception ex) {
                        GenLog.dumpExceptionError("PicApportQueryManager.reloadMap: " + xmlFile.getAbsolutePath(), ex);
                        if (GenLog.isTracelevel(4)) {
                            GenLog.dumpException(ex);
                        }
                    }
                }
            }
        }
        // During startup the status object may not exist yet. The change stamp is then not
        // advanced.
        PicApportStatus pas = PicApportStatus.getInstance();
        if (pas != null) {
            pas.updateQueries();
        }
        GenLog.dumpFormattedMessage("Queries loaded: " + qMap.size());
    }

    /**
     * Iterates all queries and creates the query icon if it does not already exist
     */
    public synchronized void createAllQueryIconsIfRequired() {
        if (GenLog.isTracelevel(3)) {
            GenLog.dumpInfoMessage("PicApportQueryManager.createAllQueryIconsIfRequired: " + queryDirectory.getAbsolutePath());
        }
        for (PicApportQuery query : qMap.values()) {
            // Failures are caught per query, so one failing icon does not stop the rest.
            try {
                createQueryIconIfRequired(query);
            } catch (Exception ex) {
                GenLog.dumpExceptionError("PicApportQueryManager.createAllQueryIconsIfRequired: " + query.getId(), ex);
                if (GenLog.isTracelevel(4)) {
                    GenLog.dumpException(ex);
                }
            }
        }
    }

    /**
     * Creates the query icon if it does not already exist.
     * - The first picture (depending on the query sort order) is selected for the icon.
     *
     * @param query
     */
    protected void createQueryIconIfRequired(PicApportQuery query) {
        File iconFile = getThumbFileForQID(query.getId(), false);
        try {
            if (iconFile.exists() == false) {
                // The query is run together with its sort, so photo index 0 is the first photo in
                // that order.
                PicApportViewSession pvs = new PicApportViewSession(0, query.getQueryWithSort());
                // A query that matches no photos gets no icon. The next call tries again.
                if (pvs.getNumPhotos() > 0) {
                    byte[] b = pvs.getPhoto(0).getThumb();
                    FileUtil.writeBytesToFile(b, iconFile);
                }
            }
            // Also logged when the icon already existed.
            GenLog.dumpFormattedMessage("PicApportQueryManager.createQueryIcon: " + iconFile.getAbsolutePath());
        } catch (Exception ex) {
            GenLog.dumpExceptionError("PicApportQueryManager.createQueryIconIfRequired: " + iconFile.getAbsolutePath(), ex);
            if (GenLog.isTracelevel(4)) {
                GenLog.dumpException(ex);
            }
        }
    }

    /*
     * Get the number of queries maintained by this object
     * @return The number of queries maintained by this object
     */
    public synchronized int getQueryCount() {
        return qMap.size();
    }

    /**
     * Get the query with the given id.
     * @param id the id
     * @return The corresponding PicApportQuery object
     */
    public synchronized PicApportQuery getQuery(String id) {
        return qMap.get(id);
    }

    /**
     * Add or update a query in (to) this object
     * @param pq
     */
    public synchronized void putQuery(PicApportQuery pq) {
        // Replaces any query with the same id in memory only; no file is written here. Unlike
        // reloadMap, this requires the PicApportStatus instance to exist.
        qMap.put(pq.getId(), pq);
        PicApportStatus.getInstance().updateQueries();
    }

    /**
     * Remove a query from this object
     * @param id The id of the query to be removed.
     */
    public synchronized void removeQuery(String id) {
        try {
            // The query is removed from the map before its XML file is deleted. The ".jpg" icon is
            // left in place.
            PicApportQuery query = qMap.remove(id);
            if (query != null) {
                String fileName = query.getDefaultFileName();
                // Delete the query xml file
                new File(
                        getQueryDirectrory().getAbsolutePath() + File.separator + fileName
                ).delete();
            }
            // Advances the change stamp even when the id was not present.
            PicApportStatus.getInstance().updateQueries();
        } catch (Exception ex) {
            GenLog.dumpExceptionError("PicApportQueryManager.removeQuery: " + id, ex);
            if (GenLog.isTracelevel(4)) {
                GenLog.dumpException(ex);
            }
        }
    }

    /**
     * Get a sorted List of PicApportQuery objects (sort order: PicApportQuery.compareTo)
     * @return The list of queries maintained by this object
     */
    public synchronized List<PicApportQuery> getSortedQueries() {
        // Returns a copy, so callers can iterate it outside the lock while the map changes.
        List<PicApportQuery> result = new ArrayList<PicApportQuery>(qMap.values());
        Collections.sort(result);
        return result;
    }

    /**
     * Returns a JSONArray holding a JSONObject for all maintained queries.
     * @return A JSONArray holding the queries
     */
    public JSONArray getQueriesAsJSON()
            throws JSONException {

        JSONArray ja = new JSONArray();
        // The lock is held only while getSortedQueries builds the list. toJSON runs outside it.
        for (PicApportQuery pq : getSortedQueries()) {
            ja.put(pq.toJSON());
        }
        return ja;
    }

    /** The directory where PicApport saves queries */
    public static String DIRECTORY_QUERIES = "queries";

    /** The global PicApportQueryManager instance */
    private static PicApportQueryManager instance = null;

    private volatile Map<String, PicApportQuery> qMap;

    /** Id of the query launch list */
    private static String LAUNCH_LIST_ID = "query-launch-list";

    /** The query directory */
    private File queryDirectory;

    @SuppressWarnings("unused")
    private String htmlList = "";

    /** Resources */
    protected static final transient ResourceBundle res = ResourceBundle.getBundle("de.elbevia.picapport.Res");

}
