/*
 * Declares a read-only view of one image's metadata through getters only, so callers can read
 * values but not change them through this type.
 */
package de.elbevia.imageutils;

import java.io.File;
import java.util.Date;
import java.util.Set;

public interface IccImageMetaData
{

	public File getFile();

	public String getFileName();

	public String getTitle();
	
	public String getDescription();

	/**
	 * The creation date is offered both as a Date and as a String; this type does not fix the
	 * String's format.
	 */
	public Date getCreationDate();

	public String getCreationDateAsString();

	public String getMake();

	public String getModel();

	public String getExposureTime();

	public String getIsoSpeed();

	public String getFocalLength();

	public String getApertureValue();

	public String getSoftware();

	/**
	 * Raw Set with no declared element type, so callers must cast each element they read.
	 */
	public Set getKeyWords();

	public String getKeyWordsAsString();

	public Set getPersons();

	public String getPersonsAsString();

	public int getRating();

	public int getWidth();

	public int getHeight();
	
	public byte[] getThumbnaildata();
	
	public String getLensModel();
	
	public String getFingerprint();
	
}
