package de.elbevia.picapport.db;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Fingerprints of photos that arrived by mail and are saved, but not yet in the database. An entry
 * is removed when its photo is stored, and forgotten after two crawler cycles.
 */
public class FingerprintManager {

    private static final FingerprintManager instance = new FingerprintManager();

    /** Fingerprint to the crawler count at which it was added. */
    private final Map<String, Integer> fingerprints = new HashMap<String, Integer>();

    private int crawlerCount = 0;

    public static FingerprintManager getInstance() {
        return instance;
    }

    public synchronized void addFingerprint(String fingerprint) {
        fingerprints.put(fingerprint, crawlerCount);
    }

    public synchronized boolean containsFingerprint(String fingerprint) {
        return fingerprints.containsKey(fingerprint);
    }

    public synchronized void removeFingerprint(String fingerprint) {
        fingerprints.remove(fingerprint);
    }

    public synchronized void incrementCrawlerCount() {
        crawlerCount++;
        for (Iterator<Integer> it = fingerprints.values().iterator(); it.hasNext();) {
            if (crawlerCount - it.next() > 2) {
                it.remove();
            }
        }
    }
}
