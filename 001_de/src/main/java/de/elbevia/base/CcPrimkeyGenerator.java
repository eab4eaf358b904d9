package de.elbevia.base;

/**
 * Unique primary keys: the time in microseconds since 1970, counted on when keys are asked
 * faster than that, so keys stay unique within a run and across restarts.
 */
public final class CcPrimkeyGenerator {

    private static long lastKey = 0;

    private CcPrimkeyGenerator() {
    }

    public static synchronized long generateLongPrimkey() {
        lastKey = Math.max(lastKey + 1, System.currentTimeMillis() * 1000);
        return lastKey;
    }
}
