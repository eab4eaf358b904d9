/*
 * Collects the live status of the running program in one process-wide instance that the
 * constructor registers and that later constructors refuse to replace. Start and stop methods for
 * the crawler and the database service flip running flags, reset their counters and stamp the
 * time. The add methods accumulate counts between those starts. The update methods advance change
 * stamps that clients can compare. toJSON gathers every field, plus a photo count read from the
 * database, into one snapshot.
 */
package de.elbevia.picapport;

import de.elbevia.picapport.db.DbWrapper;
import de.elbevia.picapport.db.PicApportDBService;

import java.util.ResourceBundle;

import net.brarara.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Responsible for collecting real time status of the running instance of PicApport.
 * There should be only one instance of this class in the running instance of PicApport.
 * The class can be used to manage the user message (important messages which should be shown on the PicApport desktop)
 *
 */
public class PicApportStatus {

    public static PicApportStatus getInstance() {
        return instance;
    }

    private static void setGlobalInstance(PicApportStatus instance) {
        PicApportStatus.instance = instance;
    }

    public PicApportStatus() {
        // A second construction throws, so getInstance keeps returning the first object created.
        if (getInstance() != null) {
            throw new RuntimeException("Only one instance of PicApportStatus allowed.");
        }
        setGlobalInstance(this);
    }

    public boolean isInInitialDbBuild() {
        return isInInitialDbBuild;
    }

    public void setInInitialDbBuild(boolean isInInitialDBBuild) {
        this.isInInitialDbBuild = isInInitialDBBuild;
    }

    public boolean isDbServiceIsRunning() {
        return dbServiceIsRunning;
    }

    /**
     * Only start and stop call this.
     */
    private void setDbServiceIsRunning(boolean dbServiceIsRunning) {
        this.dbServiceIsRunning = dbServiceIsRunning;
        // Stopping the service also ends the initial build, so getInitialBuildMessage returns an
        // empty string afterwards.
        if (dbServiceIsRunning==false) {
            setInInitialDbBuild(false);
        }
    }

    public String getUserMsg() {
        return userMsg;
    }

    public void setUserMsg(String userMsg) {
        this.userMsg = userMsg;
    }

    /**
     * @return True, when a user message is set
     */
    public boolean hasUserMsg() {
        return userMsg != null;
    }

    /**
     * Only the removed and checked counters are reset here; newPhotosFound is reset by
     * setCrawlerStarted instead.
     */
    public void startDbService() {
        setDbServiceIsRunning(true);
        photosRemoved = 0;
        photosChecked = 0;
        lastDbService = System.currentTimeMillis();
    }

    public void stopDbService() {
        setDbServiceIsRunning(false);
        lastDbService = System.currentTimeMillis();
    }

    public String getInitialBuildMessage() {
        if (isInInitialDbBuild()) {
            // Both counts are passed as text arguments to the resource pattern, found photos
            // first, then checked photos.
            return StringUtil.getFormattedString(res, "Status.InitialBuildRunning", Integer.toString(newPhotosFound), Integer.toString(photosChecked));
        }
        return "";
    }

    public void setCrawlerStarted() {
        crawlerIsRunning = true;
        newPhotosFound = 0;
        lastCrawl = System.currentTimeMillis();
    }

    public void setCrawlerStopped() {
        crawlerIsRunning = false;
        lastCrawl = System.currentTimeMillis();
    }

    /**
     * Counts add up until the next setCrawlerStarted, so the total covers one crawl run.
     */
    public void addPhotosCrawled(int newFound) {
        newPhotosFound += newFound;
    }

    public void addPhotosChecked(int checked) {
        photosChecked += checked;
    }

    public void addPhotosRemoved(int removed) {
        photosRemoved += removed;
    }

    /**
     * Each call yields a strictly larger value even within one millisecond: if the last stamp is
     * 1000 and the clock still reads 1000, the new stamp is 1001.
     */
    public void updateQueries() {
        long tmp = System.currentTimeMillis();
        lastUpdateQueries = (tmp > lastUpdateQueries) ? tmp : lastUpdateQueries + 1;
    }

    /**
     * Same strictly increasing rule as updateQueries, kept separately for root directories.
     */
    public void updateRootDirs() {
        long tmp = System.currentTimeMillis();
        lastUpdateRootDirs = (tmp > lastUpdateRootDirs) ? tmp : lastUpdateRootDirs + 1;
    }

    /**
     * Appending the timestamp gives a new version string on every call, even when the program
     * version is unchanged.
     */
    public void updateAppCacheVersion() {
        appCacheTimeStamp = System.currentTimeMillis();
        appCacheVersion = PicApport.getVersionStringLong() + " " + appCacheTimeStamp;
    }

    public String getAppCacheVersion() {
        return appCacheVersion;
    }

    public long getAppCacheTimeStamp() {
        return appCacheTimeStamp;
    }

    public JSONObject toJSON()
            throws JSONException {
        long photoCount;
        // The try block closes the wrapper once the count is read, also when getPhotoCount throws.
        try (DbWrapper dbw = PicApportDBService.getInstance().getDbWrapper()) {
            photoCount = dbw.getPhotoCount();
        }
        JSONObject jo = new JSONObject()
                .put("status", "OK")
                .put("isInInitialDbBuild", isInInitialDbBuild)
                .put("crawlerIsRunning", crawlerIsRunning)
                .put("lastCrawl", lastCrawl)
                .put("newPhotosFound", newPhotosFound)
                .put("dbServiceIsRunning", dbServiceIsRunning)
                .put("lastDbService", lastDbService)
                .put("photosRemoved", photosRemoved)
                .put("photosChecked", photosChecked)
                .put("lastUpdateQueries", lastUpdateQueries)
                .put("lastUpdateRootDirs", lastUpdateRootDirs)
                .put("appCacheVersion", appCacheVersion)
                .put("photoCount", photoCount)
                .put("hasUserMsg", hasUserMsg());

        // userMsgText is added only when a message is set; hasUserMsg already tells the client
        // whether to expect it.
        if (hasUserMsg()) {
            jo.put("userMsgText", getUserMsg());
        }
        return jo;
    }

    /** The global PicApportStatus instance */
    private static PicApportStatus instance = null;

    /** Resources */
    private static final transient ResourceBundle res = ResourceBundle.getBundle("de.elbevia.picapport.Res");

    private volatile String userMsg=null;

    private volatile boolean isInInitialDbBuild = false;
    private volatile boolean crawlerIsRunning = false;
    private volatile long lastCrawl = 0;
    private volatile int newPhotosFound = 0;
    private volatile boolean dbServiceIsRunning = false;
    private volatile long lastDbService = 0;
    private volatile int photosRemoved = 0;
    private volatile int photosChecked = 0;
    private volatile long lastUpdateQueries = 0;
    private volatile long lastUpdateRootDirs = 0;
    /**
     * appCacheTimeStamp is stamped at construction.
     */
    private volatile long appCacheTimeStamp = System.currentTimeMillis();
    /**
     * appCacheVersion carries no timestamp until updateAppCacheVersion is first called.
     */
    private volatile String appCacheVersion = PicApport.getVersionStringLong();
}
