/*
 * Runs AI model tasks on a shared cached thread pool, which `init` must create before
 * `executeTask` can submit work. Each `TaskRunner` first checks a cached stop flag and marks the
 * task running. It then either hands document-parse tasks to `ModelMserviceService` or calls the
 * model instance over HTTP(S) or WebSocket, chosen by the URL scheme. Outcomes are persisted
 * through `TaskDao`, and async callers are notified through `AsyncTaskNotifier`. Streamed lines
 * are forwarded in batches that `StreamDataBuffer` groups by time or count, and the finally step
 * releases the instance and reports completion to the `Dispatcher`.
 */
package kd.ai.aicc.core;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Strings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.UUID;

import kd.ai.aicc.core.dao.Property;
import kd.ai.aicc.core.dao.TaskDao;
import kd.ai.aicc.core.domain.Instance;
import kd.ai.aicc.core.domain.Service;
import kd.ai.aicc.core.domain.Task;
import kd.ai.aicc.core.domain.enuz.ModelType;
import kd.ai.aicc.core.service.ModelMserviceService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;

public class Executor {
    private static final Log log = LogFactory.getLog(Executor.class);

    public static final String TASK_EXEC_THREAD_POOL_NAME = "ai-aicc-task_exec-threadpool";
    public static final int TASK_EXEC_MIN_THREAD_NUM      = 10;
    public static final int TASK_EXEC_MAX_THREAD_NUM      = 1000;

    /**
     * Static, so one pool serves every `Executor`; it stays null until `init` runs, and
     * `executeTask` depends on that having happened.
     */
    private static ThreadPool threadPool = null;

    /**
     * Only the first call creates the pool; later calls just log.
     */
    public synchronized void init() {
        if (threadPool == null) {
            // The pool is sized between 10 and 1000 threads.
            threadPool = ThreadPools.newCachedThreadPool(TASK_EXEC_THREAD_POOL_NAME, TASK_EXEC_MIN_THREAD_NUM, TASK_EXEC_MAX_THREAD_NUM, "aicc");
        }
        log.info("完成初始化");
    }

    public void executeTask(Task task, Instance atInstance, RequestContext requestContext) {
        // The caller's request context is handed to the pool together with the runner.
        threadPool.execute(new TaskRunner(task, atInstance), requestContext);
    }

    /**
     * One runner handles one task against one instance; its `msInfoObj` and stream buffer belong
     * to that task alone.
     */
    public static class TaskRunner implements Runnable {
        private static final Log log = LogFactory.getLog(TaskRunner.class);

        public Task getTask() {
            return task;
        }

        private final Task task;
        public JSONObject getMsInfoObj() {
            return msInfoObj;
        }

        /**
         * Passed to every notification of this task; `releaseResources` removes the stored entry
         * for the task id when the run ends.
         */
        protected JSONObject msInfoObj;

        public Instance getAtInstance() {
            return atInstance;
        }

        /**
         * May be null; `run` then reports an unsupported protocol and never calls `parseProtocol`,
         * which dereferences it.
         */
        private final Instance atInstance; // running task with specified instance.

        /**
         * Holds stream lines between flushes to the notifier.
         */
        protected StreamDataBuffer streamDataBuffer = new StreamDataBuffer();

        public TaskRunner(Task task, Instance atInstance) {
            this.task       = task;
            this.atInstance = atInstance;
            // Looked up once per runner, keyed by task id.
            this.msInfoObj = AsyncTaskNotifier.getTaskMsInfo(task.getId());
        }

        @Override
        public void run() {
            try {
                log.info("线程{}开始处理任务,taskid:{}...", Thread.currentThread().getName(), task.getId());
                // A false result means the task was stopped before it started; returning here
                // still goes through the finally release.
                if (!before()) {
                    return;
                }
                // 判断调用类型，如果是llm调用走原来流程，是doc调用走新引擎
                if(task.getService().getModelType().equals(ModelType.DOC_PARSE.getValue())){
                    ModelMserviceService.parseExecute(task);
                }else {
                    if (atInstance != null && ("http".equalsIgnoreCase(parseProtocol()) || "https".equalsIgnoreCase(parseProtocol()))) {
                        httpRunning();
                    } else if (atInstance != null && ("ws".equalsIgnoreCase(parseProtocol()) || "wss".equalsIgnoreCase(parseProtocol()))) {
                        XfWebSocketRunner wsRunner = new XfWebSocketRunner();
                        wsRunner.run(this);
                    } else {
                        log.error("分发任务异常，检查下模型服务url是否包含请求协议");
                        // With no instance, the error is built from a null protocol.
                        ErrorCode errorCode = Constant.notSupportProtocol(atInstance == null ? null : parseProtocol());
                        execTaskFailed(errorCode.getCode(), errorCode.getMessage(), msInfoObj);
                    }
                }
            } catch (Exception e) {
                // Any exception, including one from `before` or the doc-parse engine, ends the
                // task as failed with an internal error code.
                log.error(e.getMessage(), e);
                ErrorCode errorCode = Constant.internalError(e.getMessage());
                execTaskFailed(errorCode.getCode(), errorCode.getMessage(), msInfoObj);
            } finally {
                // 执行完成时,释放资源
                releaseTask();
            }
        }

        public String parseProtocol(){
            String protocol = null;
            String modelUrl = atInstance.getModelUrl();
            if(StringUtils.isNotEmpty(modelUrl)){
                protocol = modelUrl.split(":")[0];
            }else{
                if(atInstance.getProtocol() != null){
                    protocol = atInstance.getProtocol();
                }
            }
            return protocol;
        }

        /**
         * The instance is released before the `Dispatcher` learns the task completed.
         */
        public void releaseTask() {
            releaseResources();
            Dispatcher.getInstance().taskCompleted(task);
        }

        /**
         * For data-package instances with no URL, the URL is filled in first, even if the task
         * then turns out to be stopped. A "[STOP]" value under "ST_ST_" plus the task id is
         * removed once seen, so it stops only one run. The task is then saved as `STOPPED` and the
         * stop is notified. Otherwise the task is saved as `RUNNING` with its instance attached.
         */
        private boolean before() {
            String taskStopKey = "ST_ST_" + task.getId();
            if (atInstance != null && StringUtils.isEmpty(atInstance.getModelUrl())) {
                if(atInstance.getAuthType() == AuthorizationType.KD_DATA_PACKAGE) {  //请求流量包的模型服务
                    modelUrlSet(task.getService());
                }

            }
            if ("[STOP]".equals(CacheHelper.getString(taskStopKey))) {
                CacheHelper.removeKey(taskStopKey);
                task.setStatusEnum(TaskStatusEnum.STOPPED);
                TaskDao.updateStatus(task);
                notifyStopped(msInfoObj);
                log.info("task stopped : {}", task.getId());
                return false;
            }
            task.setStatusEnum(TaskStatusEnum.RUNNING);
            task.setInstance(atInstance);
            TaskDao.updateStatus(task);
            return true;
        }

        public void modelUrlSet(Service service) {
            String modelType  = service.getModelType();
            ModelType  modelTypeEnum = ModelType.getModel(modelType);
            String modelDomain = System.getProperty(Property.packageLLmKey);
            String modelUrl = "";
            if(StringUtils.isEmpty(modelDomain)){
                ResourceBundle bundle = ResourceBundle.getBundle("aicc_application");
                // `ResourceBundle.getString` throws `MissingResourceException` if the key is
                // absent.
                modelDomain = bundle.getString("maas.default.url");
                log.info(ResManager.loadKDString("请求参数检查，MC没有配置流量包认证URL，赋值默认url","Authorization_0", "ai-aicc-core", new Object[0]) + ":" + modelDomain);
            }
            switch (modelTypeEnum) {
                case LLM:
                    modelUrl = String.format("%s/proxy/v1/chat/completions", modelDomain);
                    break;
                case EMBEDDING:
                    modelUrl = String.format("%s/proxy/v1/embeddings", modelDomain);
                    break;
                case RERANK:
                    modelUrl = String.format("%s/proxy/v1/knowledge/service/rerank", modelDomain);
                    break;
                default:
                    break;
            }
            atInstance.setModelUrl(modelUrl);
        }

        /**
         * Streaming is used only when both the task asks for it and the service supports it.
         * Otherwise the stream flag is forced off and persisted, so the stored task matches the
         * single-response result.
         */
        private void httpRunning() {
            log.info("running task : {}, request url:{}", task.getId(), atInstance.getModelUrl());
            HttpUriRequest httpRequest = buildRequest();
            if (task.isStream() && atInstance.getService().isSupportStream()) {
                log.info("execute stream task : {}", task.getId());
                httpStreamExecute(httpRequest);
                log.info("execute stream task : {} done", task.getId());
            } else {
                log.info("execute task : {}", task.getId());
                task.setStream(false);
                TaskDao.updateStreamFlag(task);
                httpExecute(httpRequest);
                log.info("execute task : {} done", task.getId());
            }
        }

        /**
         * On status 200 the body is read line by line as UTF-8. The first line moves the task to
         * `RESPONSE`. Each line is appended to `contentBuffer` without its line break and then
         * either forwarded or, if it carries "data: [DONE]", closes the stream. `seq` grows by one
         * per line, and reading continues after a done line until end of body. Any other status
         * fails the task with that code and the body as message.
         */
        private void httpStreamExecute(HttpUriRequest httpRequest) {
            log.info("execute stream task : {}  request", task.getId());
            try (CloseableHttpResponse httpResponse = Utils.getClient().execute(httpRequest)) {
                log.info("execute stream task : {}  response", task.getId());
                int errCode = httpResponse.getStatusLine()
                                          .getStatusCode();
                HttpEntity entity = httpResponse.getEntity();
                if (200 == errCode) {
                    boolean isContainDONE = false;
                    StringBuilder contentBuffer = new StringBuilder();
                    int seq = 0;
                    boolean isStopped = false;
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(entity.getContent(), StandardCharsets.UTF_8))) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            log.info("taskid:{},aicc原始流式批次：{},当前时间：{}", task.getId(), seq, getAiccCurrentTime());
                            if (seq == 0) {
                                task.setStatusEnum(TaskStatusEnum.RESPONSE);
                                TaskDao.updateStatus(task);
                            }
                            contentBuffer.append(line);
                            if (isStreamDone(line)) {
                                notifyStreamDone(seq++, msInfoObj);
                                isContainDONE = true;
                            } else {
                                notifyStream(line, seq++, msInfoObj);
                            }
                            // The stop flag is checked after each line has been forwarded, so a
                            // stop takes effect between lines.
                            String taskStopKey = "ST_ST_" + task.getId();
                            String stopVal = CacheHelper.getString(taskStopKey);
                            if ("[STOP]".equals(stopVal)) {
                                CacheHelper.removeKey(taskStopKey);
                                isStopped = true;
                                break;
                            }
                        }
                    }
                    if (isStopped) {
                        // A stopped stream saves the content read so far and sends no further
                        // notification.
                        stopTask(contentBuffer.toString());
                    } else {
                        // If the server never sent a done line, one is sent at the final `seq`.
                        // Success is then saved with `needNotify` false, because the content has
                        // already gone out as stream results.
                        if (!isContainDONE) {
                            log.info("taskid:{},aicc结束流式批次：{},当前时间：{}", task.getId(), seq, getAiccCurrentTime());
                            notifyStreamDone(seq, msInfoObj);
                        }
                        execTaskSuccess(contentBuffer.toString(), false, msInfoObj);
                    }
                } else {
                    String resp = EntityUtils.toString(entity, "UTF-8");
                    log.error("httpStreamExecute request failed,resp:{}", resp);
                    execTaskFailed(String.valueOf(errCode), resp, msInfoObj);
                }
            } catch (Exception e) {
                log.error(e.getMessage() + "," + httpRequest.getURI()
                                                            .toString(), e);
                // The full URL is logged, but the stored error message uses the token-stripped
                // URL.
                ErrorCode errorCode = Constant.httpError(removeToken(httpRequest.getURI()
                                                                                .toString()), e.getMessage());
                execTaskFailed(errorCode.getCode(), errorCode.getMessage(), msInfoObj);
            }
        }

        private String getAiccCurrentTime() {
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HH:mm:ss");
            return LocalDateTime.now()
                                .format(formatter);
        }

        private String removeToken(String url) {
            int pos = url.indexOf("access_token");
            if (pos > 0) {
                return url.substring(0, pos);
            } else {
                return url;
            }
        }

        private boolean isStreamDone(String streamLine) {
            // A substring match, so a line with other text around "data: [DONE]" also counts as
            // done.
            return streamLine != null && streamLine.contains("data: [DONE]");
        }

        public void notifyStopped(JSONObject mserviceInfo) {
            TaskResult result = new TaskResult();
            result.setId(task.getId());
            result.setErrCode(Constant.getUSER_STOPPED()
                                      .getCode());
            result.setErrMsg(Constant.getUSER_STOPPED()
                                     .getMessage());
            result.setStatus(TaskStatusEnum.STOPPED.getValue());
            AsyncTaskNotifier.notifyTaskResult(result, mserviceInfo);
        }

        public void notifyError(String errCode, String errMsg, JSONObject mserviceInfo) {
            TaskResult result = new TaskResult();
            result.setId(task.getId());
            result.setErrCode(errCode);
            result.setErrMsg(errMsg);
            result.setStatus(TaskStatusEnum.FAILED.getValue());
            AsyncTaskNotifier.notifyTaskResult(result, mserviceInfo);
        }

        /**
         * Lines are buffered and flushed only once the buffer reports full; the flush labels the
         * whole batch with this line's `seqNo`.
         */
        public void notifyStream(String streamLine, int seqNo, JSONObject mserviceInfo) {
            streamDataBuffer.addData(streamLine);
            if (streamDataBuffer.bufferIsFull()) {
                notifyStreamBuffer(seqNo, mserviceInfo);
            }
        }

        /**
         * Drains the buffer and sends every line in it as one batch. Each line becomes a `RUNNING`
         * result with code "0" and the same `seqNo`. An empty buffer sends nothing.
         */
        public void notifyStreamBuffer(int seqNo, JSONObject mserviceInfo) {
            List<String> lines = streamDataBuffer.peekData();
            if (!lines.isEmpty()) {
                List<TaskResult> taskResults = new ArrayList<>(lines.size());
                for (String line : lines) {
                    TaskResult result = new TaskResult();
                    result.setId(task.getId());
                    result.setErrCode("0");
                    result.setStatus(TaskStatusEnum.RUNNING.getValue());
                    result.setResult(line);
                    result.setStream(true);
                    result.setStreamSeqNO(seqNo);
                    taskResults.add(result);
                }
                AsyncTaskNotifier.notifyResult(taskResults, mserviceInfo);
            }
        }

        /**
         * Pending lines are flushed under `seqNo`, and the done marker follows under `seqNo` plus
         * one. For example, done at seq 5 sends the batch as 5 and "data: [DONE]" as 6 with status
         * `SUCCESS`.
         */
        public void notifyStreamDone(int seqNo, JSONObject mserviceInfo) {
            notifyStreamBuffer(seqNo++, mserviceInfo);
            TaskResult result = new TaskResult();
            result.setId(task.getId());
            result.setErrCode("0");
            result.setStatus(TaskStatusEnum.SUCCESS.getValue());
            result.setResult("data: [DONE]");
            result.setStream(true);
            result.setStreamSeqNO(seqNo);
            AsyncTaskNotifier.notifyTaskResult(result, mserviceInfo);
        }

        private void httpExecute(HttpUriRequest httpRequest) {
            log.info("execute task : {}  request", task.getId());
            try (CloseableHttpResponse httpResponse = Utils.getClient()
                                                           .execute(httpRequest)) {
                log.info("execute task : {}  response", task.getId());
                int errCode = httpResponse.getStatusLine()
                                          .getStatusCode();
                HttpEntity entity = httpResponse.getEntity();
                String resp = EntityUtils.toString(entity, "UTF-8");
                // Success needs status 200 and a body that does not start with the lowercase
                // "<!doctype html>". An HTML page returned with 200 is stored as a failure with
                // code "200".
                if (200 == errCode && !resp.startsWith("<!doctype html>")) {
                    execTaskSuccess(resp, true, msInfoObj);
                } else {
                    log.error(resp);
                    execTaskFailed(String.valueOf(errCode), resp, msInfoObj);
                }
            } catch (Exception e) {
                log.error("httpExecute failed: " + e.getMessage(), e);
                ErrorCode errorCode = Constant.httpError(removeToken(httpRequest.getURI()
                                                                                .toString()), e.getMessage());
                execTaskFailed(errorCode.getCode(), errorCode.getMessage(), msInfoObj);
            }
        }

        /**
         * The notifier entry is removed only when there is an instance to release.
         */
        private void releaseResources() {
            if (atInstance != null) {
                atInstance.releaseResource();
                AsyncTaskNotifier.removeTaskMsInfo(task.getId());
            }
        }

        /**
         * Keeps the partial stream content as the task result.
         */
        private void stopTask(String result) {
            task.setStatusEnum(TaskStatusEnum.STOPPED);
            task.setResult(result);
            TaskDao.updateStatus(task);
        }

        /**
         * The token update runs first, and its failure is only logged, so the success status is
         * still saved. A notification goes out only for async tasks with `needNotify` set.
         */
        public void execTaskSuccess(String result, boolean needNotify,JSONObject mserviceInfo) {
            try {
                DispatchServiceHelper.invokeBizService("ai",
                        "gai",
                        "GaiLlmService",
                        "updateTaskTokens",
                        new Object[]{task.getId()});
            } catch (Exception e) {
                log.error("updateTaskTokens error: " + e.getMessage(), e);
            }
            task.setStatusEnum(TaskStatusEnum.SUCCESS);
            task.setErrCode("0");
            task.setResult(result);
            TaskDao.updateStatus(task);
            if (task.isAsyncTask() && needNotify) {
                TaskResult taskResult = new TaskResult();
                taskResult.setId(task.getId());
                taskResult.setErrCode("0");
                taskResult.setStatus(TaskStatusEnum.SUCCESS.getValue());
                taskResult.setResult(result);
                AsyncTaskNotifier.notifyTaskResult(taskResult, mserviceInfo);
            }
        }

        /**
         * Mirrors `execTaskSuccess`, but async tasks are notified on every failure.
         */
        public void execTaskFailed(String errorCode, String errMsg, JSONObject msInfoObj) {
            try {
                DispatchServiceHelper.invokeBizService("ai",
                        "gai",
                        "GaiLlmService",
                        "updateTaskTokens",
                        new Object[]{task.getId()});
            } catch (Exception e) {
                log.error("updateTaskTokens error: " + e.getMessage(), e);
            }
            task.setStatusEnum(TaskStatusEnum.FAILED);
            task.setErrCode(errorCode);
            task.setErrMsg(errMsg);
            TaskDao.updateStatus(task);
            if (task.isAsyncTask()) {
                notifyError(errorCode, errMsg, msInfoObj);
            }
        }

        /**
         * Request parameters are loaded into the task before `Authorization` builds the POST from
         * it. `X-Request-Id` carries the current trace id, or a random UUID when there is none.
         */
        private HttpUriRequest buildRequest() {
            TaskDao.queryRequestParameters(task);
            HttpPost httpPost = Authorization.createPost(atInstance, task);
            String traceId;
            RequestContext context = RequestContext.get();
            if (Strings.isNullOrEmpty(context.getTraceId())) {
                traceId = UUID.randomUUID()
                              .toString();
            } else {
                traceId = context.getTraceId();
            }
            httpPost.addHeader("X-Request-Id", traceId);
            return httpPost;
        }
    }

    /**
     * Groups stream lines so the notifier receives batches instead of single lines.
     */
    public static class StreamDataBuffer {

        private final List<String> data = new ArrayList<>();
        /**
         * Zero while the buffer is empty; set by the first line added.
         */
        private long startTime = 0;

        public void addData(String data) {
            // start timing when the first line enters an empty buffer
            if (this.data.isEmpty()) {
                startTime = System.currentTimeMillis();
            }
            this.data.add(data);
        }

        public boolean bufferIsFull() {
            // Full once more than 150 ms have passed since the first buffered line, or once it
            // holds 17 or more lines. It is checked only when a line arrives, so a lone line waits
            // for the next line or the done flush.
            return System.currentTimeMillis() - startTime > 150 || data.size() > 16;
        }

        /**
         * Despite the name, this drains the buffer: it returns a copy, clears the list and resets
         * the timer.
         */
        public List<String> peekData() {
            List<String> dataClone = new ArrayList<>(this.data);
            this.data.clear();
            startTime = 0;
            return dataClone;
        }
    }
}
