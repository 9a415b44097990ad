/*
 * Wraps the platform's named app cache so all keys of the gateway live in one cache; strings go in
 * as they are and JSON objects as their text.
 */
package kd.ai.aicc.core;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;

/**
 * The gateway's shared cache. JSON objects are kept as their text, so each reader gets its own copy.
 */
public class CacheHelper {
    private static final String CACHE_NAME = "ai-aicc-core";

    private CacheHelper() {
    }

    public static IAppCache getAppCache() {
        return AppCache.get(CACHE_NAME);
    }

    public static String getString(String key) {
        return getAppCache().get(key, String.class);
    }

    public static void putString(String key, String value) {
        getAppCache().put(key, value);
    }

    public static void removeKey(String key) {
        getAppCache().remove(key);
    }

    public static JSONObject getJSONObject(String key) {
        // A missing key yields null text, which fastjson parses to null, so callers can test the
        // result for absence.
        return JSON.parseObject(getString(key));
    }

    public static void putJSONObject(String key, JSONObject value) {
        putString(key, value.toJSONString());
    }
}
