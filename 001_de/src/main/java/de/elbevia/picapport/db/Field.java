/*
 * Describes database properties, each as a stored name, storage type, mandatory flag and optional
 * index type. It groups them into photo and directory lists that DbSchema walks to create each
 * class's properties and indexes. The name is used both as the property name and, with an "idx"
 * prefix, as the index name, so it must be unique within its class.
 */
package de.elbevia.picapport.db;

import com.orientechnologies.orient.core.metadata.schema.OClass;
import com.orientechnologies.orient.core.metadata.schema.OType;

public enum Field {

    /**
     * A UNIQUE index on fileName means two photo records cannot share a file name.
     */
    PHOTO_FILE_NAME("fileName", OType.STRING, true, OClass.INDEX_TYPE.UNIQUE),
    PHOTO_LAST_UPDATE("lastUpdate", OType.DATETIME, true),
    PHOTO_THUMB("thumb", OType.BINARY, false),
    PHOTO_CREATION_DATE("creationDate", OType.DATETIME, false),
    /**
     * NOTUNIQUE indexes allow repeated values, e.g. many photos from one year, while FULLTEXT
     * indexes cover the searchable text fields.
     */
    PHOTO_CREATION_YEAR("creationYear", OType.INTEGER, true, OClass.INDEX_TYPE.NOTUNIQUE),
    PHOTO_TITLE("title", OType.STRING, false, OClass.INDEX_TYPE.FULLTEXT),
    PHOTO_RATING("rating", OType.INTEGER, true, OClass.INDEX_TYPE.NOTUNIQUE),
    PHOTO_KEYWORDS("keywords", OType.STRING, false, OClass.INDEX_TYPE.FULLTEXT),
    PHOTO_PERSONS("persons", OType.STRING, false, OClass.INDEX_TYPE.FULLTEXT),
    PHOTO_SOFTWARE("software", OType.STRING, false),
    PHOTO_MAKE("make", OType.STRING, false),
    PHOTO_MODEL("model", OType.STRING, false),
    PHOTO_EXPOSURE_TIME("exposureTime", OType.STRING, false),
    PHOTO_ISO_SPEED("isoSpeed", OType.STRING, false),
    PHOTO_FOCAL_LENGTH("focalLength", OType.STRING, false),
    PHOTO_APERTURE_VALUE("apertureValue", OType.STRING, false),
    PHOTO_TEXT_SEARCH("textSearch", OType.STRING, false, OClass.INDEX_TYPE.FULLTEXT),
    PHOTO_WIDTH("width", OType.INTEGER, false),
    PHOTO_HEIGHT("height", OType.INTEGER, false),
    DIRECTORY_NAME("directoryName", OType.STRING, true, OClass.INDEX_TYPE.UNIQUE),
    /**
     * Same property name as the photo lastUpdate; the two do not clash because properties are
     * created per class.
     */
    DIRECTORY_LAST_UPDATE("lastUpdate", OType.DATETIME, true),
    DIRECTORY_NUM_PHOTOS("numPhotos", OType.INTEGER, true),
    PHOTO_LENS("lens", OType.STRING, false),
    PHOTO_FINGERPRINT("fingerprint", OType.STRING, false, OClass.INDEX_TYPE.NOTUNIQUE),
    PHOTO_DESCRIPTION("description", OType.STRING, false),
    PHOTO_IMPORTED_DATE("importDate", OType.DATETIME, true, OClass.INDEX_TYPE.NOTUNIQUE);

    /**
     * Properties are created in this order, each on the photo class.
     */
    public static final Field[] PHOTO_FIELDS = new Field[]{
        Field.PHOTO_FILE_NAME, Field.PHOTO_LAST_UPDATE,
        Field.PHOTO_THUMB, Field.PHOTO_CREATION_DATE, Field.PHOTO_CREATION_YEAR,
        Field.PHOTO_TITLE, Field.PHOTO_RATING, Field.PHOTO_KEYWORDS,
        Field.PHOTO_PERSONS, Field.PHOTO_SOFTWARE, Field.PHOTO_MAKE, Field.PHOTO_MODEL,
        Field.PHOTO_EXPOSURE_TIME, Field.PHOTO_ISO_SPEED, Field.PHOTO_FOCAL_LENGTH,
        Field.PHOTO_APERTURE_VALUE, Field.PHOTO_WIDTH, Field.PHOTO_HEIGHT, Field.PHOTO_TEXT_SEARCH};

    /**
     * Only these three become properties of the directory class.
     */
    public static final Field[] DIRECTORY_FIELDS = new Field[]{
        Field.DIRECTORY_NAME, Field.DIRECTORY_LAST_UPDATE, Field.DIRECTORY_NUM_PHOTOS
    };

    private String name;
    private OType oType;
    /**
     * Passed to setMandatory when the property is created.
     */
    private boolean mantadory;
    /**
     * Null means no index is built for the property.
     */
    private OClass.INDEX_TYPE indexType;

    /**
     * Form for properties that need no index.
     */
    Field(String s, OType oType, boolean mantadory) {
        this(s, oType, mantadory, null);
    }

    Field(String s, OType oType, boolean mantadory, OClass.INDEX_TYPE indexType) {
        this.name = s;
        this.oType = oType;
        this.mantadory = mantadory;
        this.indexType = indexType;
    }

    public String getName() {
        return name;
    }

    public OType getType() {
        return oType;
    }

    public boolean isMantadory() {
        return mantadory;
    }

    public OClass.INDEX_TYPE getIndexType() {
        return indexType;
    }
}
