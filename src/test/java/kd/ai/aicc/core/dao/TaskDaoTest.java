/*
 * Checks how TaskDao writes tasks. A request converted under a newly generated id is saved in
 * CREATE; a status update changes the result and adds a history row; and the restart routine sets
 * recent waiting or running tasks back to create and lists their service ids.
 */
package kd.ai.aicc.core.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.ai.aicc.core.RequestParameter;
import kd.ai.aicc.core.TaskResult;
import kd.ai.aicc.core.TaskStatusEnum;
import kd.ai.aicc.core.TestData;
import kd.ai.aicc.core.domain.Task;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

class TaskDaoTest {
    @BeforeEach
    void setUp() {
        TestData.reset();
    }

    @Test
    void requestIsSavedAsTaskAndStatusUpdatesKeepHistory() {
        RequestParameter parameter = new RequestParameter();
        parameter.setServiceParams("{\"q\":1}");
        long id = TaskDao.genTaskID();
        Task task = TaskDao.convert2Task(id, parameter, true);
        TaskDao.saveTask(task);
        assertEquals(TaskStatusEnum.CREATE, TaskDao.queryTaskStatus(id).getStatusEnum());

        task.setStatusEnum(TaskStatusEnum.SUCCESS);
        task.setResult("answer");
        // updateStatus writes status and result to t_aicc_task and also records the status in
        // t_aicc_task_history under ftaskid.
        TaskDao.updateStatus(task);
        TaskResult result = TaskDao.queryTaskResult(new long[] {id}).get(0);
        assertEquals("success", result.getStatus());
        assertEquals("answer", result.getResult());
        Task reread = new Task();
        reread.setId(id);
        // queryRequestParameters fills in the task passed to it; the request body comes back as
        // the unchanged serviceParams string.
        TaskDao.queryRequestParameters(reread);
        assertEquals("{\"q\":1}", reread.getRequestBody());
        assertEquals("success", DB.query(DBRoute.of("aidb"),
                "select fstatus from t_aicc_task_history where ftaskid = ?", new Object[] {id},
                rs -> rs.next() ? rs.getString(1) : null));
    }

    @Test
    void restartPutsLastDaysWaitingAndRunningTasksBackToCreate() {
        long hour = 3_600_000L;
        // Traced: task 1 (waiting, 1 h old) and task 2 (running, 2 h old) become create. Task 3
        // (waiting, 48 h old) is past the cutoff and stays waiting, and task 4 is finished and
        // stays success.
        insertTask(1, "waiting", hour, 11);
        insertTask(2, "running", 2 * hour, 11);
        insertTask(3, "waiting", 48 * hour, 12);
        insertTask(4, "success", hour, 13);

        TaskDao.updataRestartTaskStaus();

        assertEquals(List.of("create", "create", "waiting", "success"), DB.query(DBRoute.of("aidb"),
                "select fstatus from t_aicc_task order by fid", null, rs -> {
                    List<String> statuses = new ArrayList<>();
                    while (rs.next()) {
                        statuses.add(rs.getString(1));
                    }
                    return statuses;
                }));
        // Service ids come back as strings, and service 11 appears once even though two of its
        // tasks were reset. Services 12 and 13, whose tasks were not reset, are absent.
        assertEquals(List.of("11"), TaskDao.getRestartService());
    }

    private static void insertTask(long id, String status, long age, long serviceId) {
        TestData.sql("insert into t_aicc_task (fid, fstatus, fcreatetime, fserviceid) values (?, ?, ?, ?)", id, status,
                new Timestamp(System.currentTimeMillis() - age), serviceId);
    }
}
