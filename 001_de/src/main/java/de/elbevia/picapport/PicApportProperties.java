/*
 * Holds the server's configuration as typed fields. init reads a properties file, lays
 * "-pkey=value" command-line arguments over it, converts each known key into a range-checked
 * field, and logs the result with passwords masked. Nullable settings stay null when they are
 * absent or rejected, and their getters then return built-in defaults, so those settings are
 * written back only when they were set. savePropFile rebuilds an ordered Properties from the
 * fields, writes it to a ".TMP" sibling and renames that over the config file. addRoot and
 * removeRoot change the root-folder map, save, and post a command to PicApportCmdQueue.
 */
package de.elbevia.picapport;

import de.elbevia.picapport.directoryservices.RootFolder;
import de.elbevia.picapport.security.utils.CertificateUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;
import java.util.regex.Pattern;

import net.brarara.util.GenLog;
import net.brarara.util.GenProperties;
import net.brarara.util.StringUtil;

/**
 * The constructor publishes the object through getInstance and refuses a second one; init must
 * then run before the getters return configured values instead of defaults.
 */
public class PicApportProperties
{
    /**
     * Source of localized texts; the keys MsgPropsUpdated, MsgErrDuplicateRootId and
     * MsgErrRootIdDoesNotExist are read from it.
     */
    private static final transient ResourceBundle res = ResourceBundle
            .getBundle("de.elbevia.picapport.Res");

    // ----------------------------------------------------------------
    // parameter list
    private static final String SERVER_PORT = "server.port";

    /**
     * Read as a list and saved back as server.bind.0, server.bind.1 and so on by
     * loadToSortedProperties.
     */
    private static final String SERVER_BIND = "server.bind";

    /**
     * File name inside picApportHome used as the keystore path whenever server.ssl.keystore is not
     * set; loadInitialValues creates this file when it does not exist.
     */
    private static final String DEFAULT_KEYSTORE_NAME = "picapport.ks";

    /** Https Listener activate */
    private static final String SERVER_SSL = "server.ssl";

    /** Https Server KeyStore */
    private static final String SERVER_SSL_KEYSTORE = "server.ssl.keystore";

    /** KeyStore Password */
    private static final String SERVER_SSL_PASSWORD = "server.ssl.password";

    /** Key Password */
    private static final String SERVER_SSL_KEYPASSWORD = "server.ssl.keypassword";

    /** Https Server TrustStore */
    private static final String SERVER_SSL_TRUSTSTORE = "server.ssl.truststore";

    /** TrustStore Password */
    private static final String SERVER_SSL_TRUSTPASSWORD = "server.ssl.trustpassword";

    // ----------------------------------------------------------------
    // server
    private static final String SERVER_THEME = "server.theme";

    /**
     * Accepted range 1 to 128; when unset or out of range getPhotoBuffer returns 3.
     */
    private static final String SERVER_PHOTO_BUFFER = "server.photobuffer";

    /**
     * Read as a boolean and always written on save, defaulting to false.
     */
    private static final String SERVER_DEMO_MODE = "server.demomode";

    /**
     * Accepted range 1 to 256; default 3.
     */
    private static final String SERVER_MAX_CONCURRENT_IMAGEIO = "server.max.concurrent.imageio";

    /**
     * Read only when the key is present; otherwise the field stays null and isAllowOfflineMode
     * reports true.
     */
    private static final String SERVER_ALLOW_OFFLINE_MODE = "server.allow.offline.mode";
    
    // ----------------------------------------------------------------
    // GUI
    private static final String GUI_ENABLED = "gui.enabled";

    /**
     * Always written on save; defaults to true like gui.enabled.
     */
    private static final String GUI_HIDEINTRAY = "gui.hideintray";

    // ----------------------------------------------------------------
    // database
    private static final String DATABASE_MAX_PHOTOS_PER_QUERY = "db.max.photos.per.query";

    /**
     * Accepted range 100 to 1000000; default 5000.
     */
    private static final String DATABASE_MAX_UPDATES_BEFORE_REOPEN = "db.max.updates.before.reopen";

    // ----------------------------------------------------------------
    // thumbnails
    private static final String THUMBS_HEIGHT = "thumbs.height";

    /**
     * Accepted range 10 to 10000; default 250.
     */
    private static final String THUMBS_MAX_THUMBS_BEFORE_PAUSE = "thumbs.num.thumbs.before.pause";

    // ----------------------------------------------------------------
    // rootfolders
    private static final String PATH = "path";

    /**
     * Combined with PATH as robot.root.<n>.path and robot.root.<n>.id, with n counting from 0.
     */
    private static final String ID = "id";

    private static final String ROBOT_ROOT = "robot.root";

    /**
     * At least 1 minute; default 5.
     */
    private static final String ROBOT_RESCAN_MINUTES = "robot.rescan.minutes";

    // ----------------------------------------------------------------
    // filter
    private static final String ROBOT_FILTER_PATH = "robot.filter.path";

    /**
     * At least 1 minute; default 9.
     */
    private static final String MAIL_RESCAN_MINUTES = "mail.rescan.minutes";

    /**
     * Like the offline-mode key, it is read only when present, and an unset value means true.
     */
    private static final String MAIL_CHECK_FINGERPRINT = "mail.check.fingerprint";

    /**
     * At least 1000 ms; default 3000.
     */
    private static final String CLIENT_TIMEOUT_SHORT_MILLIS = "client.timeout.short.millis";

    /**
     * At least 1000 ms; default 15000.
     */
    private static final String CLIENT_TIMEOUT_LONG_MILLIS = "client.timeout.long.millis";

    /**
     * From 1000 ms up to 15*60*1000 = 900000 ms; default 7000.
     */
    private static final String CLIENT_DEFAULT_VIEWTIME_MILLIS = "client.default.viewtime.millis";

    /**
     * Accepted range 10 to 1200; default 110.
     */
    private static final String CLIENT_CSS_THUMBHEIGTH = "client.css.thumb.height";

    // ----------------------------------------------------------------
    // instance management
    private static PicApportProperties instance; // only one static instance allowed

    /** Max number of consecutive missing index numbers before the end of a list is assumed */
    private static int GAP = 10;

    /**
     * Raw merged key/value source, valid only inside init, which sets it to null after parsing;
     * the load* helpers therefore work only during init.
     */
    private GenProperties props = null;

    /**
     * Base directory for the default keystore and for getFileInPicApportHome.
     */
    private File picApportHome;
    
    private File configFile;

    /**
     * Sibling of configFile with ".TMP" appended; savePropFile writes here first and then renames
     * it over configFile.
     */
    private File configFileTemp;

    /**
     * Counter behind getNewGlobalVid; it starts at 0, so the first id handed out is 1.
     */
    private volatile int globalVid;

    // ---vars/Flags

    /** HTTP port of the server. */
    private int serverPort = 80;

    private boolean serverSSL = false;

    /**
     * Fallback password for the keystore and for every SSL password getter; it is built from the
     * class name, and the constructor sorts its characters.
     */
    private char[] defaultPassword = this.getClass().getName().toCharArray();

    private String serverSSLKeystore = null;

    /**
     * Null means not configured; getServerSSLPassword then returns defaultPassword, and the key
     * and trust passwords fall back to this value.
     */
    private char[] serverSSLPassword = null;

    private char[] serverSSLKeyPassword = null;

    private String serverSSLTruststore = null;

    private char[] serverSSLTrustPassword = null;

    /**
     * Filled during init; loadToSortedProperties loops over it, so it must be set before any save
     * or log dump.
     */
    private String[] serverBinds = null;

    private String defaultTheme = null;

    /**
     * Null when unset or rejected by the range check; getPhotoBuffer then supplies 3.
     */
    private Integer photoBuffer = null;

    private boolean demoMode = false;

    private Integer maxConcurrentImageIO = null;

    /**
     * Three states: null when the key was absent, which keeps it out of the saved file, otherwise
     * the configured flag.
     */
    private Boolean allowOfflineMode = null;
    
    private boolean guiEnabled = true;

    private boolean guiHideInTray = true;

    /** Interval in minutes between scans of the root folder */
    private Integer robotRescanInMinutes = null;

    /** Roots to scan */
    private SortedMap<String, RootFolder> rootFolders =
            Collections.synchronizedSortedMap(new TreeMap<>());

    private Integer thumbHeight = null;

    private Integer maxPhotosPerQuery = null;

    private Integer maxUpdatesBeforeReopen = null;

    private Integer numThumbsBeforePause = null;

    /**
     * Raw filter strings as configured, kept even when a pattern is blank or fails to compile, so
     * they are saved unchanged.
     */
    private String[] pathFilters = new String[] {};

    /**
     * Compiled forms of the non-blank, valid entries of pathFilters, in the same order.
     */
    private List<Pattern> pathFiltersPatterns = new LinkedList<>();

    private Integer mailRescanInMinutes = null;

    /**
     * Null when the key is absent, so the default true is not written to the file.
     */
    private Boolean mailCheckFingerprint = null;

    private Integer clientTimeoutShortMillis = null;

    private Integer clientTimeoutLongMillis = null;

    private Integer clientDefaultViewTimeMillis = null;

    private Integer clientCssThumbHeight = null;

    // ----------------------------------------------------------------

    public static PicApportProperties getInstance()
    {
        return PicApportProperties.instance;
    }

    /**
     * Called only from the constructor.
     */
    private static void setGlobalInstance(
            PicApportProperties globalInstance)
    {
        PicApportProperties.instance = globalInstance;
    }

    // ----------------------------------------------------------------

    public PicApportProperties()
    {
        // A second construction throws, so getInstance keeps pointing at the first object.
        if (getInstance() != null)
        {
            throw new RuntimeException(
                    "Only one instance of PicApportProperties allowed.");
        }
        // Sorting rearranges the class-name characters into the fallback password returned by
        // getServerSSLPassword.
        Arrays.sort(defaultPassword);
        // The object is published before init runs, so getInstance can hand out an instance whose
        // getters still return defaults.
        setGlobalInstance(this);
    }

    // ----------------------------------------------------------------

    public final void init(
            final File picApportHomeImp,
            final File propFileImp,
            final String[] mainArgs)
            throws Exception
    {
        // A fresh GenProperties collects file and command-line values; it is discarded at the end
        // of init.
        props = new GenProperties();
        picApportHome = picApportHomeImp;
        configFile = propFileImp;
        // The temp path is fixed here once and reused by every later savePropFile.
        configFileTemp =
                new File(
                        PicApportUtil.getAbsolutePath(configFile)
                                + ".TMP");
        // Order matters: the file is read first, then arguments, so command-line values are put
        // after file values for the same key; fields are parsed only after both sources are
        // merged, and logged last.
        loadPropFile();
        mergeParameter(mainArgs);
        loadInitialValues();
        printInitialValues();
        // Raw properties are dropped; later saves rebuild their content from the fields instead.
        props = null;
    }

    // ----------------------------------------------------------------

    private void mergeParameter(final String[] mainArgs)
    {
        // Null arguments are allowed and add nothing.
        if (mainArgs != null)
        {
            for (int i = 0; i < mainArgs.length; i++)
            {
                // Only arguments of the form -p<key>=<value> are considered; all others are
                // skipped.
                if (mainArgs[i].startsWith("-p"))
                {
                    // An error while parsing one argument is swallowed, so the remaining arguments
                    // are still merged.
                    try
                    {
                        final int pos = mainArgs[i].indexOf('=');
                        // pos > 3 demands at least two characters between "-p" and '='. Example:
                        // "-pserver.port=8080" gives pos 13, key "server.port", value "8080";
                        // "-pa=1" has pos 3 and is ignored.
                        if (pos > 3)
                        {
                            final String key =
                                    mainArgs[i].substring(2, pos).trim();
                            final String val =
                                    mainArgs[i].substring(pos + 1).trim();
                            // Empty key or value after trimming, as in "-pfoo= ", adds nothing.
                            if (key.length() > 0 && val.length() > 0)
                            {
                                props.put(key, val);
                                // The merged pair is logged only at trace level 3.
                                if (GenLog.isTracelevel(3))
                                {
                                    GenLog.dumpInfoMessage(
                                            "PicApportProperties.mergeParameter: "
                                                    + key + "=" + val);
                                }
                            }

                        }
                    }
                    catch (Exception e)
                    {}
                }
            }
        }
    }

    // ----------------------------------------------------------------

    private void loadPropFile() throws Exception
    {
        // With no config file, only command-line values and built-in defaults apply.
        if (configFile != null)
        {

            FileInputStream in = null;
            try
            {
                in = new FileInputStream(configFile);
                // A missing file only logs a warning and leaves props empty; any other IOException
                // from reading propagates out of init.
                props.load(in);
            }
            catch (FileNotFoundException e)
            {
                GenLog.dumpWarningMessage(
                        "PicApportProperties.loadPropFile: " + e);
            }
            finally
            {
                // Close failures are logged, not thrown, so they do not replace the load result.
                if (in != null)
                {
                    try
                    {
                        in.close();
                    }
                    catch (Exception e2)
                    {
                        GenLog.dumpException(e2);
                    }
                }
            }
        }
    }

    // ----------------------------------------------------------------

    public final void savePropFile() throws Exception
    {
        // Snapshot of the current field values in a fixed key order; this local shadows the props
        // field, which is null after init.
        final Properties props = loadToSortedProperties();

        //write temp file
        configFileTemp.delete();
        FileOutputStream out = null;
        try
        {

            // Writing the temp file first means a failure while storing leaves the existing config
            // file in place.
            out = new FileOutputStream(configFileTemp);
            // Properties.store writes this text as a comment line at the top of the file, followed
            // by a timestamp comment.
            props.store(out,
                    "Generated by Picapport - (c)2011 Example Vendor Inc");
        }
        finally
        {
            try
            {
                // Close errors are only logged; an exception from store itself still propagates
                // after the stream is closed.
                if (out != null) {out.close();}
            }
            catch (Exception e2)
            {
                GenLog.dumpException(e2);
            }
        }

        //delete old Prop File and rename temp
        configFile.delete();
        // renameTo reports failure by returning false rather than throwing, so it is turned into
        // an IOException naming both paths.
        if (!configFileTemp.renameTo(configFile))
        {
            throw new IOException(
                    "cannot rename File: "
                            + PicApportUtil
                                    .getAbsolutePath(configFileTemp)
                            + " to "
                            + PicApportUtil.getAbsolutePath(
                                    configFile));
        }

        // The status message is posted only after a successful rename.
        PicApportCmdQueue.executeCommand("statusmessage "
                + res.getString("MsgPropsUpdated"));

    }

    // ----------------------------------------------------------------

    private void loadInitialValues()
    {
        // Runs before the server.ssl.* keys are read below, so at this point getServerSSLKeystore
        // and getServerSSLPassword return the default path and defaultPassword.
        File ksTest = new File(picApportHome, DEFAULT_KEYSTORE_NAME);
        if (!ksTest.exists())
        {
            try
            {
                // A failure here is logged, with a full trace at trace level 4, and startup
                // continues without the file.
                CertificateUtils.createSSLServerKeyStore(
                        new File(getServerSSLKeystore()),
                        getServerSSLPassword(), "PicApport",
                        "CN=Example Vendor PicApport, OU=Example Vendor Inc, O=Example Vendor Inc, L=Sampletown, ST=RP, C=DE",
                        18262);
            }
            catch (Exception e)
            {
                if (GenLog.isTracelevel(4))
                {
                    GenLog.dumpException(e);
                }
                else
                {
                    GenLog.dumpExceptionError(
                            "PicApportProperties.loadInitialValues: create default keystore",
                            e);
                }
            }
        }

        // The current field value 80 is the fallback, with 0 and 65535 as the bounds handed to
        // GenProperties; setServerPort instead accepts only 1 to 65535.
        serverPort =
                props.getOptionalInt(
                        PicApportProperties.SERVER_PORT, serverPort,
                        0, 65535);
        
        serverSSL =
                props.getOptionalBoolean(
                        PicApportProperties.SERVER_SSL, serverSSL);
        
        // Null when absent; getServerSSLKeystore then supplies the default path.
        serverSSLKeystore =
                props.getOptionalString(
                        PicApportProperties.SERVER_SSL_KEYSTORE,
                        null);

        // Passwords are kept as char arrays; an absent key stays null so the getters can fall
        // back.
        serverSSLPassword =
                getOptionalCharArray(
                        props.getOptionalString(
                                PicApportProperties.SERVER_SSL_PASSWORD,
                                null));

        serverSSLKeyPassword =
                getOptionalCharArray(
                        props.getOptionalString(
                                PicApportProperties.SERVER_SSL_KEYPASSWORD,
                                null));

        serverSSLTruststore =
                props.getOptionalString(
                        PicApportProperties.SERVER_SSL_TRUSTSTORE,
                        null);

        serverSSLTrustPassword =
                getOptionalCharArray(
                        props.getOptionalString(
                                PicApportProperties.SERVER_SSL_TRUSTPASSWORD,
                                null));
        
        // GAP is handed over as the tolerated run of missing indices.
        serverBinds =
                props.getStringArrayFromList(
                        PicApportProperties.SERVER_BIND, GAP);

        // The existing defaultTheme, null on first init, is the fallback; parseTheme reduces the
        // value to a single letter from a to e, or to null.
        defaultTheme =
                parseTheme(
                        props.getOptionalString(
                                PicApportProperties.SERVER_THEME,
                                defaultTheme));

        // Absent, blank or out-of-range values become null rather than being clamped; for example
        // 200 lies outside 1..128, so photoBuffer is null and getPhotoBuffer returns 3.
        photoBuffer =
                parseOptionalInt(
                        props.getOptionalString(
                                PicApportProperties.SERVER_PHOTO_BUFFER,
                                null),
                        1, 128);

        maxConcurrentImageIO =
                parseOptionalInt(
                        props.getOptionalString(
                                PicApportProperties.SERVER_MAX_CONCURRENT_IMAGEIO,
                                null),
                        1, 256);

        demoMode =
                props.getOptionalBoolean(
                        PicApportProperties.SERVER_DEMO_MODE,
                        demoMode);
        
        // Presence is tested first so an absent setting stays null and is left out when saving;
        // when present, isAllowOfflineMode, which is true while the field is null, serves as the
        // default.
        allowOfflineMode = props.getProperty(SERVER_ALLOW_OFFLINE_MODE)!=null?props.getOptionalBoolean(
                        PicApportProperties.SERVER_ALLOW_OFFLINE_MODE,
                        this.isAllowOfflineMode()):null;
        
        guiEnabled =
                props.getOptionalBoolean(
                        PicApportProperties.GUI_ENABLED, guiEnabled);

        guiHideInTray =
                props.getOptionalBoolean(
                        PicApportProperties.GUI_HIDEINTRAY,
                        guiHideInTray);

        maxPhotosPerQuery =
                parseOptionalInt(
                        props.getOptionalString(
                                PicApportProperties.DATABASE_MAX_PHOTOS_PER_QUERY,
                                null),
                        100, 1000000);

        maxUpdatesBeforeReopen =
                parseOptionalInt(
                        props.getOptionalString(
                                PicApportProperties.DATABASE_MAX_UPDATES_BEFORE_REOPEN,
                                null),
                        100, 1000000);

        thumbHeight =
                parseOptionalInt(
                        props.getOptionalString(
                                PicApportProperties.THUMBS_HEIGHT,
                                null),
                        32, 1024);

        numThumbsBeforePause =
                parseOptionalInt(
                        props.getOptionalString(
                                PicApportProperties.THUMBS_MAX_THUMBS_BEFORE_PAUSE,
                                null),
                        10, 10000);

        robotRescanInMinutes =
                parseOptionalInt(
                        props.getOptionalString(
                                PicApportProperties.ROBOT_RESCAN_MINUTES,
                                null),
                        1, Integer.MAX_VALUE);

        mailRescanInMinutes =
                parseOptionalInt(
                        props.getOptionalString(
                                PicApportProperties.MAIL_RESCAN_MINUTES,
                                null),
                        1, Integer.MAX_VALUE);

        // Same pattern as offline mode: null when the key is absent, otherwise the parsed flag
        // with true as the default.
        mailCheckFingerprint =
                props.getProperty(PicApportProperties.MAIL_CHECK_FINGERPRINT)!=null?props.getOptionalBoolean(
                        PicApportProperties.MAIL_CHECK_FINGERPRINT,true):null;

        clientTimeoutShortMillis =
                parseOptionalInt(
                        props.getOptionalString(
                                PicApportProperties.CLIENT_TIMEOUT_SHORT_MILLIS,
                                null),
                        1000, Integer.MAX_VALUE);

        clientTimeoutLongMillis =
                parseOptionalInt(
                        props.getOptionalString(
                                PicApportProperties.CLIENT_TIMEOUT_LONG_MILLIS,
                                null),
                        1000, Integer.MAX_VALUE);
        
        // The upper bound 15*60*1000 caps the view time at 900000 ms.
        clientDefaultViewTimeMillis =
                parseOptionalInt(
                        props.getOptionalString(PicApportProperties.CLIENT_DEFAULT_VIEWTIME_MILLIS,
                                null),
                        1000, 15*60*1000);
        
        clientCssThumbHeight =
                parseOptionalInt(
                        props.getOptionalString(PicApportProperties.CLIENT_CSS_THUMBHEIGTH,
                                null),
                        10,1200);

        // Root folders and path filters are read last, still from props, which must not yet be
        // null.
        loadRootDirs();
        loadPathFilters();

    }
    
    /**
     * Keeps null for a missing value so callers can tell "not set" apart from set; an empty string
     * gives an empty array, which counts as set.
     */
    private char[] getOptionalCharArray(String s)
    {
        char[] ca = null;
        if (s != null) {ca = s.toCharArray();}
        return ca;
    }

    // ----------------------------------------------------------------

    private void loadPathFilters()
    {
        // Each entry is saved back unchanged, whether or not it compiles below.
        pathFilters =
                props.getStringArrayFromList(
                        PicApportProperties.ROBOT_FILTER_PATH, GAP);

        for (String semiPattern : pathFilters)
        {
            try
            {
                // Blank entries stay in pathFilters but produce no pattern.
                if (semiPattern.trim().length() > 0)
                {
                    // An invalid regex throws PatternSyntaxException; it is logged and skipped,
                    // while its raw text stays in pathFilters.
                    Pattern pathFilter = Pattern.compile(semiPattern);
                    // Patterns are appended, so running this method a second time would add each
                    // pattern again.
                    pathFiltersPatterns.add(pathFilter);
                }
            }
            catch (Exception e)
            {
                if (GenLog.isTracelevel(4))
                {
                    GenLog.dumpException(e);
                }
                else
                {
                    GenLog.dumpExceptionError(
                            "PicApportProperties.loadPathFilters", e);
                }
            }
        }

    }

    // ----------------------------------------------------------------

    private Integer parseOptionalInt(
            final String s,
            final int min,
            final int max)
    {
        // Returns null for null, blank or out-of-range input, with parsing left to
        // StringUtil.string2int; for example "50" with 1..128 gives 50, and "0" gives null.
        Integer result = null;
        if (s != null && s.trim().length() > 0)
        {
            final int sInt = StringUtil.string2int(s);
            if (sInt >= min && sInt <= max)
            {
                result = Integer.valueOf(sInt);
            }
        }
        return result;
    }

    // ----------------------------------------------------------------

    private Properties loadToSortedProperties()
    {
        // SortedProps remembers insertion order, so keys come out in the order they are set below.
        final SortedProps props = new SortedProps();

        // server.port
        props.setProperty("server.port",
                getServerPort());

        // Port, SSL flag, GUI flags and demo mode are always written; the nullable settings are
        // written only when set.
        props.setProperty(PicApportProperties.SERVER_SSL,
                getServerSSL());
        if (serverSSLKeystore != null)
        {
            props.setProperty(PicApportProperties.SERVER_SSL_KEYSTORE,
                    serverSSLKeystore);
        }
        if (serverSSLPassword != null)
        {
            // Char arrays are turned back into strings for storage in the file.
            props.setProperty(PicApportProperties.SERVER_SSL_PASSWORD,
                    new String(serverSSLPassword));
        }
        if (serverSSLKeyPassword != null)
        {
            props.setProperty(PicApportProperties.SERVER_SSL_KEYPASSWORD,
                    new String(serverSSLKeyPassword));
        }
        if (serverSSLTruststore != null)
        {
            props.setProperty(PicApportProperties.SERVER_SSL_TRUSTSTORE,
                    serverSSLTruststore);
        }
        if (serverSSLTrustPassword != null)
        {
            props.setProperty(
                    PicApportProperties.SERVER_SSL_TRUSTPASSWORD,
                    new String(serverSSLTrustPassword));
        }
        // Bind addresses are written with fresh indices starting at 0, in array order.
        for (int i = 0; i < serverBinds.length; i++)
        {
            props.setProperty(PicApportProperties.SERVER_BIND + "."
                    + i, serverBinds[i]);
        }

        if (defaultTheme != null)
        {
            props.setProperty(PicApportProperties.SERVER_THEME,
                    getDefaultTheme());
        }

        if (photoBuffer != null)
        {
            props.setProperty(PicApportProperties.SERVER_PHOTO_BUFFER,
                    getPhotoBuffer());
        }

        if (maxConcurrentImageIO != null)
        {
            props.setProperty(
                    PicApportProperties.SERVER_MAX_CONCURRENT_IMAGEIO,
                    getMaxConcurrentImageIO());
        }

        if (maxPhotosPerQuery != null)
        {
            props.setProperty(
                    PicApportProperties.DATABASE_MAX_PHOTOS_PER_QUERY,
                    getMaxPhotosPerQuery());
        }
        if (maxUpdatesBeforeReopen != null)
        {
            props.setProperty(
                    PicApportProperties.DATABASE_MAX_UPDATES_BEFORE_REOPEN,
                    getMaxUpdatesBeforeReopen());
        }

        if (thumbHeight != null)
        {
            props.setProperty(PicApportProperties.THUMBS_HEIGHT,
                    getThumbHeight());
        }

        if (numThumbsBeforePause != null)
        {
            props.setProperty(
                    PicApportProperties.THUMBS_MAX_THUMBS_BEFORE_PAUSE,
                    getNumThumbsBeforePause());
        }

        if (robotRescanInMinutes != null)
        {
            props.setProperty(
                    PicApportProperties.ROBOT_RESCAN_MINUTES,
                    getRobotRescanInMinutes());
        }
        if (mailRescanInMinutes != null)
        {
            props.setProperty(
                    PicApportProperties.MAIL_RESCAN_MINUTES,
                    getMailRescanInMinutes());
        }
        if (mailCheckFingerprint != null)
        {
            props.setProperty(
                    PicApportProperties.MAIL_CHECK_FINGERPRINT,
                    getMailCheckFingerprint());
        }

        if (clientTimeoutShortMillis != null)
        {
            props.setProperty(
                    PicApportProperties.CLIENT_TIMEOUT_SHORT_MILLIS,
                    getClientTimeoutShortMillis());
        }
        if (clientTimeoutLongMillis != null)
        {
            props.setProperty(
                    PicApportProperties.CLIENT_TIMEOUT_LONG_MILLIS,
                    getClientTimeoutLongMillis());
        }

        if (clientDefaultViewTimeMillis != null)
        {
            props.setProperty(PicApportProperties.CLIENT_DEFAULT_VIEWTIME_MILLIS,
                    getClientDefaultViewTimeMillis());
        }
        
        if (clientCssThumbHeight != null)
        {
            props.setProperty(PicApportProperties.CLIENT_CSS_THUMBHEIGTH,
                    getClientCssThumbHeight());
        }
        
        props.setProperty(PicApportProperties.GUI_ENABLED,
                isGuiEnabled());

        props.setProperty(PicApportProperties.GUI_HIDEINTRAY,
                isGuiHideInTray());

        // rootfolder(s)
        int i = 0;
        // Roots are renumbered from 0 in id order, because the TreeMap sorts by id, so the
        // original indices and gaps are lost. Example: id "b" at index 3 and id "a" at index 7 are
        // saved as robot.root.0 = a and robot.root.1 = b.
        for (RootFolder rootFolder : rootFolders.values())
        {
            props.setProperty(
                    PicApportProperties.ROBOT_ROOT + "." + i
                            + "." + PicApportProperties.ID,
                    rootFolder.getId());
            // The folder is stored through PicApportUtil.getAbsolutePath.
            props.setProperty(
                    PicApportProperties.ROBOT_ROOT + "." + i
                            + "." + PicApportProperties.PATH,
                    PicApportUtil.getAbsolutePath(rootFolder
                            .getFolder()));
            i++;
        }

        props.setProperty(PicApportProperties.SERVER_DEMO_MODE,
                isDemoMode());

        // Left out when unset, so the file does not gain an explicit default entry.
        if (allowOfflineMode != null)
        {
            props.setProperty(
                    PicApportProperties.SERVER_ALLOW_OFFLINE_MODE,
                    isAllowOfflineMode());
        }

        i = 0;
        // Every filter, including blank or invalid ones, is written back with a fresh index.
        for (String filter : pathFilters)
        {
            props.setProperty(
                    PicApportProperties.ROBOT_FILTER_PATH + "."
                            + i,
                    filter);
            i++;
        }

        return props;
    }

    // ----------------------------------------------------------------

    private void loadRootDirs()
    {
        String path, id;
        // Counts consecutive indices with no path key; any present entry resets it, even an empty
        // one.
        int numNull = 0;
        // The loop ends at the GAP break, not at the bound. Example with entries at 0, 1 and 5:
        // indices 2 to 4 add three misses, 5 resets the count, and 6 to 15 reach ten misses and
        // end the scan, so an entry at 20 is never read.
        for (int i = 0; i < Integer.MAX_VALUE; i++)
        {
            path = props.getOptionalString(
                    PicApportProperties.ROBOT_ROOT + "." + i
                            + "." + PicApportProperties.PATH,
                    null);
            if (path != null)
            {
                numNull = 0;
                // An empty path keeps the scan going but adds no root.
                if (path.length() > 0)
                {
                    // A missing id defaults to "id" plus the index, for example "id4".
                    id = props.getOptionalString(
                            PicApportProperties.ROBOT_ROOT + "."
                                    + i + "."
                                    + PicApportProperties.ID,
                            "id" + i);
                    RootFolder rootFolder =
                            new RootFolder(id, new File(path));
                    // A repeated id replaces the earlier root stored under that id.
                    rootFolders.put(rootFolder.getId(),
                            rootFolder);
                }
            }
            else
            {
                numNull++;
                if (numNull >= GAP)
                {
                    break;
                }
            }
        }
        // Having no roots is not an error; a warning is logged only when trace level 2 is enabled.
        if (rootFolders.size() < 1)
        {
            if (GenLog.isTracelevel(2))
            {
                GenLog.dumpWarningMessage(
                        "PicApportProperties.loadRootDirs: Root-Folder(s) not defined.");
            }
        }
    }

    // ----------------------------------------------------------------

    public void printInitialValues()
    {
        // Logs the home directory first, then every saved key in save order.
        GenLog.dumpFormattedMessage("Init: "
                + "picApportHome="
                + PicApportUtil
                        .getAbsolutePath(getPicApportHome()));

        // Uses the same key set as savePropFile, so the log shows what would be written.
        Properties props = loadToSortedProperties();
        Enumeration keys = props.keys();

        while (keys.hasMoreElements())
        {
            String key = (String) keys.nextElement();
            // "@NA" appears only if keys() lists a key that has no value.
            String value = props.getProperty(key, "@NA");
            // passwords are not written to the log
            if (key.endsWith("password"))
            {
                // Matches server.ssl.password, server.ssl.keypassword and
                // server.ssl.trustpassword, which all end in "password".
                value = "********";
            }
            GenLog.dumpFormattedMessage(
                    "Init: " + key + "="
                            + value);
        }
    }

    // ----------------------------------------------------------------

    public int getServerPort()
    {
        return serverPort;
    }

    // ----------------------------------------------------------------

    public void setServerPort(final int serverPort)
    {
        // Accepts 1 to 65535 and throws IllegalArgumentException otherwise, leaving the old port
        // in place.
        if (serverPort >= 1 && serverPort <= 65535)
        {
            this.serverPort = serverPort;
        }
        else
        {
            throw new IllegalArgumentException(
                    "Invalid port:" + serverPort);
        }
    }

    // ----------------------------------------------------------------

    public String getServerProtocol()
    {
        // Derived from the SSL flag on each call.
        return (getServerSSL() ? "https" : "http");
    }

    // ----------------------------------------------------------------

    public boolean getServerSSL()
    {
        return serverSSL;
    }

    // ----------------------------------------------------------------

    public void setServerSSL(final boolean serverSSL)
    {
        this.serverSSL = serverSSL;
    }

    // ----------------------------------------------------------------

    public String getDefaultTheme()
    {
        // Falls back to "a" when no theme was set or parseTheme rejected it.
        return defaultTheme != null ? defaultTheme : "a";
    }

    // ----------------------------------------------------------------

    public int getPhotoBuffer()
    {
        return photoBuffer != null ? photoBuffer.intValue() : 3;
    }

    // ----------------------------------------------------------------

    public int getMaxConcurrentImageIO()
    {
        return maxConcurrentImageIO != null
                ? maxConcurrentImageIO.intValue()
                : 3;
    }

    // ----------------------------------------------------------------

    public int getMaxPhotosPerQuery()
    {
        return maxPhotosPerQuery != null
                ? maxPhotosPerQuery.intValue() : 2000;
    }

    // ----------------------------------------------------------------

    public int getMaxUpdatesBeforeReopen()
    {
        return maxUpdatesBeforeReopen != null
                ? maxUpdatesBeforeReopen.intValue() : 5000;
    }

    // ----------------------------------------------------------------

    public int getThumbHeight()
    {
        return thumbHeight != null ? thumbHeight.intValue() : 120;
    }

    // ----------------------------------------------------------------

    public int getNumThumbsBeforePause()
    {
        return numThumbsBeforePause != null
                ? numThumbsBeforePause.intValue() : 250;
    }

    // ----------------------------------------------------------------

    public int getRobotRescanInMinutes()
    {
        return robotRescanInMinutes != null
                ? robotRescanInMinutes.intValue() : 5;
    }

    // ----------------------------------------------------------------

    public int getMailRescanInMinutes()
    {
        return mailRescanInMinutes != null
                ? mailRescanInMinutes.intValue() : 9;
    }

    // ----------------------------------------------------------------

    public boolean getMailCheckFingerprint()
    {
        // Unset means true.
        return mailCheckFingerprint != null
                ? mailCheckFingerprint.booleanValue() : true;
    }

    // ----------------------------------------------------------------

    public int getClientTimeoutShortMillis()
    {
        return clientTimeoutShortMillis != null
                ? clientTimeoutShortMillis.intValue() : 3000;
    }

    // ----------------------------------------------------------------

    public int getClientTimeoutLongMillis()
    {
        return clientTimeoutLongMillis != null
                ? clientTimeoutLongMillis.intValue() : 15000;
    }
    
    // ----------------------------------------------------------------

    public int getClientDefaultViewTimeMillis()
    {
        return clientDefaultViewTimeMillis != null
                ? clientDefaultViewTimeMillis.intValue() : 7000;
    }
    
    // ----------------------------------------------------------------

    public int getClientCssThumbHeight()
    {
        return clientCssThumbHeight != null
                ? clientCssThumbHeight.intValue() : 110;
    }
    
    // ----------------------------------------------------------------

    public List<Pattern> getPathFiltersPatterns()
    {
        // Returns the live list, not a copy, so callers see the filters in use.
        return pathFiltersPatterns;
    }

    // ----------------------------------------------------------------

    public boolean hasPathFilters()
    {
        // True only when at least one filter compiled.
        return pathFiltersPatterns.size() > 0;
    }

    // ----------------------------------------------------------------

    public static String parseTheme(final String t)
    {
        String result = null;
        // Trims and lowercases before the check. Example: " Blue" gives "b"; "fancy", "" and null
        // all give null.
        final String s = t != null ? t.trim().toLowerCase() : null;
        if (s != null)
        {
            if (s.length() > 0)
            {
                if (s.charAt(0) >= 'a' && s.charAt(0) <= 'e')
                {
                    // Only the first character is kept.
                    result = new String(new char[] { s.charAt(0) });
                }
            }
        }
        return result;
    }

    // ----------------------------------------------------------------

    public String[] getServerBinds()
    {
        // Returns the internal array itself.
        return serverBinds;
    }

    // ----------------------------------------------------------------

    public boolean isGuiEnabled()
    {
        return guiEnabled;
    }

    // ----------------------------------------------------------------

    public boolean isDemoMode()
    {
        return demoMode;
    }
    
    // ----------------------------------------------------------------

    public boolean isAllowOfflineMode()
    {
        // Unset means true, matching the default the loader uses.
        return allowOfflineMode!=null?allowOfflineMode.booleanValue():true;
    }

    // ----------------------------------------------------------------

    public boolean isGuiHideInTray()
    {
        return guiHideInTray;
    }

    // ----------------------------------------------------------------

    /** @return Value of property picApportHome. */
    public File getPicApportHome()
    {
        return picApportHome;
    }

    /**
     * synchronized makes the increment atomic across threads; the first call returns 1, and the
     * int wraps to negative after Integer.MAX_VALUE calls.
     */
    public synchronized int getNewGlobalVid()
    {
        return ++globalVid;
    }

    /**
     * Joins the absolute home path and the name with the platform separator.
     */
    public File getFileInPicApportHome(final String fileName)
    {
        return new File(
                PicApportUtil.getAbsolutePath(picApportHome)
                        + File.separator + fileName);
    }

    /**
     * Null throws NullPointerException, and a duplicate id throws a RuntimeException with a
     * localized message, leaving the map and the file unchanged.
     */
    public void addRoot(final RootFolder rootFolder) throws Exception
    {
        if (rootFolder == null)
        {
            throw new NullPointerException("rootFolder");
        }
        if (rootFolders.containsKey(rootFolder.getId()))
        {
            throw new RuntimeException(
                    res.getString("MsgErrDuplicateRootId"));
        }
        else
        {
            // The map is updated before saving, so a failed save leaves the root in memory and
            // skips the signal.
            rootFolders.put(rootFolder.getId(), rootFolder);
            savePropFile();
            // The queue command carries rootFolder.asCmdPar() as its argument.
            PicApportCmdQueue.executeCommand("signalrootadded "
                    + rootFolder.asCmdPar());
        }
    }

    public void removeRoot(final String rootId) throws Exception
    {
        // An unknown id throws with a localized message, and nothing is saved.
        if (!rootFolders.containsKey(rootId))
        {
            throw new RuntimeException(
                    res.getString("MsgErrRootIdDoesNotExist"));
        }
        else
        {
            rootFolders.remove(rootId);
            savePropFile();
            PicApportCmdQueue.executeCommand("signalrootremoved "
                    + rootId);
        }
    }

    public RootFolder[] getRoots()
    {
        // Snapshot array in id order; later map changes do not alter it.
        RootFolder[] result = new RootFolder[rootFolders.size()];
        return rootFolders.values().toArray(result);
    }

    public String[] getRootFileNames()
    {
        RootFolder[] roots = getRoots();
        String[] result = new String[roots.length];
        for (int i = 0; i < roots.length; i++)
        {
            // Absolute paths in the same id order as getRoots.
            result[i] = PicApportUtil
                    .getAbsolutePath(roots[i].getFolder());
        }
        return result;
    }

    public SortedMap<String, RootFolder> getRootMap()
    {
        // Live synchronized map; changes made through it bypass savePropFile and the queue
        // signals.
        return rootFolders;
    }

    // ----------------------------------------------------------------

    public String getServerSSLKeystore()
    {
        // An unset keystore means picApportHome/picapport.ks, the file created at startup.
        return (serverSSLKeystore != null)
                ? serverSSLKeystore
                : (new File(picApportHome, DEFAULT_KEYSTORE_NAME)
                        .getPath());
    }

    public char[] getServerSSLPassword()
    {
        // Returns the internal array, or defaultPassword when none is configured.
        return serverSSLPassword != null
                ? serverSSLPassword
                : defaultPassword;
    }

    public char[] getServerSSLKeyPassword()
    {
        // The key password falls back to the store password, which in turn falls back to
        // defaultPassword.
        return serverSSLKeyPassword != null
                ? serverSSLKeyPassword
                : getServerSSLPassword();
    }

    public String getServerSSLTruststore()
    {
        // The truststore falls back to the keystore, so one file serves both when only the
        // keystore is set.
        return (serverSSLTruststore != null)
                ? serverSSLTruststore
                : getServerSSLKeystore();
    }

    public char[] getServerSSLTrustPassword()
    {
        // The trust password falls back to the store password, and from there to defaultPassword.
        return serverSSLTrustPassword != null
                ? serverSSLTrustPassword
                : getServerSSLPassword();
    }

    //----------------------------------------------------------------

    public File getConfigFile()
    {
        return configFile;
    }

    //----------------------------------------------------------------
    
    private class SortedProps extends Properties
    {
        /**
         * Insertion-ordered key list that backs keys(); a key set twice would be listed twice.
         */
        private Vector keys = new Vector();

        /**
         * The int and boolean overloads format the value and pass it through the String overload,
         * so the key is recorded.
         */
        public synchronized Object setProperty(
                String key,
                int value)
        {
            return setProperty(key, Integer.toString(value));
        }

        public synchronized Object setProperty(
                String key,
                boolean value)
        {
            return setProperty(key, Boolean.toString(value));
        }

        @Override
        public synchronized Object setProperty(
                String key,
                String value)
        {
            // The key is recorded before storing, so keys() follows call order.
            keys.add(key);
            return super.setProperty(key, value);
        }

        @Override
        public synchronized Enumeration keys()
        {
            // Gives keys in insertion order instead of hash order; printInitialValues relies on
            // this for its log order.
            return keys.elements();
        }

        @Override
        public synchronized boolean equals(Object object)
        {
            // Delegates to Properties, so the key list plays no part in equality.
            return super.equals(object);
        }

        @Override
        public synchronized int hashCode()
        {
            return super.hashCode();
        }
    }

    //----------------------------------------------------------------

}
