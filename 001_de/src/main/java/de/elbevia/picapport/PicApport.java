/*
 * Boots the server process. main resolves the home directory, loads the properties from it and
 * from the arguments, then brings up, in this order, the status, the JPEG helper, the database,
 * the query manager, the plug-ins and the command queue before starting the web server. The
 * optional window and the two repeating commands (crawler and mail fetch) come only after the
 * server started. A failure to start the server ends the process with status 1. The static server
 * field is shared by startServer, stopServer and exit, which the command queue calls for restart
 * and shutdown.
 */
package de.elbevia.picapport;

import de.elbevia.imageutils.CcJpegUtils;
import de.elbevia.picapport.db.DbWorker;
import de.elbevia.picapport.db.PicApportDBService;
import de.elbevia.picapport.directoryservices.PicApportDirectoryServices;
import de.elbevia.picapport.plugins.PluginManager;
import de.elbevia.picapport.server.PicApportServer;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.ResourceBundle;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.brarara.util.GenLog;

/**
 * The PicApport photo server: reads the configuration from the home directory (system property
 * picapport.home, default &lt;user.home&gt;/.picapport) and the -pkey=value arguments, starts the
 * database, the queries, the plug-ins, the command queue and the web server.
 */
public final class PicApport {

    private static final String VERSION = "6.0";

    /**
     * Doubles as the infix returned by getBuildTypeForFiles, so it must match the web client's
     * file names.
     */
    private static final String BUILD = "001";

    /**
     * Holds the running server between startServer and stopServer; null when none runs.
     */
    private static IPicApportServer server;

    private PicApport() {
    }

    public static String getVersionString() {
        return VERSION;
    }

    public static String getVersionStringLong() {
        return "PicApport " + VERSION + " Build " + BUILD;
    }

    /**
     * The infix in the file names of the web client's scripts and styles.
     */
    public static String getBuildTypeForFiles() {
        return BUILD;
    }

    private static File getHome() {
        // Example: with picapport.home unset and user.home /home/a, the home is
        // /home/a/.picapport.
        return new File(System.getProperty("picapport.home", System.getProperty("user.home") + File.separator + ".picapport"));
    }

    public static void main(String[] args) throws Exception {
        File home = getHome();
        // Creates the home so the properties file, queries and plug-ins can live under it; the
        // false result when it already exists is ignored.
        home.mkdirs();
        PicApportProperties props = new PicApportProperties();
        props.init(home, new File(home, "picapport.properties"), args);
        // The new object is not kept here; later code reaches the status through
        // PicApportStatus.getInstance().
        new PicApportStatus();
        new CcJpegUtils(props.getMaxConcurrentImageIO());
        // A true result marks the initial database build, during which the crawler reports a
        // progress message after each updated photo.
        if (new PicApportDBService().startDatabase(props)) {
            PicApportStatus.getInstance().setInInitialDbBuild(true);
        }
        PicApportQueryManager queryManager = new PicApportQueryManager();
        PicApportQueryManager.setGlobalInstance(queryManager);
        File queries = new File(home, PicApportQueryManager.DIRECTORY_QUERIES);
        queries.mkdirs();
        queryManager.setQueryDirectrory(queries);
        PluginManager pluginManager = new PluginManager();
        // Published globally before init; the crawler reaches the plug-ins through
        // PluginManager.getInstance().
        PluginManager.setGlobalInstance(pluginManager);
        pluginManager.init(new File(home, PluginManager.DIRECTORY_PLUGINS));
        PicApportCmdQueue.start();
        try {
            startServer();
        } catch (Exception e) {
            GenLog.dumpException(e);
            System.exit(1);
        }
        // The window needs both the gui setting and a display; isHeadless is true where no display
        // is available.
        if (props.isGuiEnabled() && !GraphicsEnvironment.isHeadless()) {
            PicApportWindow.open(props);
        }
        PicApportCmdQueue.statusMessage(ResourceBundle.getBundle("de.elbevia.picapport.Res").getString("Status.Started"));
        // Each command runs once at once, then again every configured number of minutes.
        schedule("startcrawler", props.getRobotRescanInMinutes());
        schedule("startfetchmail", props.getMailRescanInMinutes());
    }

    /**
     * Queues the command now and then every given number of minutes.
     */
    private static void schedule(String command, int minutes) {
        // Each call makes its own single-thread scheduler; daemon threads do not keep the process
        // alive.
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "PicApportScheduler:" + command);
            t.setDaemon(true);
            return t;
        });
        // The task only queues the command, so runs are about minutes apart; minutes must be
        // positive, as scheduleWithFixedDelay rejects a zero or negative delay with
        // IllegalArgumentException.
        scheduler.scheduleWithFixedDelay(() -> PicApportCmdQueue.executeCommand(command), 0, minutes, TimeUnit.MINUTES);
    }

    static void startServer() throws Exception {
        PicApportProperties props = PicApportProperties.getInstance();
        server = new PicApportServer();
        server.startServer(props, new PicApportDirectoryServices(props));
        // The logged address always names localhost, whatever addresses the server binds.
        GenLog.dumpFormattedMessage("Server started: " + props.getServerProtocol() + "://localhost:" + props.getServerPort());
    }

    static void stopServer() {
        // The null check lets stopServer run when no server is up; restart calls stopServer then
        // startServer.
        if (server != null) {
            server.terminateServer();
            server = null;
        }
    }

    /**
     * Stops the web server, the database workers and the database, then ends the process.
     */
    static void exit() {
        // The web server stops first, and the workers stop before the database so that no worker
        // is left using a stopped database.
        stopServer();
        DbWorker.stopAllWorkers();
        PicApportDBService.getInstance().stopDatabase();
        System.exit(0);
    }
}
