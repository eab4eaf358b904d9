/*
 * Reads an image file's metadata once, in the constructor, with the metadata-extractor library,
 * and flattens selected JPEG, EXIF, GPS and XMP values into plain fields that the getters return.
 * The constructor hands over to init. init runs scanMetadata over every directory's tags, then
 * parseXMPDirectory over the raw XMP properties. Only after that does it fall back to the file
 * name as title and to the file modification time as creation date. While scanning, a sorted map
 * of camera and exposure values is collected; its hash and the formatted creation date feed
 * getFingerprint, which packs their digits into a BitSet and encodes it as Base64. dumpMetaData
 * and toMap expose every raw tag for logging or display, independently of the extracted fields.
 */
package de.elbevia.imageutils;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.Tag;
import com.drew.metadata.exif.ExifThumbnailDirectory;
import com.drew.metadata.photoshop.PhotoshopDirectory;
import com.drew.metadata.xmp.XmpDirectory;

import de.elbevia.picapport.PicApportUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.BitSet;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.DatatypeConverter;

import net.brarara.util.Base64;
import net.brarara.util.GenLog;
import net.brarara.util.StringUtil;

/**
  * Helper to extract EXIF- and XMP-Metadaten from Image-Files 
  *
  */
 public class CcImageMetaDataExtractor
   implements IccImageMetaData
  {
    private static final boolean DEBUG = false;
    /**
     * Shared by all instances and all threads; SimpleDateFormat keeps parse state, so every use
     * below locks on the format object. The pattern matches the colon-separated date with a space
     * before the time that EXIF stores.
     */
    private static final DateFormat EXIF_DATE_FORMAT = new SimpleDateFormat( "yyyy:MM:dd HH:mm:ss" );
    /**
     * Output format of getCreationDateAsString; that string is also the date part of the
     * fingerprint, so changing this pattern changes every fingerprint produced.
     */
    private static final DateFormat PICAPPORT_DATE_FORMAT = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
    /**
     * Matches a run of digits; setWidth and setHeight take the first run, so a description such as
     * "4000 pixels" is read as 4000.
     */
    private static final Pattern intsOnly = Pattern.compile("\\d+");

    private File imageFile;
    /**
     * Null when the image format was not recognised; dumpMetaData, toMap and getThumbnaildata
     * check for that, while scanMetadata relies on init calling it only when this is set.
     */
    private Metadata metadata;
  
    /**
     * True when no metadata date was parsed and init used the file's modification time;
     * getFingerprint then returns null.
     */
    private boolean createdDateIsFileDate = false;
    
    private Date createdDate = null;
    private String make = null;
    private String model = null;
    private String software = null;
    private String title = null;
    private String description = null;
    private String exposureTime = null;
    private String isoSpeed = null;
    private String focalLength = null;
    private String apertureValue = null;
    /**
     * Zero means unknown; setWidth and setHeight only fill a zero value unless called with
     * override.
     */
    private int width = 0;
    private int height = 0;
    /**
     * Stars from 0 to 5, where 0 means not yet set; that is what lets the MicrosoftPhoto
     * percentage rating fill in only when no other rating was found first.
     */
    private int rating = 0;
    /**
     * The TreeSet removes duplicates and sorts, which also fixes the order of the joined string
     * from getKeyWordsAsString.
     */
    private Set<String> keyWords = new TreeSet<String>();
    private Set<String> persons = new TreeSet<String>();
    /**
     * Hash of the collected camera values; it stays null when none were found, and getFingerprint
     * then returns null.
     */
    private Integer metaFingerprint = null;
    private String lensModel = null;
    
    /**
     * Passed, together with the parallel replacement array, to StringUtil.substString for each
     * keyword and each person name.
     */
    private static final String[] TAG_SEPARATORS = { ";", "," };
    private static final String[] TAG_SEPARATORS_REPLACEMENT = { " ",  " " };

    /**
     * If the format is not recognised, metadata stays null; init() still applies the file name
     * as title and the file date. IOException is passed to the caller.
     */
    public CcImageMetaDataExtractor(File imageFile) throws ImageProcessingException, IOException
      {
        super();
        this.imageFile = imageFile;
        // Only ImageProcessingException is caught; an IOException from the reader ends
        // construction and reaches the caller, so no instance exists for an unreadable file.
        try
          {
            this.metadata = ImageMetadataReader.readMetadata(imageFile);
          }
        catch (ImageProcessingException e)
          {
            this.metadata = null;
            if (GenLog.isTracelevel(4))
              GenLog.dumpDebugMessage("CcImageMetaDataExtractor.CcImageMetaDataExtractor: " + e.getLocalizedMessage() + " " + imageFile.getAbsolutePath());
          }
        // Runs even without metadata, so every constructed instance has a title and a creation
        // date.
        init();

      }


    /**
     * Writes the file path, the fingerprint and every tag of every directory to the log, then the
     * raw properties of the last XMP directory; without metadata it logs one notice instead.
     */
    public void dumpMetaData()
      {
        GenLog.dumpMessage("Metadata file: " + this.imageFile.getAbsolutePath());
        // Null here for files whose date came from the file system or that yielded no camera
        // values.
        GenLog.dumpMessage("  Fingerprint: " + getFingerprint());

        if (metadata != null)
          {
            XmpDirectory xmpDir = null;
            // iterate through metadata directories
            Iterator directories = metadata.getDirectories().iterator();
            while (directories.hasNext())
              {
                Directory directory = (Directory) directories.next();
                // If several XMP directories exist, only the last one seen is kept for the
                // property dump below.
                if (directory instanceof XmpDirectory)
                  xmpDir = (XmpDirectory) directory;

                GenLog.dumpMessage("  " + directory.getName());
                // iterate through tags and dump them to the log
                Iterator tags = directory.getTags().iterator();
                while (tags.hasNext())
                  {
                    Tag tag = (Tag) tags.next();
                    GenLog.dumpMessage("    " + tag.getTagName() + ": " + tag.getDescription());
                  }

              }
              if (xmpDir != null)
                {
                  GenLog.dumpMessage("  xmp iterator");
                  Map xmpProps = xmpDir.getXmpProperties();
                  Iterator x = xmpProps.keySet().iterator();
                  while (x.hasNext())
                    {
                      String key = (String)x.next();
                      GenLog.dumpMessage("  xmp-extension:" + key + ": " + xmpProps.get(key));
                      
                    }
                }
          }
        else
          {
            GenLog.dumpMessage("Metadata not available for file: " + this.imageFile.getAbsolutePath());
          }
      }
    

    /**
     * Flattens all tags into a sorted map keyed "directory name/tag name" with the tag description
     * as value, plus "xmp/" and each raw XMP property key. The map is empty when no metadata was
     * read. Two tags with the same directory name and tag name keep only the later description.
     */
    public Map toMap()
      {
        Map all = new TreeMap();
        
        if (metadata != null)
          {
            XmpDirectory xmpDir = null;
            // iterate through metadata directories
            Iterator directories = metadata.getDirectories().iterator();
            while (directories.hasNext())
              {
                Directory directory = (Directory) directories.next();
                if (directory instanceof XmpDirectory)
                  xmpDir = (XmpDirectory) directory;

                String sDir = directory.getName();
                // iterate through tags
                Iterator tags = directory.getTags().iterator();
                while (tags.hasNext())
                  {
                    Tag tag = (Tag) tags.next();
                    all.put(sDir + "/" +  tag.getTagName(), tag.getDescription());
                  }

              }
              if (xmpDir != null)
                {
                  Map xmpProps = xmpDir.getXmpProperties();
                  Iterator x = xmpProps.keySet().iterator();
                  while (x.hasNext())
                    {
                      String key = (String)x.next();
                      all.put("xmp/" + key, xmpProps.get(key));
                    }
                }
          }
          
        return all;
      }

    /**
     * Fills the fields from the metadata first and only then applies the fallbacks, so that a
     * fallback fills only what no tag supplied.
     */
    private void init() throws FileNotFoundException
      {
        // A TreeMap keeps the values in key order, so the concatenation below and its hash do not
        // depend on the order in which tags were read.
        Map extraInfos = new TreeMap();
        if (metadata != null)
          scanMetadata(extraInfos);
        
        // Passing false keeps any title found in the metadata; otherwise the file name, extension
        // included, becomes the title.
        if (title == null)
          setTitle(this.imageFile.getName(), false);
        
        // File.lastModified returns 0 when the time cannot be read, which then yields the epoch
        // start as the creation date.
        if (createdDate == null)
          {
            this.createdDateIsFileDate = true;
            this.createdDate = new Date(this.imageFile.lastModified());
          }
        
        // Only the values are concatenated, without separator and in key order: Height=3000 and
        // Width=4000 give "30004000", whose String hash becomes metaFingerprint. With no collected
        // values it stays null.
        if (extraInfos.size() > 0)
          {
            StringBuilder sb = new StringBuilder();
            Iterator x = extraInfos.values().iterator();
            while (x.hasNext())
              {
                sb.append( x.next());
              }
            this.metaFingerprint = sb.toString().hashCode();
          }

      }
      
      
    /**
     * Requires metadata to be set; init only calls it then. Each tag is matched by directory name
     * and tag name, stored through the setters and, where it identifies the shot, recorded in
     * extraInfos. The last XMP directory is then handed to parseXMPDirectory, so its property
     * values are applied after all tags.
     */
    public void scanMetadata(Map<String, String> extraInfos)
      {
        XmpDirectory xmpDir = null;
        // iterate through metadata directories
        Iterator directories = metadata.getDirectories().iterator();
        while (directories.hasNext())
          {
            Directory directory = (Directory) directories.next();
            if (directory instanceof XmpDirectory)
              xmpDir = (XmpDirectory) directory;

            // iterate through tags
            Iterator tags = directory.getTags().iterator();
            while (tags.hasNext())
              {
                Tag tag = (Tag) tags.next();
                // The library's formatted description, not the raw value, is what every setter and
                // extraInfos receive.
                String desc = tag.getDescription();
                // Width and height come from both the Jpeg and the Exif SubIFD directory. The
                // field keeps the first positive value found, while the extraInfos entry keeps the
                // last one written.
                if (tag.getDirectoryName().equals( "Jpeg" ))
                  {
                    if (tag.getTagName().equals("Image Width"))
                      {
                        setWidth(desc, false);
                        extraInfos.put("Width", desc);
                      }
                    else if (tag.getTagName().equals("Image Height"))
                      {
                        setHeight(desc, false);
                        extraInfos.put("Height", desc);
                      }
                  }
                else if (tag.getDirectoryName().equals( "Exif SubIFD" ))
                  {
                    if (tag.getTagName().equals("Exposure Time"))
                      {
                        setExposureTime(desc);
                        extraInfos.put("Exposure Time", desc);
                      }
                    else if (tag.getTagName().equals("Focal Length"))
                      {
                        setFocalLength(desc);
                        extraInfos.put("Focal Length", desc);
                      }
                    else if (tag.getTagName().equals("ISO Speed Ratings"))
                      {
                        setIsoSpeed(desc);
                        extraInfos.put("ISO Speed Ratings", desc);
                      }  
                    else if (tag.getTagName().equals("Aperture Value"))
                      {
                        setApertureValue(desc);
                        extraInfos.put("Aperture Value", desc);
                      }
                    else if (tag.getTagName().equals("F-Number"))
                      {
                        setApertureValue(desc);
                        extraInfos.put("F-Number", desc);
                      }  
                    else if (tag.getTagName().equals("Date/Time Original"))
                      {
                        // Overrides any date already set, so this EXIF date wins over the XMP
                        // dates parsed later, which only fill an empty date. It is not put into
                        // extraInfos because the date enters the fingerprint separately.
                        setExifDate(desc, true);
                      }
                    else if (tag.getTagName().equals("Exif Image Width"))
                      {
                        setWidth(desc, false);
                        extraInfos.put("Width", desc);
                      }
                    else if (tag.getTagName().equals("Exif Image Height"))
                      {
                        setHeight(desc, false);
                        extraInfos.put("Height", desc);
                      }
                    else if (tag.getTagName().equals("Lens Model"))
                      {
                        //Lens Model = NIKKOR AF-S 24-120mm 1:4G ED
                        setLensModel(desc);
                        // The same key is used for the XMP Lens tag, so either source fills one
                        // fingerprint entry.
                        extraInfos.put("Lens Model", desc);
                      }
                    else if (tag.getTagName().equals("Body Serial Number"))
                      {
                        // Kept only for the fingerprint; the serial number has no field or getter.
                        extraInfos.put("Body Serial Number", desc);
                      }
                  }
                else if (tag.getDirectoryName().equals( "Exif IFD0" ))
                  {
                    if (tag.getTagName().equals("Software"))
                      {
                        setSoftware(desc);
                        extraInfos.put("Software", desc);
                      }
                    else if (tag.getTagName().equals("Windows XP Title"))
                      {
                        // Does not override, so a dc:title from the XMP properties, which does
                        // override, replaces it later.
                        setTitle(desc, false);
                      }
                    else if (tag.getTagName().equals("Windows XP Keywords"))
                      {
                        // Windows keyword lists are split on semicolons and commas, unlike XMP
                        // keywords, which are added whole.
                        addKeywordsWithParsing(desc);
                      }
                    else if (tag.getTagName().equals("Make"))
                      {
                        // Make and model can arrive from several directories; these setters always
                        // overwrite with a non-blank value, so the last one read wins.
                        setMake(desc);
                        extraInfos.put("Make", desc);
                      }
                    else if (tag.getTagName().equals("Model"))
                      { 
                        setModel(desc);
                        extraInfos.put("Model", desc);
                      }
                  }
                else if (tag.getDirectoryName().equals( "Xmp" ))
                  {
                    if (tag.getTagName().equals("Model"))
                      { 
                        // Uses the same extraInfos keys as the EXIF branches, so the fingerprint
                        // has one entry per key whichever directory supplied it.
                        setModel(desc);
                        extraInfos.put("Model", desc);
                      }
                    else if (tag.getTagName().equals("Make"))
                      { 
                        setMake(desc);
                        extraInfos.put("Make", desc);
                      }
                    else if (tag.getTagName().equals("Exposure Time"))
                      {
                        setExposureTime(desc);
                        extraInfos.put("Exposure Time", desc);
                      }
                    else if (tag.getTagName().equals("Focal Length"))
                      {
                        setFocalLength(desc);
                        extraInfos.put("Focal Length", desc);
                      }
                    else if (tag.getTagName().equals("Aperture Value"))
                      {
                        setApertureValue(desc);
                        extraInfos.put("Aperture Value", desc);
                      }
                    else if (tag.getTagName().equals("F-Number"))
                      {
                        setApertureValue(desc);
                        extraInfos.put("F-Number", desc);
                      }
                    else if (tag.getTagName().equals("Lens"))
                      {
                        setLensModel(desc);
                        extraInfos.put("Lens Model", desc);
                      }  
                  }
                else if (tag.getDirectoryName().equals( "GPS" ))
                  {
                    if (tag.getTagName().equals("GPS Latitude"))
                      {
                        // Coordinates are not kept in fields; they only make the fingerprint
                        // differ between shots taken at different places.
                        extraInfos.put("GPS Latitude", desc);
                      }
                    else if (tag.getTagName().equals("GPS Longitude"))
                      {
                        extraInfos.put("GPS Longitude", desc);
                      }
                  }
              }
          }
        // Called once after all directories; a null directory, meaning the image had no XMP, is
        // ignored there.
        parseXMPDirectory(xmpDir, extraInfos);
      }
      
      
    /**
     * Applies known keys from the raw XMP property map of one directory; a null directory does
     * nothing. Keys are matched exactly, by prefix or by suffix as written below.
     */
    private void parseXMPDirectory(XmpDirectory xmpDir, Map<String, String> extraInfos)
      {
        if (xmpDir != null)
          {
            Map xmpProps = xmpDir.getXmpProperties();
            Iterator x = xmpProps.keySet().iterator();
            while (x.hasNext())
              {
                String key = (String)x.next();
                // Every property value is cast to String; the setters then trim it and ignore
                // blank text.
                String desc = (String)xmpProps.get(key);
                
                // CreatorTool only fills the software when the EXIF Software tag did not already
                // supply it.
                if (this.software == null && key.equals("xmp:CreatorTool"))
                 {
                   setSoftware(desc);
                 }
                else if (this.rating == 0  && key.equals("MicrosoftPhoto:Rating"))
                  {
                    // map the percentage rating to stars
                    setRating( ((StringUtil.string2int(desc) * 5) / 100) + 1, false);
                  }
                else if (key.equals("tiff:Model"))
                  {
                    // Overwrites a model from the EXIF tags, because setModel replaces with any
                    // non-blank value.
                    setModel(desc);
                    extraInfos.put("Model", desc);
                  }
                else if (key.equals("tiff:Make"))
                  {
                    setMake(desc);
                    extraInfos.put("Make", desc);
                  }
                else if (key.equals("tiff:ImageWidth") || key.equals("exif:PixelXDimension"))
                  {
                    // The tiff and exif keys feed the same field and only fill it while the width
                    // is still zero.
                    setWidth(desc, false);
                    extraInfos.put("Width", desc);
                  }
                else if (key.equals("tiff:ImageLength") || key.equals("exif:PixelYDimension"))
                  {
                    setHeight(desc, false);
                    extraInfos.put("Height", desc);
                  }
                else if (key.equals("xmp:Rating"))
                  {
                    // Replaces any earlier rating, including one derived from
                    // MicrosoftPhoto:Rating, and is clamped to 0..5 by setRating.
                    setRating( StringUtil.string2int(desc), true);
                  }
                else if (key.startsWith("xmp:CreateDate"))
                  {
                    // startsWith also matches longer keys that begin with this name. The date only
                    // fills an empty one, so the EXIF original date keeps precedence.
                    setIsoDate(desc, false);
                  }
                else if (key.equals("dc:description[1]"))
                  {
                    // Only the entry indexed [1] is read, and it replaces any earlier description.
                    setDescription(desc, true);
                  }
                else if (key.equals("dc:title[1]"))
                  {
                    // Replaces a title from the Windows XP Title tag; the file-name fallback in
                    // init applies only when no title was found at all.
                    setTitle(desc, true);
                  }
                else if (key.equals("exif:ExposureTime"))
                  {
                    setExposureTime(desc);
                    extraInfos.put("Exposure Time", desc);
                  } 
                else if (key.startsWith("exif:ISOSpeedRatings[1]"))
                  {
                    // Matches the first array entry and any key extending it.
                    setIsoSpeed(desc);
                    extraInfos.put("ISO Speed Ratings", desc);
                  }  
                else if (key.startsWith("exif:DateTimeOriginal"))
                  {
                    setIsoDate(desc, false);
                  }  
                else if (key.startsWith("MicrosoftPhoto:LastKeyword"))
                  {
                    // Each keyword property is added whole, without splitting on separators.
                    addKeyword(desc);
                  } 
                  
                else if (key.startsWith("dc:subject"))
                  {
                    addKeyword(desc);
                  }
                else if (key.endsWith("PersonDisplayName"))
                  {
                    // Any key ending in PersonDisplayName counts, whatever its prefix or array
                    // index.
                    addPerson(desc);
                  } 
                 
              }
          }
      }

    /**
     * Splits a list such as "a; b,c" into "a", " b" and "c"; addKeyword trims and drops empty
     * parts, so doubled separators leave no blank keyword.
     */
    private void addKeywordsWithParsing(String tags)
      {
        String[] kw = tags.split("[;,]");
        for (int i = 0; i < kw.length; i++)
          {
            addKeyword(kw[i]);
          }
      }
    /**
     * Ignores null and blank input. Duplicates collapse in the TreeSet after
     * StringUtil.substString has been applied with the separator arrays.
     */
    private void addKeyword(String tag)
      {
        if (tag != null)
          {
            tag = tag.trim();
            if (tag.length() > 0)
              this.keyWords.add(StringUtil.substString(tag,TAG_SEPARATORS,TAG_SEPARATORS_REPLACEMENT));
          }
      }
      
    /**
     * Same handling as addKeyword, but into the person set.
     */
    private void addPerson(String tag)
      {
        if (tag != null)
          {
            tag = tag.trim();
            if (tag.length() > 0)
              this.persons.add(StringUtil.substString(tag,TAG_SEPARATORS,TAG_SEPARATORS_REPLACEMENT));
          }
      }
      
    /**
     * This and the following plain setters drop null or blank values and otherwise overwrite, so
     * the last non-blank source read wins.
     */
    private void setMake(String val)
      {
        val = normalize(val);
        if (val != null)
          {
            this.make = val;
          }
      }
    private void setModel(String val)
      {
        val = normalize(val);
        if (val != null)
          {
            this.model = val;
          }
      }
    private void setLensModel(String val)
      {
        val = normalize(val);
        if (val != null)
          {
            this.lensModel = val;
          }
      }
    private void setSoftware(String val)
      {
        val = normalize(val);
        if (val != null)
          {
            this.software = val;
          }
      }
    private void setExposureTime(String val)
      {
        val = normalize(val);
        if (val != null)
          {
            this.exposureTime = val;
          }
      }
    private void setFocalLength(String val)
      {
        val = normalize(val);
        if (val != null)
          {
            this.focalLength = val;
          }
      }
    private void setIsoSpeed(String val)
      {
        val = normalize(val);
        if (val != null)
          {
            this.isoSpeed = val;
          }
      }
    private void setApertureValue(String val)
      {
        val = normalize(val);
        if (val != null)
          {
            this.apertureValue = val;
          }
      }
      
    /**
     * With override false the value only fills an empty title; with override true any non-blank
     * value replaces it. Blank input never clears a title.
     */
    private void setTitle(String val, boolean override)
      {
        val = normalize(val);
        if (val != null 
            && (override || 
                (!override && this.title == null)
              )
           )
          {
            this.title = val;
          }
      }
      
    /**
     * Same rule as setTitle, applied to the description.
     */
    private void setDescription(String val, boolean override)
      {
        val = normalize(val);
        if (val != null 
            && (override || 
                (!override && this.description == null)
              )
           )
          {
            this.description = val;
          }
      }
      
      
    /**
     * Clamps to 0..5 and, without override, only writes while the rating is below 1. The
     * MicrosoftPhoto percentage arrives as value*5/100+1 with integer division: 0 gives 1, 50
     * gives 3, 75 gives 4, and 100 gives 6, which is clamped to 5.
     */
    private void setRating(int newRating, boolean override)
      {
        if (override || 
            (!override && this.rating < 1)
           )
          {
            this.rating = Math.max(0, Math.min(5, newRating));
          }
      }
  
   
    /**
     * Parses an XML Schema dateTime text, with a T between date and time and an optional zone, via
     * DatatypeConverter. On failure the previous date stays; the error is logged at trace level 3
     * and the stack trace at level 4.
     */
    private void setIsoDate(String val, boolean override)
      {
        if (this.createdDate == null || override)
          {
            try
              {
                this.createdDate = DatatypeConverter.parseDateTime( val ).getTime();
                // Clearing the flag marks the date as coming from metadata, which allows
                // getFingerprint to produce a value.
                this.createdDateIsFileDate = false;
              }
            catch (Exception ex)
              {
                if (GenLog.isTracelevel(3))
                  {
                    GenLog.dumpExceptionError("CcImageMetaDataExtractor.setIsoDate:"+val, ex);
                    if (GenLog.isTracelevel(4))
                      GenLog.dumpException(ex);
                  }
              }
          }
      }
      
      
    /**
     * Parses in the JVM's default time zone, since the shared format sets none. A parse failure
     * keeps the previous date and is only logged.
     */
    private void setExifDate(String val, boolean override)
      {
        if (this.createdDate == null || override)
          {
            try
              {
                // Locked because the static format is shared by all instances and threads.
                synchronized(EXIF_DATE_FORMAT)
                  {
                    this.createdDate = EXIF_DATE_FORMAT.parse( val );
                    this.createdDateIsFileDate = false;
                  }
              }
            catch (Exception ex)
              {
                if (GenLog.isTracelevel(3))
                  {
                    GenLog.dumpExceptionError("CcImageMetaDataExtractor.setExifDate:"+val, ex);
                    if (GenLog.isTracelevel(4))
                      GenLog.dumpException(ex);
                  }
              }
          }
      }
      
    /**
     * Takes the first run of digits in the text. Without digits m.group throws, the empty catch
     * swallows it and the height stays unchanged. A zero result is ignored too.
     */
    private void setHeight(String val, boolean override)
      {
        if  ((this.height == 0 || override) && val != null)
          {
            try
              {
                Matcher m = intsOnly.matcher(val);
                // The boolean from find is not checked; when nothing matched, the exception from
                // group takes the place of that check.
                m.find();
                int h = StringUtil.string2int(m.group());
                if (h > 0)
                  this.height = h;
              }
            catch (Exception ex)
              {}
          }
      }
      
    /**
     * Same rules as setHeight, applied to the width.
     */
    private void setWidth(String val, boolean override)
      {
        if  ((this.width == 0 || override) && val != null)
          {
            try
              {
                Matcher m = intsOnly.matcher(val);
                m.find();
                int w = StringUtil.string2int(m.group());
                if (w > 0)
                  this.width = w;
              }
            catch (Exception ex)
              {}
          }
      }
      
      
    /**
     * Returns the trimmed text, or null for null or whitespace-only input; that null is what lets
     * every setter skip blank values.
     */
    private String normalize(Object val)
      {
        if (val != null)
          {
            String s = val.toString().trim();
            if (s.length() > 0)
              return s;
          }
        return null;
      }
      
    /**
      * @return Liefert die Eigenschaft createdDate zurück.
      */
    @Override
    public Date getCreationDate()
      {
        return this.createdDate;
      }
     
    /**
      * @return Liefert die Eigenschaft createdDate als String zurück.
      */
    @Override
    public String getCreationDateAsString()
      {
        // Null only if formatting throws; after construction the creation date is always set, from
        // metadata or from the file time.
        String result = null;
        
        try
          {
            // Locked because the static format is shared across instances and threads.
            synchronized(PICAPPORT_DATE_FORMAT)
              {
                result = PICAPPORT_DATE_FORMAT.format(getCreationDate());
              }
          }
        catch (Exception ex)
          {
            if (GenLog.isTracelevel(3))
              {
                GenLog.dumpExceptionError("CcImageMetaDataExtractor.getCreationDateAsString", ex);
                if (GenLog.isTracelevel(4))
                  GenLog.dumpException(ex);
              }
          }
        
        return result;
      }
    /**
      * @return Liefert die Eigenschaft imageFile zurück.
      */
    @Override
    public File getFile()
      {
        return this.imageFile;
      }
     
    /**
      * @return Liefert den absoluten Pfad von imageFile zurück.
      */
    @Override
    public String getFileName()
      {
        return PicApportUtil.getAbsolutePath(this.imageFile);
      }
     
    /**
      * @return Liefert die Eigenschaft keyWords zurück.
      */
    @Override
    public Set getKeyWords()
      {
        // Returns the live set, not a copy, so changes made by a caller alter this object's
        // keywords.
        return this.keyWords;
      }
    /**
      * @return Liefert die Eigenschaft persons zurück.
      */
    @Override
    public Set getPersons()
      {
        // Also the live set; see getKeyWords.
        return this.persons;
      }
     
    /**
      * @return Liefert die Eigenschaft keyWords als String zurück.
      */
    @Override
    public String getKeyWordsAsString()
      {
        return setToString(this.keyWords);
      }
    /**
      * @return Liefert die Eigenschaft persons als String zurück.
      */
    @Override
    public String getPersonsAsString()
      {
        return setToString(this.persons);
      }
    /**
      * @return Liefert die Elemente durch ';' getrennt zurück, oder null bei leerem Set.
      */
    private String setToString(Set<String> s) 
      {
        String result = null;
        
        // The iteration order of the set gives the order of the joined parts; for the TreeSets
        // used here that is sorted order.
        if (s != null && s.size() > 0)
          {
            Iterator i = s.iterator();
            boolean first = true;
            StringBuffer sb = new StringBuffer();
            while (i.hasNext())
              {
                if (first)
                  first = false;
                else
                  sb.append( ";" );
                sb.append( i.next() );
              }
              
            result = sb.toString();
          }
        return result;
      }
      
    /**
      * @return Liefert die Eigenschaft make zurück.
      */
    @Override
    public String getMake()
      {
        return this.make;
      }
    /**
      * @return Liefert die Eigenschaft model zurück.
      */
    @Override
    public String getModel()
      {
        return this.model;
      }
    /**
      * @return Liefert die Eigenschaft lensModel zurück.
      */
    @Override
    public String getLensModel()
      {
        return this.lensModel;
      }
    /**
      * @return Liefert die Eigenschaft software zurück.
      */
    @Override
    public String getSoftware()
      {
        return this.software;
      }
      
    /**
      * @return Liefert die Eigenschaft title zurück.
      */
    @Override
    public String getTitle()
      {
        return this.title;
      }
          
    /**
      * @return Liefert die Eigenschaft description zurück.
      */
    @Override
    public String getDescription()
      {
        return this.description;
      }
      
    /**
      * @return Liefert die Eigenschaft rating zurück.
      */
    @Override
    public int getRating()
      {
        return this.rating;
      }
    
    /**
      * @return Liefert die Eigenschaft apertureValue zurück.
      */
    @Override
    public String getApertureValue()
      {
        return this.apertureValue;
      }
    /**
      * @return Liefert die Eigenschaft exposureTime zurück.
      */
    @Override
    public String getExposureTime()
      {
        return this.exposureTime;
      }
    /**
      * @return Liefert die Eigenschaft focalLength zurück.
      */
    @Override
    public String getFocalLength()
      {
        return this.focalLength;
      }
    /**
      * @return Liefert die Eigenschaft isoSpeed zurück.
      */
    @Override
    public String getIsoSpeed()
      {
        return this.isoSpeed;
      }
      
    /**
      * @return Liefert die Eigenschaft height zurück.
      */
    @Override
    public int getHeight()
      {
        return this.height;
      }
      
    /**
      * @return Liefert die Eigenschaft width zurück.
      */
    @Override
    public int getWidth()
      {
        return this.width;
      }
      
    /**
      * @return Liefert die Eigenschaft thumbNaildata zurück.
      */
    @Override
    public byte[] getThumbnaildata()
      {
        // Prefers the EXIF thumbnail and falls back to the Photoshop thumbnail only when none was
        // found. Returns null when neither exists or no metadata was read.
        byte[] data = null;
        if (this.metadata != null)
          {
            ExifThumbnailDirectory dir = metadata.getDirectory(ExifThumbnailDirectory.class);
            if (dir != null && dir.hasThumbnailData())
              data = dir.getThumbnailData();
      
            if (data == null)
              {
                PhotoshopDirectory psdir = metadata.getDirectory(PhotoshopDirectory.class);
                if (psdir != null)
                  {
                    data = psdir.getThumbnailBytes();
                  }
              }
          }
        return data;
      }

    /**
      * Liefert einen Fingerabdruck des Bildes aus Aufnahmedatum und Metadaten
      * 
      * @return Liefert die Eigenschaft fingerprint zurück.
      */
    @Override
    public String getFingerprint()
      {
        // Both the date and the camera values must come from metadata; a file-time date or an
        // image with no collected values gives null, so such files get no fingerprint.
        if (!this.createdDateIsFileDate && this.metaFingerprint != null)
          {
            BitSet bs = new BitSet();
            // The formatted date contributes its 14 digits; the dashes, colons and space are
            // skipped by addDigitsToBitSet.
            addDigitsToBitSet(getCreationDateAsString(), bs);
            // A negative hash loses its minus sign here, since only digits are encoded.
            addDigitsToBitSet(this.metaFingerprint.toString(), bs);
            // BitSet.toByteArray packs the bits little-endian, so the Base64 text grows with the
            // number of digits, at five bits per digit.
            return Base64.encodeBytes(bs.toByteArray());
          }
        else
          return null;
      }
      
      
    // appends each digit as 4 bits followed by a set marker bit
    public static final void addDigitsToBitSet(String number, BitSet bs)
      {
        // Non-digit characters are skipped. Each digit takes five bits, starting at the set's
        // current length.
        for (char c : number.toCharArray())
          {
            if (Character.isDigit(c))
              {
                // The mask leaves the 0..9 value unchanged; only its low four bits are used below.
                byte boCode = (byte) (((byte)(c - '0')) & 0xFF);
                
                // length is one past the highest set bit. Because each digit sets its marker as
                // the highest bit, the next digit starts right after it; without the marker, a 0
                // digit would set no bit and vanish.
                int bsnextpos = bs.length();
                bs.set(bsnextpos + 4, true);
    
                // The four value bits go from low to high at offsets 0 to 3: digit 5 (binary 0101)
                // on an empty set sets bits 0, 2 and 4, so the length becomes 5, and a following 0
                // sets only bit 9.
                bs.set(bsnextpos + 3, (boCode & 8) != 0);
                bs.set(bsnextpos + 2, (boCode & 4) != 0);
                bs.set(bsnextpos + 1, (boCode & 2) != 0);
                bs.set(bsnextpos + 0, (boCode & 1) != 0);
              } 
          }
      }
    
  }
