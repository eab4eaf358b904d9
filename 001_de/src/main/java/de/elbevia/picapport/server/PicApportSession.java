/*
 * Keeps per-user state for the web server: getInstance stores one instance in each HTTP session,
 * and each instance holds up to five view sessions keyed by query. Static fields shared by all
 * instances hold the directory services and properties, which PicApportServer sets before it
 * starts. A weak set tracks the live instances so that clearAllVids can empty their lists, and
 * each view-list access locks that list.
 */
package de.elbevia.picapport.server;

import de.elbevia.picapport.IPicApportDirectoryServices;
import de.elbevia.picapport.PicApportProperties;
import de.elbevia.picapport.directoryservices.RelativeFolder;
import de.elbevia.picapport.directoryservices.RootFolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.WeakHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class PicApportSession {

	/**
	 * createViewSessionQuery evicts once the list grows past this limit.
	 */
	private static final int MAX_VID_PER_SESSION = 5;
	
	private static IPicApportDirectoryServices dirServices;

	private static PicApportProperties props;

	private int vidCounter = 0;
	
	private List<IPicApportViewSession> vidList 
		= new ArrayList<IPicApportViewSession>();
	
	public static void setDirectoryServices(IPicApportDirectoryServices ds) {
		dirServices = ds;
	}
	
	public static IPicApportDirectoryServices getDirectoryServices() {
		return dirServices;
	}
	
	public static void setProperties(PicApportProperties properties) {
		props = properties;
	}
	
	public static PicApportProperties getProperties() {
		return props;
	}
	
	public static PicApportSession getInstance(final HttpServletRequest request) {
		final HttpSession session = request.getSession(true);
		Object pas = session.getAttribute("PicApportSession");
		// A missing attribute, or one that holds another type, is replaced by a new instance
		// stored under the same name.
		if (pas == null || !(pas instanceof PicApportSession)) {
			pas = new PicApportSession();
			session.setAttribute("PicApportSession", pas);
		}
		return (PicApportSession) pas;
	}

	/** All sessions, for clearAllVids; a session leaves when nothing else holds it. */
	private static final Set<PicApportSession> allSessions = Collections.newSetFromMap(new WeakHashMap<PicApportSession, Boolean>());

	private PicApportSession() {
		synchronized (allSessions) {
			allSessions.add(this);
		}
	}

	/**
	 * Removes the view sessions of all sessions.
	 */
	public static void clearAllVids() {
		synchronized (allSessions) {
			for (PicApportSession s : allSessions) {
				synchronized (s.vidList) {
					s.vidList.clear();
				}
			}
		}
	}

	public SortedMap<String, RootFolder> getRootFolders() {
		return dirServices.getAllRootFolders();
	}
	
	public RelativeFolder getFolder(String folderIndex, String folderPath) {
		return dirServices.getFolder(folderIndex, folderPath);
	}

	public IPicApportViewSession createViewSessionQuery(String query, String sort) {
		synchronized (vidList) {
			// The sort becomes part of the lookup key. Query "beach" with sort "date" gives "beach
			// sort:date", so the same query with another sort gets its own view session.
			query += sort != null ? " sort:" + sort : ""; 
			IPicApportViewSession vid = getViewSessionByQuery(query);
			if (vid != null) {
				vid.setTimeStamp(System.currentTimeMillis());
			} else {
				vidCounter = PicApportProperties.getInstance().getNewGlobalVid();
				vid = new PicApportViewSession(vidCounter, query);
				this.vidList.add(vid);
				vid.setTimeStamp(System.currentTimeMillis());
				// reorg vid list
				if (this.vidList.size() > MAX_VID_PER_SESSION) {
					reorgVids();
				}
			}
			return vid;
		}
	}

	public boolean removeVid(final int vid) {
		synchronized (vidList) {
			// getViewSession locks vidList again, which Java allows for the same thread, and it
			// refreshes the timestamp before removal.
			IPicApportViewSession ivs = getViewSession(vid);
			if (ivs != null) {
				vidList.remove(ivs);
				return true;
			} else {
				return false;
			}
		}
	}
	
	private IPicApportViewSession getViewSessionByQuery(String query) {
		for (IPicApportViewSession vs : this.vidList) {
			if (query.equals(vs.getQuery())) {
				return vs;
			}
		}
		return null;
	}

	private void reorgVids() {
		// Runs under the vidList lock held by createViewSessionQuery. The strict comparison keeps
		// the first of equal timestamps, so a tie removes the entry nearest the front.
		int oldestTsIndex = 0;
		for (int i=1; i<this.vidList.size(); i++) {
			if (this.vidList.get(i).getTimeStamp() < this.vidList.get(oldestTsIndex).getTimeStamp()) {
				oldestTsIndex = i;
			}
		}
		this.vidList.remove(oldestTsIndex);
	}

	public IPicApportViewSession getViewSession(final int vid) {
		synchronized (vidList) {
			for (IPicApportViewSession vs : this.vidList) {
				if (vid == vs.getVid()) {
					// Each lookup refreshes the timestamp, so reorgVids evicts the least recently
					// used view session rather than the oldest created.
					vs.setTimeStamp(System.currentTimeMillis());
					return vs;
				}
			}
			return null;
		}
	}
	
	public int getVidCount() {
		synchronized (vidList) {
			return this.vidList.size();
		}
	}
	
}
