package de.elbevia.picapport.server.servlet;

import de.elbevia.picapport.PicApport;
import de.elbevia.picapport.PicApportProperties;
import de.elbevia.picapport.PicApportStatus;
import de.elbevia.picapport.directoryservices.RelativeFolder;
import de.elbevia.picapport.server.PicApportSession;

import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import net.brarara.util.Version;

/**
 * <p>
 * Part of the web application: Global template with the
 * macro-values used for all html pages.
 * </p>
 *
 */
@SuppressWarnings("serial")
public class PicApportGlobalServlet extends PicApportServerPageServlet  {

    /**Current Locale, set by the system properties */
    protected final static transient ResourceBundle res = ResourceBundle.getBundle("de.elbevia.picapport.Res");

    /** jquery JS file */
    private final static String JQ_JS = "js/jquery-2.1.1.min.js";

    /** jquery mobile CSS file */
    private final static String JQM_CSS = "css/jquery.mobile-1.4.4.min.css";

    /** jquery mobile JS file */
    private final static String JQM_JS = "js/jquery.mobile-1.4.4.min.js";

    /** bigscreen plugin for html 2.0 fullscreen */
    private final static String BIGSCREEN_JS = "js/bigscreen-2-0-4-min.js";

    /** font awesome plugin*/
    private final static String ICON_PACK_CSS = "css/icon-pack-custom.css";

    /** jquery mobile PicApport JS file */
    public final static String PA_JS_MOBILE_INIT = "js/picapport-mobileinit-"+PicApport.getBuildTypeForFiles()+".js";

    /** jquery mobile PicApport JS file */
    private final static String PA_JS_UTILS = "js/picapport-utils-"+PicApport.getBuildTypeForFiles()+".js";

    /** jquery mobile PicApport JS file */
    private final static String PA_JS_GLOBAL = "js/picapport-global-"+PicApport.getBuildTypeForFiles()+".js";

    /** jquery mobile PicApport JS file */
    private final static String PA_JS_HOME = "js/picapport-page-start-"+PicApport.getBuildTypeForFiles()+".js";

    /** jquery mobile PicApport JS file */
    private final static String PA_JS_DB = "js/picapport-db-"+PicApport.getBuildTypeForFiles()+".js";

    /** jquery mobile PicApport JS file */
    private final static String PA_JS_PAGE_HOME = "js/picapport-page-home-"+PicApport.getBuildTypeForFiles()+".js";

    /** jquery mobile PicApport JS file */
    private final static String PA_JS_PAGE_THUMBS = "js/picapport-page-thumbs-"+PicApport.getBuildTypeForFiles()+".js";

    /** jquery mobile PicApport JS file */
    private final static String PA_JS_PAGE_SLIDESHOW = "js/picapport-page-slideshow-"+PicApport.getBuildTypeForFiles()+".js";


    /** jquery mobile PicApport CSS file */
    public final static String PA_CSS = "css/picapport-"+PicApport.getBuildTypeForFiles()+".css";

    /**List of all style sheets to load */
    private final static String[] ALL_CSS_FILES = {JQM_CSS,PA_CSS,ICON_PACK_CSS};

    /**List of all scripts to load */
    private final static String[] ALL_JS_FILES = {JQ_JS,PA_JS_MOBILE_INIT,JQM_JS,BIGSCREEN_JS,PA_JS_UTILS,PA_JS_DB,PA_JS_GLOBAL,PA_JS_PAGE_HOME,PA_JS_PAGE_THUMBS,PA_JS_PAGE_SLIDESHOW};

    /**
     * backcall for the html parser
     * @param req
     * @return
     */
    public String parseDataTheme(HttpServletRequest req) {
        // theme must be first main parameter
        String theme = PicApportProperties.parseTheme(req.getParameter("theme"));
        // A null from parseTheme, for example when there is no theme parameter, falls back to the
        // configured default theme.
        if (theme ==null){
            theme = PicApportSession.getProperties().getDefaultTheme();
        }
        return theme;
    }

    /**
     * backcall for the html parser
     *
     * @param req
     *
     * @return
     */
    public String parseMeta(HttpServletRequest req) {
        // The output does not depend on the request; every page gets the same meta block.
        StringBuilder sb = new StringBuilder();

        sb.append("<meta name='description' content='PicApport - a simple Photo-Viewer' /> \n");
        sb.append("<meta name='author' content='Sample Vendor Inc' /> \n");
        // user-scalable=no together with initial-scale=1.0 keeps mobile browsers from zooming the
        // layout.
        sb.append("<meta name='viewport' content='width=device-width, initial-scale=1.0, user-scalable=no' /> \n");

        // These flags let the page run without browser chrome when it is started from a home
        // screen.
        sb.append("<meta name='apple-mobile-web-app-capable' content='yes' /> \n");
        sb.append("<meta name='apple-mobile-web-app-status-bar-style' content='black-translucent' /> \n");
        sb.append("<meta name='mobile-web-app-capable' content='yes' /> \n");
        // Makes Internet Explorer render with its newest engine instead of a compatibility mode.
        sb.append("<meta http-equiv='X-UA-Compatible' content='IE=Edge,chrome=1' /> \n");
        return sb.toString();
    }

    /**
     * backcall for the html parser
     *
     * @param req
     *
     * @return
     */
    public String parseFavico(HttpServletRequest req) {
        StringBuilder sb = new StringBuilder();

        // Both "shortcut icon" and "icon" are given, so browsers that read only one of the two
        // forms still find the favicon.
        sb.append("<link rel='shortcut icon' href='images/picapport_favicon.png' type='image/png' /> \n");
        sb.append("<link rel='icon' href='images/picapport_favicon.png' type='image/png' /> \n");

        // The unsized touch icon is the fallback for devices that match none of the sized entries
        // below.
        sb.append("<link rel='apple-touch-icon' href='images/picapport_apple_touch_icon.png' /> \n");
        sb.append("<link rel='apple-touch-icon' sizes='57x57' href='images/picapport-apple-touch-icon-57x57.png' /> \n");
        sb.append("<link rel='apple-touch-icon' sizes='76x76' href='images/picapport_apple_touch_icon-ipad.png' /> \n");
        sb.append("<link rel='apple-touch-icon' sizes='114x114' href='images/picapport-apple-touch-icon-114x114.png' /> \n");
        sb.append("<link rel='apple-touch-icon' sizes='120x120' href='images/picapport_apple_touch_icon-iphone-retina.png' /> \n");
        sb.append("<link rel='apple-touch-icon' sizes='144x144' href='images/picapport-apple-touch-icon-144x144.png' /> \n");
        sb.append("<link rel='apple-touch-icon' sizes='152x152' href='images/picapport_apple_touch_icon-ipad-retina.png' /> \n");
        sb.append("<link rel='apple-touch-icon' href='images/picapport_apple_touch_icon.png' /> \n");

        sb.append("<link rel='apple-touch-startup-image' href='images/splash_320px_colour.png' /> \n");

        sb.append("<link rel='shortcut icon' sizes='196x196' href='images/picapport_196x196_icon.png' /> \n");
        sb.append("<link rel='shortcut icon' sizes='128x128' href='images/picapport_128x128_icon.png' /> \n");

        sb.append("<meta name='picapport-msapplication-square70x70logo' content='images/smalltile.png' /> \n");
        sb.append("<meta name='picapport-msapplication-square150x150logo' content='images/mediumtile.png' /> \n");
        sb.append("<meta name='picapport-msapplication-wide310x150logo' content='images/widetile.png' /> \n");
        sb.append("<meta name='picapport-msapplication-square310x310logo' content='images/largetile.png' /> \n");

        return sb.toString();
    }

    /**
     * backcall for the html parser
     *
     * @param req
     *
     * @return
     */
    public String parseIncludes(HttpServletRequest req) {
        StringBuilder sb = new StringBuilder();
        // Style sheets are written before scripts, so styles are in place when the scripts run.
        for (String sourceFile:ALL_CSS_FILES){
            sb.append("<link rel='stylesheet' type='text/css' href='"+ sourceFile +"' /> \n");
        }
        // Scripts load in array order. jQuery comes first and the mobile-init script comes before
        // jQuery Mobile, because a mobileinit handler has to be bound before jQuery Mobile loads.
        for (String sourceFile:ALL_JS_FILES){
            sb.append("<script type='text/javascript' src='" +sourceFile+ "' ></script> \n");
        }
        return sb.toString();
    }

    /**
     * backcall for the html parser
     *
     * @param req
     *
     * @return
     */
    public String parseAllScriptsAndCSS(HttpServletRequest req) {
        // Lists the same files as parseIncludes, in the same order, as absolute paths one per
        // line, e.g. "/css/picapport-<build>.css". Changing either array changes both outputs.
        StringBuilder sb = new StringBuilder();
        for (String sourceFile:ALL_CSS_FILES){
            sb.append("/" +sourceFile + "\n");
        }
        for (String sourceFile:ALL_JS_FILES){
            sb.append("/" +sourceFile + "\n");
        }
        return sb.toString();
    }

    /**
     * backcall for the html parser
     *
     * @param req
     *
     * @return
     */
    public String parseVersion(HttpServletRequest req) {
        return PicApport.getVersionString();
    }

    /**
     * backcall for the html parser
     *
     * @param req
     *
     * @return
     */
    public String parseCopyright(HttpServletRequest req) {
        return Version.getCopyrightString();
    }


    /**
     * backcall for the html parser
     *
     * @param req
     *
     * @return
     */
    public String parseServletPath(HttpServletRequest req) {
        // A fixed value; the request's context path is not consulted.
        return "/picapport";
    }

    /**
     * backcall for the html parser
     *
     * @param req
     *
     * @return
     */
    public String parseAppcacheTimestamp(HttpServletRequest req) {
        return PicApportStatus.getInstance().getAppCacheVersion();
    }

    /**
     * backcall for the html parser
     *
     * @param req
     *
     * @return
     */
    public String parseCurrentTimeInMillis(HttpServletRequest req) {
        // The value differs on every call, so a page that embeds it differs on every request.
        return ""+System.currentTimeMillis();
    }

    /**
     * backcall for the html parser
     *
     * @param req
     *
     * @return
     */
    public String parsePathFromReq(HttpServletRequest req) {
        // Missing parameters are passed on as null.
        return  RelativeFolder.createIdString( req.getParameter("rootid")
                                                ,req.getParameter("folder"));
    }

    /**
     * Creates the header-tag for the cache-manifest - file depending if off
     * line mode configured
     *
     * @param req
     *
     * @return
     */
    public String parseCacheManifest(HttpServletRequest req){
        // With offline mode off, an empty string leaves the html tag without a manifest attribute.
        if ( !PicApportProperties.getInstance().isAllowOfflineMode() ) {
            return "";
        } else {
            return "manifest=\"picapport.appcache\"";
        }
    }

    /**
     * backcall for the html parser
     *
     * @param req
     *
     * @return
     */
    public String parseParClientTimeoutShortMillis(HttpServletRequest req) {
        return "" + PicApportSession.getProperties().getClientTimeoutShortMillis();
    }

    /**
     * backcall for the html parser
     *
     * @param req
     *
     * @return
     */
    public String parseParClientTimeoutLongMillis(HttpServletRequest req) {
        return "" + PicApportSession.getProperties().getClientTimeoutLongMillis();
    }

    /**
     * backcall for the html parser
     *
     * @param req
     *
     * @return
     */
    public String parseParClientDefaultViewTimeMillis(HttpServletRequest req) {
        return "" + PicApportSession.getProperties().getClientDefaultViewTimeMillis();
    }

    /**
     * backcall for the html parser
     *
     * @param req
     *
     * @return
     */
    public String parseParClientDefaultViewTimeSeconds(HttpServletRequest req) {
        // Integer division truncates, e.g. 2500 ms gives "2" and 999 ms gives "0".
        return "" + (PicApportSession.getProperties().getClientDefaultViewTimeMillis()/1000);
    }

    /**
     * backcall for the html parser
     *
     * @param req
     *
     * @return
     */
    public String parseParClientNumThumbsBeforePause(HttpServletRequest req) {
        return "" + PicApportSession.getProperties().getNumThumbsBeforePause();
    }

    /**
     * backcall for the html parser
     *
     * @param req
     *
     * @return
     */
    public String parseParClientPhysicalThumbHeight(HttpServletRequest req) {
        return "" + PicApportSession.getProperties().getThumbHeight();
    }

    /**
     * backcall for the html parser
     *
     * @param req
     *
     * @return
     */
    public String parseParClientCssThumbHeight(HttpServletRequest req) {
        return "" + PicApportSession.getProperties().getClientCssThumbHeight();
    }

}
