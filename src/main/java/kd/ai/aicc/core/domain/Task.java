/*
 * Carries one request task: its source, tenant, the service and instance serving it, priority,
 * status, request body, and result or error. setService and setInstance copy the object's id into
 * serviceId and instanceId. The id setters and the tenant fields are set independently of the
 * objects. lockTask and releaseLock take and free a DistributeLocker lock whose key is built from
 * the task id.
 */
package kd.ai.aicc.core.domain;

import java.util.Date;

import kd.ai.aicc.core.DistributeLocker;
import kd.ai.aicc.core.TaskStatusEnum;

public class Task {
    private long id;
    private Tenant tenant;
    /**
     * Not derived from tenant; setTenant leaves it unchanged.
     */
    private long tenantId;
    private Service service;
    private long serviceId;
    private Instance instance;
    private long instanceId;
    /**
     * Read by Service.findIdleInstance, where the value 10 makes it keep ceil(20%) of an
     * instance's slots in reserve.
     */
    private int priority;
    private boolean isAsyncTask;
    /**
     * Volatile, so a status written by one thread is seen by other threads without a lock;
     * compound read-then-write updates still need their own locking.
     */
    private volatile TaskStatusEnum statusEnum;
    private Date createTime;
    private Date lastUpdateTime;
    private String requestBody;

    private String result;

    private String errCode;

    private String errMsg;

    private boolean isStream;

    private String accountId;

    private String sourceCode; // 调用标识，上层调用方的标记

    private String sourceApp;
    private String sourceType;
    private String bizNumber;

    private String gaiTraceId;

    private String scene;

    private String sceneSessionId;

    private boolean isKdDataPackage;

    public String getScene() {
        return scene;
    }

    public void setScene(String scene) {
        this.scene = scene;
    }

    public String getSceneSessionId() {
        return sceneSessionId;
    }

    public void setSceneSessionId(String sceneSessionId) {
        this.sceneSessionId = sceneSessionId;
    }

    public boolean isKdDataPackage() {
        return isKdDataPackage;
    }

    public void setKdDataPackage(boolean kdDataPackage) {
        isKdDataPackage = kdDataPackage;
    }

    public String getSourceApp() {
        return sourceApp;
    }

    public void setSourceApp(String sourceApp) {
        this.sourceApp = sourceApp;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public String getBizNumber() {
        return bizNumber;
    }

    public void setBizNumber(String bizNumber) {
        this.bizNumber = bizNumber;
    }

    public String getGaiTraceId() {
        return gaiTraceId;
    }

    public void setGaiTraceId(String gaiTraceId) {
        this.gaiTraceId = gaiTraceId;
    }

    public String getSourceCode() {
        return sourceCode;
    }

    public void setSourceCode(String sourceCode) {
        this.sourceCode = sourceCode;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Tenant getTenant() {
        return tenant;
    }

    public void setTenant(Tenant tenant) {
        this.tenant = tenant;
    }

    public Service getService() {
        return service;
    }

    /**
     * Passing null clears the service but leaves serviceId at its previous value.
     */
    public void setService(Service service) {
        this.service = service;
        if (this.service != null) {
            this.serviceId = this.service.getId();
        }
    }

    public Instance getInstance() {
        return instance;
    }

    /**
     * As in setService, a non-null instance also sets instanceId, while null leaves the old id.
     */
    public void setInstance(Instance instance) {
        this.instance = instance;
        if (this.instance != null) {
            this.instanceId = this.instance.getId();
        }

    }

    public long getInstanceId() {
        return instanceId;
    }

    /**
     * Does not touch the instance field, so the two can disagree after this call.
     */
    public void setInstanceId(long instanceId) {
        this.instanceId = instanceId;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public boolean isAsyncTask() {
        return isAsyncTask;
    }

    public void setAsyncTask(boolean asyncTask) {
        isAsyncTask = asyncTask;
    }

    public TaskStatusEnum getStatusEnum() {
        return statusEnum;
    }

    public void setStatusEnum(TaskStatusEnum statusEnum) {
        this.statusEnum = statusEnum;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(Date lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public long getTenantId() {
        return tenantId;
    }

    public void setTenantId(long tenantId) {
        this.tenantId = tenantId;
    }

    public long getServiceId() {
        return serviceId;
    }

    public void setServiceId(long serviceId) {
        this.serviceId = serviceId;
    }

    public String getRequestBody() {
        return requestBody;
    }

    public void setRequestBody(String requestBody) {
        this.requestBody = requestBody;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public String getErrCode() {
        return errCode;
    }

    public void setErrCode(String errCode) {
        this.errCode = errCode;
    }

    public boolean isStream() {
        return isStream;
    }

    public void setStream(boolean stream) {
        isStream = stream;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    /**
     * Returns the result of DistributeLocker.lock for this task's key. The key depends on id, so
     * id must be set first and stay unchanged until releaseLock; otherwise the release targets a
     * different key.
     */
    public boolean lockTask() {
        return DistributeLocker.lock(buildLockKey());
    }

    public void releaseLock() {
        DistributeLocker.releaseLock(buildLockKey());
    }

    /**
     * Prefix plus task id, so id 42 gives T_L_F_42.
     */
    private String buildLockKey() {
        return "T_L_F_" + getId();
    }

}
