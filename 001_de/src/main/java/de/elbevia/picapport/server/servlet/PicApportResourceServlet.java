package de.elbevia.picapport.server.servlet;

import de.elbevia.picapport.PicApportStatus;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.brarara.util.GenLog;
import net.brarara.util.StringUtil;

/**
 * This class serves static resources from the jar archive.
 */
public class PicApportResourceServlet extends HttpServlet {
    // ////////////////////////////////////////////////////////////////////////
    // ////////////////////////////////////////////////////////////////////////
    // Constants
    // ////////////////////////////////////////////////////////////////////////

    // /////////////////////////////////////////////////////////////////////////
    // The REquest-Parameter-Names
    protected static final String PICAPPORT_URL = "picapport"; 		//$NON-NLS-1$

    protected static final String PICAPPORT_FOLDER_URL = "picapport_folder"; 		//$NON-NLS-1$

    public static final String VID = "vid"; 		//$NON-NLS-1$

    public static final String ROOTID = "rootid"; 		//$NON-NLS-1$

    public static final String FOLDER = "folder"; 		//$NON-NLS-1$

    public static final String QUERY = "query"; 		//$NON-NLS-1$

    public static final String SORT = "sort"; 			//$NON-NLS-1$

    public static final String VIEW = "view"; 			//$NON-NLS-1$

    public static final String INDEX = "index"; 		//$NON-NLS-1$

    public static final String CX = "cx"; 				//$NON-NLS-1$

    public static final String CY = "cy"; 				//$NON-NLS-1$

    /**
     * Query id parameter read by PicApportQTServlet.
     */
    public static final String QID = "qid"; 			//$NON-NLS-1$

    /**
     * Square thumbnail size parameter read by PicApportQTServlet.
     */
    public static final String SQ = "sq"; 				//$NON-NLS-1$

    // /////////////////////////////////////////////////////////////////////////
    // parameter for conversion on Response
    /**
     * translation information: [CharToEscape, HTML-Value] */
    private static String[] ESC_CHARS_HTML = {
            "<", ">", "&", "ä", "ö", "ü", "Ä", "Ö", "Ü" }; 	 //$NON-NLS-9$ //$NON-NLS-8$ //$NON-NLS-7$ //$NON-NLS-6$ //$NON-NLS-5$ //$NON-NLS-4$  //$NON-NLS-3$  //$NON-NLS-2$  //$NON-NLS-1$
    /**
     * Paired by index with ESC_CHARS_HTML, so both arrays must keep the same length and order.
     */
    private static String[] ESC_VALS_HTML = {
            "&lt;", "&gt;", "&amp;", "&auml;", "&ouml;", "&uuml;", //$NON-NLS-6$ //$NON-NLS-5$ //$NON-NLS-4$  //$NON-NLS-3$  //$NON-NLS-2$  //$NON-NLS-1$
            "&Auml;", "&Ouml;", "&Uuml;" };				 //$NON-NLS-3$  //$NON-NLS-2$  //$NON-NLS-1$

    /**
     * translation information: [CharToEscape, JS-String-Expression] */
    private static String[] ESC_CHARS_JS_STRING = {
            "'", "\"", "\\" }; //$NON-NLS-3$ //$NON-NLS-2$  //$NON-NLS-1$
    /**
     * Paired by index with ESC_CHARS_JS_STRING; hex escapes let the result sit inside either
     * single- or double-quoted JavaScript strings.
     */
    private static String[] ESC_VALS_JS_STRING = {
            "\\x27", "\\x22", "\\\\" }; //$NON-NLS-3$ //$NON-NLS-2$  //$NON-NLS-1$
    // /////////////////////////////////////////////////////////////////////////

    // /////////////////////////////////////////////////////////////////////////
    // The Path for that Servlet
    public static final String SERVLET_PATH = "/"; //$NON-NLS-1$

    // The root name of the resource-folder in the jar archive
    // Note: Plain path without any (back)slash

    private static final String RESOURCE_ROOT = "de/elbevia/picapport/server/web"; //$NON-NLS-1$

    // ////////////////////////////////////////////////////////////////////////
    // ////////////////////////////////////////////////////////////////////////
    // Constants for the If-Modified-Since header handling
    // Note : Use getLastModified if you have other content
    // ////////////////////////////////////////////////////////////////////////
    private static final DateFormat IFM_DF = new SimpleDateFormat(
            "EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US); 	 //$NON-NLS-1$
    static {
        IFM_DF.setTimeZone(TimeZone.getTimeZone("GMT")); //$NON-NLS-1$
    }

    // ////////////////////////////////////////////////////////////////////////
    // ////////////////////////////////////////////////////////////////////////
    // IMPLEMENTATION (ABSTRACT)METHODS
    // ////////////////////////////////////////////////////////////////////////

    // ##########################################################################
    protected long getLastModified(HttpServletRequest request,
                                   HttpServletResponse response) {
        // All static resources share this one timestamp, so changing it invalidates every cached
        // resource at once.
        return PicApportStatus.getInstance().getAppCacheTimeStamp();

    }// getLastModified */

    /**
     * The Name of the Resource in the jar-File.
     * It MUST be relative to RESOURCE_ROOT
     * as defined with heading slash (/)
     * ex. /login.stml
     *
     * @return InputStream of the resource or null if not found */
    protected InputStream getResource(HttpServletRequest request,
                                      HttpServletResponse response, String ressourceName) {
        // Resources are resolved from the classpath visible to this class's loader.
        ClassLoader cl = PicApportResourceServlet.class.getClassLoader();
        // E.g. "/login.html" becomes "de/elbevia/picapport/server/web/login.html"; this works
        // only because the name starts with a slash.
        return cl.getResourceAsStream(RESOURCE_ROOT + ressourceName);

    }// getResource */

    // ##########################################################################

    protected String getContentType(HttpServletRequest request,
                                    HttpServletResponse response, String ressourceName) {
        // Lowercased and trimmed so "Style.CSS " still matches.
        String tmp = ressourceName.toLowerCase().trim();
        String result = null;

        if (tmp.endsWith(".css")) //$NON-NLS-1$
        {
            result = "text/css; charset=utf-8"; //$NON-NLS-1$
        } else if (tmp.endsWith(".js")) //$NON-NLS-1$
        {
            result = "text/javascript; charset=utf-8"; //$NON-NLS-1$
        } else if (tmp.endsWith(".html")) //$NON-NLS-1$
        {
            result = "text/html; charset=utf-8"; //$NON-NLS-1$
        } else if (tmp.endsWith(".gif")) //$NON-NLS-1$
        {
            result = "image/gif"; //$NON-NLS-1$
        } else if (tmp.endsWith(".png")) //$NON-NLS-1$
        {
            result = "image/png"; //$NON-NLS-1$
        } else if (tmp.endsWith(".appcache")) //$NON-NLS-1$
        {
            result = "text/cache-manifest"; //$NON-NLS-1$
        }
        if (GenLog.isTracelevel(4)) {
            GenLog.dumpDebugMessage("PicApportResourceServlet.getContentType:" + tmp + "=" + result); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
        // Null for any other extension, e.g. ".jpg"; doGet then sets no Content-Type header.
        return result;

    }//* end getContentType */

    // ////////////////////////////////////////////////////////////////////////
    // ////////////////////////////////////////////////////////////////////////
    // do the job
    // ////////////////////////////////////////////////////////////////////////

    // /////////////////////////////////////////////////////////////////////////
    // /////////////////////////////////////////////////////////////////////////
    // Default GET Result
    // /////////////////////////////////////////////////////////////////////////
    @Override
    protected void doGet(HttpServletRequest request,
                         HttpServletResponse response) throws ServletException, IOException {

        // Get the servletPath from Request
        String ressourceName = request.getServletPath();

        // A request without a servlet path gets 404.
        if (ressourceName != null) {
            // The bare root or a blank path is redirected to the start page.
            if (ressourceName.equals(SERVLET_PATH)
                    || ressourceName.trim().equals("")) //$NON-NLS-1$
            {
                response.sendRedirect("/index.html"); //$NON-NLS-1$
            } else {
                response.setHeader("Cache-Control", "no-cache, max-age=0, must-revalidate");//$NON-NLS-1$ //$NON-NLS-2$

                // HTTP 1.0 header
                response.setHeader("Pragma", "no-cache");//$NON-NLS-1$

                // Allready modified since ?
                String ifmodSince = request.getHeader("If-Modified-Since"); //$NON-NLS-1$
                // True when the client's date string exactly equals the current timestamp string;
                // any other date or format gets the full body.
                boolean modified = false;
                // SimpleDateFormat is not thread-safe, so every use of the shared IFM_DF is locked
                // on it.
                synchronized (IFM_DF) {
                    if (ifmodSince != null) {
                        modified = ifmodSince.equals(IFM_DF.format(getLastModified(
                                request, response)));
                    }
                }

                if (ifmodSince != null && modified) {
                    response.reset();
                    response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);

                    response.flushBuffer();
                } else {
                    synchronized (IFM_DF) {
                        response.setHeader("Last-Modified",
                                IFM_DF.format(getLastModified(request, response)));
                    }

                    // Subclasses may return generated content here; null means 404.
                    InputStream resStream = getResource(request, response, ressourceName);

                    if (resStream != null) {
                        try {
                            synchronized (IFM_DF) {
                                response.setHeader("Date",
                                        IFM_DF.format(System.currentTimeMillis()));
                            }
                            response.setHeader("Connection", "keep-alive"); //$NON-NLS-1$ //$NON-NLS-2$

                            String cType = getContentType(request, response, ressourceName);
                            if (cType != null) {
                                response.setHeader("Content-Type", cType); //$NON-NLS-1$
                            }
                            OutputStream out = response.getOutputStream();
                            // copy the resource from the jar to the outputstream
                            byte[] buf = new byte[10240];
                            int len = 0;
                            // Ends on -1 at end of stream; each 10240-byte chunk is flushed as it
                            // is written.
                            while ((len = resStream.read(buf)) > 0) {
                                out.write(buf, 0, len);
                                out.flush();
                            }
                            out.close();
                        } finally {
                            // The resource stream is closed even when writing to the client fails.
                            resStream.close();
                        }

                    } else {
                        //Not ok 404 reason: resource not available
                        response.sendError(HttpServletResponse.SC_NOT_FOUND);
                    }
                }
            }
        } else {
            //Not Ok 404 reason: no request.getServletPath available
            response.sendError(HttpServletResponse.SC_NOT_FOUND);

        }// else servletPath==null

    }// doGet */

    // /////////////////////////////////////////////////////////////////////////
    // /////////////////////////////////////////////////////////////////////////
    // Hilfsmethode um einen optionalen Integer-Parameter aus einem Request zu
    // holen
    // /////////////////////////////////////////////////////////////////////////
    protected int getOptionalIntFromParameter(HttpServletRequest request,
                                              String key, int defValue) {
        // A missing parameter or non-numeric text, e.g. " 12" with a space, yields defValue.
        try {
            String tmp = request.getParameter(key);
            return Integer.parseInt(tmp);
        } catch (Exception e) {
            return defValue;
        }
    }// getOptionalIntFromParameter */

    // /////////////////////////////////////////////////////////////////////////
    // /////////////////////////////////////////////////////////////////////////
    // Hilfsmethode um einen optionalen boolean-Parameter aus einem Request zu
    // holen
    // /////////////////////////////////////////////////////////////////////////
    protected boolean getOptionalBooleanFromParameter(HttpServletRequest request,
                                                      String key, boolean defValue) {
        try {
            String tmp = request.getParameter(key);
            return tmp == null ? defValue : Boolean.parseBoolean(tmp);
        } catch (Exception e) {
            return defValue;
        }
    }// getOptionalBooleanFromParameter */

    // ////////////////////////////////////////////////////////////////////////
    // ////////////////////////////////////////////////////////////////////////
    // CLASS METHODS
    // ////////////////////////////////////////////////////////////////////////

    public final static String escapeJavaScriptString(String aText) {
        return StringUtil.substString(aText, ESC_CHARS_JS_STRING, ESC_VALS_JS_STRING);
    }// escapeJavaScriptString */

    /**
     * Also turns German umlauts into named entities, e.g. "ä" becomes "&auml;".
     */
    public final static String escapeHtml(String aText) {
        return StringUtil.substString(aText, ESC_CHARS_HTML, ESC_VALS_HTML);
    }//escapeHtml */

    protected final static String escapeURL(String tmp) {
        try {
            // Form encoding, e.g. "a b&c" becomes "a+b%26c".
            return URLEncoder.encode(tmp, "UTF-8");//$NON-NLS-1$
        } catch (Exception e) {
            // On any encoding failure the input is returned unencoded.
            return tmp;
        }
    }//escapeURL */

}// class */
