/*
 * Holds a service's configuration and its deployed instances, and picks an instance to run a task.
 * findIdleInstance walks the instances in the order loadBalance gives, most idle first, and skips
 * those without enough free slots. It then claims a slot with Instance.requestResource and returns
 * the first instance whose returned count stays within maxParallel. The idle check and the claim
 * read the cache separately, so it is the claim's result that decides.
 */
package kd.ai.aicc.core.domain;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class Service {
    private static final Log log = LogFactory.getLog(Service.class);
    public static final String ACCESS_TYPE_PRESET = "PRESET";
    private long id;
    private String number;
    private String name;
    private boolean supportStream;

    private String requestSample;

    private String responseSample;

    private List<Instance> instances;

    private String modelType;

    private String llmType;

    private List<BaseModelInfo> llmModelInfo;
    private int queueLength;
    private int waitTime;

    private String modelConfig;

    private int maxTokens;

    // 预置提示词id标记 (字符串)
    private String promptIdsTag;
    // 预置流程id标记
    private String processIdsTag;
    private String agentIdsTag;
    private long embeddingId;

    private String servicetag;
    /**
     * Boxed, so getKdPackage returns null when it was never set.
     */
    private Boolean isKdPackage;

    public Boolean getKdPackage() {
        return isKdPackage;
    }

    public void setKdPackage(Boolean kdPackage) {
        isKdPackage = kdPackage;
    }

    public long getEmbeddingId() {
        return embeddingId;
    }

    public void setEmbeddingId(long embeddingId) {
        this.embeddingId = embeddingId;
    }

    public String getPromptIdsTag() {
        return promptIdsTag;
    }

    public void setPromptIdsTag(String promptIdsTag) {
        this.promptIdsTag = promptIdsTag;
    }

    public String getProcessIdsTag() {
        return processIdsTag;
    }

    public void setProcessIdsTag(String processIdsTag) {
        this.processIdsTag = processIdsTag;
    }

    public String getAgentIdsTag() {
        return agentIdsTag;
    }

    public void setAgentIdsTag(String agentIdsTag) {
        this.agentIdsTag = agentIdsTag;
    }

    public String getModelConfig() {
        return modelConfig;
    }

    public void setModelConfig(String modelConfig) {
        this.modelConfig = modelConfig;
    }

    public int getQueueLength() {
        return queueLength;
    }

    public void setQueueLength(int queueLength) {
        this.queueLength = queueLength;
    }

    public int getWaitTime() {
        return waitTime;
    }

    public void setWaitTime(int waitTime) {
        this.waitTime = waitTime;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSupportStream() {
        return supportStream;
    }

    public void setSupportStream(boolean supportStream) {
        this.supportStream = supportStream;
    }

    public String getRequestSample() {
        return requestSample;
    }

    public void setRequestSample(String requestSample) {
        this.requestSample = requestSample;
    }

    public String getResponseSample() {
        return responseSample;
    }

    public void setResponseSample(String responseSample) {
        this.responseSample = responseSample;
    }

    public List<Instance> getInstances() {
        return instances;
    }

    public void setInstances(List<Instance> instances) {
        this.instances = instances;
    }

    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    public String getLlmType() {
        return llmType;
    }

    public void setLlmType(String llmType) {
        this.llmType = llmType;
    }

    /**
     * Returns null when the instance list is null or empty, or when no instance passes both
     * checks. A KDBizException from one instance is logged and the next instance is tried.
     */
    public Instance findIdleInstance(Task task) {
        if (instances != null && !instances.isEmpty()) {
            // 按照容量降序排列
            for (Instance instance : loadBalance(instances)) {
                try {
                    int reserveCount = 0;
                    // Reserve example: maxParallel 8 gives 8 * 0.2 = 1.6, rounded up to 2, so the
                    // instance is used only with at least 3 free slots. With maxParallel 1 no
                    // reserve is kept.
                    if (task.getPriority() == 10 && instance.getMaxParallel() > 1) {
                        // 优先级为10的任务需预留20%余量
                        double percentCount = instance.getMaxParallel() * 0.2;
                        reserveCount = (int) Math.ceil(percentCount);
                    }
                    // Without a reserve, this skips only instances with 0 free slots.
                    if (instance.idleCount() <= reserveCount) {
                        // The logged count comes from a fresh taskCount call and can differ from
                        // the one that caused the skip.
                        log.info("实例{}繁忙2，最大并行数：{}，当前运行任务数{}", instance.getId(), instance.getMaxParallel(), instance.taskCount());
                        continue;
                    }

                    // Another caller can take the last slot between the idle check and this claim,
                    // so the count returned here decides.
                    int runningTaskCount = instance.requestResource();
                    // Example: maxParallel 4 and a returned count of 5 means the slot is already
                    // gone, so the next instance is tried.
                    if (runningTaskCount > instance.getMaxParallel()) {
                        instance.releaseResource();
                        log.info("实例{}繁忙1，最大并行数：{}，当前运行任务数{}", instance.getId(), instance.getMaxParallel(), instance.taskCount());
                    } else {
                        log.info("实例{}可用，最大并行数：{}，" + " 当前运行任务数{}", instance.getId(), instance.getMaxParallel(), runningTaskCount);
                        return instance;
                    }
                } catch (KDBizException e) {
                    log.error(e);
                }
            }
            log.warn("服务{}所有实例繁忙", getName());
            return null;
        } else {
            log.warn("service " + this.name + " 没有部署实例");
            return null;
        }
    }

    /**
     * Returns the instances by idleCount, highest first, without changing the input list. Lists of
     * zero or one element come back as the same object. Longer ones come back as a fixed-size list
     * over a new array, so callers cannot add or remove items. Each comparison calls idleCount,
     * which reads that instance's cache entry.
     */
    public List<Instance> loadBalance(List<Instance> instanceList) {
        if (instanceList.isEmpty() || instanceList.size() == 1) {
            return instanceList;
        }
        Instance[] instanceArray = instanceList.toArray(new Instance[0]);
        // 按照空闲容量数升序，重新按照当前实例可用容量降序
        Arrays.sort(instanceArray, Comparator.comparingInt(Instance::idleCount));
        List<Instance> orderList = Arrays.asList(instanceArray);
        // The sort is stable, so after reversing, equal idle counts appear in reverse input order:
        // A, B, C with idle counts 2, 5, 2 come out as B, C, A.
        Collections.reverse(orderList);
        return orderList;
    }

    public List<BaseModelInfo> getLlmModelInfo() {
        return llmModelInfo;
    }

    public void setLlmModelInfo(List<BaseModelInfo> llmModelInfo) {
        this.llmModelInfo = llmModelInfo;
    }

    public int getMaxTokens() {
        return maxTokens;
    }

    public void setMaxTokens(int maxTokens) {
        this.maxTokens = maxTokens;
    }

    public String getServicetag() {
        return servicetag;
    }

    public void setServicetag(String servicetag) {
        this.servicetag = servicetag;
    }

}
