/*
 * Gives try-once locks by writing a key into the shared cache; the two key prefixes keep locks
 * taken by lock and by lockNoCache apart, even for the same key.
 */
package kd.ai.aicc.core;

/**
 * Locks kept in the shared cache. A lock is held until it is released.
 */
public class DistributeLocker {
    private static final String LOCK_PREFIX = "AICC_LOCK_";
    private static final String NO_CACHE_LOCK_PREFIX = "AICC_LOCK_NC_";

    private DistributeLocker() {
    }

    public static boolean lock(String key) {
        return tryLock(LOCK_PREFIX + key);
    }

    public static void releaseLock(String key) {
        CacheHelper.removeKey(LOCK_PREFIX + key);
    }

    public static boolean lockNoCache(String key) {
        return tryLock(NO_CACHE_LOCK_PREFIX + key);
    }

    public static void releaseLockNoCache(String key) {
        CacheHelper.removeKey(NO_CACHE_LOCK_PREFIX + key);
    }

    private static synchronized boolean tryLock(String cacheKey) {
        // Any value at the key means held, so the caller gets false at once instead of waiting.
        if (CacheHelper.getString(cacheKey) != null) {
            return false;
        }
        // The stored value is the time the lock was taken, in milliseconds.
        CacheHelper.putString(cacheKey, String.valueOf(System.currentTimeMillis()));
        return true;
    }
}
