/*
 * Supplies local memory caches and app caches, rejecting a null key with a KDBizException built
 * from getAPPCACHE_KEY_ISNULL. Both local-cache methods put the current account id in the type
 * name so tenants using the same key get separate caches, and all of them share one region, a
 * random UUID created once when the class loads. Asking again with the same key returns the
 * existing cache through the factory's get-or-create call.
 */
package kd.ai.aicc.core.util;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * 解析引擎Cache工具类
 */
public class EngineCacheUtil {

    /**
     * 解析引擎cache容器
     */
    private static final Map<String, LocalMemoryCache> cacheMap = new ConcurrentHashMap();

    /**
     * 缓存用的region
     */
    private static final String region = UUID.randomUUID().toString();

    /**
     * key最大长度
     */
    private static final int MAX_KEY_LENGTH = 4;


    /**
     * cache key不能为空
     */
    public static final ErrorCode getAPPCACHE_KEY_ISNULL() {
        // A new ErrorCode is built on each call, with its message loaded through ResManager.
        return new ErrorCode("aicc.core.000014",
                ResManager.loadKDString("APP cache 一级缓存key为空", "aicc.core.000014",
                        "ai-aicc-core", new Object[0]));
    }

    /**
     * 获取本地cache
     * @param key 缓存key
     */
    public static LocalMemoryCache getLocalCache(String key) {
        // A null key skips this block and reaches the throw at the end.
        if (Objects.nonNull(key)) {
            // A key longer than four characters is replaced by its MD5 hex digest, so its length
            // stays fixed and keys sharing a prefix, such as "abcd1" and "abcd2", stay apart.
            int length = key.length();

            //防止key太长，改用其摘要
            if (length > MAX_KEY_LENGTH) {
                key = DigestUtils.md5Hex(key);
            }

            // Account id "100" and key "ab" give type "100.ab_localcache_"; a key such as "abcdef"
            // becomes its 32-character digest first.
            CacheConfigInfo cacheConfigInfo = new CacheConfigInfo();
            // 设置本地缓存
            cacheConfigInfo.setMaxItemSize(30000);
            // cache key超期时间
            cacheConfigInfo.setTimeout(500);

            //确保不同租户，不会出现同一个key
            String type = CacheKeyUtil.getAcctId() + '.' + key + "_localcache_";

            // 获取本地缓存
            LocalMemoryCache localMemoryCache = CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(
                    region,
                    type,
                    cacheConfigInfo);
            return localMemoryCache;
        }

        throw new KDBizException(EngineCacheUtil.getAPPCACHE_KEY_ISNULL());
    }


    /**
     * 获取本地cache
     * @param key 缓存key
     * @param timeout cache key超期时间
     */
    public static LocalMemoryCache getLocalCacheByTimeOut(String key,int timeout) {
        // Unlike getLocalCache, the key is used whole without hashing, the item limit is 1000 and
        // the timeout comes from the caller. A key of four or fewer characters therefore yields
        // the same region and type name in both methods.
        if (Objects.isNull(key)) {
            throw new KDBizException(EngineCacheUtil.getAPPCACHE_KEY_ISNULL());
        }

        CacheConfigInfo cacheConfigInfo = new CacheConfigInfo();
        // 设置本地缓存
        cacheConfigInfo.setMaxItemSize(1000);
        // cache key超期时间
        cacheConfigInfo.setTimeout(timeout);
        //确保不同租户，不会出现同一个key
        String type = CacheKeyUtil.getAcctId() + '.' + key + "_localcache_";
        // 获取本地缓存
        LocalMemoryCache localMemoryCache = CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(
                region,
                type,
                cacheConfigInfo);
        return localMemoryCache;
    }


    /**
     * appcache
     */
    public static IAppCache getAppCache(String chatSessionId) {
        if (Objects.isNull(chatSessionId)) {
            throw new KDBizException(EngineCacheUtil.getAPPCACHE_KEY_ISNULL());
        }
        // Session "s1" maps to app cache "gai-s1".
        return AppCache.get("gai-"+chatSessionId);
    }

}
