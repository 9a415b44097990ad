/*
 * Exercises Queue, which holds tasks per service and hands them out through next(), using services
 * written straight into the database. Each test seeds t_aicc_service rows, each with one enabled
 * instance entry, and enqueues Task objects whose create time is moved back by an age in
 * milliseconds. It then drains the queue and checks the order, the instance attached, the status
 * TaskDao stores when a service queue is full, and the timeout notices sent to a registered
 * receiver. setUp empties all tables and installs a request context for account "acct", which
 * enqueue passes to the queue.
 */
package kd.ai.aicc.core;

import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.ai.aicc.core.dao.TaskDao;
import kd.ai.aicc.core.domain.Task;
import kd.bos.context.RequestContext;
import kd.bos.servicehelper.DispatchServiceHelper;

class QueueTest {

    /**
     * Collects the TaskResult arrays delivered through DispatchServiceHelper. The timeout test
     * names receive as the METHOD in its msInfo so that the dispatch reaches this object.
     */
    public static class Receiver {
        final List<TaskResult> results = new ArrayList<>();

        public void receive(String json) {
            results.addAll(JSON.parseArray(json, TaskResult.class));
        }
    }

    @BeforeEach
    void setUp() {
        TestData.reset();
        RequestContext ctx = new RequestContext();
        ctx.setAccountId("acct");
        RequestContext.copyAndSet(ctx);
    }

    /**
     * Every service gets exactly one enabled entry whose id is ten times the service id, allowing
     * 100 RPM. For service 1 that entry is 10, which is why next() later reports instance 10.
     */
    private static void service(long id, String type, int queueLength, int waitTime) {
        TestData.sql("insert into t_aicc_service (fid, fnumber, fname, fenable, fmodeltype, fqueuelength, fwaittime)"
                + " values (?,?,?,'1',?,?,?)", id, "S" + id, "S" + id, type, queueLength, waitTime);
        TestData.sql("insert into t_aicc_service_entry (fid, fserviceid, finstanceenable, fmaxparallel, fparalleltype)"
                + " values (?,?,true,100,'RPM')", id * 10, id);
    }

    /**
     * A larger age gives an older createTime. Age drives both the oldest-first tie-break and the
     * waitTime timeout.
     */
    private static void enqueue(Queue q, long id, long serviceId, int priority, long age) {
        Task t = new Task();
        t.setId(id);
        t.setAccountId("acct");
        t.setServiceId(serviceId);
        t.setPriority(priority);
        t.setCreateTime(new Date(System.currentTimeMillis() - age));
        q.enqueue(t, RequestContext.get());
    }

    private static List<Long> drain(Queue q) {
        List<Long> ids = new ArrayList<>();
        // The first null ends the drain, so a test that expects an early null reads it with a
        // separate next() call before draining.
        for (Task t = q.next(); t != null; t = q.next()) {
            ids.add(t.getId());
        }
        return ids;
    }

    /**
     * Stores a request through TaskDao.saveRequestAsTask against this queue and reads back the
     * status it got: CREATE when accepted, OUTLIMIT when the service queue is already over its
     * length.
     */
    private static TaskStatusEnum save(Queue q, long id, String serviceNumber) {
        RequestParameter p = new RequestParameter();
        p.setServiceNumber(serviceNumber);
        p.setServiceParams("{}");
        TaskDao.saveRequestAsTask(id, p, false, q);
        return TaskDao.queryTaskStatus(id).getStatusEnum();
    }

    @Test
    void nextHandsOutQueuedTasksWithAnInstanceAndDropsDisabledServices() {
        service(1, "LLM", 0, 0);
        service(2, "LLM", 0, 0);
        Queue q = new Queue();
        enqueue(q, 21, 2, 1, 0);
        enqueue(q, 11, 1, 1, 2000);
        enqueue(q, 12, 1, 1, 1000);
        // Service 2 is disabled after its task was queued. The first next() is expected to return
        // null while dropping task 21; later calls serve service 1 oldest first, so 11 (2000 ms
        // old) comes before 12 (1000 ms).
        TestData.sql("update t_aicc_service set fenable = '0' where fid = 2");
        assertNull(q.next());
        Task t = q.next();
        assertEquals(11, t.getId());
        assertEquals(10, t.getInstance().getId());
        assertEquals(List.of(12L), drain(q));
        // Service queues are keyed by account id and service id joined with an underscore.
        assertEquals(0, q.serviceQueueSize("acct_2"));
    }

    @Test
    void priorityZeroComesFirstThenLowerPriorityThenOldest() {
        service(1, "LLM", 0, 0);
        Queue q = new Queue();
        enqueue(q, 1, 1, 1, 1000);
        enqueue(q, 2, 1, 0, 0);
        enqueue(q, 3, 1, 5, 3000);
        enqueue(q, 4, 1, 1, 2000);
        // Traced order: task 2 has priority 0 and goes first. Among priority 1, task 4 (2000 ms
        // old) precedes task 1 (1000 ms). Task 3 has priority 5 and comes last even though it is
        // the oldest.
        assertEquals(List.of(2L, 4L, 1L, 3L), drain(q));
    }

    @Test
    void nextTakesServicesInTurn() {
        service(1, "LLM", 0, 0);
        service(2, "LLM", 0, 0);
        Queue q = new Queue();
        enqueue(q, 11, 1, 1, 3000);
        enqueue(q, 12, 1, 1, 2000);
        enqueue(q, 13, 1, 1, 1000);
        enqueue(q, 21, 2, 1, 0);
        // Services take turns: 11 from service 1, then 21 from service 2, then service 1's
        // remaining 12 and 13 in age order.
        assertEquals(List.of(11L, 21L, 12L, 13L), drain(q));
    }

    @Test
    void requestsBeyondTheQueueLengthAreSavedAsOutlimit() {
        service(1, "LLM", 2, 0);
        service(2, "LLM", 0, 0);
        Queue q = new Queue();
        // Service 1 gets 2 waiting tasks, matching its queue length of 2. Service 2, whose row
        // says 0, gets 200. Both saves are still accepted. One more task each (2001, 2002) makes
        // both refused, so a length of 0 behaves as a limit of 200.
        for (int n = 0; n < 202; n++) {
            enqueue(q, 1000 + n, n < 2 ? 1 : 2, 1, 0);
        }
        assertEquals(TaskStatusEnum.CREATE, save(q, 1, "S1"));
        assertEquals(TaskStatusEnum.CREATE, save(q, 2, "S2"));
        enqueue(q, 2001, 1, 1, 0);
        enqueue(q, 2002, 2, 1, 0);
        assertEquals(TaskStatusEnum.OUTLIMIT, save(q, 3, "S1"));
        assertEquals(TaskStatusEnum.OUTLIMIT, save(q, 4, "S2"));
    }

    @Test
    void llmTasksWaitingTooLongTimeOutAndTheReceiverIsTold() {
        service(1, "LLM", 0, 2);
        service(2, "LLM", 0, 0);
        service(3, "EMBEDDING", 0, 2);
        Receiver receiver = new Receiver();
        DispatchServiceHelper.register("ai", "test", "Receiver", receiver);
        JSONObject msInfo = new JSONObject();
        msInfo.put(AsyncTaskNotifier.CLOUD, "ai");
        msInfo.put(AsyncTaskNotifier.APP, "test");
        msInfo.put(AsyncTaskNotifier.SERVICE, "Receiver");
        msInfo.put(AsyncTaskNotifier.METHOD, "receive");
        AsyncTaskNotifier.putTaskMsInfo(11, msInfo);
        AsyncTaskNotifier.putTaskMsInfo(21, msInfo);
        Queue q = new Queue();
        // Traced timeouts: service 1 waits 2 and task 11 is 3000 ms old, so it times out with
        // TimeLimitError(2). Service 2 has waitTime 0: task 21 at 11000 ms times out with
        // TimeLimitError(10), while 22 at 8000 ms is served. Service 3 is EMBEDDING, so task 31 is
        // served despite being 3000 ms old against a wait of 2.
        enqueue(q, 11, 1, 1, 3000);
        enqueue(q, 21, 2, 1, 11000);
        enqueue(q, 22, 2, 1, 8000);
        enqueue(q, 31, 3, 1, 3000);
        // Tasks 11 and 21 get stored rows in CREATE, so the TIMEOUT status and error message are
        // recorded on them and can be read back below.
        for (long id : new long[] {11, 21}) {
            Task stored = new Task();
            stored.setId(id);
            stored.setStatusEnum(TaskStatusEnum.CREATE);
            TaskDao.saveTask(stored);
        }
        assertEquals(List.of(22L, 31L), drain(q));
        assertEquals(TaskStatusEnum.TIMEOUT, TaskDao.queryTaskStatus(11).getStatusEnum());
        assertEquals(Constant.TimeLimitError(10).getMessage(), TaskDao.queryTaskResult(new long[] {21}).get(0).getErrMsg());
        assertEquals(List.of("11 timeout " + Constant.TimeLimitError(2).getMessage(),
                "21 timeout " + Constant.TimeLimitError(10).getMessage()),
                receiver.results.stream().map(r -> r.getId() + " " + r.getStatus() + " " + r.getErrMsg()).toList());
    }

    @Test
    void aTaskLockIsHeldUntilReleased() {
        Task a = new Task();
        Task b = new Task();
        Task c = new Task();
        a.setId(7);
        b.setId(7);
        c.setId(8);
        // Locks follow the task id, not the object. b shares id 7 with a and is refused until a
        // releases, while c with id 8 locks independently.
        assertTrue(a.lockTask());
        assertFalse(b.lockTask());
        assertTrue(c.lockTask());
        a.releaseLock();
        assertTrue(b.lockTask());
    }
}
