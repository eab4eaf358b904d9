/*
 * Runs the server's commands one at a time. executeCommand only appends a line to an unbounded
 * queue. A single command thread started by start takes the lines in order and dispatches them in
 * runCommand, so commands never overlap and a long one delays the rest. Lines come from a console
 * thread reading standard input, from the window and from the scheduled tasks. Status messages go
 * to the log and, once the window registers through setStatusDisplay, to it as well. Tray commands
 * go to the handler set through setTrayHandler, and database jobs are handed to DbWorker as
 * functions with an ID.
 */
package de.elbevia.picapport;

import de.elbevia.picapport.db.DbWorker;
import de.elbevia.picapport.db.DbWrapper;
import de.elbevia.picapport.db.PhotoCrawler;
import de.elbevia.picapport.db.PicApportDBService;
import de.elbevia.picapport.directoryservices.RootFolder;
import de.elbevia.picapport.mail.MailFetcher;
import de.elbevia.picapport.server.PicApportSession;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

import net.brarara.util.GenLog;

/**
 * The commands of the server (those with a cmdhelp text in Res): command lines are queued and run
 * one after the other by the command thread. They come from standard input, from the window and
 * from the program itself.
 */
public final class PicApportCmdQueue {

    /**
     * Holds the help texts under keys of the form cmdhelp-<command>, plus the status messages.
     */
    private static final ResourceBundle res = ResourceBundle.getBundle("de.elbevia.picapport.Res");

    private static final String HELP_PREFIX = "cmdhelp-";

    /**
     * The position of a name is the level passed to GenLog, e.g. "info" is level 3.
     */
    private static final List<String> TRACE_LEVELS = Arrays.asList("off", "error", "warning", "info", "debug");

    /**
     * Unbounded, so add never blocks or fails for lack of room.
     */
    private static final BlockingQueue<String> queue = new LinkedBlockingQueue<String>();

    /**
     * Set once by start; non-null means the threads already run.
     */
    private static Thread commandThread;

    /** Shows status and crawler messages besides the log (the window), null when there is none. */
    private static volatile Consumer<String> statusDisplay;

    /** Handles hideintotray and restorefromtray (the window), null when there is none. */
    private static volatile Consumer<String> trayHandler;

    private PicApportCmdQueue() {
    }

    /**
     * Starts the command thread and the thread reading commands from standard input.
     */
    static synchronized void start() {
        // With start synchronized, this check keeps a second call from starting more threads.
        if (commandThread != null) {
            return;
        }
        // Not a daemon thread, so it keeps the process alive after main returns; the exit command
        // ends it through System.exit.
        commandThread = new Thread(() -> {
            while (true) {
                try {
                    // take blocks until a line arrives. Any exception from a command is logged and
                    // the loop goes on; only an interrupt ends the thread.
                    runCommand(queue.take());
                } catch (InterruptedException e) {
                    return;
                } catch (Exception e) {
                    GenLog.dumpException(e);
                }
            }
        }, "PicApportCmdQueue");
        commandThread.start();
        // A daemon thread, so waiting on standard input never holds the process open; it stops
        // when standard input reaches its end.
        Thread console = new Thread(() -> {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                String line;
                while ((line = in.readLine()) != null) {
                    executeCommand(line);
                }
            } catch (Exception e) {
                GenLog.dumpException(e);
            }
        }, "PicApportConsole");
        console.setDaemon(true);
        console.start();
    }

    public static void executeCommand(String commandLine) {
        // Returns at once; the command runs later on the command thread, in arrival order.
        queue.add(commandLine);
    }

    public static void statusMessage(String msg) {
        GenLog.dumpFormattedMessage(msg);
        // The volatile field is read once into a local, so a concurrent change between the check
        // and the call cannot cause a NullPointerException.
        Consumer<String> display = statusDisplay;
        if (display != null) {
            display.accept(msg);
        }
    }

    public static void crawlerMessage(String msg) {
        statusMessage(msg);
    }

    static void setStatusDisplay(Consumer<String> display) {
        statusDisplay = display;
    }

    static void setTrayHandler(Consumer<String> handler) {
        trayHandler = handler;
    }

    static void runCommand(String commandLine) throws Exception {
        // The first word, lowercased, is the command and the trimmed rest is the parameter.
        // Example: "  AddRoot  Holiday , /pics " gives cmd "addroot" and par "Holiday , /pics".
        String line = commandLine.trim();
        if (line.isEmpty()) {
            return;
        }
        int blank = line.indexOf(' ');
        String cmd = (blank < 0 ? line : line.substring(0, blank)).toLowerCase();
        String par = blank < 0 ? "" : line.substring(blank + 1).trim();
        GenLog.dumpFormattedMessage("> " + line);
        PicApportProperties props = PicApportProperties.getInstance();
        switch (cmd) {
            case "statusmessage":
                statusMessage(par);
                break;
            case "addroot": {
                // Splits at the first comma, so the ID cannot hold a comma but the path can.
                // Example: "Holiday, /pics/a,b" gives ID "Holiday" and folder "/pics/a,b". Without
                // a comma the help is shown.
                int comma = par.indexOf(',');
                if (comma < 0) {
                    showHelp(cmd);
                } else {
                    props.addRoot(new RootFolder(par.substring(0, comma).trim(), new File(par.substring(comma + 1).trim())));
                }
                break;
            }
            case "removeroot":
                props.removeRoot(par);
                break;
            case "signalrootadded":
                PicApportStatus.getInstance().updateRootDirs();
                startCrawler();
                break;
            case "signalrootremoved":
                // A removed root needs no crawl; the database service runs instead.
                PicApportStatus.getInstance().updateRootDirs();
                startDbService();
                break;
            case "startcrawler":
                startCrawler();
                break;
            case "dbservice":
                startDbService();
                break;
            case "exportmetadata":
                DbWorker.start(new DbFunction("exportmetadata") {
                    @Override
                    public void doFunction(DbWrapper dbWrapper, DbWorker worker) {
                        dbWrapper.exportmetadata(worker);
                    }
                });
                break;
            case "stopdbworker":
                DbWorker.stopAllWorkers();
                break;
            case "dbstatus":
                // try-with-resources closes the wrapper even when the statistics call throws.
                try (DbWrapper dbw = PicApportDBService.getInstance().getDbWrapper()) {
                    dbw.dumpStatistic();
                }
                break;
            case "dbinit":
                try (DbWrapper dbw = PicApportDBService.getInstance().getDbWrapper()) {
                    dbw.initDB();
                }
                // Tells the user that a server restart is needed after the database was
                // initialised.
                statusMessage(res.getString("MsgDbInitRestartServerRequired"));
                break;
            case "reloadqueries":
                PicApportQueryManager.getInstance().reloadMap();
                break;
            case "createqueryicons":
                PicApportQueryManager.getInstance().createAllQueryIconsIfRequired();
                break;
            case "updateclientcache":
                PicApportStatus.getInstance().updateAppCacheVersion();
                GenLog.dumpFormattedMessage(PicApportStatus.getInstance().getAppCacheVersion());
                break;
            case "clearvidcache":
                PicApportSession.clearAllVids();
                break;
            case "trace":
                // Case-insensitive. Example: "trace Debug" sets level 4, and the confirmation maps
                // the level read back from GenLog to its name.
                if (TRACE_LEVELS.contains(par.toLowerCase())) {
                    GenLog.setTracelevel(TRACE_LEVELS.indexOf(par.toLowerCase()));
                    GenLog.dumpFormattedMessage("trace " + TRACE_LEVELS.get(GenLog.getTracelevel()));
                } else {
                    showHelp(cmd);
                }
                break;
            case "version":
                GenLog.dumpFormattedMessage(PicApport.getVersionStringLong());
                break;
            case "status":
                GenLog.dumpFormattedMessage(PicApportStatus.getInstance().toJSON().toString(2));
                break;
            case "heapstatus": {
                // Collects first so "used" reflects the heap after garbage collection. The figures
                // are whole megabytes, truncated: 150.5 MB used shows as 150MB.
                System.gc();
                Runtime rt = Runtime.getRuntime();
                GenLog.dumpFormattedMessage("Heap: used=" + (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024) + "MB total="
                        + rt.totalMemory() / (1024 * 1024) + "MB max=" + rt.maxMemory() / (1024 * 1024) + "MB");
                break;
            }
            case "env":
                // The TreeSet sorts the names, so the properties print alphabetically.
                for (String key : new TreeSet<String>(System.getProperties().stringPropertyNames())) {
                    GenLog.dumpFormattedMessage(key + "=" + System.getProperty(key));
                }
                props.printInitialValues();
                break;
            case "networkstatus":
                GenLog.dumpFormattedMessage("Server: " + props.getServerProtocol() + " port " + props.getServerPort()
                        + " binds " + Arrays.toString(props.getServerBinds()));
                // Lists every address of every interface, loopback included, to show where clients
                // may reach the server.
                for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                        GenLog.dumpFormattedMessage(ni.getName() + ": " + address.getHostAddress());
                    }
                }
                break;
            case "restart":
                // Only "restart server" is accepted. Both steps run on the command thread, and an
                // exception from startServer reaches the loop, which logs it.
                if (par.equalsIgnoreCase("server")) {
                    statusMessage(res.getString("Status.RestartServer"));
                    PicApport.stopServer();
                    PicApport.startServer();
                } else {
                    showHelp(cmd);
                }
                break;
            case "exit":
                statusMessage(res.getString("Status.ShutdownInProgress"));
                // PicApport.exit calls System.exit, so the break after it is never reached.
                PicApport.exit();
                break;
            case "startfetchmail":
                MailFetcher.fetchAll();
                break;
            case "hideintotray":
            case "restorefromtray":
                // Both tray commands go to one handler, which decides by the command name it
                // receives.
                if (trayHandler != null) {
                    trayHandler.accept(cmd);
                } else {
                    GenLog.dumpFormattedMessage(cmd + ": the window is not running.");
                }
                break;
            case "help":
                // Without a parameter, every cmdhelp key is listed in sorted order. The
                // notavailable entry and texts equal to "@hide" are skipped.
                if (par.isEmpty()) {
                    for (String key : new TreeSet<String>(res.keySet())) {
                        if (key.startsWith(HELP_PREFIX) && !key.equals(HELP_PREFIX + "notavailable") && !res.getString(key).equals("@hide")) {
                            showHelp(key.substring(HELP_PREFIX.length()));
                        }
                    }
                } else {
                    showHelp(par.toLowerCase());
                }
                break;
            default:
                GenLog.dumpErrorMessage("Unknown command: " + cmd + " (help lists the commands)");
        }
    }

    private static void showHelp(String cmd) {
        // An unknown command name gets the notavailable text instead of a
        // MissingResourceException.
        String text = res.containsKey(HELP_PREFIX + cmd) ? res.getString(HELP_PREFIX + cmd) : res.getString(HELP_PREFIX + "notavailable");
        GenLog.dumpFormattedMessage(cmd + ": " + text);
    }

    static void startCrawler() {
        DbWorker.start(new PhotoCrawler());
    }

    public static void startDbService() {
        // The database service runs as a DbWorker function with ID "dbservice".
        DbWorker.start(new DbFunction("dbservice") {
            @Override
            public void doFunction(DbWrapper dbWrapper, DbWorker worker) {
                dbWrapper.dbservice(worker);
            }
        });
    }

    /**
     * A database function known by its ID.
     */
    private abstract static class DbFunction implements DbWorker.IdbFunction {
        private final String id;

        DbFunction(String id) {
            this.id = id;
        }

        @Override
        public String getID() {
            return id;
        }
    }
}
