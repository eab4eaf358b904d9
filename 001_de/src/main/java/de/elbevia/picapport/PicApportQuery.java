package de.elbevia.picapport;

import de.elbevia.base.CcPrimkeyGenerator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;

import net.brarara.util.GenSaxDescriptor;
import net.brarara.util.GenSaxEnabled;
import net.brarara.util.GenSaxObjectFactory;
import net.brarara.util.StringUtil;
import net.brarara.util.XMLUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

/**
 * Bean holding one stored query
 *
 */
public class PicApportQuery implements GenSaxEnabled, Comparable<PicApportQuery> {

    /**
     * Shared by all instances and created on first use by getGenSaxObjectFactory, so reading and
     * writing always go through the same factory.
     */
    private static GenSaxObjectFactory genSaxObjectFactory = null;

    /**
     * Leaves every String field null and viewtime 0 until the setters are called.
     */
    public PicApportQuery() {
    }

    /**
     * Constructor used to create a new PicApportQuery with all required parameters
     * @param query The query string
     * @param name The readable name of the query
     * @param description The longer description of the query
     * @param sort The sort order for this query
     * @param view The view described by this query
     * @param viewtime Picture change time in seconds
     */
    public PicApportQuery(String query, String name, String description, String sort, String view, int viewtime) {
        // The id is a generated long rendered in hex (for example 255 becomes "ff"). It also names
        // the query's XML file and its icon file. The delegated constructor sets the query to "".
        this(Long.toHexString(CcPrimkeyGenerator.generateLongPrimkey()), name, description, sort, view, Integer.toString(viewtime));
        // Must run after this(...), because the delegated constructor resets the query to the
        // empty string.
        setQuery(query);
    }

    /**
     * Constructor used to create a PicApportQuery with all required parameters plus id from a parameter String
     * @param id The id to use internally
     * @param name The readable name of the query
     * @param description The longer description of the query
     * @param sort The sort order for this query
     * @param view The view described by this query
     * @param viewtimeText Picture change time in seconds
     */
    public PicApportQuery(String id, String name, String description, String sort, String view, String viewtimeText) {

        if (id == null) {
            throw new NullPointerException("id");
        }

        if (name == null) {
            throw new NullPointerException("name");
        }

        if (description == null) {
            throw new NullPointerException("description");
        }

        if (view == null) {
            throw new NullPointerException("view");
        }

        // Only sort has a default. A null id, name, description or view throws instead.
        if (sort == null) {
            sort = "datetimeascending";
        }

        if (view == null) {
            sort = "slideshow";
        }

        // viewtimeText must not be null. Any parsed value below 1 falls back to 7 seconds, so "0"
        // or "-3" both give 7.
        int viewTime = StringUtil.string2int(viewtimeText.trim());
        if (viewTime < 1) {
            viewTime = 7;
        }

        // There is no setter for id, so after construction it changes only through copyFrom.
        this.id = id.trim();

        this.setName(name);
        this.setDescription(description);
        this.setQuery("");
        this.setSort(sort);
        this.setView(view);
        this.setViewtime(viewTime);
    }

    /**
     * Constructor called when reading an existing query from file
     * @param file The file to read
     */
    public PicApportQuery(final File file) throws SecurityException, NoSuchMethodException, SAXException, java.io.IOException {
        // Only the first object parsed from the file is used. Parse and I/O errors propagate to
        // the caller.
        PicApportQuery tmp = (PicApportQuery) getGenSaxObjectFactory().parse(file).get(0);
        copyFrom(tmp);
    }

    /**
     * Assigns the fields directly, so values read from file skip the setters' null checks and
     * trimming.
     */
    private void copyFrom(PicApportQuery source) {
        id = source.id;
        name = source.name;
        description = source.description;
        query = source.query;
        sort = source.sort;
        view = source.view;
        viewtime = source.viewtime;
    }

    /**
     * PicApportQueryManager.reloadMap reads only files ending in ".xml", and removeQuery deletes
     * by this name. Changing the pattern breaks both.
     */
    public String getDefaultFileName() {
        return getId() + ".xml";
    }

    public void writeToFile()
            throws UnsupportedEncodingException, IllegalArgumentException, FileNotFoundException, SecurityException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {

        // Writes the XML before the icon. The icon is created only when it does not exist yet.
        writeToFile(PicApportQueryManager.getInstance().getFileInQueryDirectory(this.getDefaultFileName()));
        PicApportQueryManager.getInstance().createQueryIconIfRequired(this);
    }

    public void writeToFile(File xmlFile)
            throws UnsupportedEncodingException, IllegalArgumentException, FileNotFoundException, SecurityException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {

        getGenSaxObjectFactory().toXml(
                xmlFile,
                    null/* no prolog */,
                this,
                    "picapport-query",
                new XMLUtil.Attribut[] { new XMLUtil.Attribut("xmlns:pa", "http://www.picapport.de/2012/Query/V1") },
                true/* autoindent */);
    }

    private GenSaxObjectFactory getGenSaxObjectFactory()
            throws SecurityException, NoSuchMethodException {
        // locked on the class: the factory is shared by all queries
        synchronized (PicApportQuery.class) {
            if (genSaxObjectFactory == null) {
                genSaxObjectFactory = new GenSaxObjectFactory(this);
            }
            return genSaxObjectFactory;
        }
    }

    /*
     * (non-Javadoc)
     * @see net.brarara.util.GenSaxEnabled#getGenSaxDescriptor()
     */
    @Override
    public synchronized GenSaxDescriptor getGenSaxDescriptor() throws SecurityException, NoSuchMethodException {
        // Attribute names pair by position with the getters in the second array, so both arrays
        // must keep the same length and order. viewtime is written as text through
        // getViewtimeString. The query text goes into a child element pa:select and is read back
        // through setQuery.
        return new GenSaxDescriptor(
                "pa:query",
                getClass(),
                new String[]{
                    "id",
                    "name",
                    "description",
                    "sort",
                    "view",
                    "viewtime"
                },
                new String[]{
                    "getId",
                    "getName",
                    "getDescription",
                    "getSort",
                    "getView",
                    "getViewtimeString"
                })
                .addElement("pa:select", "setQuery", "getQuery");
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        if (name == null) {
            throw new NullPointerException("name");
        }
        this.name = name.trim();
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        if (description == null) {
            throw new NullPointerException("description");
        }
        this.description = description.trim();
    }

    public String getQuery() {
        return query;
    }

    /**
     * With query "beach" and sort "datetimeascending" this gives "beach sort:datetimeascending".
     * An empty query gives " sort:datetimeascending".
     */
    public String getQueryWithSort() {
        return query + (sort != null ? " sort:" + sort : "");
    }

    public void setQuery(String query) {
        if (query == null) {
            throw new NullPointerException("query");
        }
        this.query = query.trim();
    }

    public String getSort() {
        return sort;
    }

    public void setSort(String sort) {
        if (sort == null) {
            throw new NullPointerException("sort");
        }
        this.sort = sort.trim();
    }

    public String getView() {
        return view;
    }

    public void setView(String view) {
        if (view == null) {
            throw new NullPointerException("view");
        }
        this.view = view.trim();
    }

    public int getViewtime() {
        return viewtime;
    }

    public String getViewtimeString() {
        return Integer.toString(viewtime);
    }

    public void setViewtime(int viewtime) {
        this.viewtime = viewtime;
    }

    public String getId() {
        return id;
    }

    /**
     * Creates a JSON representation of this query
     * @return JSONObject containing the query data
     */
    public JSONObject toJSON() throws JSONException {
        // viewtime is sent twice, once as a number and once as text.
        return new JSONObject()
                .put("status", "OK")
                .put("id", getId())
                .put("name", getName())
                .put("description", getDescription())
                .put("sort", getSort())
                .put("view", getView())
                .put("viewtime", getViewtime())
                .put("viewtimestring", getViewtimeString())
                .put("query", getQuery());
    }

    /**
     * Orders by name only, using case-sensitive String.compareTo, so "Zoo" sorts before "apple".
     * Equal names compare as 0. A null name throws NullPointerException.
     */
    @Override
    public int compareTo(PicApportQuery o) {
        return getName().compareTo(o.getName());
    }

    private String id;
    private String name;
    private String description;
    private String query;
    private String sort;
    private String view;
    private int viewtime;
}
