/*
 * Keeps one XMP metadata tree and lets callers read and change single properties on it, as well as
 * subject keywords and person names. Single-property setters write straight into the tree.
 * Subjects and persons work differently: they are loaded into in-memory sets on first use and
 * written back only when getXmpMeta runs, either directly or through writeJpegSegment. Until then,
 * the tree still holds the old arrays. Person names are stored as photo regions, so any rectangle
 * and identity fields read with a name are written back under that name.
 */
package de.elbevia.imageutils;

import com.adobe.xmp.XMPConst;
import com.adobe.xmp.XMPException;
import com.adobe.xmp.XMPMeta;
import com.adobe.xmp.XMPMetaFactory;
import com.adobe.xmp.XMPSchemaRegistry;
import com.adobe.xmp.options.PropertyOptions;
import com.adobe.xmp.properties.XMPProperty;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.DatatypeConverter;

/**
 * Holds all metadata xmp objects. The original xmp is kept as much as possible, so all 
 * non-standard and non-altered information will be preserved when the metadata are re-serialized.
 *
 * For easy preset and retrieval all frequently used properties are wrapped in add-Methods and 
 * all xmp-elements can also be changed or retrieved via the normal SET/GETXmp-Methods.
 * Also for frequently used xmp-properties exists a kind of "user-friendly" counterpart,f.e.:
 * <code>setTitle(String title)</code> ...
 * <code>String getTitle()</code> ...
 * <code>addSubject(String subject)</code> ...
 */
public class CcXMPMetaData implements CcJpegFile.SegmentProxy {
    

    public static final String SCHEMA_NAMESPACE_DUBLIN_CORE_1_1 = "http://purl.org/dc/elements/1.1/";
    /**
     * Besides naming the xmp: properties, this URI is passed to writeAPPSegment together with the
     * serialized packet.
     */
    public static final String SCHEMA_NAMESPACE_ADOBE_XAP_1_0 = "http://ns.adobe.com/xap/1.0/";
    public static final String SCHEMA_NAMESPACE_MICROSOFT_PHOTO_1_2 = "http://ns.microsoft.com/photo/1.2/";
    /**
     * The region-info and region namespaces qualify the struct fields in paths such as
     * MP:RegionInfo/MPRI:Regions[i]/MPReg:Rectangle.
     */
    public static final String SCHEMA_NAMESPACE_MICROSOFT_PHOTO_1_2_REGION_INFO = "http://ns.microsoft.com/photo/1.2/t/RegionInfo#";
    public static final String SCHEMA_NAMESPACE_MICROSOFT_PHOTO_1_2_REGION = "http://ns.microsoft.com/photo/1.2/t/Region#";

    /**
     * The live tree; direct setters change it at once, while the subject and person sets reach it
     * only through writeSetsToXmp.
     */
    private XMPMeta xmp = null;

    public CcXMPMetaData() throws XMPException {
        this(null);
    }

    /**
     * A null argument starts from an empty tree, so the no-argument constructor gives blank
     * metadata.
     */
    public CcXMPMetaData(XMPMeta xmp) throws XMPException {
        if (xmp == null) {
            xmp = XMPMetaFactory.create();
        }
        this.xmp = xmp;
        // Registers the prefixes MP, MPRI and MPReg that the region paths below are written with,
        // so those paths resolve against these namespaces.
        XMPSchemaRegistry reg = XMPMetaFactory.getSchemaRegistry();
        reg.registerNamespace(SCHEMA_NAMESPACE_MICROSOFT_PHOTO_1_2, "MP");
        reg.registerNamespace(SCHEMA_NAMESPACE_MICROSOFT_PHOTO_1_2_REGION_INFO, "MPRI");
        reg.registerNamespace(SCHEMA_NAMESPACE_MICROSOFT_PHOTO_1_2_REGION, "MPReg");
    }

    @Override
    public void writeJpegSegment(BufferedOutputStream writer) throws IOException, XMPException {
        // 225 = APP1 marker
        CcJpegFile.writeAPPSegment(writer, 225, SCHEMA_NAMESPACE_ADOBE_XAP_1_0, XMPMetaFactory.serializeToBuffer(getXmpMeta(), null));
    }

    /**
     * Returns the tree itself, not a copy, after flushing the sets; edits made to it by the caller
     * change this object.
     */
    public XMPMeta getXmpMeta() throws XMPException {
        writeSetsToXmp();
        return xmp;
    }

    /**
     * A null value deletes the property; otherwise the value becomes the default-language entry of
     * a language alternative.
     */
    public void setXmpProperty(String namespace, String propName, String property) throws XMPException {
        if (property == null) {
            xmp.deleteProperty(namespace, propName);
        }
        else {
            try {
                xmp.setLocalizedText(namespace, propName, null, "x-default", property);
            } catch (XMPException e) {
                // Setting localized text throws when the existing property cannot take that form,
                // so the value is stored as a plain, trimmed property instead.
                xmp.setProperty(namespace, propName, normalize(property));
            }
        }
    }



    public String getXmpProperty(String namespace, String propName) throws XMPException {
        String property = null;
        // Reads the default-language entry first; if that read throws, it falls back to the plain
        // string value.
        try {
            XMPProperty p = xmp.getLocalizedText(namespace, propName, null, "x-default");
            if (p != null) {
                property = p.getValue().toString();
            }
        } catch (XMPException e) {
            property = xmp.getPropertyString(namespace, propName);
        }
        // Trimming means a blank stored value comes back as null, the same as a missing one.
        if (property != null) {
            property = normalize(property);
        }
        return property;
    }








    /**
     * A null value deletes the property rather than storing an empty one.
     */
    public void setXmpPropertyInteger(String namespace, String propName, Integer property) throws XMPException {
        if (property == null) {
            xmp.deleteProperty(namespace, propName);
        }
        else {
            xmp.setPropertyInteger(namespace, propName, property);
        }
    }


    public Integer getXmpPropertyInteger(String namespace, String propName) throws XMPException {
        return xmp.getPropertyInteger(namespace, propName);
    }


    public void setTitle(String title) throws XMPException {
        setXmpProperty(SCHEMA_NAMESPACE_DUBLIN_CORE_1_1, "dc:title", title);
    }

    public String getTitle() throws XMPException {
        return getXmpProperty(SCHEMA_NAMESPACE_DUBLIN_CORE_1_1, "dc:title");
    }

    public void setDescription(String description) throws XMPException {
        setXmpProperty(SCHEMA_NAMESPACE_DUBLIN_CORE_1_1, "dc:description", description);
    }

    public String getDescription() throws XMPException {
        return getXmpProperty(SCHEMA_NAMESPACE_DUBLIN_CORE_1_1, "dc:description");
    }




    public void setRating(Integer rating) throws XMPException {
        if (rating == null) {
            setXmpPropertyInteger(SCHEMA_NAMESPACE_ADOBE_XAP_1_0, "xmp:Rating", null);
        }
        else {
            // Clamps to the range -1..5: for example, 7 is stored as 5 and -3 as -1.
            rating = Math.max(-1, Math.min(5, rating));
            setXmpPropertyInteger(SCHEMA_NAMESPACE_ADOBE_XAP_1_0, "xmp:Rating", rating);
        }
    }

    public Integer getRating() throws XMPException {
        return getXmpPropertyInteger(SCHEMA_NAMESPACE_ADOBE_XAP_1_0, "xmp:Rating");
    }

    /**
     * Written as xsd:dateTime with seconds, the form CcImageMetaDataExtractor parses.
     */
    public void setCreationDate(Calendar date) throws XMPException {
        // Replaces any earlier value; printDateTime formats the Calendar as an xsd:dateTime
        // string.
        xmp.setProperty(SCHEMA_NAMESPACE_ADOBE_XAP_1_0, "xmp:CreateDate", DatatypeConverter.printDateTime(date));
    }

    /**
     * Null when the creation date is not set.
     */
    public Calendar getCreationDate() throws XMPException {
        return xmp.getPropertyCalendar(SCHEMA_NAMESPACE_ADOBE_XAP_1_0, "xmp:CreateDate");
    }

    /**
     * The creating application and author, read back as the software.
     */
    public void setCreator(String creator) throws XMPException {
        setSimpleXmpProperty(SCHEMA_NAMESPACE_ADOBE_XAP_1_0, "xmp:CreatorTool", creator);
    }

    public void setModel(String model) throws XMPException {
        setSimpleXmpProperty(XMPConst.NS_TIFF, "tiff:Model", model);
    }

    public void setIsoSpeed(String isoSpeed) throws XMPException {
        // Deleting first leaves exactly one rating in the array; null or blank input leaves the
        // property absent.
        xmp.deleteProperty(XMPConst.NS_EXIF, "exif:ISOSpeedRatings");
        if (normalize(isoSpeed) != null) {
            // Creates an ordered array holding the trimmed value as its only item.
            xmp.appendArrayItem(XMPConst.NS_EXIF, "exif:ISOSpeedRatings", new PropertyOptions(PropertyOptions.ARRAY_ORDERED), normalize(isoSpeed), null);
        }
    }

    public void setExposoreTime(String exposureTime) throws XMPException {
        setSimpleXmpProperty(XMPConst.NS_EXIF, "exif:ExposureTime", exposureTime);
    }

    public void setExifApertureValue(String apertureValue) throws XMPException {
        setSimpleXmpProperty(XMPConst.NS_EXIF, "exif:FNumber", apertureValue);
    }

    public void setFocalLength(String focalLength) throws XMPException {
        setSimpleXmpProperty(XMPConst.NS_EXIF, "exif:FocalLength", focalLength);
    }

    /**
     * A plain (not language alternative) property, trimmed; null or blank deletes it.
     */
    private void setSimpleXmpProperty(String namespace, String propName, String property) throws XMPException {
        // Applies the same trimming to both the test and the stored value, so "  " deletes and " 5
        // " stores "5".
        if (normalize(property) == null) {
            xmp.deleteProperty(namespace, propName);
        }
        else {
            xmp.setProperty(namespace, propName, normalize(property));
        }
    }





    /**
     * Returns the trimmed text, or null when the input is null or has only whitespace; " a " gives
     * "a" and "   " gives null.
     */
    private String normalize(Object str) {
        if (str == null) {
            return null;
        }
        else {
            str = str.toString().trim();
            if (((String) str).length() > 0) {
                return (String) str;
            }
            else {
                return null;
            }
        }
    }




    /**
     * Holds the region fields read for one display name so that writeSetsToXmp can restore them
     * next to that name.
     */
    private class MicrosoftPersonAttr {
        String rectangle;
        String personEmailDigest;
        String personLiveIdCID;
    }

    /**
     * Stays null until the first subject or person call; while it is null, writeSetsToXmp leaves
     * the arrays in the tree untouched.
     */
    private Set<String>[] sets = null;
    /**
     * Keyed by display name in region order; it is created together with sets, so it is non-null
     * whenever sets is.
     */
    private Map<String,MicrosoftPersonAttr> msPersons = null;


    /**
     * Indexes into sets.
     */
    private static final int SET_ID_SUBJECTS = 0;
    private static final int SET_ID_PERSONS = 1;

    


    /**
     * Loads the sets once from xmp. XMP arrays are 1-based, hence the loops from 1 to cc. Stored
     * subjects pass through addToSet, so an item "a, b" becomes two entries; a region's display
     * name is one person, kept whole and trimmed, as the key of its region.
     */
    private void assureSets() throws XMPException {
        // The null check makes loading happen once; later calls keep the in-memory edits instead
        // of re-reading the tree.
        if (sets == null) {
            sets = new Set[2];
            sets[SET_ID_SUBJECTS] = new LinkedHashSet<String>();
            sets[SET_ID_PERSONS] = new LinkedHashSet<String>();
            msPersons = new LinkedHashMap<String, MicrosoftPersonAttr>();

            if (xmp.doesPropertyExist(SCHEMA_NAMESPACE_DUBLIN_CORE_1_1, "dc:subject")) {
                int cc = xmp.countArrayItems(SCHEMA_NAMESPACE_DUBLIN_CORE_1_1, "dc:subject");
                for (int i = 1; i <= cc; i++) {
                    addToSet(SET_ID_SUBJECTS, xmp.getArrayItem(SCHEMA_NAMESPACE_DUBLIN_CORE_1_1, "dc:subject", i).getValue().toString());
                }
            }
            if (xmp.doesPropertyExist(SCHEMA_NAMESPACE_MICROSOFT_PHOTO_1_2, "MP:RegionInfo/MPRI:Regions")) {
                int cc = xmp.countArrayItems(SCHEMA_NAMESPACE_MICROSOFT_PHOTO_1_2, "MP:RegionInfo/MPRI:Regions");
                for (int i = 1; i <= cc; i++) {

                    // The display name is trimmed, and a blank name is not added to the person
                    // set.
                    String personDisplayName = normalize(xmp.getPropertyString(SCHEMA_NAMESPACE_MICROSOFT_PHOTO_1_2, "MP:RegionInfo/MPRI:Regions[" + i + "]/MPReg:PersonDisplayName"));
                    if (personDisplayName != null) {
                        sets[SET_ID_PERSONS].add(personDisplayName);
                    }

                    MicrosoftPersonAttr msPerson = new MicrosoftPersonAttr();
                    msPerson.rectangle = xmp.getPropertyString(SCHEMA_NAMESPACE_MICROSOFT_PHOTO_1_2, "MP:RegionInfo/MPRI:Regions[" + i + "]/MPReg:Rectangle");
                    msPerson.personEmailDigest = xmp.getPropertyString(SCHEMA_NAMESPACE_MICROSOFT_PHOTO_1_2, "MP:RegionInfo/MPRI:Regions[" + i + "]/MPReg:PersonEmailDigest");
                    msPerson.personLiveIdCID = xmp.getPropertyString(SCHEMA_NAMESPACE_MICROSOFT_PHOTO_1_2, "MP:RegionInfo/MPRI:Regions[" + i + "]/MPReg:PersonLiveIdCID");

                    // Every region gets an entry, even one without a name; if two regions share a
                    // name, the later region's fields replace the earlier ones.
                    msPersons.put(personDisplayName, msPerson);
                }
            }
        }
    }


    /**
     * Rebuilds both arrays from scratch: it deletes each array and appends the current set
     * contents in insertion order.
     */
    private void writeSetsToXmp() throws XMPException {
        if (sets != null) {
            
            // store subjects
            xmp.deleteProperty(SCHEMA_NAMESPACE_DUBLIN_CORE_1_1, "dc:subject");
            // An empty subject set leaves dc:subject deleted instead of writing an empty array.
            if (!sets[SET_ID_SUBJECTS].isEmpty()) {
                int idx = 1;

                for (String s : sets[SET_ID_SUBJECTS]) {
                    if (idx == 1) {
                        // The first append creates the array as an unordered bag; later appends
                        // add to it without array options.
                        xmp.appendArrayItem(SCHEMA_NAMESPACE_DUBLIN_CORE_1_1, "dc:subject", new PropertyOptions(PropertyOptions.ARRAY), s, new PropertyOptions(0));
                    }
                    else {
                        xmp.appendArrayItem(SCHEMA_NAMESPACE_DUBLIN_CORE_1_1, "dc:subject", s);
                    }
                    idx++;
                }
            }


            // now persons
            xmp.deleteProperty(SCHEMA_NAMESPACE_MICROSOFT_PHOTO_1_2, "MP:RegionInfo/MPRI:Regions");
            // Regions are rebuilt when either the name set or the stored region data is non-empty.
            if (!sets[SET_ID_PERSONS].isEmpty() || !msPersons.isEmpty()) {
                int idx = 1;

                // first write data from msPersons-list
                for (String s : msPersons.keySet()) {
                    // Appends an empty struct; because the array was just deleted and items are
                    // appended one by one, idx is this struct's 1-based position.
                    xmp.appendArrayItem(SCHEMA_NAMESPACE_MICROSOFT_PHOTO_1_2, "MP:RegionInfo/MPRI:Regions", new PropertyOptions(PropertyOptions.ARRAY), null, new PropertyOptions(PropertyOptions.STRUCT));

                    // The map key becomes the display name, so the name and its saved rectangle
                    // and identity fields end up in the same struct.
                    xmp.setProperty(SCHEMA_NAMESPACE_MICROSOFT_PHOTO_1_2, "MP:RegionInfo/MPRI:Regions[" + idx + "]/MPReg:PersonDisplayName", s);

                    MicrosoftPersonAttr p = msPersons.get(s);

                    if (p.rectangle != null) xmp.setProperty(SCHEMA_NAMESPACE_MICROSOFT_PHOTO_1_2, "MP:RegionInfo/MPRI:Regions[" + idx + "]/MPReg:Rectangle", p.rectangle);
                    if (p.personEmailDigest != null) xmp.setProperty(SCHEMA_NAMESPACE_MICROSOFT_PHOTO_1_2, "MP:RegionInfo/MPRI:Regions[" + idx + "]/MPReg:PersonEmailDigest", p.personEmailDigest);
                    if (p.personLiveIdCID != null) xmp.setProperty(SCHEMA_NAMESPACE_MICROSOFT_PHOTO_1_2, "MP:RegionInfo/MPRI:Regions[" + idx + "]/MPReg:PersonLiveIdCID", p.personLiveIdCID);

                    idx++;
                }
                // now add all entries from the persons-set, that may not be in the msPersons-list
                for (String s : sets[SET_ID_PERSONS]) {
                    // Names already written with their region data are skipped; any other name
                    // gets a struct holding only the display name.
                    if (!msPersons.containsKey(s)) {
                        xmp.appendArrayItem(SCHEMA_NAMESPACE_MICROSOFT_PHOTO_1_2, "MP:RegionInfo/MPRI:Regions", new PropertyOptions(PropertyOptions.ARRAY), null, new PropertyOptions(PropertyOptions.STRUCT));
                        xmp.setProperty(SCHEMA_NAMESPACE_MICROSOFT_PHOTO_1_2, "MP:RegionInfo/MPRI:Regions[" + idx + "]/MPReg:PersonDisplayName", s);
                        idx++;
                    }
                }
            }
        }
    }








    /**
     * Splits on ';' or ',' and trims each token, skipping empty ones, so "a; b,,c" adds a, b and
     * c; a prefix "x:" would make them x:a, x:b and x:c. Duplicates are dropped by the set, and
     * the first insertion order is kept.
     */
    private void addToSet(String prefix, Set<String> set, String property) {
        if (property == null) return;
        property = property.trim();
        if (property.length() > 0) {
            String[] tokens = property.split("[;,]");
            for (String s : tokens) {
                s = s.trim();
                if (s.length() > 0) {
                    if (prefix != null) {
                        set.add(prefix + s);
                    }
                    else {
                        set.add(s);
                    }
                }
            }
        }
    }



    private void clearSet(int setId) throws XMPException {
        assureSets();
        sets[setId].clear();
    }


    /**
     * Matches the exact string, with no trimming or splitting, unlike the add methods.
     */
    private boolean removeFromSet(int setId, String prop) throws XMPException {
        assureSets();
        return sets[setId].remove(prop);
    }


    /**
     * A null array is ignored; each element goes through the same splitting as a single item.
     */
    private void addToSet(int setId, String[] props) throws XMPException {
        if (props == null) return;
        assureSets();

        for (String prop : props) {
            addToSet(null, sets[setId], prop);
        }
    }


    private void addToSet(int setId, Set<String> props) throws XMPException {
        if (props == null) return;
        assureSets();

        for (String prop : props) {
            addToSet(null, sets[setId], prop);
        }
    }


    /**
     * Passing a null prefix stores the tokens unchanged.
     */
    private void addToSet(int setId, String prop) throws XMPException {
        addToSet(null, setId, prop);
    }


    private void addToSet(String prefix, int setId, String prop) throws XMPException {
        assureSets();
        addToSet(prefix, sets[setId], prop);
    }
    
    
    /**
     * Returns a copy, so changing the result has no effect on the stored set.
     */
    private Set<String> getSet(int setId) throws XMPException {
        assureSets();
        return new LinkedHashSet<String>(sets[setId]);
    }


    private String getSetAsDelimitedString(int setId) throws XMPException {
        StringBuilder sb = new StringBuilder();

        assureSets();

        for (String s : sets[setId]) {
            // Joins with ';', for example {a, b} gives "a;b"; because the add methods split on
            // ';', passing the result back to addSubject restores the same entries.
            if (sb.length() > 0) sb.append(';');
            sb.append(s);
        }
        return sb.toString();
    }





    public void clearSubjects() throws XMPException {
        clearSet(SET_ID_SUBJECTS);
    }

    public void addSubjects(String[] subjects) throws XMPException {
        addToSet(SET_ID_SUBJECTS, subjects);
    }

    public void addSubjects(Set<String> subjects) throws XMPException {
        addToSet(SET_ID_SUBJECTS, subjects);
    }

    public void addSubject(String subject) throws XMPException {
        addSubject(null, subject);
    }

    public void addSubject(String prefix, String subject) throws XMPException {
        addToSet(prefix, SET_ID_SUBJECTS, subject);
    }

    public Set<String> getSubjects() throws XMPException {
        return getSet(SET_ID_SUBJECTS);
    }

    public boolean removeSubject(String subject) throws Throwable {
        return removeFromSet(SET_ID_SUBJECTS, subject);
    }
    
    public String getSubjectsAsDelimitedString() throws XMPException {
        return getSetAsDelimitedString(SET_ID_SUBJECTS);
    }








    /**
     * clearSet loads the sets first, so msPersons is non-null when it is cleared; clearing both
     * also drops all saved region data.
     */
    public void clearPersons() throws XMPException {
        clearSet(SET_ID_PERSONS);
        msPersons.clear();
    }

    public void addPersons(String[] persons) throws XMPException {
        addToSet(SET_ID_PERSONS, persons);
    }

    public void addPersons(Set<String> persons) throws XMPException {
        addToSet(SET_ID_PERSONS, persons);
    }

    public void addPerson(String person) throws XMPException {
        addToSet(SET_ID_PERSONS, person);
    }

    public Set<String> getPersons() throws XMPException {
        return getSet(SET_ID_PERSONS);
    }

    public boolean removePerson(String person) throws Throwable {
        boolean flg = removeFromSet(SET_ID_PERSONS, person);
        // Also drops the saved region data, so the next write omits this name's region entirely.
        msPersons.remove(person);
        return flg;
    }

    public String getPersonsAsDelimitedString() throws XMPException {
        return getSetAsDelimitedString(SET_ID_PERSONS);
    }






}
