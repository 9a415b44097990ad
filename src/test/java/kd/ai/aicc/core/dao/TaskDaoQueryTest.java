/*
 * Checks TaskDao's read queries and its result update against rows inserted straight into
 * t_aicc_task. The task helper derives instance id as id + 10 and tenant id as id + 20, so the
 * mapping of those columns can be checked. Create times are given relative to NOW, which is taken
 * once when the class loads. Status values are the lower-case strings used by TaskStatusEnum.
 */
package kd.ai.aicc.core.dao;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.ai.aicc.core.TaskResult;
import kd.ai.aicc.core.TaskStatusEnum;
import kd.ai.aicc.core.TestData;
import kd.ai.aicc.core.domain.Task;

class TaskDaoQueryTest {
    private static final long NOW = System.currentTimeMillis();

    @BeforeEach
    void setUp() {
        TestData.reset();
    }

    private static void task(long id, String status, boolean async, boolean stream, long createTime) {
        TestData.sql("insert into t_aicc_task (fid, fstatus, fisasync, fisstream, fcreatetime, finstanceid, ftenantid)"
                + " values (?,?,?,?,?,?,?)", id, status, async, stream, new Timestamp(createTime), id + 10, id + 20);
    }

    @Test
    void statusIsReadForSeveralTasksAndForOne() {
        task(1, "running", true, false, NOW);
        task(2, "success", true, false, NOW - 5000);
        // Ids with no row, such as 99, are simply absent from the status map.
        assertEquals(Map.of(1L, "running", 2L, "success"), TaskDao.queryTaskStatus(new long[] { 1, 2, 99 }));
        Task t = TaskDao.queryTaskStatus(2L);
        assertEquals(TaskStatusEnum.SUCCESS, t.getStatusEnum());
        // The single-task lookup also returns the create time, exact to the millisecond.
        assertEquals(NOW - 5000, t.getCreateTime().getTime());
    }

    @Test
    void runningAsyncTasksAreCreatedOrRunningAsyncOnes() {
        task(1, "create", true, false, NOW);
        task(2, "running", true, false, NOW);
        task(3, "waiting", true, false, NOW);
        task(4, "running", false, false, NOW);
        task(5, "success", true, false, NOW);
        // Only async tasks in create or running are returned: 1 and 2. Waiting async task 3,
        // non-async running task 4 and finished task 5 are left out.
        long[] ids = TaskDao.queryRunningAsyncTasks();
        // Sorting makes the check independent of the query's row order.
        Arrays.sort(ids);
        assertArrayEquals(new long[] { 1, 2 }, ids);
    }

    @Test
    void runningTasksAreTakenFromTheGivenTime() {
        task(1, "running", false, false, NOW);
        task(2, "running", false, false, NOW - 86400000);
        task(3, "success", false, false, NOW);
        // The cutoff is one second before NOW. Task 2, a day old, and finished task 3 are
        // excluded; task 1 carries instance 11 and tenant 21 from the helper's offsets.
        List<Task> tasks = TaskDao.queryRunningTasks(new Timestamp(NOW - 1000));
        assertEquals(1, tasks.size());
        assertEquals(1, tasks.get(0).getId());
        assertEquals(11, tasks.get(0).getInstanceId());
        assertEquals(21, tasks.get(0).getTenantId());
    }

    @Test
    void resultUpdateWritesErrCodeWhenThereIsNoResult() {
        task(1, "running", true, false, NOW);
        task(2, "running", true, false, NOW);
        // The expected values show that errCode is written to the result column when no result is
        // given: task 1 reads back result "E1" with errMsg "bad", while task 2 keeps its result
        // "ok".
        TaskDao.updateTaskResult(result(1, "failed", "E1", "bad", null));
        TaskDao.updateTaskResult(result(2, "success", "E2", null, "ok"));
        List<TaskResult> results = TaskDao.queryTaskResult(new long[] { 1, 2 });
        // Results are sorted by id so the check does not depend on the order queryTaskResult
        // returns them in.
        results.sort((a, b) -> Long.compare(a.getId(), b.getId()));
        assertEquals(Arrays.asList("failed", "E1", "bad", "success", "ok", null), Arrays.asList(
                results.get(0).getStatus(), results.get(0).getResult(), results.get(0).getErrMsg(),
                results.get(1).getStatus(), results.get(1).getResult(), results.get(1).getErrMsg()));
    }

    private static TaskResult result(long id, String status, String errCode, String errMsg, String result) {
        TaskResult r = new TaskResult();
        r.setId(id);
        r.setStatus(status);
        r.setErrCode(errCode);
        r.setErrMsg(errMsg);
        r.setResult(result);
        return r;
    }

    @Test
    void streamFlagIsFalseForAMissingTask() {
        task(1, "running", true, true, NOW);
        task(2, "running", true, false, NOW);
        assertTrue(TaskDao.isStreamTask(1L));
        assertFalse(TaskDao.isStreamTask(2L));
        // A missing task gives false rather than an error.
        assertFalse(TaskDao.isStreamTask(99L));
    }

    @Test
    void idsAreConvertedOrRejected() {
        assertArrayEquals(new long[] { 1, 22 }, TaskDao.convertIdType(new String[] { "1", "22" }));
        // Each string is parsed as a long. A non-numeric entry such as "x" throws
        // NumberFormatException instead of being skipped.
        assertThrows(NumberFormatException.class, () -> TaskDao.convertIdType(new String[] { "1", "x" }));
    }
}
