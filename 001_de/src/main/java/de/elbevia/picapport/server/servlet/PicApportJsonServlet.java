/*
 * Answers client requests with JSON by turning the "cmd" request parameter into a call to a public
 * method named "doCmd" plus that value, which takes the request and returns either a JSONObject or
 * a JSONArray that doGet then writes as UTF-8. The command methods save, list and remove stored
 * queries through the query manager, but change nothing in demo mode. They also create and drop
 * per-session view sessions identified by a numeric vid, return photo metadata, server status and
 * database build progress, and return the folder listing HTML built by the folder servlet's static
 * parseFolders.
 */
package de.elbevia.picapport.server.servlet;

import de.elbevia.picapport.PicApportProperties;
import de.elbevia.picapport.PicApportQuery;
import de.elbevia.picapport.PicApportQueryManager;
import de.elbevia.picapport.PicApportStatus;
import de.elbevia.picapport.server.IPicApportViewSession;
import de.elbevia.picapport.server.PicApportSession;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.brarara.util.GenLog;
import net.brarara.util.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Java-Servlet which communicated via JSON with the client<br />
 * Registered als "picapport_json". Is called by direct referenc.<br />
 * <br />
 * Each Request returns a JSON result with a element: "status"<br />
 * <li>"OK"        =&gt; Valid result</li>
 * <li>"NORESULT"  =&gt; Nothing found</li>
 */
@SuppressWarnings("serial")
public class PicApportJsonServlet extends PicApportResourceServlet
{
    /**Current Locale, set by the system properties */
    private final static transient ResourceBundle res = ResourceBundle.getBundle("de.elbevia.picapport.Res");

    /** Calling Path of this Servlet */
    public static final String SERVLET_PATH = "/picapport_json";

    @Override
    protected void doGet( HttpServletRequest req
                        , HttpServletResponse resp)
                               throws ServletException
                                    , IOException {

        // Get requested command
        String cmdId = req.getParameter("cmd");
        JSONObject result  = null;
        JSONArray resultA = null;

        // Determine the method that should be called
        Method myJsonResolverMethod = null;
        // For example, cmd=RunQuery resolves to doCmdRunQuery. A missing cmd gives "doCmdnull",
        // and getMethod then throws NoSuchMethodException unless a public method of that name
        // taking one HttpServletRequest exists.
        String methodName = "doCmd"+cmdId;

        try {
            // getMethod searches only public methods, inherited ones included, so every public
            // method on this class whose name starts with doCmd and takes just the request can be
            // called by a client.
            myJsonResolverMethod = this.getClass().getMethod(methodName
                                                         , new Class[] { HttpServletRequest.class });

            // An exception thrown inside the command arrives here wrapped in an
            // InvocationTargetException and lands in the catch below.
            Object ret= myJsonResolverMethod.invoke(this,new Object[] {req});
            if (ret instanceof JSONObject) {
                result = (JSONObject)ret;
            }else{
                // Any return value that is not a JSONObject is cast to JSONArray. A return of
                // another type throws ClassCastException, which the catch also turns into a
                // ServletException.
                resultA = (JSONArray)ret;
            }

        } catch ( Exception e) {
            // An unknown command, a bad parameter and a failure inside the command all end here as
            // one ServletException that names the resolved method.
            throw new ServletException("Illegal picapport_json request:"+methodName,e);
        }

        // send the result as json
        try {
            resp.setHeader("Content-Type","application/json; charset=utf-8");
            // The encoding has to be set before getWriter is first called, or the writer would not
            // encode the JSON text as UTF-8.
            resp.setCharacterEncoding("UTF-8");
            if (result != null) {
                result.write(resp.getWriter());
            }else {
                resultA.write(resp.getWriter());
            }
            // flushBuffer commits the response, so status and headers can no longer change after
            // this point.
            resp.flushBuffer();
        } catch ( JSONException e ) {
            throw new ServletException( "Unexpected JSON error",e );
        }
    }

    /**
     * Removes the query given by the parameter qid
     *
     * @param req
     * @return
     */
    public JSONObject doCmdRemoveQuery(HttpServletRequest req) throws Exception {

        // The reply is always "OK", even in demo mode where nothing is removed, and it echoes the
        // requested qid back to the client.
        JSONObject result = new JSONObject().put("status","OK");
        String qId = req.getParameter("qid");
        if (!PicApportProperties.getInstance().isDemoMode()) {
            PicApportQueryManager.getInstance().removeQuery(qId);
        }else if (GenLog.isTracelevel(2)) {
            GenLog.dumpWarningMessage("PicApportJsonServlet.doCmdRemoveQuery not active in Demo-Mode");
        }
        result.put("qid", qId);
        return result;
    }

    /**
     * Saves the query given by the request
     *
     * @param req
     * @return
     */
    public JSONObject doCmdSaveQuery(HttpServletRequest req) throws Exception {

        JSONObject result = new JSONObject().put("status","OK");
        // Whatever string2int yields for the view time is clamped to at least 1, so a result of 0
        // or -5 is stored as 1.
        int viewTime=Math.max(1,StringUtil.string2int(req.getParameter("viewtime")));

        PicApportQuery uq = new PicApportQuery( req.getParameter("query")
                                ,req.getParameter("qName")
                                ,req.getParameter("qDesc")
                                ,req.getParameter("sort")
                                ,req.getParameter("view")
                                ,viewTime);

        // Outside demo mode the query is written to its file before it is registered with the
        // manager. In demo mode neither step runs, yet the reply below still carries the query
        // exactly as it was built.
        if (!PicApportProperties.getInstance().isDemoMode()) {
            uq.writeToFile();
            PicApportQueryManager.getInstance().putQuery(uq);
        } else if (GenLog.isTracelevel(2)) {
            GenLog.dumpWarningMessage("PicApportJsonServlet.doCmdSaveQuery not active in Demo-Mode");
        }
        result.put("query", uq.toJSON());

        return result;
    }

    /**
     * Lists all saved queries
     *
     * @param req
     * @return
     */
    public JSONArray doCmdListQueries(HttpServletRequest req) throws Exception {
        return PicApportQueryManager.getInstance().getQueriesAsJSON();
    }

    /**
     * Removes the resultList from the user session db-lists
     *
     * @param req
     *
     * @return
     */
    public JSONObject doCmdClearVid(HttpServletRequest req) throws Exception {

        JSONObject result = new JSONObject().put("status","OK");
        int vid=StringUtil.string2int(req.getParameter("vid"));
        if (GenLog.isTracelevel(4)) GenLog.dumpDebugMessage("PicApportJsonServlet.doCmdClearVid:"+vid);

        // The vid is parsed with string2int, so a missing or non-numeric value becomes whatever
        // that helper returns, and that number is passed straight to removeVid.
        PicApportSession.getInstance(req).removeVid(vid);

        return result;
    }

    /**
     * Reads meta Data of the photo in the slideshowQuery
     * @param req
     * @return
     */
    public JSONObject doCmdGetMetaData(HttpServletRequest req) throws Exception {
        JSONObject result = new JSONObject().put("status","OK");
        int vid=StringUtil.string2int(req.getParameter("vid"));
        int idx=StringUtil.string2int(req.getParameter("index"));
        if (GenLog.isTracelevel(4)) GenLog.dumpDebugMessage("PicApportJsonServlet.doCmdGetMetaData:"+vid+","+idx);

        // getViewSession can return null for a vid this session does not hold, and that case
        // produces "NORESULT" instead of metadata.
        IPicApportViewSession vs = PicApportSession.getInstance(req).getViewSession(vid);
        if (vs !=null){
            // The index is parsed again here with Integer.parseInt, so a missing or non-numeric
            // index throws and doGet reports a ServletException. The photo's fields are added into
            // the same object that already holds "status".
            vs.getPhoto(Integer.parseInt(req.getParameter("index"))).toJSON(result);
        }else{
            result.put("status","NORESULT");
        }
        return result;
    }

    /**
     * Returns the current server status
     *
     * @param req
     * @return
     */
    public JSONObject doCmdGetStatus(HttpServletRequest req) throws Exception {
        return PicApportStatus.getInstance().toJSON();
    }

    /**
     * Get information about a running image data base initialization process
     *
     * @param req
     * @return
     * @throws Exception
     */
    public JSONObject doCmdGetDbInitMsg(HttpServletRequest req) throws Exception {
        boolean initialDBRebuild = PicApportStatus.getInstance().isInInitialDbBuild();
        // The message is fetched only while the initial build runs and is otherwise empty. It is
        // HTML-escaped before it is put into the JSON.
        String initalBuildMsg = initialDBRebuild ? PicApportStatus.getInstance().getInitialBuildMessage() : "";
        JSONObject result = new JSONObject()
                    .put("status","OK")
                    .put("isInInitialBuild",initialDBRebuild)
                    .put("initialBuildMessage",escapeHtml(initalBuildMsg));

        return result;
    }

    /**
     * Run the query given by the request
     *
     * @param req
     * @return
     */
    public JSONObject doCmdRunQuery(HttpServletRequest req) throws Exception {
        // Each run creates a new view session from the query and sort parameters. Its vid is
        // returned in both branches below, so the client can use it later with commands such as
        // ClearVid.
        IPicApportViewSession vs = PicApportSession.getInstance(req).createViewSessionQuery(req.getParameter("query"), req.getParameter("sort"));

        JSONObject result = new JSONObject();
        if (vs.getNumPhotos()>0) {
            // The message is formatted from a resource pattern with the count passed as text, so
            // 12 matches pass "12".
            result.put("status","OK")
                  .put("vid",vs.getVid())
                  .put("numPhotos",vs.getNumPhotos())
                  .put("message",StringUtil.getFormattedString(res,"MsgNPhotosFoundForQuery",""+vs.getNumPhotos()))
                  .put("query",vs.getQuery());
        }else{
            result.put("status","NORESULT")
                  .put("vid",vs.getVid())
                  .put("numPhotos",0)
                  .put("message",res.getString("NothingFound"))
                  .put("query",vs.getQuery());
        }
        return result;
    }

    /**
     * Gets the safe folder names in html.
     *
     * @param req
     * @return
     */
    public JSONObject doCmdGetFoldersAsHtml(HttpServletRequest req) throws Exception {

        // With null root id and null folder, parseFolders shows a "no photo folder configured"
        // message, lists the single root's folder, or lists every root with links.
        String htmlFolders = PicApportFolderServlet.parseFolders(PicApportSession.getInstance(req).getRootFolders(),null,null);
        JSONObject result = new JSONObject();
        result.put("status","OK")
              .put("html",htmlFolders);
        return result;
    }

}
