/*
 * Holds a priority queue of tasks for each account and service and hands tasks out round-robin
 * across services, switching the request context to each task's account. Producers call enqueue,
 * which lists an account_service flag once in serviceList and either puts the task into that
 * flag's queue or marks the flag in serviceSet for a later database refill. Consumers call next,
 * which walks serviceList from the saved index and asks findTask for each flag until one yields a
 * task or the walk comes full circle. findTask drops timed-out LLM tasks and takes the head only
 * when an idle instance exists or the service parses documents. It refills empty queues from
 * TaskDao under a distributed lock.
 */
package kd.ai.aicc.core;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.PriorityBlockingQueue;

import kd.ai.aicc.core.dao.TaskDao;
import kd.ai.aicc.core.domain.Instance;
import kd.ai.aicc.core.domain.Service;
import kd.ai.aicc.core.domain.Task;
import kd.ai.aicc.core.domain.enuz.ModelType;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class Queue {
    private static final Log log = LogFactory.getLog(Queue.class);
    /**
     * Passed as the initial capacity of each PriorityBlockingQueue; the queue grows past it as
     * needed.
     */
    public static final int SERVICE_QUEUE_INIT_SIZE = 100;//每个服务配置任务队列初识化长度
    //服务对应的任务队列
    private final Map<String, PriorityBlockingQueue<Task>> serviceQueueMap = new ConcurrentHashMap<>();

    /**
     * Index into serviceList where the next round-robin walk starts; only init and next read or
     * write it.
     */
    private int currentServiceIndex = 0;//当前服务
    //租户中的多个任务队列服务
    public List<String> serviceList = new CopyOnWriteArrayList<>();
    //配置需要补充哪些服务的队列
    public static Set<String> serviceSet = Collections.synchronizedSet(new HashSet<>(20));
    /**
     * First context seen per account id; next installs it on the thread before searching that
     * account's services.
     */
    private Map<String, RequestContext> accountContextMap = new ConcurrentHashMap<>(1);


    /**
     * Also the row limit of each database refill and the cut-off that decides whether a refill
     * drained the backlog.
     */
    private int serviceQueueMaxSize = TaskDao.TOP_TASK_COUNT;//单个服务补充的最大任务数

    /**
     * Milliseconds; checkQueue uses it when a service's wait time is zero.
     */
    private int waitTimeLimit = 10 * 1000; //队列默认最大等待时常，时限超时候再执行前会返回友好的超时提示
    /**
     * Resets only the round-robin list and index; queues, stored contexts and refill marks are
     * kept.
     */
    public void init() {
        serviceList.clear();
        currentServiceIndex = 0;
        log.info("队列初始化完成");
    }

    public void addServiceFlag(String serviceFlag) {
        serviceList.add(serviceFlag);
    }

    /**
     * Sorts ascending by service id, then priority value, then create time, so a priority-1 task
     * created later still comes before a priority-5 task created earlier.
     */
    public static class TaskCompare implements Comparator<Task> {
        @Override
        public int compare(Task task1, Task task2) {

            if (task1.getServiceId() > task2.getServiceId()) {
                return 1;
            } else if (task1.getServiceId() < task2.getServiceId()) {
                return -1;
            }
            if (task1.getPriority() > task2.getPriority()) {
                return 1;
            } else if (task1.getPriority() < task2.getPriority()) {
                return -1;
            }
            return task1.getCreateTime().compareTo(task2.getCreateTime());
        }
    }

    /**
     * Registers the flag in the round-robin list at most once, then queues the task. Callers on
     * several threads take turns, so two first tasks of a service add its flag only once.
     */
    public synchronized void enqueue(Task task, RequestContext context) {
        boolean existed = false;
        String serviceFlag = getServiceFlag(task);
        // The linear scan keeps serviceList free of duplicates, so each flag is visited once per
        // round-robin cycle.
        for (String listedFlag : serviceList) {
            if (serviceFlag.equals(listedFlag)) {
                existed = true;
                break;
            }
        }
        if (!existed) {
            serviceList.add(serviceFlag);
        }
        // addTaskQueue decides whether the task goes into memory or only marks the flag for
        // refill.
        addTaskQueue(task, context);

        log.info("数据中心{}, 服务{}有新任务{}入队", task.getAccountId(), task.getService().getName(), task.getId());
    }

    /**
     * Joins account id and service id with an underscore, e.g. account A1 and service 42 give
     * "A1_42"; next and controllerQueue split on the underscore and read parts 0 and 1.
     */
    public String getServiceFlag(Task task) {
        return String.format("%s_%s", task.getAccountId(), task.getServiceId());
    }

    private void addTaskQueue(Task task, RequestContext context) {
        // Fills in service and tenant from DataManager when unset, since enqueue logs the service
        // name right after this call.
        if (task.getService() == null) {
            task.setService(DataManager.getInstance().findService(task.getAccountId(), task.getServiceId()));
        }
        if (task.getTenant() == null) {
            task.setTenant(DataManager.getInstance().findTenantById(task.getAccountId(), task.getTenantId()));
        }

        PriorityBlockingQueue<Task> serviceQueue = serviceQueueMap.computeIfAbsent(getServiceFlag(task),
                k -> new PriorityBlockingQueue<>(SERVICE_QUEUE_INIT_SIZE, new TaskCompare()));
        // Only the first context per account is stored; this runs only under enqueue's lock, so
        // the check and put do not race with other enqueues.
        if (accountContextMap.get(task.getAccountId()) == null) {
            accountContextMap.put(task.getAccountId(), context);
        }
        //高优先级的直接加入队列进行补充
        if (task.getPriority() == 0) {
            serviceQueue.put(task);
        } else {
            // Other tasks enter memory only while the queue holds at most serviceQueueMaxSize
            // tasks and no refill is pending; with a cap of 100, a queue of 100 still takes one
            // more, a queue of 101 does not, and a marked flag keeps diverting tasks until a short
            // refill clears it.
            if (serviceQueue.size() <= serviceQueueMaxSize && !serviceSet.contains(getServiceFlag(task))) {
                serviceQueue.put(task);
            } else {
                serviceSet.add(getServiceFlag(task));
            }
        }
    }

    /**
     * Refills one queue only when its flag is marked and the distributed lock is obtained, so one
     * holder at a time queries the database; the lock is released in finally.
     */
    private void controllerQueue(String serviceFlag) {
        if (serviceSet.contains(serviceFlag)) {
            try {
                if (DistributeLocker.lockNoCache("service_queue")) {
                    PriorityBlockingQueue<Task> serviceQueue = serviceQueueMap.computeIfAbsent(serviceFlag, k -> new PriorityBlockingQueue<Task>(SERVICE_QUEUE_INIT_SIZE, new TaskCompare()));
                    // Part 1 of the flag is the service id; rows are queried by service id and go
                    // into this flag's queue.
                    String serviceId = serviceFlag.split("_")[1];  //部分数据 中心才需要补充
                    Map<String, Object> taskMap = TaskDao.queryExecuteTaskByTimeSort(serviceId, serviceQueueMaxSize);
                    List<Task> taskList = (List<Task>) taskMap.get("taskList");
                    DynamicObject[] taskCollection = (DynamicObject[]) taskMap.get("taskDynamic");
                    for (Task dbTask : taskList) {
                        serviceQueue.put(dbTask);
                    }
                    // Writes the loaded rows back after their tasks have been queued.
                    SaveServiceHelper.update(taskCollection);
                    // A short batch means the backlog is exhausted, so the mark is cleared and new
                    // tasks go straight to memory; a full batch keeps the mark so the next empty
                    // visit loads more.
                    if (taskList.size() < serviceQueueMaxSize) {
                        serviceSet.remove(serviceFlag);
                    }

                    log.info("服务队列补充后任务大小:{}", serviceQueue.size());
                }
            } finally {
                DistributeLocker.releaseLockNoCache("service_queue");
            }
        }
    }

    /**
     * Returns the next runnable task or null; the index is clamped first because serviceList may
     * have shrunk since the last call.
     */
    public Task next() {
        if (serviceList.isEmpty()) {
            return null;
        }
        Task task = null;
        currentServiceIndex = currentServiceIndex < serviceList.size() ? currentServiceIndex: 0 ;
        int startIndex = currentServiceIndex;

        do{
            String serviceFlag = serviceList.get(currentServiceIndex);
            //按任务所属数据中心切换请求上下文
            String[] serviceData = serviceFlag.split("_");
            String accountId = serviceData[0];
            RequestContext accountContext = accountContextMap.get(accountId);

            // Switches this thread to the stored context of the flag's account before looking up
            // its service and tasks.
            RequestContext.copyAndSet(accountContext);
            log.info("任务切换上下文，数据中心：{}", accountContext.getAccountId());
            long serviceId = Long.parseLong(serviceData[1]);
            Service service = null;
            try {
                service = DataManager.getInstance().findService(accountId, serviceId);
            }catch (Exception e){
                log.error("数据中心{}, 服务{} 失效，移除任务", accountId, serviceId);
                // The removal shifts the following flag into the current index, so this call ends
                // with null and the next call starts at that flag.
                serviceList.remove(currentServiceIndex);
                serviceQueueMap.remove(serviceFlag);
                break;
            }

            if (service == null){
                log.error("数据中心{}, 服务{} 失效，移除任务", accountId, serviceId);
                serviceList.remove(currentServiceIndex);
                serviceQueueMap.remove(serviceFlag);
                break;
            }
            task = findTask(service, serviceFlag);
            // Advances and wraps, e.g. with 3 flags index 2 becomes 0; the loop ends on a task or
            // when the index is back at startIndex.
            currentServiceIndex++;
            currentServiceIndex = currentServiceIndex < serviceList.size() ? currentServiceIndex: 0 ;
        }while(task == null && currentServiceIndex != startIndex);

        if (task != null){
            if (task.getInstance() != null){
                log.info("找到数据中心{},  服务{}的可执行任务{}运行在服务实例{}", task.getAccountId() , task.getService().getName(), task.getId(), task.getInstance().getId());
            }else{
                log.info("找到数据中心{},  任务{}在服务{}上执行",  task.getAccountId(),  task.getId(), task.getService().getName());
            }
        }
        return task;
    }

    /**
     * 队列正常业务时：
     *
     * 1、服务是否是豆包等大模型，使用时长或者并发数来控制是否有可用资源
     * <1> 从队列中拉取一个任务;
     * <2>所有服务实例上独占资源，为了提升资源的利用率，可以放开部分并发限制
     * <3>配置有大模型的服务并发数限制逻辑
     *
     * 2、队列超时任务：
     * <1>超时任务可以不占用服务实例中的资源，直接从队列中找出，直接返回超时结果
     * <2> 过期的任务需要镜像异步回调
     */
    private Task findTask(Service service, String serviceFlag) {
        Task task = null;
        Instance atInstance = null;
        try {
            PriorityBlockingQueue<Task> serviceQueue = serviceQueueMap.get(serviceFlag);
            if (serviceQueue != null && !serviceQueue.isEmpty()) {
                log.info("服务{}有{}个任务等待执行", service.getName(), serviceQueue.size());
                //检查队列的对象是否满足，排队超过等待时限的直接返回失败
                checkQueue(service, serviceQueue);

                // Peek rather than poll, so the head stays queued when no instance is free.
                Task preTask = serviceQueue.peek();
                if (preTask == null) {
                    log.info("服务{}没有任务等待执行", service.getName());
                    return null;
                }

                String modelType = service.getModelType();
                // An instance returned here is released in finally if no task ends up taken.
                atInstance = service.findIdleInstance(preTask);
                // DOC_PARSE services take the head even without an idle instance, leaving the
                // task's instance null.
                if ((atInstance != null) || modelType.equals(ModelType.DOC_PARSE.getValue())) {
                    task = serviceQueue.poll();
                    if (task != null) {
                        task.setService(service);
                        task.setInstance(atInstance);
                    } else {//如果获取不到task,说明队列中数据已经空
                        // poll can return null after a non-null peek if the queue was emptied in
                        // between, so a refill is tried.
                        controllerQueue(serviceFlag);
                    }
                }
            } else {//队列为空时，尝试进行补充，同一时刻只有一个线程可以获取任务，节省OMS流控资源请求
                controllerQueue(serviceFlag);
                log.info("服务{}没有任务等待执行", service.getName());
            }

        } catch (KDBizException exp) {
            //服务没有可用实例，直接返回。
            log.error(exp.getMessage(), exp);
            return task;
        } finally {
            //服务有可用资源， 但是队列没有task, 资源需要释放
            if (atInstance != null && task == null) {
                atInstance.releaseResource();
            }
        }
        return task;
    }


    /**
     * 检测队列是否还有有效长度，超过等待时限（默认10s）没有执行的服务，需要直接返回，不进入服务
     */
    public void checkQueue(Service service, PriorityBlockingQueue<Task> serviceQueue) {
        // Only LLM services expire queued tasks; other model types keep tasks however long they
        // wait.
        if (service.getModelType().equals(ModelType.LLM.getValue())) {
            Iterator<Task> iterator = serviceQueue.iterator();
            // 服务的等待时长可以指定
            long limitTime = service.getWaitTime() * 1000 == 0 ? waitTimeLimit : service.getWaitTime() * 1000;
            while (iterator.hasNext()) {
                Task task = iterator.next();
                long waitTime = System.currentTimeMillis() - task.getCreateTime().getTime();
                if (waitTime > limitTime) {
                    // Message-service info is read before the result is built; the timeout status
                    // is saved through TaskDao before the notification is sent.
                    JSONObject mserviceInfo = AsyncTaskNotifier.getTaskMsInfo(task.getId());
                    TaskResult result = new TaskResult();
                    result.setId(task.getId());
                    // Dividing by 1000 turns the limit back into seconds for the error, e.g. 30000
                    // gives 30.
                    result.setErrCode(Constant.TimeLimitError((int) (limitTime / 1000)).getCode());
                    result.setErrMsg(Constant.TimeLimitError((int) (limitTime / 1000)).getMessage());
                    result.setStatus(TaskStatusEnum.TIMEOUT.getValue());
                    task.setStatusEnum(TaskStatusEnum.TIMEOUT);
                    task.setErrCode(result.getErrCode());
                    task.setErrMsg(result.getErrMsg());
                    TaskDao.updateStatus(task);

                    AsyncTaskNotifier.notifyTaskResult(result, mserviceInfo);
                    //结果返回后需要从队列中删除
                    iterator.remove();
                }
            }
        }
    }


    /**
     * Returns 0 for a flag that has no queue yet.
     */
    public int serviceQueueSize(String serviceFlag) {
        PriorityBlockingQueue<Task> serviceQueue = serviceQueueMap.get(serviceFlag);
        if (serviceQueue != null) {
            return serviceQueue.size();
        } else {
            return 0;
        }
    }
}
