/*
 * Turns a query's matches, held as set bits of record positions, into an ordered array of
 * positions in the "photos" cluster and loads photos from it by index. Callers set the bits, sort
 * key and optional limit first. loadPhotos then reads positions in ascending order, sorts them by
 * a document field through a priority queue or shuffles them, and finally truncates to the limit.
 * getPhotoDocument and getPhoto read that array, so they see results only after loadPhotos.
 */
package de.elbevia.picapport.db;

import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;
import com.orientechnologies.orient.core.id.OClusterPositionLong;
import com.orientechnologies.orient.core.id.ORecordId;
import com.orientechnologies.orient.core.record.impl.ODocument;

import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.Random;

/**
 * Manages the result of a DB query.
 */
public class QueryResult {

    private static final Random rnd = new Random();
    private static Comparator<SortRec> SORT_ASCENDING = new Comparator<SortRec>() {
        @Override
        public int compare(SortRec a, SortRec b) {
            return a.sort.compareTo(b.sort);
        }
    };

    private static Comparator<SortRec> SORT_DESCENDING = new Comparator<SortRec>() {
        @Override
        public int compare(SortRec a, SortRec b) {
            return b.sort.compareTo(a.sort);
        }
    };

    /**
     * Pairs a record position with its sort value; the cast to Comparable requires the sort field
     * to hold mutually comparable values such as dates or strings.
     */
    public final class SortRec {

        int recId;
        Comparable sort;

        public SortRec(int recId, Object sort) {
            this.recId = recId;
            this.sort = (Comparable) sort;
        }
    }

    private String sortField = Field.PHOTO_CREATION_DATE.getName();
    private Comparator sortComparator = SORT_ASCENDING;
    private int resultLimit = 0;
    private BitSet bitSet = null;
    private int[] photoList = new int[0];
    private int clusterId;

    public ODocument getPhotoDocument(ODatabaseDocumentTx tx, int index) {
        // index counts into the sorted array, not the cluster: with photoList [9,2,5], index 0
        // loads position 9.
        return (ODocument) tx.load(new ORecordId(clusterId,
                new OClusterPositionLong(photoList[index])));
    }

    public Photo getPhoto(ODatabaseDocumentTx tx, int index) {
        return new Photo(getPhotoDocument(tx, index));
    }

    public BitSet getBits() {
        return bitSet;
    }

    public void setBits(BitSet b) {
        bitSet = b;
    }

    public int getBitSetSize() {
        // BitSet.size() is the allocated bit capacity, not the number of matches, which
        // cardinality gives.
        return (bitSet != null) ? bitSet.size() : 0;
    }

    public int getNumPhotosFound() {
        return photoList.length;
    }

    public boolean isRandomSorted() {
        return (sortComparator == null) || (sortField == null);
    }

    public boolean hasResultLimit() {
        return resultLimit > 0;
    }

    /**
     * Zero or negative values are ignored and keep the previous limit; the initial 0 means
     * unlimited.
     */
    public void setResultLimit(int l) {
        if (l > 0) {
            resultLimit = l;
        }
    }

    public void setSortByString(String sortKey) {
        if ("sort:datetimeascending".equals(sortKey)) {
            sortComparator = SORT_ASCENDING;
            sortField = Field.PHOTO_CREATION_DATE.getName();
        } else if ("sort:datetimedescending".equals(sortKey)) {
            sortComparator = SORT_DESCENDING;
            sortField = Field.PHOTO_CREATION_DATE.getName();
        } else if ("sort:nameascending".equals(sortKey)) {
            sortComparator = SORT_ASCENDING;
            sortField = Field.PHOTO_FILE_NAME.getName();
        } else if ("sort:namedescending".equals(sortKey)) {
            sortComparator = SORT_DESCENDING;
            sortField = Field.PHOTO_FILE_NAME.getName();
        } else if ("sort:random".equals(sortKey)) {
            sortComparator = null;
            sortField = null;
        } else if ("sort:importdatetimeascending".equals(sortKey)) {
            sortComparator = SORT_ASCENDING;
            sortField = Field.PHOTO_IMPORTED_DATE.getName();
        } else if ("sort:importdatetimedescending".equals(sortKey)) {
            sortComparator = SORT_DESCENDING;
            sortField = Field.PHOTO_IMPORTED_DATE.getName();
        } else {
            // Unknown or null keys fall back to creation date ascending, the initial setting.
            sortComparator = SORT_ASCENDING;
            sortField = Field.PHOTO_CREATION_DATE.getName();
        }
    }

    public void loadPhotos(ODatabaseDocumentTx tx) {
        clusterId = tx.getStorage().getClusterIdByName("photos");
        if (bitSet != null) {
            photoList = new int[bitSet.cardinality()];
            PriorityQueue<SortRec> queue = null;
            // A queue is needed only for two or more matches with a field sort; otherwise
            // positions keep ascending bit order.
            if ((photoList.length > 1) && (!isRandomSorted())) {
                queue = new PriorityQueue<SortRec>(photoList.length,
                        sortComparator);
            }
            int i = -1;
            for (int p = 0; p < photoList.length; p++) {
                // Starting from -1, nextSetBit walks set bits upward, and cardinality gives
                // exactly photoList.length hits: bits {2,5,9} yield 2, 5, 9.
                i = bitSet.nextSetBit(i + 1);
                if (queue != null) {
                    ODocument photo = (ODocument) tx.load(new ORecordId(
                            clusterId, new OClusterPositionLong(i)));
                    queue.add(new SortRec(i, photo.field(sortField)));
                } else {
                    photoList[p] = i;
                }
            }

            if (queue != null)
                for (int p = 0; p < photoList.length; p++) {
                    // Draining the queue yields sorted order; descending dates 2020, 2018, 2021 at
                    // positions 2, 5, 9 give [9,2,5]. Ties come out in no fixed order.
                    photoList[p] = queue.remove().recId;
                }

            if (isRandomSorted()) {
                shuffle();
            }

            // The limit applies after sorting or shuffling, so limit 2 on [9,2,5] keeps [9,2], and
            // in random order it keeps a random sample.
            if (hasResultLimit()) {
                limitResult();
            }
        }
    }

    /**
     * Shuffle the elements in the photoList.
     */
    private void shuffle() {
        // Each step swaps slot i-1 with a random slot in [0, i), so every ordering is equally
        // likely.
        for (int i = photoList.length; i > 1; i--) {
            int rp = rnd.nextInt(i);
            int tmp = photoList[i - 1];
            photoList[i - 1] = photoList[rp];
            photoList[rp] = tmp;
        }
    }

    /**
     * Limit the result.
     */
    private void limitResult() {
        if ((resultLimit > 0) && (photoList.length > resultLimit)) {
            photoList = Arrays.copyOf(photoList, resultLimit);
        }
    }

}
