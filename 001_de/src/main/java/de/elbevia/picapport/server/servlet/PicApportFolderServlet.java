package de.elbevia.picapport.server.servlet;

import de.elbevia.picapport.PicApportUtil;
import de.elbevia.picapport.directoryservices.RelativeFolder;
import de.elbevia.picapport.directoryservices.RootFolder;
import de.elbevia.picapport.server.PicApportSession;

import java.io.File;
import java.io.InputStream;
import java.util.Map;
import java.util.SortedMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>
 * Java-Servlet which displays the content of a folder and its sub folders<br />
 * Registered als "picapport_folder". Is called by direct referenc.
 * </p>
 *
 */
@SuppressWarnings("serial")
public class PicApportFolderServlet extends PicApportGlobalServlet {

    /** Number of list entries above which a list counts as big */
    private static final int DATAFILTER_AB = 25;

    /** Calling Path of this Servlet */
    public static final String SERVLET_PATH = "/picapport_folder";

    /**
     * Templates are looked up by bare name; the ".html" suffix is added here, e.g.
     * "picapport_folder" becomes "picapport_folder.html".
     */
    @Override
    protected InputStream getResource(HttpServletRequest req, HttpServletResponse resp, String rname) {
        return super.getResource(req, resp, rname +".html");
    }

    /**
     * backcall for the html parser
     *
     * @param req
     * @return
     */
    public String parseFolders(HttpServletRequest req) {
        // Both parameters may be missing. No rootid lists every root entry, and a rootid without a
        // folder lists that entry from its top.
        return parseFolders(PicApportSession.getInstance(req).getRootFolders(), req.getParameter("rootid"), req.getParameter("folder"));
    }

    /**
     * Create html code for a folder and its subfolders
     *
     * @param rootFolders from PicapportSession.
     *
     * @param rootId one entry (not all) so only this folder and its subfolders are listed
     * @param folderPath if not null then only select folder without the rootPath
     *
     * @return the parsed html text
     */
    public static String parseFolders(SortedMap<String, RootFolder> rootFolders, String rootId, String folderPath) {
        StringBuilder sb = new StringBuilder();

        // rootId takes precedence, and folderPath is only read when rootId is given. An unknown
        // rootId yields the error paragraph whatever folderPath holds.
        if (rootId != null) {
            // 1 root-entry
            RootFolder rootFolder = rootFolders.get(rootId);
            if (rootFolder != null) {
                if (folderPath != null) {
                    // folderPath was set: list this folder
                    RelativeFolder reldir = new RelativeFolder(rootFolder, folderPath);
                    listFolder(sb,rootFolder, reldir);
                } else {
                    // folderPath is null: list the selected root-entry as folder and its subfolders
                    RelativeFolder reldir = new RelativeFolder(rootFolder, File.separator);
                    // File.separator as the relative path stands for the top of the root entry
                    // itself.
                    listFolder(sb, rootFolder, reldir);
                }
            } else {
                // error: root-folder does not exists
                sb.append("<p>").append(res.getString("InvalidRootFolder")).append(" ");
                // rootId comes from the request and is echoed back, so it is HTML-escaped.
                sb.append(escapeHtml(rootId)).append("</p>");
            }
            // Done listing folder
        } else if (rootFolders.size() == 0) {
            // no entry in RootFolderList
            sb.append("<p>").append(res.getString("NoPhotoDirConfigured")).append("</p>");
        } else if (rootFolders.size() == 1) {
            // only 1 entry in root folder list
            listFolder(sb, rootFolders.get(rootFolders.firstKey()), new RelativeFolder(rootFolders.get(rootFolders.firstKey()), File.separator));
        } else {
            // multiple entries in root-directory-list: list them all
            startUlList(sb, rootFolders.size() > DATAFILTER_AB);
            // SortedMap iteration gives the entries in key order, so roots appear sorted by id,
            // not by display name.
            for (Map.Entry<String, RootFolder> entry : rootFolders.entrySet()) {
                // A null pathPart makes the URL carry only rootid, which lists that root entry
                // from its top.
                sb.append("<li><a  data-ajax='true'  href='").append(createFolderUrl(entry.getKey(), null)).append("'>");
                sb.append("<img src='images/icon_folder_dir_16.png' class='ui-li-icon'/>");
                sb.append(escapeHtml(entry.getValue().getName())).append("</a>");
                sb.append("<a href='' data-iconpos='right' data-icon='picture-o' class='ui-btn ui-btn-icon-notext ui-icon-bars'></a>");
                // An empty path passes the non-null check in createViewerUrl, so the view covers
                // the whole root entry including subfolders.
                sb.append("<a href='").append(createViewerUrl(entry.getKey(),"",true,true)).append("' data-iconpos='right' data-icon='picture-o' class='ui-btn ui-btn-icon-notext ui-icon-bars'></a>");
                sb.append("</li>\n");
            }
            endUlList(sb);
        }
        return sb.toString();
    }

    /**
     * List content of one folder
     *
     * @param sb string builder
     * @param rootFolder main folder of the relativeList
     * @param relativeList folder to list
     */
    private static void listFolder(final StringBuilder sb
            ,final RootFolder rootFolder, final RelativeFolder relativeList) {

        // A null or invalid folder, or one that shouldFotoFileRemoved filters out, gives the
        // InvalidFolder paragraph instead of a list. ""+relativeList turns null into the text
        // "null".
        if ((relativeList != null)
                && (relativeList.isValid())
                && (!PicApportUtil.shouldFotoFileRemoved(relativeList.getAbsolutFolder()))) {
            if ((relativeList.getNumPhotos() > 0) || (relativeList.getNumChilds() > 0)) {
                sb.append("<h3>");
                sb.append(escapeHtml(relativeList.toString()) + "</h3>");

                // Whether the list counts as big depends only on the number of child folders; the
                // extra Photos entry is not counted.
                startUlList(sb,relativeList.getNumChilds() > DATAFILTER_AB);
                if (relativeList.getNumPhotos() > 0) {
                    // includeSubFolders is false here, so this entry shows only the photos
                    // directly in this folder.
                    sb.append("<li ><a data-ajax='true' href='").append(createViewerUrl(relativeList.getRootId(), relativeList.getRelativePath(), true, false));
                    sb.append("'>");
                    sb.append("<img src='images/icon_folder_16.png' class='ui-li-icon'/>");
                    sb.append(res.getString("Photos")).append("<span class='ui-li-count'>").append(Integer.toString(relativeList.getNumPhotos())).append("</span></a>");
                    sb.append("</li>\n");
                }
                for (File childDir : relativeList.getChildDirectorys()) {
                    // Children that are gone since the listing, or that shouldFotoFileRemoved
                    // filters out, are skipped without a message.
                    if ((childDir.exists()) && (!PicApportUtil.shouldFotoFileRemoved(childDir))) {
                        String pathPart = relativeList.extractRelativePath(childDir);
                        boolean isFolderSelectPossible = false;
                        // Only a directory without subdirectories links straight to the thumbnail
                        // view with its photo count. Anything else, including a child that is not
                        // a directory, links to a further folder listing and gets a second button
                        // that views it with all subfolders.
                        if ((childDir.isDirectory()) && (!hasChildFolders(childDir))) {
                            sb.append("<li><a data-ajax='true' href='").append(createViewerUrl(relativeList.getRootId(), pathPart,true,false)).append("'>");
                            sb.append("<img src='images/icon_folder_16.png' class='ui-li-icon'/>");
                            // Each leaf builds its own RelativeFolder just to get its photo count.
                            sb.append("<span class='ui-li-count'>").append(Integer.toString((new RelativeFolder(rootFolder, pathPart)).getNumPhotos())).append("</span>");
                        } else {
                            isFolderSelectPossible = true;
                            sb.append("<li><a  data-ajax='true' href='").append(createFolderUrl(relativeList.getRootId(), pathPart)).append("'>");
                            sb.append("<img src='images/icon_folder_dir_16.png' class='ui-li-icon'/>");
                        }
                        // The first character of pathPart is not shown, so pathPart must hold at
                        // least one character.
                        sb.append(escapeHtml(pathPart.substring(1))).append("</a>");
                        if (isFolderSelectPossible) {
                            sb.append("<a href='").append(createViewerUrl(relativeList.getRootId(), pathPart,true,true)).append("' data-iconpos='right' data-icon='picture-o' class='ui-btn ui-btn-icon-notext ui-icon-bars'></a>");
                        }
                        sb.append("</li>\n");
                    }
                }
                endUlList(sb);
            } else {
                // no Files, not childs: inform user
                sb.append("<p>").append(res.getString("EmptyFolder")).append(" " + escapeHtml("" + relativeList) + "</p>");
            }
        } else {
            // error: folder is invalid
            sb.append("<p>").append(res.getString("InvalidFolder")).append(" " + escapeHtml("" + relativeList) + "</p>");
        }
    }

    /**
     * Stops at the first subdirectory found. It is only called for entries that isDirectory()
     * accepted.
     */
    private static boolean hasChildFolders(File f) {
        File[] children = f.listFiles();
        // null when the directory cannot be read or is gone: no child folders to show
        if (children == null) {
            return false;
        }
        for(File c : children){
            if (c.isDirectory()){
                return true;
            }
        }
        return false;
    }

    // Starts the list; a big list gets a filter field
    private static void startUlList(StringBuilder sb,boolean isBigList) {
        sb.append("<ul data-role='listview'");
        if (isBigList) {
            sb.append(" data-filter='true' data-filter-placeholder='").append(escapeHtml(res.getString("FilterPlaceholder"))).append("'");
        }
        sb.append(">\n");
    }

    // Ends the list
    private static void endUlList(StringBuilder sb) {
        sb.append("</ul>\n");
    }

    /**
     * Creates a Folder-reference to this Servlet.
     *
     * @param rootId start Id
     * @param pathPart relative path or null to select root-id
     *
     * @return URL String
     */
    private static String createFolderUrl(final String rootId
            , final String pathPart) {
        StringBuilder sb = new StringBuilder();
        // The leading slash is dropped so the link is relative, e.g.
        // "picapport_folder?rootid=a&folder=%2Fx".
        sb.append(SERVLET_PATH.substring(1));
        // A null rootId yields the bare servlet link, which lists all root entries.
        if (rootId != null) {
            sb.append("?rootid=");
            sb.append(escapeURL(rootId));
            if (pathPart != null) {
                sb.append("&folder=");
                sb.append(escapeURL(pathPart));
            }
        }
        return sb.toString();
    }


    /**
     * create the URL do start a slideshow
     *
     * @param rootId
     * @param pathPart
     * @param thumbScreen
     * @param includeSubFolders
     * @return
     */
    private static String createViewerUrl(final String rootId
            , final String pathPart
            ,boolean thumbScreen
            ,boolean includeSubFolders ) {
        // The opening quote is closed after the path on line 220. For example, includeSubFolders
        // with folder /photos/2014 gives the query value dirall:"/photos/2014".
        String qP =  (includeSubFolders?"dirall:":"dir:")+"\"";

        StringBuilder sb = new StringBuilder();
        sb.append("picapport");
        // "?query=" follows the fragment, so it is part of the fragment and not a server query
        // string.
        sb.append(thumbScreen?"#thumbs":"#slideshow");

        // If either value is null, the URL carries no query at all.
        if ((rootId != null) && (pathPart != null)) {

            // The query names the absolute folder on disk, not the rootId and relative path.
            String query = escapeURL(PicApportUtil.getAbsolutePath(PicApportSession.getDirectoryServices().getFolder(rootId,pathPart).getAbsolutFolder())+"\"");
            sb.append("?query=");
            sb.append(escapeURL(qP));
            sb.append(query);
        }
        return sb.toString();
    }
}
