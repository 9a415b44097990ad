/*
 * Checks how Instance counts requests per time window and how Service picks an idle instance.
 * Counts live in CacheHelper as a JSONObject under "I_D_K_" plus the id, whose "I_R_LS_" plus the
 * id field holds the window start in ms. requestResource counts a call and returns the new count,
 * taskCount reads the count, and idleCount gives what remains of maxParallel. findIdleInstance
 * takes a slot on an instance with room, or returns null. Nothing here clears the cache, and every
 * test uses its own instance ids.
 */
package kd.ai.aicc.core.domain;

import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;

import kd.ai.aicc.core.CacheHelper;

class InstanceLimitTest {

    private static Instance instance(long id, String type, int max) {
        Instance i = new Instance();
        i.setId(id);
        i.setParallelType(type);
        i.setMaxParallel(max);
        return i;
    }

    private static Service service(Instance... instances) {
        Service s = new Service();
        s.setInstances(new ArrayList<>(Arrays.asList(instances)));
        return s;
    }

    private static Task task(int priority) {
        Task t = new Task();
        t.setPriority(priority);
        return t;
    }

    /**
     * The cap of 50 stops the loop if instances never run out.
     */
    private static int takes(Service s, int priority) {
        int n = 0;
        while (n < 50 && s.findIdleInstance(task(priority)) != null) {
            n++;
        }
        return n;
    }

    /** Moves the start of the instance's current window back by ms. */
    private static void age(Instance i, long ms) {
        // Rewrites the stored window start so it looks ms older, and the next count then sees the
        // window as that old.
        JSONObject o = CacheHelper.getJSONObject("I_D_K_" + i.getId());
        o.put("I_R_LS_" + i.getId(), String.valueOf(System.currentTimeMillis() - ms));
        CacheHelper.putJSONObject("I_D_K_" + i.getId(), o);
    }

    @Test
    void idleInstancesAreHandedOutUntilAllAreBusy() {
        Instance a = instance(1, "RPM", 2);
        Instance b = instance(2, "RPM", 1);
        Service s = service(b, a);
        // b is listed first, but a is returned because it has 2 free slots against b's 1. Then a's
        // last slot and b's single slot give 2 more, leaving counts of 2 and 1.
        assertSame(a, s.findIdleInstance(task(1)));
        assertEquals(2, takes(s, 1));
        assertEquals(2, a.taskCount());
        assertEquals(1, b.taskCount());
        assertNull(service().findIdleInstance(task(1)));
    }

    @Test
    void windowsCountWithinTheirSpanAndResetAfter() {
        Instance qps = instance(3, "QPS", 5);
        Instance rpm = instance(4, "RPM", 5);
        Instance other = instance(5, "X", 5);
        for (Instance i : List.of(qps, rpm, other)) {
            i.requestResource();
            i.requestResource();
        }
        // Two requests against a QPS limit of 5 leave 3 idle.
        assertEquals(3, qps.idleCount());
        // Moving the QPS window 1.1 s back expires it: the count reads 0 and the next request
        // starts a new window at 1. The RPM window still counts 2 at 30 s and resets at 61 s. The
        // unknown type "X" reports 0 even after two requests.
        age(qps, 1100);
        assertEquals(0, qps.taskCount());
        assertEquals(1, qps.requestResource());
        age(rpm, 30000);
        assertEquals(2, rpm.taskCount());
        age(rpm, 61000);
        assertEquals(0, rpm.taskCount());
        assertEquals(0, other.taskCount());
    }

    @Test
    void priorityTenLeavesTwentyPercentReserve() {
        Service ten = service(instance(6, "RPM", 10));
        // Priority 10 stops at 8 of 10 slots, and priority 1 then takes the remaining 2. With max
        // 3 priority 10 gets 2, and with max 1 it still gets the single slot.
        assertEquals(8, takes(ten, 10));
        assertEquals(2, takes(ten, 1));
        assertEquals(2, takes(service(instance(7, "RPM", 3)), 10));
        assertEquals(1, takes(service(instance(8, "RPM", 1)), 10));
    }

    @Test
    void loadBalancePutsMostIdleFirst() {
        Instance oneIdle = instance(9, "RPM", 5);
        Instance threeIdle = instance(10, "RPM", 3);
        Instance twoIdle = instance(11, "RPM", 2);
        for (int n = 0; n < 4; n++) {
            oneIdle.requestResource();
        }
        // loadBalance orders by idle slots, most first: 3, then 2, then 1, whatever the input
        // order.
        assertEquals(List.of(threeIdle, twoIdle, oneIdle), service().loadBalance(List.of(oneIdle, threeIdle, twoIdle)));
    }

    private static <T> List<T> concurrently(int calls, Callable<T> call) throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(8);
        List<T> results = new ArrayList<>();
        for (Future<T> f : pool.invokeAll(Collections.nCopies(calls, call))) {
            results.add(f.get());
        }
        pool.shutdown();
        return results;
    }

    @Test
    void concurrentCallersNeitherLoseCountsNorExceedMaxParallel() throws Exception {
        Instance big = instance(12, "RPM", 1000);
        Instance small = instance(13, "RPM", 5);
        // Both counts are read once before the race starts.
        big.taskCount();
        small.taskCount();
        // 400 distinct return values mean every concurrent call received its own count and none
        // was lost.
        assertEquals(400, new HashSet<>(concurrently(400, big::requestResource)).size());
        assertEquals(400, big.taskCount());
        // Callers racing just after the window expires open the new one once and keep every count.
        for (int round = 0; round < 100; round++) {
            // Each round expires the window first, so 40 racing calls must open the new window
            // together and still return 40 distinct counts.
            age(big, 61000);
            assertEquals(40, new HashSet<>(concurrently(40, big::requestResource)).size());
        }
        Service s = service(small);
        // With max 5, exactly 5 of 40 concurrent finds get the instance; the rest get null.
        assertEquals(5, concurrently(40, () -> s.findIdleInstance(task(1))).stream().filter(Objects::nonNull).count());
    }
}
