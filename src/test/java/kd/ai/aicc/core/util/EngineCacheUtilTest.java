/*
 * Checks EngineCacheUtil's cache lookups. Local caches are kept apart by the current account in
 * RequestContext and by their full key, and they survive switching accounts away and back. App
 * caches are stored under a "gai-" prefix. A null key throws KDBizException from every getter.
 * account() replaces the thread's request context, so each call decides which account the lookups
 * after it belong to.
 */
package kd.ai.aicc.core.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.entity.cache.AppCache;
import kd.bos.exception.KDBizException;

class EngineCacheUtilTest {

    private static void account(String id) {
        RequestContext ctx = new RequestContext();
        ctx.setAccountId(id);
        RequestContext.copyAndSet(ctx);
    }

    @Test
    void localCachesAreKeptPerAccount() {
        account("100");
        EngineCacheUtil.getLocalCache("chat").put("k", "v");
        account("200");
        // Account 200 gets its own cache under the same name, so account 100's entry is not
        // visible.
        assertNull(EngineCacheUtil.getLocalCache("chat").get("k"));
        assertThrows(KDBizException.class, () -> EngineCacheUtil.getLocalCache(null));
        account("100");
        // Switching back finds the entry again, so the per-account cache outlives the switch.
        assertEquals("v", EngineCacheUtil.getLocalCache("chat").get("k"));
    }

    @Test
    void longLocalCacheKeysSharingAPrefixStayApart() {
        account("100");
        EngineCacheUtil.getLocalCache("abcd1").put("k", "v");
        assertEquals("v", EngineCacheUtil.getLocalCache("abcd1").get("k"));
        // abcd2 and the shorter abcd share a prefix with abcd1, yet each must get a separate
        // cache.
        assertNull(EngineCacheUtil.getLocalCache("abcd2").get("k"));
        assertNull(EngineCacheUtil.getLocalCache("abcd").get("k"));
        // The caches with a timeout are kept apart by their full key in the same way.
        EngineCacheUtil.getLocalCacheByTimeOut("abcd1", 60).put("k", "v");
        assertNull(EngineCacheUtil.getLocalCacheByTimeOut("abcd2", 60).get("k"));
    }

    @Test
    void appCacheIsPrefixedAndNeedsAKey() {
        EngineCacheUtil.getAppCache("s1").put("k", "v");
        // The name "s1" is stored as gai-s1, so AppCache reads it back under the prefixed name.
        assertEquals("v", AppCache.get("gai-s1").get("k", String.class));
        assertThrows(KDBizException.class, () -> EngineCacheUtil.getAppCache(null));
        assertThrows(KDBizException.class, () -> EngineCacheUtil.getLocalCacheByTimeOut(null, 60));
    }
}
