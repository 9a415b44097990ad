// Stand-in for the host platform's local memory cache: entries expire after the timeout (seconds),
// and the oldest entry goes when the item limit is reached.
package kd.bos.cache;

import java.util.LinkedHashMap;
import java.util.Map;

public class LocalMemoryCache {
    private final int timeoutMillis;
    private final Map<String, Object[]> entries;

    LocalMemoryCache(CacheConfigInfo config) {
        this.timeoutMillis = config.getTimeout() * 1000;
        int maxItems = config.getMaxItemSize();
        this.entries = new LinkedHashMap<String, Object[]>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Object[]> eldest) {
                return size() > maxItems;
            }
        };
    }

    public synchronized void put(String key, Object value) {
        entries.put(key, new Object[] {value, System.currentTimeMillis() + timeoutMillis});
    }

    public synchronized Object get(String key) {
        Object[] entry = entries.get(key);
        if (entry == null) {
            return null;
        }
        if (System.currentTimeMillis() > (long) entry[1]) {
            entries.remove(key);
            return null;
        }
        return entry[0];
    }
}
