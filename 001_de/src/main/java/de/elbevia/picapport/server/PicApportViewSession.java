/*
 * Serves the photos found by one database query, either a given query string or a dir: query built
 * from a folder path. The constructor loads the query result once, and getPhoto reads each photo
 * by index through a pooled database instance. writeImageToStream chooses between the unscaled
 * original, a scaled image and a thumbnail, based on its size arguments. When no picture can be
 * produced, it falls back to a shared placeholder. Each thumbnail request also schedules a fetch
 * of the next photo's stored thumbnail.
 */
package de.elbevia.picapport.server;

import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;

import de.elbevia.imageutils.CcJpegUtils;
import de.elbevia.picapport.PicApportProperties;
import de.elbevia.picapport.PicApportUtil;
import de.elbevia.picapport.db.DbWrapper;
import de.elbevia.picapport.db.Photo;
import de.elbevia.picapport.db.PicApportDBService;
import de.elbevia.picapport.db.QueryResult;
import de.elbevia.picapport.directoryservices.RelativeFolder;
import de.elbevia.picapport.server.servlet.PicApportUrlParameter;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;

import net.brarara.util.GenImage;
import net.brarara.util.GenLog;

public class PicApportViewSession implements IPicApportViewSession {

	/**
	 * Guards prefetchedIndex and prefetchedThumb, for both getPreparedThumb and the task it
	 * schedules.
	 */
	private Object prefetchSem = new Object();
	private volatile int prefetchedIndex = -1;
	private volatile byte [] prefetchedThumb = null;
	
	/**
	 * The placeholder image is static, so it is built once and shared by every view session.
	 */
	private static Object dummySem = new Object();
	private static volatile BufferedImage dummyImage = null;
	
	private PicApportDBService dbService = PicApportDBService.getInstance();

	private volatile int vid;
	private volatile int currentIndex = 0;
	private String query;
	private volatile QueryResult result;

	private volatile long timestamp;

	@SuppressWarnings("unused")
	private PicApportViewSession() {
		super();
	}
	
	public PicApportViewSession(int vid, String query) {
		super();
		if (query == null) {
			throw new NullPointerException("query");
		}
		this.vid = vid;
		this.query = query;
		this.loadPhotosFromQuery(query);
	}

	public PicApportViewSession(int vid, RelativeFolder relativeFolder) {
		super();
		if (relativeFolder == null) {
			throw new NullPointerException("relativeFolder");
		}
		// For a folder the query field stays null, so getQuery and toString return null and the
		// query URL parameter carries null.
		this.vid = vid;
		this.loadPhotosFromQuery("dir:"+ PicApportUtil.getAbsolutePath(relativeFolder.getAbsolutFolder()));
	}
	
	private void loadPhotosFromQuery(String query) {
		DbWrapper dbw = this.dbService.getDbWrapper();
		// The wrapper is closed in finally, so a failing query still releases it.
		try {
			this.result = dbw.executeQuery(query);
		} finally {
			dbw.close();
		}
	}

	/**
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// a folder's session has no query
		return this.query != null ? this.query.hashCode() : 0;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return this.query;
	}

	/**
	 * @see de.elbevia.picapport.server.IPicApportViewSession#getUrlParameter()
	 */
	@Override
	public List<PicApportUrlParameter> getUrlParameter() {
		List<PicApportUrlParameter> parameterList = new ArrayList<PicApportUrlParameter>();
		parameterList.add(new PicApportUrlParameter("query", this.query));
		return parameterList;
	}
	
	private void updateThumb(Photo photo, byte[] bytes) {
		DbWrapper dbw = this.dbService.getDbWrapper();
		try {
			dbw.updateThumb(photo, bytes);
		} catch (Exception e) {
			GenLog.dumpException(e);
		} finally {
			dbw.close();
		}
	}

	/**
	 * @see de.elbevia.picapport.server.IPicApportViewSession#getVid()
	 */
	@Override
	public int getVid() {
		return this.vid;
	}

	/**
	 * @see de.elbevia.picapport.server.IPicApportViewSession#getQuery()
	 */
	@Override
	public String getQuery() {
		return this.query;
	}

	/**
	 * @see de.elbevia.picapport.server.IPicApportViewSession#getNumPhotos()
	 */
	@Override
	public int getNumPhotos() {
		return this.result.getNumPhotosFound();
	}

	/**
	 * @see de.elbevia.picapport.server.IPicApportViewSession#getCurrentIndex()
	 */
	@Override
	public int getCurrentIndex() {
		return this.currentIndex;
	}

	/**
	 * @see de.elbevia.picapport.server.IPicApportViewSession#getPhoto(int)
	 */
	@Override
	public Photo getPhoto(int index) {
		ODatabaseDocumentTx db = null;
		// db is checked in finally because getPooledDbInstance may fail before anything is
		// assigned.
		try {
			db = this.dbService.getPooledDbInstance();
			return this.result.getPhoto(db, index);
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * @see de.elbevia.picapport.server.IPicApportViewSession#getPhotoFile(int)
	 */
	@Override
	public File getPhotoFile(final int index) {
		final Photo photo = getPhoto(index);
		return new File(photo.getFilePathName());
	}

	/**
	 * @see de.elbevia.picapport.server.IPicApportViewSession#writeImageToStream(java.io.OutputStream, int, int, int, int)
	 */
	@Override
	public void writeImageToStream(OutputStream os, int index, int maxX, int maxY, int thumbSize) throws Exception {
		// The size arguments choose the branch. (0, 0, 0) streams the original unscaled, (800,
		// 600, 0) scales within 800 by 600, and (0, 150, 0) or any positive thumbSize takes the
		// thumbnail path.
		if (maxX < 1 && maxY < 1 && thumbSize < 1) {
			try {
				CcJpegUtils.getInstance().writeUnscaledImage(os, getPhotoFile(index));
			} catch (final Exception e) { // fall back
				int pixelOut = PicApportProperties.getInstance().getThumbHeight();
				CcJpegUtils.getInstance().writeScaledImage(os, getDummyImage(), pixelOut, pixelOut);
			}
		} else if (maxX >= 1 && thumbSize <= 0) {
			try {
				CcJpegUtils.getInstance().writeScaledImage(os, getPhotoFile(index), maxX, maxY);
			} catch (final Exception e) { // fall back
				CcJpegUtils.getInstance().writeScaledImage(os, getDummyImage(), maxX, maxY);
			}
		} else { // write thumb
			// get prepared thumb 
			byte[] thumb = getPreparedThumb(index);
			if (thumb != null) {
				writeThumb(os, thumb, thumbSize);
			} else {
				final Photo photo = getPhoto(index);
				if (photo.hasThumb()) {
					writeThumb(os, photo.getThumb(), thumbSize);
				} else {
					thumb = CcJpegUtils.getInstance().createThumbImage(getPhotoFile(index), maxY);
					if (thumb != null) {
						writeThumb(os, thumb, thumbSize);
						updateThumb(photo, thumb);
					} else {
						int pixelOut = PicApportProperties.getInstance().getThumbHeight();
						// A requested thumbSize replaces the configured thumbnail height for the
						// placeholder square.
						if (thumbSize > 0) {
							pixelOut = thumbSize;
						}
						CcJpegUtils.getInstance().writeScaledImage(os, getDummyImage(), pixelOut, pixelOut);
					}
				}
			}
		}		
	}

	private void writeThumb(OutputStream output, byte[] thumb, int thumbSize) throws Exception {
		// Below 1, the thumbnail bytes are written unchanged; otherwise writeSquareImage makes a
		// square of size thumbSize.
		if (thumbSize < 1) {
			output.write(thumb);
		} else {
			CcJpegUtils.getInstance().writeSquareImage(output, thumb, thumbSize);
		}
	}
	
	private byte[] getPreparedThumb(final int index) {
		byte[] m = null;
		synchronized (this.prefetchSem) {
			// Returns the prefetched bytes only when they were fetched for this exact index, and
			// always schedules a prefetch of the next index.
			if (this.prefetchedIndex == index) {
				m = this.prefetchedThumb;
			}
			// The next index wraps: with 10 photos, index 9 prefetches index 0.
			int newIndex = index + 1;
			if (newIndex >= this.result.getNumPhotosFound()) {
				newIndex = 0;
			}
			final int nextIndex = newIndex;
			this.dbService.execute(new Runnable() {
				
				@Override
				public void run() {
					// The task takes the same lock, so the fields do not change while
					// getPreparedThumb reads them. A photo without a stored thumbnail leaves the
					// earlier prefetch in place.
					synchronized (prefetchSem) {
						Photo photo = getPhoto(nextIndex);
						if (photo.hasThumb()) {
							prefetchedIndex = nextIndex;
							prefetchedThumb = photo.getThumb();
						}
					}
				}
			});
		}
		
		return m;
	}
	
	private BufferedImage getDummyImage() {
		BufferedImage image;
		synchronized (dummySem) {
			// On first use, dummy.jpg is drawn into an RGB BufferedImage; later calls return that
			// same object.
			if (dummyImage == null) {
				ImageIcon dummyIcon = GenImage.iconFactory("dummy.jpg");
				dummyImage = new BufferedImage(dummyIcon.getIconWidth(), dummyIcon.getIconHeight(), BufferedImage.TYPE_INT_RGB);
				Graphics g = dummyImage.getGraphics();
				g.drawImage(dummyIcon.getImage(), 0, 0, null);
			}
			image = dummyImage;
		}
		return image;
	}

	@Override
	public void setTimeStamp(long timeStamp) {
		this.timestamp = timeStamp;
	}

	@Override
	public long getTimeStamp() {
		return this.timestamp;
	}
	
}
