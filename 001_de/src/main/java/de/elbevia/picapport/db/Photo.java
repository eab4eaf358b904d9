/*
 * Holds one image's file path, timestamps, thumbnail and metadata, and moves that data between an
 * image file, an OrientDB document and XML, JSON or text output. A photo built from a file sets
 * its path and modification time first and uses that time as the creation date until the extractor
 * supplies one. It then copies the extracted metadata, derives the search text from those fields
 * and loads the thumbnail. Errors in these steps are only logged, so fields set before a failure
 * are kept. A photo built from a document copies each stored field, and saveToDocument writes the
 * same fields back, giving a document its import date only once.
 */
package de.elbevia.picapport.db;

import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;
import com.orientechnologies.orient.core.record.impl.ODocument;

import de.elbevia.imageutils.CcImageMetaDataExtractor;
import de.elbevia.imageutils.CcJpegUtils;
import de.elbevia.imageutils.IccImageMetaData;
import de.elbevia.picapport.PicApportUtil;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import net.brarara.util.GenDate;
import net.brarara.util.GenLog;
import net.brarara.util.StringUtil;
import net.brarara.util.XMLUtil;
import net.brarara.util.XMLUtil.Attribut;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Photo {

    private static final transient ResourceBundle res = ResourceBundle.getBundle( "de.elbevia.picapport.Res" );
    
    /**
     * Each Photo has its own formatter instance; the date is written in local time, without a
     * zone.
     */
    private SimpleDateFormat jsonDateformat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	
    /**
     * Resolves to "Photo" and is the document class name that save creates records under, so
     * renaming the Java class changes which stored class new records go to.
     */
    public static final String CLASSNAME_PHOTO = Photo.class.getSimpleName();
    
    /* original photo */
    private String fileName;
    /**
     * For a photo read from its file this is the file's modification time; the constructor also
     * uses it as the fallback creation date.
     */
    private Date lastUpdate;
    /**
     * Thumbnail bytes set by loadThumb; stays null when no thumbnail could be made, which hasThumb
     * reports.
     */
    private byte[] thumb;
    /* metadata */
    private Date creationDate;
    /**
     * Kept in step with creationDate by setCreationDate and stored as its own field, so the year
     * can be read without a Calendar.
     */
    private Integer creationYear;
    private String title;
    private Integer rating;
    private String keywords;
    private String persons;
    private String software;
    private String make;
    private String model;
    private String exposureTime;
    private String isoSpeed;
    private String focalLength;
    private String apertureValue;
    /**
     * Derived text built by createTextSearch from the other fields, not read from the image.
     */
    private String textSearch;
    private Integer width;
    private Integer height;
    private String lens;
    private String description;
    private String fingerprint;
    /**
     * Null for a photo built from a file until saveToDocument assigns it.
     */
    private Date importDate;
    
    /**
     * Copies each stored field by its Field name; a field absent from the document gives null, and
     * a stored value of a different type fails with ClassCastException on assignment.
     */
    protected Photo(ODocument doc){
        this.fileName        = doc.field(Field.PHOTO_FILE_NAME.getName());
        this.lastUpdate      = doc.field(Field.PHOTO_LAST_UPDATE.getName());
        this.thumb           = doc.field(Field.PHOTO_THUMB.getName());
        this.creationDate    = doc.field(Field.PHOTO_CREATION_DATE.getName());
        this.creationYear    = doc.field(Field.PHOTO_CREATION_YEAR.getName());
        this.title           = doc.field(Field.PHOTO_TITLE.getName());
        this.rating          = doc.field(Field.PHOTO_RATING.getName());
        this.keywords        = doc.field(Field.PHOTO_KEYWORDS.getName());
        this.persons         = doc.field(Field.PHOTO_PERSONS.getName());
        this.software        = doc.field(Field.PHOTO_SOFTWARE.getName());
        this.make            = doc.field(Field.PHOTO_MAKE.getName());
        this.model           = doc.field(Field.PHOTO_MODEL.getName());
        this.exposureTime    = doc.field(Field.PHOTO_EXPOSURE_TIME.getName());
        this.isoSpeed        = doc.field(Field.PHOTO_ISO_SPEED.getName());
        this.focalLength     = doc.field(Field.PHOTO_FOCAL_LENGTH.getName());
        this.apertureValue   = doc.field(Field.PHOTO_APERTURE_VALUE.getName());
        this.textSearch        = doc.field(Field.PHOTO_TEXT_SEARCH.getName());
        this.width           = doc.field(Field.PHOTO_WIDTH.getName());
        this.height          = doc.field(Field.PHOTO_HEIGHT.getName());
        this.lens            = doc.field(Field.PHOTO_LENS.getName());
        this.description     = doc.field(Field.PHOTO_DESCRIPTION.getName());
        this.fingerprint     = doc.field(Field.PHOTO_FINGERPRINT.getName());
        this.importDate      = doc.field(Field.PHOTO_IMPORTED_DATE.getName());
    }

    /**
     * Always starts from a new ODocument, so each call stores a new record, and that record has no
     * import date, so saveToDocument always assigns one here.
     */
    protected void save(ODatabaseDocumentTx tx){
        ODocument doc = new ODocument(CLASSNAME_PHOTO);
        this.saveToDocument( tx, doc );
    }
    /**
     * Writes every field, then handles the import date, and only then saves the document through
     * tx.
     */
    protected void saveToDocument(ODatabaseDocumentTx tx,ODocument doc){
        doc.field(Field.PHOTO_FILE_NAME.getName(),             fileName);
        doc.field(Field.PHOTO_LAST_UPDATE.getName(),        lastUpdate);
        doc.field(Field.PHOTO_THUMB.getName(),                 thumb);
        doc.field(Field.PHOTO_CREATION_DATE.getName(),      creationDate);
        doc.field(Field.PHOTO_CREATION_YEAR.getName(),      creationYear);
        doc.field(Field.PHOTO_TITLE.getName(),                 title);
        doc.field(Field.PHOTO_RATING.getName(),               rating);
        doc.field(Field.PHOTO_KEYWORDS.getName(),          keywords);
        doc.field(Field.PHOTO_PERSONS.getName(),              persons);
        doc.field(Field.PHOTO_SOFTWARE.getName(),          software);
        doc.field(Field.PHOTO_MAKE.getName(),                 make);
        doc.field(Field.PHOTO_MODEL.getName(),                model);
        doc.field(Field.PHOTO_EXPOSURE_TIME.getName(),  exposureTime);
        doc.field(Field.PHOTO_ISO_SPEED.getName(),         isoSpeed);
        doc.field(Field.PHOTO_FOCAL_LENGTH.getName(),    focalLength);
        doc.field(Field.PHOTO_APERTURE_VALUE.getName(), apertureValue);
        doc.field(Field.PHOTO_TEXT_SEARCH.getName(),         textSearch);
        doc.field(Field.PHOTO_WIDTH.getName(),                width);
        doc.field(Field.PHOTO_HEIGHT.getName(),             height);
        doc.field(Field.PHOTO_LENS.getName(),                   lens);
        doc.field(Field.PHOTO_DESCRIPTION.getName(),      description);
        doc.field(Field.PHOTO_FINGERPRINT.getName(),      fingerprint);
        // An import date already on the document is kept, and this photo's own importDate field is
        // then left as it was; a new date is only set on the document's first save.
        if (doc.field(Field.PHOTO_IMPORTED_DATE.getName())==null){
            // Photos saved during the first directory scan take their creation date as import
            // date; photos saved later take the current time.
            if (PicApportDBService.getInstance().isInFirstDirScan()){
                importDate = creationDate;
            }
            else{
                importDate = new Date();
            }
            doc.field(Field.PHOTO_IMPORTED_DATE.getName(),    importDate);
            // The fingerprint is removed from FingerprintManager only on this first-save path, not
            // when an existing document is written again.
            FingerprintManager.getInstance().removeFingerprint( fingerprint );
        }
        tx.save(doc);
    }
    

    
    /**
     * Builds a photo by reading the image file at this path; the import date stays null until the
     * photo is saved.
     */
    public Photo( String imgFileName ){
        this( new File(imgFileName));
    }
    /**
     * The order matters: lastUpdate must be set before setCreationDate uses it as the fallback,
     * and loadMetadata then replaces the creation date only when the image supplies one.
     */
    private Photo( File imgFile ){
        this.fileName = PicApportUtil.getAbsolutePath( imgFile );
        this.lastUpdate = new Date(imgFile.lastModified());
        setCreationDate(lastUpdate);
        loadMetadata( imgFile );
    }

    /**********************************************************************************************    
     **   Getter
     ********************************************************************************************/
    public String getFilePathName(){
        return fileName;
    }
    /**
     * Splits on the platform separator: "/pics/a.jpg" gives "a.jpg", and a name with no separator
     * gives lastIndex -1 and so the whole string.
     */
    public String getFileName(){
        int lastIndex = fileName.lastIndexOf(File.separatorChar);
        return fileName.substring( lastIndex+1 );
    }
    /**
     * Expects lastUpdate to be set; a document lacking that field leaves it null.
     */
    public long getLastUpdateAsLong(){
        return lastUpdate.getTime();
    }
    public Date getLastUpdate(){
        return lastUpdate;
    }
    public byte[] getThumb(){
        return thumb;
    }
    public Date getCreationDate(){
        return creationDate;
    }
    public Integer getCreationYear() {
		return creationYear;
	}
	public String getCreationDateAsString(){
        // Formats with a new default-locale formatter on each call (medium date, short time) and
        // expects a non-null creation date.
        return SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.MEDIUM,SimpleDateFormat.SHORT).format( getCreationDate() );
    }
    public String getTitle(){
        return title;
    }
    public Integer getRating(){
        return rating;
    }
    public Integer getWidth(){
        return width;
    }
    public Integer getHeight(){
        return height;
    }
    public String getKeywords(){
        return keywords;
    }
    public String getTextSearch() {
		return textSearch;
	}
	public String getPersons(){
        return persons;
    }
    public String getSoftware(){
        return software;
    }
    public String getMake(){
        return make;
    }
    public String getModel(){
        return model;
    }
    public String getExposureTime(){
        return exposureTime;
    }
    public String getIsoSpeed(){
        return isoSpeed;
    }
    public String getFocalLength(){
        return focalLength;
    }
    public String getApertureValue(){
        return apertureValue;
    }
    public String getLens(){
        return lens;
    }
    public String getDescription(){
        return description; 
    }
    public String getFingerprint() {
        return fingerprint;
    }
    public Date getImportDate() {
        return importDate;
    }
    public String getImportedDateAsString(){
        // Expects a non-null importDate, which a photo built from a file only has after
        // saveToDocument has run.
        return SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.MEDIUM,SimpleDateFormat.SHORT).format( getImportDate() );
    }



    /**************************************************************************************************
     **  Load Metadata
     **************************************************************************************************/
    private void setCreationDate( Date imgCreationDate ){
        
        // A null date is ignored, so a creation date set earlier, such as the file-time fallback,
        // stays.
        if ( imgCreationDate != null ){
            creationDate = imgCreationDate;
            // Uses the default time zone, so a date near midnight on 31 December can yield a
            // different year in another zone.
            Calendar creationDateCal = Calendar.getInstance();
            creationDateCal.setTime( creationDate );
            creationYear = creationDateCal.get( Calendar.YEAR );
        }
    }

    /**
     * Any exception stops the remaining assignments and is logged: a full dump at trace level 4 or
     * above, a short error otherwise. Fields assigned before the failure are kept, and textSearch
     * and thumb stay null.
     */
    private void loadMetadata(File imgFile){
		try {
            IccImageMetaData imd = new CcImageMetaDataExtractor(imgFile);
            setCreationDate(imd.getCreationDate());
            this.title          = imd.getTitle();
            this.rating         = imd.getRating();
            this.keywords       = imd.getKeyWordsAsString();
            this.persons        = imd.getPersonsAsString();
            this.software       = imd.getSoftware();
            this.make           = imd.getMake();
            this.model          = imd.getModel();
            this.exposureTime   = imd.getExposureTime();
            this.isoSpeed       = imd.getIsoSpeed();
            this.focalLength    = imd.getFocalLength();
            this.apertureValue  = imd.getApertureValue();
            this.width          = imd.getWidth();
            this.height         = imd.getHeight();
            this.lens           = imd.getLensModel();
            this.description    = imd.getDescription();
            this.fingerprint    = imd.getFingerprint();
            // Must run after every field it reads has been assigned above, or the search text
            // would miss those values.
            this.textSearch     = createTextSearch();
            // Called last and with its own catch, so a thumbnail error does not drop the metadata
            // already read.
            loadThumb( imd );
        }
        catch( Exception ex ){
            if (GenLog.isTracelevel( 4 )){
                GenLog.dumpException( ex );
            }
            else{
                GenLog.dumpExceptionError( "Photo.loadMetadata", ex );
            }
        }
    }

    /**
     * Entries pair by position with SEARCH_NORMALIZE_DEST, whose every entry is a space; both
     * tables must keep the same length and order.
     */
    private static final char[][] SEARCH_NORMALIZE_SRC = {{'/'},{'\\'},{';'},{','},{'.'},{':'},{'-'},{'_'},{'\''},{'"'},{'='},{'%'},{'&'},{'('},{')'},{'{'},{'}'},{'['},{']'}};
    private static final char[][] SEARCH_NORMALIZE_DEST = {{' '},{' '},{' '},{' '},{' '},{' '},{' '},{' '},{' '},{' '},{' '},{' '},{' '},{' '},{' '},{' '},{' '},{' '},{' '}};
    
    /**
     * Builds a month word from PicApportUtil.getMonth3, the file path and each non-null text
     * field, normalizes the punctuation, keeps distinct words and passes the joined result to
     * PicApportUtil.translateKeyForNls.
     */
    private String createTextSearch(){
        StringBuffer textsearch = new StringBuffer();
        if (creationDate != null){
            GenDate d = new GenDate();
            d.setTime( creationDate );
            String m = PicApportUtil.getMonth3( d.get( Calendar.MONTH) );
            textsearch.append( m ).append( ' ' );
        }
        textsearch.append( fileName );
        if (title   != null){
            textsearch.append( ' ' ).append( title );
        }
        if (keywords!= null){
            textsearch.append( ' ' ).append( keywords );
        }
        if (persons != null){
            textsearch.append( ' ' ).append( persons );
        }
        if (software!= null){
            textsearch.append( ' ' ).append( software );
        }
        if (make    != null){
            textsearch.append( ' ' ).append( make );
        }
        if (model   != null){
            textsearch.append( ' ' ).append( model );
        }
        if (lens    != null){
            textsearch.append( ' ' ).append( lens );
        }
        if (description!=null){
            textsearch.append( ' ' ).append( description );
        }
        String txtSrc = StringUtil.substString( textsearch.toString().toCharArray(), SEARCH_NORMALIZE_SRC, SEARCH_NORMALIZE_DEST, true );
        // Splits on single whitespace characters, so runs of spaces produce empty parts, which the
        // length filter below removes.
        String[] parts = txtSrc.split( "\\s" );
        HashSet<String> words = new HashSet<String>();
        // Keeps only parts longer than two characters and drops exact duplicates; matching is
        // case-sensitive, so "Sea" and "sea" both stay. For "pics Trip 2020 jpg At sea" this keeps
        // five words and drops "At".
        for (int i=0;i<parts.length;i++) if (parts[i].length()>2)words.add( parts[i] );
        textsearch = new StringBuffer();
        // Flag that puts a space before every word but the first, so the result has no leading
        // separator.
        boolean sep = true;
        // HashSet iteration order is unspecified, so the words do not follow the order of the
        // fields they came from.
        Iterator<String> iter = words.iterator();
        while (iter.hasNext()){
            String p = iter.next();
            if (sep){
                sep = false;
            }
            else{
                textsearch.append(" ");
            }
            textsearch.append( p );
        }
        return PicApportUtil.translateKeyForNls( textsearch.toString(), true );
    }
    
    private void loadThumb(IccImageMetaData imd){
        try {
            // Any exception is logged like loadMetadata's and leaves thumb unchanged, which is
            // null for a photo built from a file.
            this.thumb = CcJpegUtils.getInstance().getThumbImage(imd,120,false);
        }
        catch( Exception ex ){
            if (GenLog.isTracelevel( 4 )){
                GenLog.dumpException( ex );
            }
            else{
                GenLog.dumpExceptionError( "Photo.loadThumb", ex );
            }
        }
    }

    
    /**
     * Drives the has-thumb attribute written by toXml.
     */
    public boolean hasThumb(){
        return (thumb != null);
    }

    /**************************************************************************************************
     **  Schreiben Photo
     **************************************************************************************************/
    public void toXml( PrintWriter pw ) throws IllegalArgumentException, IOException{
        // Writes the opening Photo tag and then one element per non-null field. The attributes
        // format both dates, so the creation and import dates must not be null here.
        pw.print("  "); //2 caracters
        XMLUtil.generateXMLTag(pw, "Photo", new Attribut[]{
                new Attribut("filename",   this.getFilePathName()),
                new Attribut("has-thumb",  this.hasThumb()?"true":"false"),
                new Attribut("date-created",  this.getCreationDateAsString()),
                new Attribut("date-imported", this.getImportedDateAsString())
        }, true);
        pw.println();    
        printXmlElement( pw, "title", title );
        // Null stays null, so printXmlElement leaves the element out rather than writing "null".
        printXmlElement( pw, "rating", this.rating!=null ? this.rating.toString() : null );
        printXmlElement( pw, "keywords", keywords);
        printXmlElement( pw, "persons",persons);
        printXmlElement( pw, "software",software);
        printXmlElement( pw, "make",make);
        printXmlElement( pw, "model",model);
        printXmlElement( pw, "exposure-time",exposureTime);
        printXmlElement( pw, "iso-speed",isoSpeed);
        printXmlElement( pw, "focal-length",focalLength);
        printXmlElement( pw, "aperture-value",apertureValue);
        printXmlElement( pw, "width", this.width!=null ? this.width.toString() : null );
        printXmlElement( pw, "height",this.height!=null ? this.height.toString() : null );
        printXmlElement( pw, "text-search",this.textSearch);
        printXmlElement( pw, "lens",lens);
        printXmlElement( pw, "description",description);
        printXmlElement(pw, "fingerprint",this.fingerprint);
        pw.print("  "); //2 caracters
        // The false flag writes the closing tag for the element opened above.
        XMLUtil.generateXMLTag(pw, "Photo", false );
        pw.println();    
    }    
    
    /**
     * Only a null value is skipped; an empty string still produces an element.
     */
    private void printXmlElement( PrintWriter pw, String name, String val ) throws IllegalArgumentException, IOException{
        if (val!=null){
            pw.print("    "); //4 chars
            XMLUtil.generateXML( pw, name, val );
            pw.println();  
        }        
    }
    
    /**************************************************************************************************
     **  Format
     **************************************************************************************************/
    public List<String> getMetadataLines(){
        // Builds display lines: title, file name in parentheses and creation date; then the
        // non-null camera settings separated by ", " ending in width x height (for example
        // 4000x3000); then persons and keywords, each on its own line when present.
        List<String> result = new ArrayList<String>();
        StringBuffer buff = new StringBuffer();
        if ( title != null ){
            buff.append( title ).append( ' ' );
        }
        buff.append("(" ).append( getFileName()).append(") ").append( getCreationDateAsString() );
        result.add(buff.toString());
        buff = new StringBuffer();
        if (this.model!=null)buff.append( getModel() ).append( ", ");
        if (this.focalLength!=null)buff.append( getFocalLength() ).append( ", ");
        if (this.apertureValue!=null)buff.append( getApertureValue() ).append( ", ");
        if (this.exposureTime!=null)buff.append( getExposureTime() ).append( ", ");
        // No space goes between prefix and value, so an ISO value of 200 becomes "ISO200".
        if (this.isoSpeed!=null)buff.append( "ISO" ).append( getIsoSpeed() ).append( ", ");
        buff.append(getWidth()).append("x").append(getHeight());
        result.add(buff.toString());
        if (persons != null){
            result.add( getPersons() );
        }
        if (keywords != null){
            result.add( getKeywords() );
        }
        return result;
    }
    
    /**
     * Clamps to the range 0 to 5: 7 gives 5, -1 gives 0 and null gives 0.
     */
    public int getNormalizedRating(){
    	if (rating!= null){
    		return Math.max(0, Math.min(5, rating));
    	}
    	return 0;
    }
    
    /**************************************************************************************************
     **  Output JSON
     **************************************************************************************************/
    public void toJSON( JSONObject photoJSON ) throws JSONException{
    	addJSONAttrib(photoJSON, "fileName", fileName);
    	// Dates use the per-photo jsonDateformat in local time without a zone, for example
    	// 2020-05-01T14:30:00.
    	addJSONAttrib(photoJSON, "lastUpdate", getJSONDate(lastUpdate));
    	addJSONAttrib(photoJSON, "creationDate", getJSONDate(creationDate));
    	addJSONAttrib(photoJSON, "creationYear", creationYear);
    	addJSONAttrib(photoJSON, "title", title);
    	// The int boxes to a non-null Integer, so a rating key is always written, 0 when the photo
    	// has none.
    	addJSONAttrib(photoJSON, "rating", getNormalizedRating());
    	addJSONList(photoJSON, "tags", keywords);
    	addJSONList(photoJSON, "persons", persons);
    	addJSONAttrib(photoJSON, "software", software);
    	addJSONAttrib(photoJSON, "make", make);
    	addJSONAttrib(photoJSON, "model", model);
    	addJSONAttrib(photoJSON, "exposureTime", exposureTime);
    	addJSONAttrib(photoJSON, "isoSpeed", isoSpeed);
    	addJSONAttrib(photoJSON, "focalLength", focalLength);
    	addJSONAttrib(photoJSON, "apertureValue", apertureValue);
    	addJSONAttrib(photoJSON, "textSearch", textSearch);
    	addJSONAttrib(photoJSON, "width", width);
    	addJSONAttrib(photoJSON, "height", height);
    	addJSONAttrib(photoJSON, "lens", lens);
    	addJSONAttrib(photoJSON, "description", description);
    	addJSONAttrib(photoJSON, "fingerprint", fingerprint);
    }
     
    /**
     * Splits on ';' or ',' and trims each item: "a, b;c" gives ["a","b","c"]. "a,,b" keeps an
     * empty middle item, and "a," gives ["a"] because split drops trailing empty strings.
     */
    private void addJSONList(JSONObject photoJSON, String attribName, String value) throws JSONException{
    	JSONArray jsonArray = new JSONArray(); 
    	if (value != null){
	    	value = value.trim();
	    	if (value.length() > 0){
	    		String[] list = value.split("[;,]");
	    		for (String item: list){
	    			jsonArray.put( item.trim() );
	    		}
	    	}
    	}
    	// A null or blank value gives an empty array, and then the key is left out.
    	if (jsonArray.length()>0){
    		photoJSON.put(attribName, jsonArray);
    	}
    }
    
    private void addJSONAttrib(JSONObject photoJSON, String attribName, String value) throws JSONException{
    	// A blank string is left out, but a value that passes is stored untrimmed.
    	if ((value != null) && (value.trim().length()>0)){
    		photoJSON.put(attribName, value);
    	}
    }
    private void addJSONAttrib(JSONObject photoJSON, String attribName, Integer value) throws JSONException{
    	if (value != null){
    		photoJSON.put(attribName, value);
    	}
    }
    /**
     * Returns null for a null date, so addJSONAttrib then leaves that key out.
     */
    private String getJSONDate( Date date ){
        String result = null;
        if (date != null){
            result = jsonDateformat.format(date);
        }
        return result;
    }    
    

}
