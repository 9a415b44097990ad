/*
 * Hands task results to the micro service that asked for them. A submitter stores a JSON receiver
 * description in the shared cache under a key built from the task id. Later, a task's results are
 * serialized to one JSON array string and passed as the single argument of a business-service call
 * named by that description's four fields. Storing, reading and removing all go through
 * CacheHelper, so the description is read from the same shared cache it was written to.
 */
package kd.ai.aicc.core;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * Delivers the results of async tasks to their receiver. The task's "ms info" names the receiver:
 * the micro service (cloud, app, service) and the method that takes the results as a JSON array.
 * Whoever submits an async task stores it under the task id.
 */
public class AsyncTaskNotifier {
    private static final Log log = LogFactory.getLog(AsyncTaskNotifier.class);

    /**
     * Keys read from the ms info object; each names one part of the invokeBizService target.
     */
    public static final String CLOUD = "cloud";
    public static final String APP = "app";
    public static final String SERVICE = "service";
    public static final String METHOD = "method";

    private AsyncTaskNotifier() {
    }

    /**
     * Task id 42 gives the key AT_MS_42.
     */
    private static String msInfoKey(long taskId) {
        return "AT_MS_" + taskId;
    }

    public static void putTaskMsInfo(long taskId, JSONObject msInfo) {
        CacheHelper.putJSONObject(msInfoKey(taskId), msInfo);
    }

    public static JSONObject getTaskMsInfo(long taskId) {
        return CacheHelper.getJSONObject(msInfoKey(taskId));
    }

    public static void removeTaskMsInfo(long taskId) {
        CacheHelper.removeKey(msInfoKey(taskId));
    }

    public static void notifyTaskResult(TaskResult result, JSONObject msInfo) {
        // A single result is wrapped as a one-element list, so receivers always get a JSON array.
        notifyResult(Collections.singletonList(result), msInfo);
    }

    /**
     * A task with no ms info only logs its results. A receiver that fails is logged, so the task
     * still ends as it should.
     */
    public static void notifyResult(List<TaskResult> results, JSONObject msInfo) {
        String resultsJson = JSON.toJSONString(results);
        if (msInfo == null) {
            log.info("task results with no receiver: {}", resultsJson);
            return;
        }
        try {
            DispatchServiceHelper.invokeBizService(msInfo.getString(CLOUD), msInfo.getString(APP),
                    msInfo.getString(SERVICE), msInfo.getString(METHOD), new Object[] {resultsJson});
        } catch (Exception e) {
            log.error("notify task results failed: " + e.getMessage(), e);
        }
    }
}
