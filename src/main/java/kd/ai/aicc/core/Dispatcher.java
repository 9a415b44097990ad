/*
 * Turns saved requests into running tasks. submit and the restart step feed one Queue; a single
 * daemon thread pulls tasks from it and gives each to the Executor with its instance, and it
 * sleeps on a semaphore when nothing is ready. Submissions and completions release that semaphore,
 * so the thread looks again at once instead of waiting out its idle pause.
 */
package kd.ai.aicc.core;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import kd.ai.aicc.core.dao.TaskDao;
import kd.ai.aicc.core.domain.Task;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The start of the gateway: it creates the Queue and the Executor, puts back the last day's
 * unfinished tasks, and runs one thread that hands each task the queue gives to the executor.
 * The first getInstance() starts it, under the request context of the account it serves.
 */
public class Dispatcher {
    private static final Log log = LogFactory.getLog(Dispatcher.class);
    /**
     * How long the dispatch thread waits when the queue gives no task, unless a task is submitted
     * or completed first. Rate windows of the instances pass with time, so the wait is bounded.
     */
    private static final long IDLE_WAIT_MILLIS = 100;

    /**
     * Set once by the first getInstance call; the synchronized method keeps two callers from
     * starting two dispatch threads.
     */
    private static Dispatcher instance;

    private final Queue queue = new Queue();
    private final Executor executor = new Executor();
    private final Semaphore wakeUp = new Semaphore(0);

    private Dispatcher() {
    }

    public static synchronized Dispatcher getInstance() {
        if (instance == null) {
            instance = new Dispatcher();
            instance.start();
        }
        return instance;
    }

    private void start() {
        // Executor and queue are set up and old tasks queued again before the thread starts, so
        // its first call to next already sees them.
        executor.init();
        queue.init();
        restartTasks();
        Thread thread = new Thread(this::dispatch, "aicc-dispatcher");
        // A daemon thread does not keep the JVM alive at shutdown.
        thread.setDaemon(true);
        thread.start();
        log.info("dispatcher started");
    }

    /**
     * The last day's WAITING and RUNNING tasks go back to CREATE, and every CREATE task of their
     * services is queued again, which also records the account's context for the queue.
     */
    @SuppressWarnings("unchecked")
    private void restartTasks() {
        TaskDao.updataRestartTaskStaus();
        for (String serviceId : TaskDao.getRestartService()) {
            // Each service is restarted in its own try, so one failing service leaves the others
            // queued.
            try {
                Map<String, Object> taskMap = TaskDao.queryExecuteTaskByTimeSort(serviceId, TaskDao.TOP_TASK_COUNT);
                for (Task task : (List<Task>) taskMap.get("taskList")) {
                    queue.enqueue(task, RequestContext.get());
                }
                // The task records returned beside the list are saved after their tasks are
                // queued.
                SaveServiceHelper.update((DynamicObject[]) taskMap.get("taskDynamic"));
            } catch (Exception e) {
                log.error("restart tasks of service " + serviceId + " failed: " + e.getMessage(), e);
            }
        }
    }

    private void dispatch() {
        while (true) {
            try {
                Task task = queue.next();
                if (task == null) {
                    // A release made after next returned null is kept as a permit, so it still
                    // ends this wait early.
                    wakeUp.tryAcquire(IDLE_WAIT_MILLIS, TimeUnit.MILLISECONDS);
                    // Several releases during one execution or wait would otherwise leave permits
                    // that make the next idle waits return at once; one pass over the queue covers
                    // them all.
                    wakeUp.drainPermits();
                } else {
                    executor.executeTask(task, task.getInstance(), RequestContext.get());
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag and ends the loop, the thread's only exit.
                Thread.currentThread().interrupt();
                return;
            } catch (Exception e) {
                // Any other failure is logged and the loop goes on, so one bad task does not stop
                // dispatching.
                log.error("dispatch failed: " + e.getMessage(), e);
            }
        }
    }

    /**
     * An instance may be free again, so the dispatch thread looks at the queue at once.
     */
    public void taskCompleted(Task task) {
        wakeUp.release();
    }

    /**
     * Saves the request as a task and queues it, under the caller's request context. For an async
     * task, msInfo names the receiver of its results (see AsyncTaskNotifier); it may be null. A
     * task marked OUTLIMIT is not queued, and one that names no enabled service ends FAILED.
     *
     * @return the task id
     */
    public long submit(RequestParameter parameter, boolean isAsync, JSONObject msInfo) {
        long taskId = TaskDao.genTaskID();
        Task task = TaskDao.saveRequestAsTask(taskId, parameter, isAsync, queue);
        if (task.getService() == null) {
            ErrorCode errorCode = Constant.serviceNotFound(parameter.getServiceNumber());
            task.setStatusEnum(TaskStatusEnum.FAILED);
            task.setErrCode(errorCode.getCode());
            task.setErrMsg(errorCode.getMessage());
            TaskDao.updateStatus(task);
        } else if (task.getStatusEnum() != TaskStatusEnum.OUTLIMIT) {
            if (isAsync && msInfo != null) {
                AsyncTaskNotifier.putTaskMsInfo(taskId, msInfo);
            }
            queue.enqueue(task, RequestContext.get());
            wakeUp.release();
        }
        return taskId;
    }
}
