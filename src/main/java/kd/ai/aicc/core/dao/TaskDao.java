/*
 * Persists and reads AI task records in the task entity through the platform ORM helpers, and uses
 * raw SQL on the task table to recover after a restart. A request enters through
 * saveRequestAsTask, which builds a Task with convert2Task, attaches the tenant and service found
 * through DataManager, may mark the task OUTLIMIT when the LLM service's queue is full, and
 * inserts it through saveTask. Later stages change the same row by id through targeted updates:
 * updateStatus (which also appends a history row), updateStreamFlag, updatePrepareParam and
 * updateTaskResult. The query methods rebuild lightweight Task or TaskResult objects from selected
 * fields for the schedulers and for result polling. Every method is static, and the class keeps no
 * state of its own apart from the shared logger.
 */
package kd.ai.aicc.core.dao;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.aicc.core.DataManager;
import kd.ai.aicc.core.Queue;
import kd.ai.aicc.core.RequestParameter;
import kd.ai.aicc.core.TaskResult;
import kd.ai.aicc.core.TaskStatusEnum;
import kd.ai.aicc.core.domain.Service;
import kd.ai.aicc.core.domain.Task;
import kd.ai.aicc.core.domain.Tenant;
import kd.ai.aicc.core.domain.enuz.ModelType;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 任务相关的数据库操作
 */
public class TaskDao {
    public static final int TOP_TASK_COUNT = 500;
    /**
     * Fallback queue limit that saveRequestAsTask uses when a service's configured queue length is
     * 0. For example, with 0 configured, an LLM task is marked OUTLIMIT once the service queue
     * holds 201 or more entries.
     */
    public static final int DEFAULT_QUEUE_LENGTH = 200;

    /**
     * Entity name used by the ORM calls. TASK_TABLE_NAME adds the "t_" prefix for the id sequence
     * in genTaskID, and the raw SQL further down names the same table literally as t_aicc_task.
     */
    public static final String TASK_ENTITY_NAME = "aicc_task";
    public static final String TASK_TABLE_NAME = "t_" + TASK_ENTITY_NAME;
    /**
     * History entity; saveStatusHistory writes one row to it for each updateStatus call.
     */
    public static final String TASK_HISTORY_ENTITY_NAME = "aicc_task_history";

    /**
     * Private constructor, so the class has no instances and all access goes through the static
     * methods.
     */
    private TaskDao() {};

    public static Log logger = LogFactory.getLog(TaskDao.class);

    /**
     * 获取任务ID
     *
     * @return long
     */
    public static long genTaskID() {
        // The id comes from the table's sequence before any row exists. This lets callers pass it
        // to saveRequestAsTask, where saveTask uses it as the primary key and skips the insert if
        // a row with that id already exists.
        return DB.genLongId(TASK_TABLE_NAME);
    }

    /**
     * 将请求转化保存为任务
     *
     * @param taskId 任务id
     * @param parameter 请求参数
     * @return kd.ai.aicc.core.domain.Task
     */
    public static Task saveRequestAsTask(long taskId, RequestParameter parameter, boolean isAsync, Queue queue) {
        Task task = convert2Task(taskId, parameter, isAsync);
        // The account id comes from the current request context, so this method must run inside
        // one. The same id is stored on the task and scopes both the tenant lookup and the service
        // lookup.
        String accountId = RequestContext.get().getAccountId();
        task.setAccountId(accountId);

        Tenant tenant = DataManager.getInstance().findTenantByCqTenantIdAndProdInstId(accountId,
                parameter.getTenantId(), parameter.getProdInstCode());
        // The tenant may be null here; saveTask writes the tenant reference only when it is
        // non-null.
        task.setTenant(tenant);
        Service service = DataManager.getInstance().findServiceByNumber(accountId, parameter.getServiceNumber());
        task.setService(service);
        // Without a service, the kdDataPackage flag keeps its Task default and no queue check
        // runs, so the task is saved with the CREATE status set by convert2Task.
        if (service != null) {
            Boolean isKdPackage = service.getKdPackage();
            task.setKdDataPackage(isKdPackage);
            // 如果是LLM,检查该模型的队列状态, 超出一定数量进入丢弃状态
            if(service.getModelType().equals(ModelType.LLM.getValue())) {
                // The service flag names which queue to count. The limit check is strict: with a
                // limit of 200, a size of 200 still passes and 201 marks the task OUTLIMIT.
                String serviceFlag = queue.getServiceFlag(task);
                int queueSize = queue.serviceQueueSize(serviceFlag);
                int queueLength = service.getQueueLength() == 0 ? DEFAULT_QUEUE_LENGTH : service.getQueueLength();
                if(queueSize > queueLength) {
                    // An over-limit task is still saved, but with OUTLIMIT instead of CREATE.
                    // queryExecuteTaskByTimeSort only picks CREATE rows, so this task is never
                    // scheduled.
                    task.setStatusEnum(TaskStatusEnum.OUTLIMIT);
                }
            }
        }
        saveTask(task);
        return task;
    }

    /**
     * 将请求转化为任务
     *
     * @param taskId 任务id
     * @param parameter 请求参数
     * @return kd.ai.aicc.core.domain.Task
     */
    public static Task convert2Task(long taskId, RequestParameter parameter, boolean isAsync) {
        // Builds the task in memory only; nothing is persisted here.
        Task task = new Task();
        task.setId(taskId);
        RequestParameter.Context context = parameter.getContext();
        // 判断在创建任务时是否需要进行加密
        if (context != null && context.isEncrypt()) {
            task.setRequestBody(Encrypters.encode(parameter.getServiceParams()));
        }else {
            task.setRequestBody(parameter.getServiceParams());
        }
        // Priority comes from the context when one exists; otherwise the else branch fixes it at
        // 1.
        if (context != null) {
            task.setPriority(context.getPriority());
            logger.info("context data sourceCode:{},scene:{},sceneSessionId:{}",
                    context.getSourceCode(), context.getScene(), context.getSceneSessionId());
            // Scene and scene session are copied only when a source code is present. With an empty
            // source code, the fixed default literal is stored and the scene fields stay null.
            if(StringUtils.isNotEmpty(context.getSourceCode())) {
                task.setSourceCode(context.getSourceCode());
                task.setScene(context.getScene());
                task.setSceneSessionId(context.getSceneSessionId());
            }else {
                task.setSourceCode("agent_platform_default_value");
            }
            if(StringUtils.isNotEmpty(context.getSourceLogColumn())) {
                // The source log column must be a JSON object. Missing keys leave the matching
                // fields null, and invalid JSON makes fastjson throw, which aborts the conversion
                // and therefore the save.
                JSONObject sourceLogJson = JSON.parseObject(context.getSourceLogColumn());
                task.setSourceApp(sourceLogJson.getString("sourceApp"));
                task.setBizNumber(sourceLogJson.getString("bizNumber"));
                task.setSourceType(sourceLogJson.getString("sourceType"));
                task.setGaiTraceId(sourceLogJson.getString("gaiTraceId"));
            }
        } else {
            task.setPriority(1);
            task.setSourceCode("agent_platform_default_value");
        }

        // The stream flag is taken only for async requests; synchronous tasks keep the Task
        // default.
        if (isAsync && context != null) {
            task.setStream(context.isStream());
        }
        task.setAsyncTask(isAsync);
        // New tasks start in CREATE; saveRequestAsTask may replace this with OUTLIMIT.
        task.setStatusEnum(TaskStatusEnum.CREATE);
        // One Date instance is used for both timestamps, so a new task's creation and last-update
        // times are equal.
        Date createTime = new Date();
        task.setCreateTime(createTime);
        task.setLastUpdateTime(createTime);
        return task;
    }

    /**
     * 保存服务请求内容
     *
     * @param task
     */
    public static void saveTask(Task task) {
        // Makes the insert idempotent by id. A second call with an existing id returns without
        // writing, so it does not overwrite the stored status, body or result.
        if (QueryServiceHelper.exists(TaskDao.TASK_ENTITY_NAME, task.getId())) {
            return;
        }
        DynamicObject taskObj = BusinessDataServiceHelper.newDynamicObject(TaskDao.TASK_ENTITY_NAME);
        taskObj.set("id", task.getId());
        taskObj.set("createtime", task.getCreateTime());
        taskObj.set("lastupdatetime", task.getLastUpdateTime());
        taskObj.set("status", task.getStatusEnum().getValue());
        taskObj.set("isasync", task.isAsyncTask());
        taskObj.set("isstream", task.isStream());
        taskObj.set("requestbody_tag", task.getRequestBody());
        taskObj.set("priority", task.getPriority());
        taskObj.set("sourceapp", task.getSourceApp());
        taskObj.set("sourcetype", task.getSourceType());
        taskObj.set("biznumber", task.getBizNumber());
        taskObj.set("gaitraceId", task.getGaiTraceId());
        if (StringUtils.isNotEmpty(task.getErrCode())) {
            taskObj.set("errcode", task.getErrCode());
        }
        if (StringUtils.isNotEmpty(task.getErrMsg())) {
            // The error message is cut to its first 1024 characters; for example, a 1500-character
            // message is stored as characters 0 to 1023.
            if(task.getErrMsg().length() > 1024){
                taskObj.set("errmsg", task.getErrMsg().substring(0,1024));
            }else {
                taskObj.set("errmsg", task.getErrMsg());
            }
        }
        if (StringUtils.isNotEmpty(task.getResult())) {
            taskObj.set("result_tag", task.getResult());
        }
        // Service, tenant and instance are stored as reference ids, and each is skipped when null.
        if (task.getService() != null) {
            taskObj.set("service", task.getService().getId());
        }
        if (task.getTenant() != null) {
            taskObj.set("tenant", task.getTenant().getId());
        }
        if (task.getInstance() != null) {
            taskObj.set("instance", task.getInstance().getId());
        }
        if(StringUtils.isNotEmpty(task.getSourceCode())) {
            taskObj.set("tasksourcecode", task.getSourceCode());
        }
        // Scene and scene session are written unconditionally, so null values are stored as given.
        taskObj.set("taskscene", task.getScene());
        taskObj.set("tasksceneSessionId", task.getSceneSessionId());
        SaveServiceHelper.save(new DynamicObject[] {taskObj});
    }

    /**
     * 更新任务状态并记录状态历史
     *
     * @param task
     */
    public static void updateStatus(Task task) {
        // The new timestamp is also set on the Task object, so saveStatusHistory records the same
        // time as the main row.
        task.setLastUpdateTime(new Date());
        // A fresh object carrying only the task id and the fields to change is passed to update,
        // rather than a row loaded from the database.
        DynamicObject taskObj = BusinessDataServiceHelper.newDynamicObject(TaskDao.TASK_ENTITY_NAME);
        taskObj.set("id", task.getId());
        taskObj.set("lastupdatetime", task.getLastUpdateTime());
        taskObj.set("status", task.getStatusEnum().getValue());
        taskObj.set("kddatapackage", task.isKdDataPackage());
        // The instance reference is written only when the task is RUNNING and has an instance.
        if (task.getStatusEnum() == TaskStatusEnum.RUNNING && task.getInstance() != null) {
            taskObj.set("instance", task.getInstance().getId());
        }

        // An empty result, error code or error message is not written by this update.
        if (StringUtils.isNotEmpty(task.getResult())) {
            taskObj.set("result_tag", task.getResult());
        }
        if (StringUtils.isNotEmpty(task.getErrCode())) {
            taskObj.set("errcode", task.getErrCode());
        }
        if (StringUtils.isNotEmpty(task.getErrMsg())) {
            if(task.getErrMsg().length() > 1024){
                taskObj.set("errmsg", task.getErrMsg().substring(0,1024));
            }else {
                taskObj.set("errmsg", task.getErrMsg());
            }
        }
        // The row update runs before the history insert; if the update throws, no history row is
        // added.
        SaveServiceHelper.update(taskObj);
        saveStatusHistory(task);
    }

    /**
     * 更新是否是流式回复
     *
     * @param task
     */
    public static void updateStreamFlag(Task task) {
        // Targeted update that writes only the stream flag for the given id.
        DynamicObject taskObj = BusinessDataServiceHelper.newDynamicObject(TaskDao.TASK_ENTITY_NAME);
        taskObj.set("id", task.getId());
        taskObj.set("isstream", task.isStream());
        SaveServiceHelper.update(taskObj);
    }

    /**
     * 更新预处理参数
     *
     * @param task
     */
    public static void updatePrepareParam(Task task) {
        // Writes the task's current request body back to the row by id, with no encryption step.
        DynamicObject taskObj = BusinessDataServiceHelper.newDynamicObject(TaskDao.TASK_ENTITY_NAME);
        taskObj.set("id", task.getId());
        taskObj.set("requestbody_tag", task.getRequestBody());
        SaveServiceHelper.update(taskObj);
    }

    /**
     * 保存任务状态历史数据
     *
     * @param task
     */
    private static void saveStatusHistory(Task task) {
        // Each history row links to the task by id and records the status and the time of that
        // update.
        DynamicObject statusHistoryObj =
            BusinessDataServiceHelper.newDynamicObject(TaskDao.TASK_HISTORY_ENTITY_NAME);
        statusHistoryObj.set("task", task.getId());
        statusHistoryObj.set("lastupdatetime", task.getLastUpdateTime());
        statusHistoryObj.set("status", task.getStatusEnum().getValue());
        SaveServiceHelper.save(new DynamicObject[] {statusHistoryObj});
    }

    /**
     * 请求体为空时从数据库加载任务请求参数
     *
     * @param task
     */
    public static void queryRequestParameters(final Task task) {
        // Loads the body only when it is null, so an empty string counts as already present. Only
        // the id and body fields are fetched.
        if (task.getRequestBody() == null) {
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(task.getId(), TASK_ENTITY_NAME,
                String.format("%s,%s", "id", "requestbody_tag"));
            task.setRequestBody(obj.getString("requestbody_tag"));
        }

    }

    /**
     * 查询最近一天的待执行任务(限定数量N), 按时间先后排序, 并在加载的数据上标记为waiting状态
     *
     * @return Map 任务列表(taskList)及对应的数据对象(taskDynamic)
     */
    public static Map<String, Object> queryExecuteTaskByTimeSort(String serviceId, int topNum) {
        // The ".id" suffix loads the referenced service and tenant ids instead of whole objects.
        String properties = String.format("%s,%s,%s,%s.id,%s.id,%s,%s,%s", "status", "priority", "isstream", "service",
            "tenant", "createtime", "requestbody_tag", "isasync");
        List<QFilter> filters = new ArrayList<QFilter>();
        // Selects CREATE tasks of one service that were created within the last calendar day,
        // oldest first, with at most topNum rows. serviceId must be a numeric string; otherwise
        // Long.parseLong throws NumberFormatException.
        QFilter filterStatus = new QFilter("status", "=", TaskStatusEnum.CREATE.getValue());
        filters.add(filterStatus);
        QFilter serviceFilter = new QFilter(String.format("%s.id", "service"), "=", Long.parseLong(serviceId));
        filters.add(serviceFilter);
        Map<String, Object> taskMap = new HashMap<>();
        Calendar calendar = Calendar.getInstance();
        // Goes back one calendar day; for example, a call at 10:00 selects rows created at or
        // after 10:00 the previous day.
        calendar.add(Calendar.DAY_OF_MONTH,-1);
        Date rangeDate = calendar.getTime();
        QFilter filterTime = new QFilter("createtime", ">=", rangeDate);
        filters.add(filterTime);
        
        String orderBy = String.format("%s", "createtime");
        DynamicObject[] taskCol = BusinessDataServiceHelper.load(TASK_ENTITY_NAME, properties,
            filters.toArray(new QFilter[0]), orderBy, topNum);
        List<Task> tasks = new ArrayList<Task>(taskCol.length);
        for (DynamicObject taskObj : taskCol) {
            Task task = new Task();
            task.setId(taskObj.getLong("id"));
            task.setPriority(taskObj.getInt("priority"));
            task.setCreateTime(taskObj.getDate("createtime"));
            // The returned tasks are marked waiting. The matching status change on taskObj below
            // happens only in memory and is never saved here, so the caller that receives
            // "taskDynamic" must save those objects for the rows to leave CREATE.
            task.setStatusEnum(TaskStatusEnum.parse("waiting"));
            task.setServiceId(taskObj.getLong(String.format("%s.id", "service")));
            task.setTenantId(taskObj.getLong(String.format("%s.id", "tenant")));
            task.setAsyncTask(taskObj.getBoolean("isasync"));
            task.setStream(taskObj.getBoolean("isstream"));
            task.setRequestBody((String)taskObj.get("requestbody_tag"));
            // The account id comes from the current request context, not from the row.
            task.setAccountId(RequestContext.get().getAccountId());
            tasks.add(task);
            taskObj.set("status", TaskStatusEnum.WAITING.getValue());
        }
        // Callers read the two results under these exact keys.
        taskMap.put("taskList", tasks);
        taskMap.put("taskDynamic", taskCol);
        return taskMap;
    }

    /**
     * 查询正在执行中的任务
     *
     * @return
     */
    public static List<Task> queryRunningTasks(Date fromTime) {
        // Only id, instance and tenant are loaded, so the other Task fields keep their defaults.
        String properties = String.format("%s,%s.id,%s.id", "id", "instance", "tenant");
        List<QFilter> filters = new ArrayList<QFilter>();
        // Matches RUNNING tasks created at or after fromTime.
        String[] status = {TaskStatusEnum.RUNNING.getValue()};
        QFilter filterStatus = new QFilter("status", "in", status);
        filters.add(filterStatus);
        QFilter filterTime = new QFilter("createtime", ">=", fromTime);
        filters.add(filterTime);
        DynamicObject[] taskCol =
            BusinessDataServiceHelper.load(TASK_ENTITY_NAME, properties, filters.toArray(new QFilter[0]));
        List<Task> tasks = new ArrayList<Task>(taskCol.length);
        for (DynamicObject taskObj : taskCol) {
            Task task = new Task();
            task.setId(taskObj.getLong("id"));
            task.setInstanceId(taskObj.getLong(String.format("%s.id", "instance")));
            task.setTenantId(taskObj.getLong(String.format("%s.id", "tenant")));
            tasks.add(task);
        }
        return tasks;
    }

    /**
     * 最近1天服务重启后，需要重新执行状态为创建、等待、运行中的任务
     *      供服务重启使用
     */
    public static List<String> getRestartService() {
        // 计算前一天的时间戳
        long oneDayInMillis = 86400000; // 1天的毫秒数
        // The cutoff is a fixed 86,400,000 ms (24 hours) before now, not a calendar day.
        long previousDayTimestamp = System.currentTimeMillis() - oneDayInMillis;
        //查询前一天状态为待执行、等待中、运行中的任务所属服务
        String sql = "select distinct fserviceid from t_aicc_task where fcreatetime > ? and   fstatus in (?,?,?) ";
        // Raw SQL on the "aidb" route returns the distinct service ids, as strings, of tasks in
        // CREATE, WAITING or RUNNING created strictly after the cutoff. This query uses ">", while
        // queryExecuteTaskByTimeSort uses ">=".
        List<String> serviceList = DB.query(DBRoute.of("aidb"), sql, new Object[] {new Timestamp(previousDayTimestamp),
                                                                                   TaskStatusEnum.CREATE.getValue(),
                                                                                   TaskStatusEnum.WAITING.getValue(),
                                                                                   TaskStatusEnum.RUNNING.getValue()},
            resultSet -> {
                // The capacity of 3 is only a starting size; the list grows with the number of
                // result rows.
                List<String> serviceIdList = new ArrayList<>(3);
                while (resultSet.next()) {
                    String serviceId = resultSet.getString(1);
                    serviceIdList.add(serviceId);
                }
                return serviceIdList;
            });
        return serviceList;
    }

    /**
     * 服务重启后，需要重新执行状态为等待中和运行中的任务，更新状态为待执行触发重新执行
     */
    public static void updataRestartTaskStaus() {
        // 计算前一天的时间戳
        long oneDayInMillis = 86400000; // 1天的毫秒数
        // Uses the same 24-hour cutoff as getRestartService. The update resets WAITING and RUNNING
        // rows to CREATE so that queryExecuteTaskByTimeSort selects them again. It adds no history
        // rows and leaves lastupdatetime unchanged. Because getRestartService already includes
        // CREATE, calling the two methods in either order yields the same service list.
        long previousDayTimestamp = System.currentTimeMillis() - oneDayInMillis;
        //将前一天状态为等待中和运行中的任务，更新为创建状态
        DB.update(DBRoute.of("aidb"), "update t_aicc_task set fstatus=? where fcreatetime > ? and fstatus in (?,?)",
                new Object[]{TaskStatusEnum.CREATE.getValue(), new Timestamp(previousDayTimestamp),
                        TaskStatusEnum.WAITING.getValue(),
                        TaskStatusEnum.RUNNING.getValue()});
    }

    /**
     * 查询任务状态
     *
     * @param taskIdStrList
     * @return
     */
    public static Map<Long, String> queryTaskStatus(long[] taskIdStrList) {
        // Ids with no matching row are absent from the result map, which maps each found id to its
        // raw status string.
        String properties = String.format("%s,%s", "id", "status");
        List<QFilter> filters = new ArrayList<QFilter>();
        QFilter filterStatus = new QFilter("id", "in", taskIdStrList);
        filters.add(filterStatus);

        DynamicObject[] taskCol =
            BusinessDataServiceHelper.load(TASK_ENTITY_NAME, properties, filters.toArray(new QFilter[0]));
        Map<Long, String> taskStatusMap = new HashMap<Long, String>(taskCol.length);
        for (DynamicObject taskObj : taskCol) {
            long id = taskObj.getLong("id");
            String status = taskObj.getString("status");
            taskStatusMap.put(id, status);
        }
        return taskStatusMap;
    }

    /**
     * 查询任务状态
     *
     * @param taskId
     * @return
     */
    public static Task queryTaskStatus(long taskId) {
        String properties = String.format("%s,%s,%s", "id", "status", "createtime");
        // Only id, status and createtime are loaded; the status string is parsed into the enum.
        DynamicObject taskObj = BusinessDataServiceHelper.loadSingle(taskId, TASK_ENTITY_NAME, properties);
        Task task = new Task();
        task.setId(taskId);
        task.setStatusEnum(TaskStatusEnum.parse(taskObj.getString("status")));
        task.setCreateTime(taskObj.getDate("createtime"));

        return task;
    }

    /**
     * 查询正在异步任务
     *
     * @return
     */
    public static long[] queryRunningAsyncTasks() {
        String properties = String.format("%s", "id");
        List<QFilter> filters = new ArrayList<QFilter>();
        // Returns the ids of async tasks in CREATE or RUNNING, with no time bound; WAITING tasks
        // are not included.
        String[] status = {TaskStatusEnum.CREATE.getValue(), TaskStatusEnum.RUNNING.getValue()};
        QFilter filterStatus = new QFilter("status", "in", status);
        filters.add(filterStatus);
        QFilter filterAsync = new QFilter("isasync", "=", Boolean.TRUE);
        filters.add(filterAsync);
        DynamicObject[] taskCol =
            BusinessDataServiceHelper.load(TASK_ENTITY_NAME, properties, filters.toArray(new QFilter[0]));
        // The array is sized to the number of loaded rows and filled in load order.
        long[] taskIdArray = new long[taskCol.length];
        int i = 0;
        for (DynamicObject taskObj : taskCol) {
            taskIdArray[i++] = taskObj.getLong("id");
        }
        return taskIdArray;
    }

    /**
     * 查询异步任务结果
     *
     * @param taskIdList
     * @return
     */
    public static List<TaskResult> queryTaskResult(long[] taskIdList) {
        // Ids with no matching row are omitted, so the result can be shorter than the input and
        // follows load order.
        String properties = String.format("%s,%s,%s,%s,%s", "id", "result_tag", "status", "errcode", "errmsg");
        List<QFilter> filters = new ArrayList<QFilter>();
        QFilter filterStatus = new QFilter("id", "in", taskIdList);
        filters.add(filterStatus);
        DynamicObject[] taskCol =
            BusinessDataServiceHelper.load(TASK_ENTITY_NAME, properties, filters.toArray(new QFilter[0]));
        List<TaskResult> results = new ArrayList<TaskResult>(taskCol.length);
        for (DynamicObject taskObj : taskCol) {
            TaskResult taskResult = new TaskResult();
            taskResult.setId(taskObj.getLong("id"));
            taskResult.setStatus(taskObj.getString("status"));
            taskResult.setResult(taskObj.getString("result_tag"));
            taskResult.setErrCode(taskObj.getString("errcode"));
            taskResult.setErrMsg(taskObj.getString("errmsg"));
            results.add(taskResult);
        }
        return results;
    }

    /**
     * 任务ID类型转换,String -> long
     *
     * @param taskIdStrList
     * @return
     */
    public static long[] convertIdType(String[] taskIdStrList) {
        // One non-numeric element throws NumberFormatException and aborts the whole conversion.
        long[] taskIdLongList = new long[taskIdStrList.length];
        for (int i = 0; i < taskIdStrList.length; i++) {
            taskIdLongList[i] = Long.parseLong(taskIdStrList[i]);
        }
        return taskIdLongList;
    }

    public static void updateTaskResult(TaskResult taskResult) {
        DynamicObject taskObj = BusinessDataServiceHelper.newDynamicObject(TaskDao.TASK_ENTITY_NAME);
        taskObj.set("id", taskResult.getId());
        // Sets a fresh update time but writes no history row, unlike updateStatus.
        taskObj.set("lastupdatetime", new Date());
        taskObj.set("status", taskResult.getStatus());
        if (StringUtils.isNotEmpty(taskResult.getErrCode())) {
            // 结果字段先写入错误码, 有结果时再被结果覆盖
            taskObj.set("result_tag", taskResult.getErrCode());
        }
        if (StringUtils.isNotEmpty(taskResult.getResult())) {
            taskObj.set("result_tag", taskResult.getResult());
        }
        if (StringUtils.isNotEmpty(taskResult.getErrMsg())) {
            // The error message is written as given, without the 1024-character cut that saveTask
            // and updateStatus apply.
            taskObj.set("errmsg", taskResult.getErrMsg());
        }
        SaveServiceHelper.update(taskObj);
    }

    /**
     * Loads only the id and stream flag. It returns false when the row is missing or when loading
     * throws a KDException, so a failed load reads as a non-stream task.
     */
    public static boolean isStreamTask(long taskId) {
        String properties = String.format("%s,%s", "id", "isstream");
        try {
            DynamicObject taskObj = BusinessDataServiceHelper.loadSingle(taskId, TASK_ENTITY_NAME, properties);
            return taskObj != null && taskObj.getBoolean("isstream");
        } catch (KDException e) {
            return false;
        }
    }
}
