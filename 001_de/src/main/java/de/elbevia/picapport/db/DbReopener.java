/*
 * Hands out a database wrapper that is fetched on first use. For update callers, it closes the
 * wrapper and fetches a new one after a configured number of calls; close releases whatever
 * wrapper is held.
 */
package de.elbevia.picapport.db;

import de.elbevia.picapport.PicApportProperties;

import net.brarara.util.GenLog;

// Reopens the database 
public class DbReopener {

    private DbWrapper dbWrapper = null;
    private int maxUpdatesBeforeReopen = PicApportProperties.getInstance().getMaxUpdatesBeforeReopen();

    public DbWrapper getDbWrapper() {
        if (dbWrapper == null) {
            dbWrapper = PicApportDBService.getInstance().getDbWrapper();
        }

        return dbWrapper;
    }

    public DbWrapper getDbForUpdate() {
        // The post-decrement tests the old count. With a limit of 3, calls one to three reuse the
        // wrapper, and call four closes it, resets the count to 3 and fetches a fresh one.
        if (maxUpdatesBeforeReopen-- <= 0) {
            if (dbWrapper != null) {
                dbWrapper.close();
                dbWrapper = null;
            }
            maxUpdatesBeforeReopen = PicApportProperties.getInstance().getMaxUpdatesBeforeReopen();
            if (GenLog.isTracelevel(3)) {
                GenLog.dumpInfoMessage("DbReopener.getDbForUpdate.maxUpdatesBeforeReopen=:" + maxUpdatesBeforeReopen);
            }
        }
        return getDbWrapper();
    }

    public void close() {
        if (dbWrapper != null) {
            dbWrapper.close();
            dbWrapper = null;
        }
    }
}
