/*
 * Counts events per field of a JSON object kept in the shared cache.
 */
package kd.ai.aicc.core;

import com.alibaba.fastjson.JSONObject;

/**
 * Counters kept as fields of a cached JSON object.
 */
public class DistributeCounter {

    private DistributeCounter() {
    }

    /**
     * Adds one to the field, atomically, and returns the count after adding.
     */
    public static synchronized int addOneByJSON(String cacheKey, String field) {
        // A missing object or field counts as zero, so the first call for a field returns 1; the
        // whole read, add and write runs under the class lock.
        JSONObject counters = CacheHelper.getJSONObject(cacheKey);
        if (counters == null) {
            counters = new JSONObject();
        }
        int count = counters.getIntValue(field) + 1;
        counters.put(field, count);
        CacheHelper.putJSONObject(cacheKey, counters);
        return count;
    }
}
