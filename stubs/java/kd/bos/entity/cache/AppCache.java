// Stand-in for the host platform's application caches: one in-process map per name.
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppCache {
    private static final Map<String, IAppCache> CACHES = new ConcurrentHashMap<>();

    private AppCache() {
    }

    public static IAppCache get(String name) {
        return CACHES.computeIfAbsent(name, k -> new IAppCache() {
            private final Map<String, Object> values = new ConcurrentHashMap<>();

            public void put(String key, Object value) {
                values.put(key, value);
            }

            public <T> T get(String key, Class<T> type) {
                return type.cast(values.get(key));
            }

            public void remove(String key) {
                values.remove(key);
            }
        });
    }
}
