/*
 * Runs a named database task on its own thread and keeps at most one running task per ID in a
 * shared synchronized map. The static start registers and launches a worker. Run opens a wrapper,
 * hands it and the worker to the task and closes it afterwards. It then drops the ID and posts a
 * status message with free memory in MiB. Tasks poll dbFunctionShouldStop, which turns true once
 * stop sets the flag, interrupts the thread or clears it. stopAllWorkers asks each registered
 * worker to stop.
 */
package de.elbevia.picapport.db;

import de.elbevia.picapport.PicApportCmdQueue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import net.brarara.util.GenLog;
import net.brarara.util.StringUtil;

public class DbWorker implements Runnable {

    private static final transient ResourceBundle res = ResourceBundle.getBundle("de.elbevia.picapport.Res");
    /**
     * Keyed by task ID. An entry lives from registration in start(IdbFunction) until run's finally
     * removes it.
     */
    private static volatile Map<String, DbWorker> runningWorkers = Collections.synchronizedMap(new HashMap<String, DbWorker>());

    private volatile Thread thread = null;

    /**
     * Set by stop, so the task sees the request even if the thread's interrupt status has been
     * cleared.
     */
    private volatile boolean bMustTerminate = false;

    private volatile IdbFunction idbFunction;

    private final boolean mustTerminate() {
        // stop() sets the flag before it clears thread, so thread is not read after that
        return bMustTerminate || thread.isInterrupted();
    }

    private DbWorker(IdbFunction idbFunction) {
        this.idbFunction = idbFunction;
    }

    @Override
    public void run() {

        try {

            runDbFunction();

        } catch (InterruptedException ie) {

        } catch (Throwable e) {
           
            GenLog.dumpException(e);

        } finally {
            // Runs after normal end, failure or interrupt, so the same ID can be started again.
            runningWorkers.remove(idbFunction.getID());
            // Free memory is shown in whole MiB, e.g. 52428800 bytes gives "50".
            PicApportCmdQueue.statusMessage(StringUtil.getFormattedString(res, "Status.DbWorkerStopped",
                    idbFunction.getID(), Long.toString(Runtime.getRuntime().freeMemory() / (1024L * 1024L))));
        }
    }

    private void runDbFunction() throws Exception {
        DbWrapper dbWrapper = null;
        // Exceptions from fetching the wrapper or from the task are logged here and not rethrown,
        // and the wrapper is closed in every case.
        try {
            dbWrapper = PicApportDBService.getInstance().getDbWrapper();
            idbFunction.doFunction(dbWrapper, this);
        } catch (Exception ex) {
            GenLog.dumpException(ex);
        } finally {
            if (dbWrapper != null) {
                dbWrapper.close();
            }
        }
    }

    public void start() {

        // Only the first call creates a thread, and the thread is named after the task ID.
        if (thread == null) {
            String namePrefix = "DbWorker:";
            thread = new Thread(this, (namePrefix + idbFunction.getID()));
            thread.start();
            PicApportCmdQueue.statusMessage(StringUtil.getFormattedString(res, "Status.DbWorkerStarted",
                    idbFunction.getID()));
        }
    }

    public void stop() {
        try {
            GenLog.dumpDebugMessage("Stop DbWorker:" + idbFunction.getID());
            if (thread != null) {
                // The flag is set before the interrupt and before thread is cleared, so
                // mustTerminate never reads a null thread.
                bMustTerminate = true;
                thread.interrupt();
                // Waits at most 30 seconds. If the task is still running, stop returns anyway and
                // thread is cleared regardless.
                thread.join(30000);
            }
        } catch (InterruptedException ex) {
            // do nothing
        } catch (Exception e) {
            GenLog.dumpException(e);
        } finally {
            thread = null;
        }
    }

    @Override
    protected void finalize() throws Throwable {

        stop();

        super.finalize();
    }

    public boolean dbFunctionShouldStop() {
        // Also true once stop has cleared thread.
        return Thread.currentThread().isInterrupted() || mustTerminate()
                || thread == null;
    }

    public static synchronized DbWorker start(IdbFunction idbFunction) {
        DbWorker runner = null;
        if (idbFunction == null) {
            throw new NullPointerException("idbFunction");
        }
        // The check and the put happen inside one class-level lock, so two callers cannot both
        // register an ID. A duplicate gets null back.
        if (!runningWorkers.containsKey(idbFunction.getID())) {
            runner = new DbWorker(idbFunction);
            runningWorkers.put(idbFunction.getID(), runner);
            runner.start();
        } else {
            GenLog.dumpWarningMessage("IdbFunction " + idbFunction.getID() + " already running.");
        }
        return runner;
    }

    public static boolean hasRunningWorkers() {
        return !runningWorkers.isEmpty();
    }

    public static void stopAllWorkers() {
        // Keys are copied first because finished workers remove themselves from the map while this
        // loop runs; get may then return null.
        Object[] aKeys = runningWorkers.keySet().toArray();

        for (int i = 0; i < aKeys.length; i++) {
            try {
                DbWorker runner = runningWorkers.get(aKeys[i]);
                if (runner != null) {
                    runner.stop();
                }
            } catch (Exception e) {
                GenLog.dumpException(e);
            }
        }
    }

    /**
     * doFunction works with a wrapper that the worker closes afterwards and should poll
     * worker.dbFunctionShouldStop. getID names the thread and is the key that allows only one run
     * at a time.
     */
    public static interface IdbFunction {

        public void doFunction(DbWrapper dbWrapper, DbWorker worker) throws Exception;

        public String getID();
    }
}
