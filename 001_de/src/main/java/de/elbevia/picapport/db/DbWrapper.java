/*
 * Wraps one open OrientDB document database and keeps the Photo and Directory records in step with
 * the file system, answers search queries and runs maintenance passes. Crawler code asks
 * photoMustBeUpdated or directoryMustBeUpdated and then calls updatePhoto or updateDirectory; both
 * look records up by absolute path and either insert or overwrite them. A search string goes
 * through tokenizeQuery, then loadBitSet, which runs one index subquery per term and combines the
 * record positions in a BitSet, then QueryResult.loadPhotos. dbservice deletes directory records,
 * then photo records, whose files are gone, and fills in missing thumbs. The single database field
 * is shared by every method and is unusable after close.
 */
package de.elbevia.picapport.db;

import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;
import com.orientechnologies.orient.core.intent.OIntentMassiveInsert;
import com.orientechnologies.orient.core.metadata.schema.OClass;
import com.orientechnologies.orient.core.metadata.schema.OSchema;
import com.orientechnologies.orient.core.record.ORecordInternal;
import com.orientechnologies.orient.core.record.impl.ODocument;
import com.orientechnologies.orient.core.sql.query.OSQLSynchQuery;

import de.elbevia.imageutils.CcJpegUtils;
import de.elbevia.picapport.PicApportCmdQueue;
import de.elbevia.picapport.PicApportProperties;
import de.elbevia.picapport.PicApportStatus;
import de.elbevia.picapport.PicApportUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Stack;
import java.util.regex.Pattern;

import net.brarara.util.GenLog;
import net.brarara.util.StringUtil;
import net.brarara.util.XMLUtil;

public class DbWrapper implements AutoCloseable
{

  /**
   * Supplies the localized words for the AND, NOT and OR operators and the export status texts.
   */
  private final static transient ResourceBundle res = ResourceBundle
      .getBundle("de.elbevia.picapport.Res");

  /**
   * A year range such as 2010-2012; loadBitSet also requires the token length to be 9.
   */
  private final static Pattern YEAR_FROM_TO = Pattern
      .compile("\\d\\d\\d\\d-\\d\\d\\d\\d");
  /**
   * A comparison with one year, such as >2010 or <=1999, so 5 or 6 characters.
   */
  private final static Pattern YEAR_GREATER_LESS = Pattern.compile("[<>][=]?\\d\\d\\d\\d");
  private final static Pattern YEAR_EQUALS = Pattern.compile("\\d\\d\\d\\d");

  private final static String SELECT_DIRECTORY = "select from Directory"
      + " where directoryName = ? limit 1";
  private final static String SELECT_PHOTO = "select from Photo"
      + " where fileName = ? limit 1";
  private final static String SELECT_PHOTO_BY_FINGERPRINT = "select from Photo"
      + " where fingerprint = ? limit 1";
  private final static String SELECT_PHOTO_NO_THUMB = "select count(*) from Photo"
      + " where thumb is null";
  /**
   * Reads the index definitions stored in cluster 0; dumpStatistic uses the name field of each row
   * to count that index's entries.
   */
  private final static String SELECT_INDEX_META_DATA = "select flatten(indexes) from cluster:0";

  /**
   * The index queries below return index entries rather than photos; getBitSetFulltext and
   * getBitSetDirectory turn each entry's record id into a bit position.
   */
  private final static String SELECT_INDEX_FULL_TEXT = "select from index:idxtextSearch"
      + " where key = ?";
  private final static String SELECT_INDEX_ALL = "select from index:idxfileName";
  private final static String SELECT_INDEX_RATING_GREATER = "select from index:idxrating"
      + " where key >= ?";
  private final static String SELECT_INDEX_RATING_EQUALS = "select from index:idxrating"
      + " where key = ?";

  /**
   * Used with a directory prefix and the same prefix plus "z", so it returns file name keys from
   * the prefix up to that upper bound.
   */
  private final static String SELECT_INDEX_FILE_STARTSWITH = "select from index:idxfileName"
      + " where key BETWEEN ? AND ?";

  private final static String SELECT_INDEX_YEAR_GREATER = "select from index:idxcreationYear"
      + " where key > ?";
  private final static String SELECT_INDEX_YEAR_GREATER_EQUALS = "select from index:idxcreationYear"
      + " where key >= ?";
  private final static String SELECT_INDEX_YEAR_LESS = "select from index:idxcreationYear"
      + " where key < ?";
  private final static String SELECT_INDEX_YEAR_LESS_EQUALS = "select from index:idxcreationYear"
      + " where key <= ?";
  private final static String SELECT_INDEX_YEAR_EQUALS = "select from index:idxcreationYear"
      + " where key = ?";
  private final static String SELECT_INDEX_YEAR_BETWEEN = "select from index:idxcreationYear"
      + " where key BETWEEN ? AND ?";

  /**
   * Query tokens that set result options instead of selecting photos; they are matched on the
   * lowercased token.
   */
  private final static String OPTION_SORT = "sort:";
  private final static String OPTION_LIMIT = "limitresult:";

  /**
   * Remaining update budget: testForReopenAfterUpdate counts it down and forceReopen restores it
   * from the properties.
   */
  private int maxUpdatesBeforeReopen;
  private ODatabaseDocumentTx database;

  /**
   * Takes over an already open database; close later closes it, so the caller should not close it
   * separately.
   */
  protected DbWrapper(ODatabaseDocumentTx database)
  {
    maxUpdatesBeforeReopen = PicApportProperties.getInstance()
        .getMaxUpdatesBeforeReopen();
    this.database = database;
  }

  @Override
  protected void finalize() throws Throwable
  {
    close();
    super.finalize();
  }

  /**
   * The field is set to null before closing, so a second call, for example from finalize after an
   * explicit close, does nothing.
   */
  @Override
  public void close()
  {
    if (database != null)
    {
      if (GenLog.isTracelevel(4))
      {
        GenLog.dumpDebugMessage("DbWrapper.closed");
      }
      ODatabaseDocumentTx tmp = database;
      database = null;
      tmp.close();
    }
  }

  /**
   * The test uses the value before the decrement: with a budget of 3, calls see 3, 2, 1 and 0, so
   * the fourth call restores the budget.
   */
  public void testForReopenAfterUpdate()
  {
    if (maxUpdatesBeforeReopen-- < 1)
    {
      forceReopen();
    }
  }

  /**
   * Restores the update budget from the properties; dbservice calls it between the directory pass
   * and the photo pass.
   */
  public void forceReopen()
  {
    maxUpdatesBeforeReopen = PicApportProperties.getInstance()
        .getMaxUpdatesBeforeReopen();
  }

  public long getPhotoCount()
  {
    // Counts all records of the class named by Photo.CLASSNAME_PHOTO via the schema.
    return database
        .countClass(database.getMetadata().getSchema()
            .getClass(Photo.CLASSNAME_PHOTO).getName());
  }

  public long getDirectoryCount()
  {
    return database.countClass(database.getMetadata().getSchema()
        .getClass(Directory.CLASSNAME_DIRECTORY).getName());
  }

  public long getIndexCount(String pIndexName)
  {
    // The index name is appended to the query text; the single result row carries the entry count
    // under the alias size, read as a Long.
    String _query = "select count(*) as size from index:" + pIndexName;
    OSQLSynchQuery<ODocument> query = new OSQLSynchQuery<ODocument>(_query);
    List<ODocument> result = database.query(query);
    ODocument loaded = result.get(0);
    return ((Long) loaded.field("size")).longValue();

  }

  /**
   * Writes counts, the fields of the picapport dictionary record, the cluster ids and names, the
   * cluster ids of both classes and the size of each index to the log.
   */
  public void dumpStatistic()
  {
    GenLog.dumpFormattedMessage("DB-Info Num-Directorys: " + getDirectoryCount());
    GenLog.dumpFormattedMessage("DB-Info Num-Photos: " + getPhotoCount());
    GenLog.dumpFormattedMessage("DB-Info Num-Indexes: " + database.countClusterElements("index"));
    GenLog.dumpFormattedMessage("DB-Info Num-NoThumbs: " + getNoThumbCount());

    // Both arrays come from the same dictionary record, so the field at position i pairs with the
    // value at position i.
    String fieldNames[] = ((ODocument) ((ORecordInternal<?>) database.getDictionary()
        .get("picapport")).getRecord()).fieldNames();
    Object fieldValues[] = ((ODocument) ((ORecordInternal<?>) database.getDictionary()
        .get("picapport")).getRecord()).fieldValues();

    for (int i = 0; (i < fieldNames.length); i++)
    {
      GenLog.dumpFormattedMessage("DB-Info Meta: " + fieldNames[i] + "=" + fieldValues[i]);
    }

    for (String clusterName : database.getClusterNames())
    {
      GenLog.dumpFormattedMessage("DB-Info Cluster: " + clusterName + " id="
          + database.getClusterIdByName(clusterName) + " pysical="
          + database.getStorage().getPhysicalClusterNameById(
              database.getClusterIdByName(clusterName)));
    }

    OSchema schema = database.getMetadata().getSchema();
    OClass clazz = schema.getClass(Photo.CLASSNAME_PHOTO);
    GenLog.dumpFormattedMessage("DB-Info Class: " + Photo.CLASSNAME_PHOTO + " ids="
        + Arrays.toString(clazz.getClusterIds()));
    clazz = schema.getClass(Directory.CLASSNAME_DIRECTORY);
    GenLog.dumpFormattedMessage("DB-Info Class: " + Directory.CLASSNAME_DIRECTORY + " ids="
        + Arrays.toString(clazz.getClusterIds()));

    OSQLSynchQuery<ODocument> query = new OSQLSynchQuery<ODocument>(SELECT_INDEX_META_DATA);
    List<ODocument> result = database.query(query);
    for (ODocument doc : result)
    {
      GenLog.dumpFormattedMessage("DB-Info Index: " + doc.field("name") + " entrys="
          + getIndexCount(doc.field("name").toString()));
      if (GenLog.isTracelevel(4))
      {
        GenLog.dumpFormattedMessage("         Meta: " + doc.toString());
      }
    }

    GenLog.dumpFormattedMessage("DB-Info OK");
  }

  public void setMassiveInserts()
  {
    // Tells the database that many inserts follow, so it can tune itself for bulk loading.
    database.declareIntent(new OIntentMassiveInsert());
  }

  /**
   * Compares the stored last update time of the photo with the file.
   *
   * @param pFile
   * @return true, if update required
   * @throws Exception
   */
  public boolean photoMustBeUpdated(File pFile) throws Exception
  {
    // Directories are handled by directoryMustBeUpdated; this check keeps the two record kinds
    // apart.
    if (pFile.isDirectory())
    {
      throw new IllegalArgumentException("File must not be a directory");
    }

    OSQLSynchQuery<ODocument> query = new OSQLSynchQuery<ODocument>(SELECT_PHOTO);
    List<ODocument> result = database.command(query).execute(
        PicApportUtil.getAbsolutePath(pFile));

    if (!result.isEmpty())
    {
      // Any difference in the millisecond timestamp counts, whether the file is newer or older
      // than the stored date.
      return ((Date) result.get(0).field(Field.PHOTO_LAST_UPDATE.getName()))
          .getTime() != pFile.lastModified();
    }
    else
    {
      // An unknown photo always needs an update, which makes updatePhoto insert it.
      return true;
    }
  }

  /**
   *
   * @param pFile
   * @throws Exception
   */
  public void updatePhoto(File pFile) throws Exception
  {
    // The absolute path is the lookup key, matching what insertPhoto stores as the file name.
    String key = PicApportUtil.getAbsolutePath(pFile);
    OSQLSynchQuery<ODocument> query = new OSQLSynchQuery<ODocument>(SELECT_PHOTO);

    List<ODocument> result = database.command(query).execute(key);
    if (result.isEmpty())
    {
      insertPhoto(key);
    }
    else
    {
      ODocument loaded = result.get(0);
      // A fresh Photo built from the file is written into the existing document, so the record
      // keeps its identity and index entries are updated in place.
      new Photo(key).saveToDocument(database, loaded);
    }
  }

  /**
   * Insert photo.
   *
   * @param pFileName absolute file name
   * @return new {@link Photo}
   */
  public Photo insertPhoto(String pFileName)
  {
    if (GenLog.isTracelevel(4))
    {
      GenLog.dumpDebugMessage("DbWrapper.insertPhoto: " + pFileName);
    }
    // The Photo constructor builds the record from the file name; save writes it as a new
    // document.
    Photo photo = new Photo(pFileName);
    photo.save(database);
    return photo;
  }

  /**
   * @param pFile
   * @return the photo, or null if it is not in the database and the file does not exist
   * @throws Exception
   */
  public Photo getPhoto(File pFile) throws Exception
  {
    // Looking a photo up has a side effect: a file on disk with no record is inserted on the spot.
    ODocument doc = getPhotoDocument(PicApportUtil.getAbsolutePath(pFile));
    if (doc != null)
    {
      return new Photo(doc);
    }
    else
    {
      if (pFile.exists())
      {
        // no document, do insert
        return insertPhoto(PicApportUtil.getAbsolutePath(pFile));
      }
    }

    return null;
  }

  /**
   * Check, if photo with pFingerprint does exist.
   *
   * @param pFingerprint != null
   * @return
   * @throws Exception pFingerprint is null
   */
  public boolean doesFingerprintExist(String pFingerprint) throws Exception
  {
    // An explicit check, because a null parameter would otherwise reach the SQL query.
    if (pFingerprint == null)
    {
      throw new NullPointerException("fingerprint");
    }

    OSQLSynchQuery<ODocument> query = new OSQLSynchQuery<ODocument>(SELECT_PHOTO_BY_FINGERPRINT);
    List<ODocument> result = database.command(query).execute(pFingerprint);

    // Only existence matters; the query's limit 1 means at most one row comes back.
    return result.size() > 0;
  }

  public Photo getPhoto(ODocument pDocument)
  {
    return new Photo(pDocument);
  }

  /**
   * Returns the first matching document or null; the SELECT_PHOTO query is limited to one row.
   */
  private ODocument getPhotoDocument(String pFileName)
  {
    OSQLSynchQuery<ODocument> query = new OSQLSynchQuery<ODocument>(SELECT_PHOTO);
    List<ODocument> result = database.command(query).execute(pFileName);
    if (result.size() > 0)
    {
      return result.get(0);
    }
    else
    {
      return null;
    }
  }

  public void updateThumb(Photo pPhoto, byte[] pThumb)
  {
    // The photo must already be stored: getPhotoDocument returns null otherwise and the next line
    // throws a NullPointerException.
    ODocument doc = getPhotoDocument(pPhoto.getFilePathName());
    doc.field(Field.PHOTO_THUMB.getName(), pThumb);
    doc.save();
  }

  /**
   * @see #photoMustBeUpdated(File)
   * @param pFile
   * @return true, if update required
   * @throws Exception
   */
  public boolean directoryMustBeUpdated(File pFile) throws Exception
  {
    if (!pFile.isDirectory())
    {
      throw new IllegalArgumentException("File must be a directory");
    }

    OSQLSynchQuery<ODocument> query = new OSQLSynchQuery<ODocument>(SELECT_DIRECTORY);
    List<ODocument> result = database.command(query).execute(
        PicApportUtil.getAbsolutePath(pFile));

    if (!result.isEmpty())
    {
      // Same rule as photoMustBeUpdated: any difference from the stored directory date, or a
      // missing record, means an update.
      return ((Date) result.get(0).field(Field.DIRECTORY_LAST_UPDATE.getName()))
          .getTime() != pFile.lastModified();
    }
    else
    {
      return true;
    }
  }

  /**
   *
   * @param pQuery
   * @return
   */
  public QueryResult executeQuery(final String pQuery)
  {
    // Timing is taken only at trace level 3 or higher, so normal runs skip the clock calls.
    long tt = 0;
    if (GenLog.isTracelevel(3))
    {
      tt = System.currentTimeMillis();
    }
    QueryResult retval = loadBitSet(tokenizeQuery(pQuery));

    if (GenLog.isTracelevel(3))
    {
      GenLog.dumpInfoMessage("DbWrapper.executeQuery.loadBitSet in "
          + (System.currentTimeMillis() - tt) + " millis.");
      tt = System.currentTimeMillis();
    }
    // The BitSet holds only record positions; the photos are loaded from the database here, after
    // sort and limit options have been set.
    retval.loadPhotos(database);
    if (GenLog.isTracelevel(3))
    {
      GenLog.dumpInfoMessage("DbWrapper.executeQuery.loadPhotos [" + pQuery + "] numLoaded:"
          + retval.getNumPhotosFound() + " in " + (System.currentTimeMillis() - tt) + " millis.");
    }

    return retval;
  }

  /**
   * Evaluates the tokens left to right with no operator precedence: each term's BitSet is combined
   * with the running result using the pending operator, which then falls back to AND. For example,
   * sun beach -rain gives (sun AND beach) NOT rain. Brackets save the running result and its
   * pending operator on a stack, so the bracket's contents are evaluated on their own and combined
   * on the closing bracket.
   */
  private QueryResult loadBitSet(String[] pTokens)
  {
    QueryResult retval = new QueryResult();
    Stack<BitSetOperator> bracketStack = new Stack<BitSetOperator>();
    BitSetOperator.Operator nextOperator = BitSetOperator.Operator.AND;

    for (String token : pTokens)
    {
      // The trimmed text keeps its case for directory paths; the lowercased copy is used for all
      // keyword matching.
      String trimmedToken = token.trim();
      if (trimmedToken.length() != 0)
      {
        // NOTE: query may contain english OR/AND/NOT
        // or translated to local language
        String queryToken = trimmedToken.toLowerCase();

        if (queryToken.startsWith(OPTION_SORT))
        {
          retval.setSortByString(queryToken);
        }
        else if (queryToken.startsWith(OPTION_LIMIT) && queryToken.length() > OPTION_LIMIT.length())
        {
          retval.setResultLimit(StringUtil.string2int(queryToken.substring(OPTION_LIMIT.length())));
        }
        else if ("(".equals(queryToken))
        {
          if (GenLog.isTracelevel(4))
          {
            BitSetOperator.log(nextOperator, "push ");
          }
          bracketStack.push(new BitSetOperator(retval.getBits(), nextOperator));
          // set to null,
          // so next subquery does not combine with first opperator
          retval.setBits(null);
          nextOperator = BitSetOperator.Operator.AND;
        }
        else if (")".equals(queryToken))
        {
          // A closing bracket without a matching opening one only resets the operator.
          if (!bracketStack.isEmpty())
          {
            if (GenLog.isTracelevel(4))
            {
              GenLog.dumpMessage("pop ");
            }
            BitSetOperator oPush = bracketStack.pop();
            // The saved BitSetOperator combines the bits from before the bracket with the
            // bracket's result using the operator that preceded the bracket.
            retval.setBits(oPush.operateOn(retval.getBits()));
          }
          // set to default
          nextOperator = BitSetOperator.Operator.AND;
        }
        else if ("and".equals(queryToken) || "+".equals(queryToken)
            || res.getString("OpAnd").equals(queryToken))
        {
          nextOperator = BitSetOperator.Operator.AND;
        }
        else if ("not".equals(queryToken) || "-".equals(queryToken)
            || res.getString("OpNot").equals(queryToken))
        {
          nextOperator = BitSetOperator.Operator.NOT;
        }
        else if ("or".equals(queryToken) || res.getString("OpOr").equals(queryToken))
        {
          nextOperator = BitSetOperator.Operator.OR;
        }
        else if ((queryToken.startsWith("dir:") && queryToken.length() >= 6)
            || (queryToken.startsWith("dirall:") && queryToken.length() >= 9))
        {
          // ppp is the position after the colon, 4 for dir: and 7 for dirall:, so a value above 4
          // means sub-directories are included.
          int ppp = trimmedToken.indexOf(":") + 1;
          boolean subDirs = (ppp > 4);

          // construct 2 keys for a BETWEEN search on the file name index
          String param = PicApportUtil.pathToQuery(trimmedToken.substring(ppp));

          BitSet subPath = getBitSetDirectory(SELECT_INDEX_FILE_STARTSWITH,
              retval.getBitSetSize(),
              subDirs,
              param,
              param + "z");

          if (GenLog.isTracelevel(4))
          {
            BitSetOperator.log(nextOperator, trimmedToken);
          }
          retval.setBits(BitSetOperator.operateOn(retval.getBits(), subPath, nextOperator));
          nextOperator = BitSetOperator.Operator.AND;
        }
        else
        {
          // Rating tokens come first, so .3 or *** is never taken as a full text term.
          int iRating = getRating(queryToken);
          if (iRating >= 0)
          {
            // A rating above 0 selects that rating or higher; a rating of 0 selects exactly 0. For
            // example, ** finds ratings 2 to 5, and *0 finds only 0.
            executeSubquery(
                iRating > 0 ? SELECT_INDEX_RATING_GREATER : SELECT_INDEX_RATING_EQUALS,
                retval, nextOperator, Integer.valueOf(iRating));
            nextOperator = BitSetOperator.Operator.AND;
          }
          else if ("@ll".equals(queryToken))
          {
            // show all ==> empty string lowest key
            executeSubquery(SELECT_INDEX_ALL, retval, nextOperator, "");
            nextOperator = BitSetOperator.Operator.AND;
          }

          else if (!(queryToken.length() < 4 || queryToken.length() > 6)
              && ((queryToken.length() == 4 && YEAR_EQUALS.matcher(queryToken).matches())
                  || (queryToken.length() >= 5 && queryToken.length() <= 6
                      && YEAR_GREATER_LESS.matcher(queryToken).matches())))
          {
            String sSubQuery = null;
            int iYear = 0;
            // For >=2010 the operator is two characters, so the year starts at index 2; for >2010
            // it starts at index 1.
            if (queryToken.length() == 4)
            {
              sSubQuery = SELECT_INDEX_YEAR_EQUALS;
              iYear = Integer.valueOf(queryToken);
            }
            else if (queryToken.charAt(0) == '>')
            {
              sSubQuery = queryToken.charAt(1) == '=' ? SELECT_INDEX_YEAR_GREATER_EQUALS
                  : SELECT_INDEX_YEAR_GREATER;
              iYear = Integer.valueOf(
                  queryToken.charAt(1) == '=' ? queryToken.substring(2) : queryToken.substring(1));
            }
            else if (queryToken.charAt(0) == '<')
            {
              sSubQuery = queryToken.charAt(1) == '=' ? SELECT_INDEX_YEAR_LESS_EQUALS
                  : SELECT_INDEX_YEAR_LESS;
              iYear = Integer.valueOf(
                  queryToken.charAt(1) == '=' ? queryToken.substring(2) : queryToken.substring(1));
            }
            executeSubquery(sSubQuery, retval, nextOperator, Integer.valueOf(iYear));
            nextOperator = BitSetOperator.Operator.AND;
          }
          else if (queryToken.length() == 9 && YEAR_FROM_TO.matcher(queryToken).matches())
          {
            // For 2010-2012, characters 0 to 3 give the lower year and the text after the minus at
            // index 4 gives the upper year.
            executeSubquery(SELECT_INDEX_YEAR_BETWEEN, retval, nextOperator,
                Integer.valueOf(queryToken.substring(0, 4)),
                Integer.valueOf(queryToken.substring(5)));
            nextOperator = BitSetOperator.Operator.AND;
          }
          else
          {
            // Terms of one or two characters that matched nothing above are dropped, but the
            // operator is still reset to AND.
            if (queryToken.length() > 2)
            {
              // full text search, an optional "key:" prefix is removed
              String sQueryTerm =
                  (queryToken.startsWith("key:") ? queryToken.substring("key:".length())
                      : queryToken);

              executeSubquery(SELECT_INDEX_FULL_TEXT, retval, nextOperator,
                  PicApportUtil.translateKeyForNls(sQueryTerm, false));
            }
            else
            {
              if (GenLog.isTracelevel(4))
              {
                GenLog.dumpMessage(" ignored:<" + queryToken + ">");
              }
            }
            nextOperator = BitSetOperator.Operator.AND;
          }

        }
      }
    }

    // close all brackets that were not explicitly closed
    while (!bracketStack.isEmpty())
    {
      BitSetOperator oPush = bracketStack.pop();
      retval.setBits(oPush.operateOn(retval.getBits()));
    }

    return retval;
  }

  /**
   * Runs one index query and folds its positions into the running result with the pending
   * operator; the caller resets the operator afterwards.
   */
  private void executeSubquery(String pSubQuery, QueryResult pResult,
      BitSetOperator.Operator pNextOperator, Object... pParams)
  {
    BitSet subSet = getBitSetFulltext(pSubQuery, pResult.getBitSetSize(), pParams);
    if (GenLog.isTracelevel(4))
    {
      BitSetOperator.log(pNextOperator, pSubQuery, pParams);
    }
    pResult.setBits(BitSetOperator.operateOn(pResult.getBits(), subSet, pNextOperator));
  }

  /**
   * Returns 0 to 5 for a rating token, or -1 when the token is not one. A leading dot or star
   * followed by a digit 0 to 5 gives that digit, so .4 gives 4. Otherwise the number of repeated
   * dots or stars gives the rating, so *** gives 3. A token such as *7 gives -1.
   */
  private int getRating(String pQueryToken)
  {
    if (pQueryToken.startsWith(".") || pQueryToken.startsWith("*"))
    {
      if (pQueryToken.length() >= 2)
      {
        final char ch = pQueryToken.charAt(1);
        // Only the second character is checked, so a token such as .5x also gives 5.
        if (ch >= '0' && ch <= '5')
        {
          return (ch - '0');
        }
      }
      if (".0".equals(pQueryToken) || "*0".equals(pQueryToken))
      {
        return 0;
      }
      if (".".equals(pQueryToken) || "*".equals(pQueryToken))
      {
        return 1;
      }
      if ("..".equals(pQueryToken) || "**".equals(pQueryToken))
      {
        return 2;
      }
      if ("...".equals(pQueryToken) || "***".equals(pQueryToken))
      {
        return 3;
      }
      if ("....".equals(pQueryToken) || "****".equals(pQueryToken))
      {
        return 4;
      }
      if (".....".equals(pQueryToken) || "*****".equals(pQueryToken))
      {
        return 5;
      }
    }
    return -1;
  }

  /**
   *
   * @param pFile
   * @throws Exception
   */
  public void updateDirectory(File pFile) throws Exception
  {
    // Passing null keeps the stored photo count of an existing record.
    updateDirectory(pFile, null);
  }

  /**
   *
   * @param pFile
   * @param pNumFiles
   * @throws Exception
   */
  public void updateDirectory(File pFile, Integer pNumFiles)
      throws Exception
  {
    if (!pFile.isDirectory())
    {
      throw new IllegalArgumentException("File must be a directory");
    }
    if (GenLog.isTracelevel(4))
    {
      GenLog.dumpDebugMessage("DbWrapper.updateDirectory: " + pFile + ", " + pNumFiles);
    }

    OSQLSynchQuery<ODocument> query = new OSQLSynchQuery<ODocument>(SELECT_DIRECTORY);
    List<ODocument> result = database.command(query).execute(
        PicApportUtil.getAbsolutePath(pFile));
    if (result.isEmpty())
    {
      insertDirectory(pFile, pNumFiles);
    }
    else
    {
      ODocument loadedDir = result.get(0);
      // The stored date is set to the directory's modification time, so directoryMustBeUpdated
      // returns false until the directory changes again.
      loadedDir.field(Field.DIRECTORY_LAST_UPDATE.getName(), new Date(pFile.lastModified()));

      if (pNumFiles != null)
      {
        loadedDir.field(Field.DIRECTORY_NUM_PHOTOS.getName(), pNumFiles);
      }
      loadedDir.save();
    }

  }

  /**
   * Make a new {@link Directory} and save it to the database.
   *
   * @param pFile must be  a directory!!!
   * @param pNumFiles
   * @return the new {@link Directory}
   */
  private Directory insertDirectory(File pFile, Integer pNumFiles)
  {
    // Checked again because the method builds a Directory straight from the File.
    if (!pFile.isDirectory())
    {
      throw new IllegalArgumentException("File must be a directory");
    }
    if (GenLog.isTracelevel(4))
    {
      GenLog.dumpDebugMessage("DbWrapper.insertDirectory: " + pFile + ", " + pNumFiles);
    }

    Directory dir = new Directory(pFile, pNumFiles);
    dir.save(database);
    return dir;
  }

  public long getNoThumbCount()
  {
    OSQLSynchQuery<ODocument> query = new OSQLSynchQuery<ODocument>(SELECT_PHOTO_NO_THUMB);
    List<ODocument> result = database.query(query);
    ODocument doc = result.get(0);
    // The count is read through toString and parsed, which works whatever numeric type the field
    // holds.
    return Long.parseLong(doc.field("count").toString());
  }

  /**
   * DB service: Check for removed files and load missing thumbs.
   */
  public void dbservice(DbWorker pWorker)
  {
    // Any exception in the passes ends the service, is logged and queues the dbinit command;
    // stopDbService is then not called.
    try
    {
      PicApportStatus.getInstance().startDbService();

      // Directories are checked first, then the update budget is restored before the longer photo
      // pass.
      reorgDirectorys(pWorker);
      forceReopen();
      reorgPhotos(pWorker);
      FingerprintManager.getInstance().incrementCrawlerCount();
      PicApportStatus.getInstance().stopDbService();
    }
    catch (Exception ex)
    {
      GenLog.dumpException(ex);
      PicApportCmdQueue.executeCommand("dbinit");
    }

  }

  /**
   * Exports the Photo table.
   */
  public void exportmetadata(DbWorker pWorker)
  {
    PrintWriter pw = null;
    try
    {
      File file = PicApportProperties.getInstance().getFileInPicApportHome("PicApportMeta.xml");
      PicApportCmdQueue.statusMessage(
          StringUtil.getFormattedString(res, "Status.Exporting",
              PicApportUtil.getAbsolutePath(file)));

      // The file is written as UTF-8 to match the XML declaration on the next line.
      pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
      pw.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
      XMLUtil.generateXMLTag(pw, "PicApportPhotos", true);
      pw.println();
      for (ODocument doc : database.browseClass("Photo"))
      {
        // A stop request ends the loop early, but the closing root tag is still written, so the
        // output stays well formed XML.
        if (pWorker.dbFunctionShouldStop())
        {
          break;
        }
        new Photo(doc).toXml(pw);
      }
      XMLUtil.generateXMLTag(pw, "PicApportPhotos", false);
      pw.println();

    }
    catch (Exception ex)
    {
      if (GenLog.isTracelevel(4))
      {
        GenLog.dumpException(ex);
      }
      else
      {
        GenLog.dumpExceptionError("DbWrapper.exportmetadata", ex);
      }
    }
    finally
    {
      try
      {
        // The stopped status is reported and the writer closed whether the export finished,
        // stopped early or failed.
        PicApportCmdQueue.statusMessage(res.getString("Status.ExportingStopped"));
        if (pw != null)
        {
          pw.close();
        }
      }
      catch (Exception e)
      {
        GenLog.dumpException(e);
      }
    }
  }

  /**
   * Run over all photos and check, if original file has been removed,
   * and load missing thumbs.
   * Photo is deleted in DB, not on disk.
   * @param pWorker
   */
  private void reorgPhotos(DbWorker pWorker)
  {
    // Counts only the thumbs written in this pass, for the closing log line.
    int loaded = 0;
    String[] rootDirs = PicApportProperties.getInstance().getRootFileNames();

    for (ODocument doc : database.browseClass("Photo"))
    {
      if (pWorker.dbFunctionShouldStop())
      {
        break;
      }
      // A removed photo counts as removed and skips the thumb check, since its document has been
      // deleted.
      if (checkPhotoForRemoval(doc, rootDirs))
      {
        // removed
        PicApportStatus.getInstance().addPhotosRemoved(1);
        continue;
      }
      else
      {
        PicApportStatus.getInstance().addPhotosChecked(1);
        // During the first database build each checked photo also sends a progress message to the
        // crawler.
        if (PicApportStatus.getInstance().isInInitialDbBuild())
        {
          // status on db-init
          PicApportCmdQueue.crawlerMessage(PicApportStatus.getInstance().getInitialBuildMessage());
        }
        Object thumb = doc.field(Field.PHOTO_THUMB.getName());
        if (thumb == null)
        {
          try
          {
            GenLog.dumpInfoMessage("Loading thumb for "
                + doc.field(Field.PHOTO_FILE_NAME.getName()).toString());
            Photo photo = new Photo(doc);
            byte[] newThumb = CcJpegUtils.getInstance().createThumbImage(
                new File(photo.getFilePathName()),
                PicApportProperties.getInstance().getThumbHeight());

            // A photo whose thumb cannot be created gets the dummy thumb.
            if (newThumb == null)
            {
              if (GenLog.isTracelevel(3))
                GenLog.dumpInfoMessage("DbWrapper.reorgPhotos: Default thumb created for: "
                    + new File(photo.getFilePathName()).getAbsolutePath());
              // The dummy thumb is stored, so the photo no longer counts as missing a thumb and is
              // not retried on the next pass.
              newThumb = PicApportUtil.getDummyThumb();
            }
            if (newThumb != null)
            {
              doc.field(Field.PHOTO_THUMB.getName(), newThumb);
              doc.save();
              loaded++;
            }
          }
          catch (Exception dbs)
          {
            if (GenLog.isTracelevel(4))
            {
              GenLog.dumpException(dbs);
            }
            else
            {
              // A failure on one photo is logged and the pass moves on to the next photo.
              GenLog.dumpExceptionError("DbWrapper.dbservice", dbs);
            }
          }
        }
      }

      try
      {
        // Sleeping for zero milliseconds still throws when the thread has been interrupted, which
        // ends the pass.
        Thread.sleep(0);
      }
      catch (InterruptedException ie)
      {
        break;
      }
    }
    String msg = "" + loaded + " thumbs loaded.";
    if (loaded > 0)
    {
      GenLog.dumpFormattedMessage(msg);
    }
    else
    {
      GenLog.dumpDebugMessage(msg);
    }
  }

  /**
   * Run over all {@link Directory} table entries
   * and check, if physical Directory has been removed.
   * Database entry is deleted.
   *
   * @param pWorker
   */
  private void reorgDirectorys(DbWorker pWorker)
  {
    String[] rootDirs = PicApportProperties.getInstance().getRootFileNames();

    // Same stop and interrupt handling as reorgPhotos, but without thumb work or status counters.
    for (ODocument doc : database.browseClass("Directory"))
    {
      if (pWorker.dbFunctionShouldStop())
      {
        break;
      }
      checkDirectoryForRemoval(doc, rootDirs);
      try
      {
        Thread.sleep(0);
      }
      catch (InterruptedException ie)
      {
        break;
      }
    }
  }

  /**
   * Check, if original file has been removed.
   * Photo is deleted in DB, not on disk.
   * @param pDoc
   * @return true, if removed
   */
  private boolean checkPhotoForRemoval(ODocument pDoc, String[] pRootFileNames)
  {
    try
    {
      // A photo is kept only if its file exists, PicApportUtil does not flag it for removal and
      // its path starts with one of the root directory names; any other case falls through to the
      // delete.
      String sFileName = pDoc.field(Field.PHOTO_FILE_NAME.getName()).toString();
      File file = new File(sFileName);
      if (file.exists() && !PicApportUtil.shouldFotoFileRemoved(file))
      {
        // keep only files below one of the root directories
        for (String prefix : pRootFileNames)
        {
          if (sFileName.startsWith(prefix))
          {
            // no removal necessary
            return false;
          }
        }
      }

      if (GenLog.isTracelevel(3))
      {
        GenLog.dumpInfoMessage("DbWrapper.checkPhotoForRemoval.remove: " + sFileName);
      }

      // Only the database record is deleted; the file itself is never touched.
      pDoc.delete();
    }
    catch (Exception ex)
    {
      if (GenLog.isTracelevel(4))
      {
        GenLog.dumpException(ex);
      }
      else
      {
        GenLog.dumpExceptionError("DbWrapper.checkPhotoForRemoval", ex);
      }
    }
    // Also returned when reading or deleting failed, because the catch block falls through to this
    // line.
    return true;
  }

  /**
   *
   * @see #checkPhotoForRemoval(ODocument, String[])
   * @param pDoc
   * @param pRootDirs
   * @return true, if removed
   */
  private boolean checkDirectoryForRemoval(ODocument pDoc, String[] pRootDirs)
  {
    try
    {
      // Applies the same keep rule as checkPhotoForRemoval to the directory name field.
      String sFileName = pDoc.field(Field.DIRECTORY_NAME.getName()).toString();
      File file = new File(sFileName);
      if (file.exists() && !PicApportUtil.shouldFotoFileRemoved(file))
      {
        // keep only directories below one of the root directories
        for (String prefix : pRootDirs)
        {
          if (sFileName.startsWith(prefix))
          {
            // no removal necessary
            return false;
          }
        }
      }

      if (GenLog.isTracelevel(3))
      {
        GenLog.dumpInfoMessage("DbWrapper.checkDirctoryForRemoval.remove: " + sFileName);
      }
      pDoc.delete();
    }
    catch (Exception ex)
    {
      if (GenLog.isTracelevel(4))
      {
        GenLog.dumpException(ex);
      }
      else
      {
        GenLog.dumpExceptionError("DbWrapper.checkDirctoryForRemoval", ex);
      }
    }
    return true;
  }

  /**
   * Store the db version in the meta-data record.
   */
  public void initDB()
  {
    // The dictionary entry picapport holds the meta record whose fields dumpStatistic logs.
    ODocument doc = ((ODocument) ((ORecordInternal<?>) database.getDictionary().get(
        "picapport")).getRecord());
    doc.field("picapport-db-version", "0.0");
    doc.save();
  }

  /**
   * Query an index and collect the record positions.
   *
   * @param pSubQuery
   * @param pAtLastSize
   * @param pParams
   * @return
   */
  private BitSet getBitSetFulltext(String pSubQuery, int pAtLastSize, Object... pParams)
  {
    // Math.max sets the initial capacity to at least 1000 bits or the size the result already has;
    // the BitSet still grows when needed.
    BitSet retval = new BitSet(Math.max(1000, pAtLastSize));
    OSQLSynchQuery<ODocument> query = new OSQLSynchQuery<ODocument>(pSubQuery);
    for (ODocument rec : database.command(query).<List<ODocument>> execute(pParams))
    {
      // The record id text is cut after its last colon, dropping the final character, and the
      // number left is used as the bit position, so all sets refer to the same positions.
      String sRec = rec.getRecord().toString();
      retval.set(StringUtil.string2int(sRec.substring(sRec.lastIndexOf(':') + 1, sRec.length() - 1)));
    }
    return retval;
  }

  /**
   * Query the file name index for all entries below a directory.
   *
   * @param pSubQuery
   * @param pAtLastSize
   * @param pSubDirs include entries of sub-directories
   * @param pParams
   * @return
   */
  private BitSet getBitSetDirectory(String pSubQuery, int pAtLastSize, boolean pSubDirs, Object... pParams)
  {
    // Same position extraction as getBitSetFulltext; without sub-directories each entry is also
    // filtered by its key.
    BitSet retval = new BitSet(Math.max(1000, pAtLastSize));
    OSQLSynchQuery<ODocument> query = new OSQLSynchQuery<ODocument>(pSubQuery);
    int iPosOfSpr;
    String path;
    for (ODocument rec : database.command(query).<List<ODocument>> execute(pParams))
    {
      String sRec = rec.getRecord().toString();
      int id = StringUtil.string2int(sRec.substring(sRec.lastIndexOf(':') + 1, sRec.length() - 1));

      if (pSubDirs)
      {
        retval.set(id);
      }
      else
      {
        // skip entries located in deeper sub-directories
        path = rec.field("key").toString();
        // The character just past the queried prefix is taken as the path separator; if it occurs
        // again later in the key, the file lies in a deeper directory. With prefix /pics,
        // /pics/a.jpg is kept and /pics/sub/b.jpg is skipped, since a second slash is found at
        // index 9.
        iPosOfSpr = path.indexOf(path.charAt(pParams[0].toString().length()),
            pParams[0].toString().length() + 1);
        if (iPosOfSpr < 0)
        {
          retval.set(id);
        }
      }
    }
    return retval;
  }

  /**
   * Splits the query into tokens. Brackets, '+' and '-' become tokens of their own,
   * except inside a year range like 2010-2012 or after a key with ':'.
   * Quoted values after a key are kept together.
   *
   * @param pQuery
   * @return tokenized query
   */
  public String[] tokenizeQuery(final String pQuery)
  {
    // Splits the query into tokens that loadBitSet reads in order.
    if (pQuery == null)
    {
      throw new NullPointerException("query");
    }

    ArrayList<String> retval = new ArrayList<String>();
    char[] query = pQuery.toCharArray();

    int start = 0;
    int digitCount = 0;
    boolean inKey = false;
    boolean inQuote = false;
    for (int pos = 0; pos < query.length; pos++)
    {
      // Both flags start false for every token, so a quote or colon in one token never carries
      // over to the next.
      inKey = false;
      inQuote = false;
      if (Character.isWhitespace(query[pos]))
      {
        // just skip
      }
      else if (query[pos] == '(' || query[pos] == ')' || query[pos] == '+' || query[pos] == '-')
      {
        // A bracket, plus or minus outside a word is a token of its own, so a-b becomes a, -, b,
        // which loadBitSet reads as a NOT b.
        retval.add(new String(new char[]
          {
            query[pos]
          }));
      }
      else
      {
        // count digits, a minus after 4 digits may be a year range
        digitCount = Character.isDigit(query[pos]) ? 1 : 0;
        // The first character of a word is taken as is; the checks below only look at the
        // characters that follow it.
        start = pos;
        pos++;
        // Inside quotes whitespace does not end the token, so key:"two words" stays one token,
        // quotes included.
        while (pos < query.length
            && (!Character.isWhitespace(query[pos]) || inQuote))
        {
          if (Character.isDigit(query[pos]))
          {
            digitCount++;
          }
          // A minus stays inside the token when exactly four digits come before it, four digits
          // follow and then comes the end, a bracket, plus, minus or whitespace. For example,
          // 2010-2012 stays one token, but 2010-20125 is split at the minus.
          if (query[pos] == '-'
              && digitCount == 4
              && pos + 4 < query.length
              && Character.isDigit(query[pos + 1])
              && Character.isDigit(query[pos + 2])
              && Character.isDigit(query[pos + 3])
              && Character.isDigit(query[pos + 4])
              && ((pos + 4 == query.length - 1)
                  || (query[pos + 5] == '(')
                  || (query[pos + 5] == ')')
                  || (query[pos + 5] == '+')
                  || (query[pos + 5] == '-')
                  || (Character.isWhitespace(query[pos + 5]))))
          {
            // year range: the minus stays inside the token
          }
          else if (!inQuote && inKey && query[pos] == '\"')
          {
            inQuote = true;
          }
          else if (query[pos] == ':')
          {
            inKey = true;
          }
          else if (inQuote && query[pos] == '\"')
          {
            inKey = false;
            inQuote = false;
          }
          else if (!inKey && (query[pos] == '(' || query[pos] == ')' || query[pos] == '+'
              || query[pos] == '-'))
          {
            break;
          }
          pos++;
        }

        String tmp = new String(query, start, pos - start);
        retval.add(tmp);
        // Steps back one position because the for loop increments pos, so the character that ended
        // the word is read again as the start of the next token or as whitespace.
        pos--;
      }
    }
    return retval.toArray(new String[retval.size()]);
  }

}
