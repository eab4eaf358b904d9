/*
 * Contract for one numbered view over a list of photos: callers read its query, size and position,
 * fetch photos or files by index, stream images limited by size arguments, and keep a timestamp
 * that PicApportSession uses for eviction.
 */
package de.elbevia.picapport.server;

import de.elbevia.picapport.db.Photo;
import de.elbevia.picapport.server.servlet.PicApportUrlParameter;

import java.io.File;
import java.io.OutputStream;
import java.util.List;

public interface IPicApportViewSession {

	public int getVid();
	
	public List<PicApportUrlParameter> getUrlParameter();

	public int getNumPhotos();
	
	public int getCurrentIndex();

	public String getQuery();
	
	public Photo getPhoto(int index);
	
	public File getPhotoFile(int index);

	public void writeImageToStream(OutputStream os, int index, int maxX, int maxY, int thumbSize) throws Exception;

	public void setTimeStamp(long ts);

	public long getTimeStamp();
}
