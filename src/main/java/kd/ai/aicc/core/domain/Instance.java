/*
 * Describes one deployed endpoint of a service (address, protocol, credentials, custom params and
 * headers) and meters its load with a fixed-window counter kept in a shared cache. The counter is
 * a JSON object stored under the instance key, holding the window start time and the request count
 * for this id. taskCount reads it and opens a new window through reCycle when the entry is
 * missing, the window has expired or the parallel type is neither QPS nor RPM. idleCount and
 * requestResource both call taskCount first, so their reads and increments work on a current
 * window.
 */
package kd.ai.aicc.core.domain;

import com.alibaba.fastjson.JSONObject;

import kd.ai.aicc.core.AuthorizationType;
import kd.ai.aicc.core.CacheHelper;
import kd.ai.aicc.core.DistributeCounter;

public class Instance {

    /**
     * Kept apart from serviceId: setService does not copy the service's id, so the two are set
     * independently.
     */
    private Service service;

    private long serviceId;

    private long id;
    private String name;

    private String parallelType; // 并发度计算方式：RPM / QPS
    private int maxParallel; // 实例最大并发数
    private String host;
    private int port;
    private String contextUrl;
    private String protocol = "http";
    private AuthorizationType authType;
    private String clientId;
    private String secretKey;

    private String apiKey;
    private String proxyUserSecretKey;

    private String modelUrl; // 模型完整调用地址
    private String authUrl; // 模型认证地址

    private String customParam;

    private String customHeader;

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getCustomParam() {
        return customParam;
    }

    public void setCustomParam(String customParam) {
        this.customParam = customParam;
    }

    public String getCustomHeader() {
        return customHeader;
    }

    public void setCustomHeader(String customHeader) {
        this.customHeader = customHeader;
    }

    public long getServiceId() {
        return serviceId;
    }

    public void setServiceId(long serviceId) {
        this.serviceId = serviceId;
    }

    public Service getService() {
        return service;
    }

    public void setService(Service service) {
        this.service = service;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getMaxParallel() {
        return maxParallel;
    }

    public void setMaxParallel(int maxParallel) {
        this.maxParallel = maxParallel;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getContextUrl() {
        return contextUrl;
    }

    public void setContextUrl(String contextUrl) {
        this.contextUrl = contextUrl;
    }

    public String getParallelType() {
        return parallelType;
    }

    public void setParallelType(String parallelType) {
        this.parallelType = parallelType;
    }

    public String getModelUrl() {
        return modelUrl;
    }

    public void setModelUrl(String modelUrl) {
        this.modelUrl = modelUrl;
    }

    public String getAuthUrl() {
        return authUrl;
    }

    public void setAuthUrl(String authUrl) {
        this.authUrl = authUrl;
    }

    public AuthorizationType getAuthType() {
        return authType;
    }

    public void setAuthType(AuthorizationType authType) {
        this.authType = authType;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public String getProxyUserSecretKey() {
        return proxyUserSecretKey;
    }

    public void setProxyUserSecretKey(String proxyUserSecretKey) {
        this.proxyUserSecretKey = proxyUserSecretKey;
    }

    /**
     * Returns the count stored for the current window, or 0 when a new window was just opened.
     * Windows are fixed, not sliding, because lastSec is set only by reCycle. With QPS, a window
     * opened at t=0 still reports its count at t=1000 and is reset to 0 at t=1001; RPM does the
     * same with 60000 ms.
     */
    public int taskCount() {
        int runningCount = 0;
        // The read, the window check and the reset run under the counter's lock, so a window that
        // another caller has just opened is not reset again and its counts are kept.
        synchronized (DistributeCounter.class) {
            String lastSecKey = buildRunningTaskLastSecKey();
            String taskCountKey = buildRunningTaskCountKey();
            String instanceKey = buildInstanceKey();
            JSONObject instanceSpec = CacheHelper.getJSONObject(instanceKey);
            // No entry yet for this id, so start a window and report 0.
            if (instanceSpec == null) {
                reCycle();
            } else {
                String lastSecValue = instanceSpec.getString(lastSecKey);
                // The start time is read back as epoch milliseconds in string form, which is how
                // reCycle writes it.
                long lastSec = Long.parseLong(lastSecValue);

                if (parallelType.equals("QPS")) {
                    if (System.currentTimeMillis() - lastSec <= 1000) {
                        runningCount = instanceSpec.getInteger(taskCountKey);
                    } else {
                        // 重置
                        reCycle();
                    }

                } else if (parallelType.equals("RPM")) {
                    if (System.currentTimeMillis() - lastSec <= 60000) {
                        runningCount = instanceSpec.getInteger(taskCountKey);
                    } else {
                        // 重置
                        reCycle();
                    }
                } else {
                    // 重置
                    reCycle();
                }
            }
        }
        return runningCount;
    }

    /**
     * Overwrites the whole cache entry with a window that starts now and a count of 0, dropping
     * any earlier count. It is only called from inside taskCount's synchronized block.
     */
    private void reCycle() {
        long lastSec = System.currentTimeMillis();
        JSONObject instanceSpecJSON = new JSONObject();
        instanceSpecJSON.put(buildRunningTaskLastSecKey(), String.valueOf(lastSec));
        instanceSpecJSON.put(buildRunningTaskCountKey(), 0);
        CacheHelper.putJSONObject(buildInstanceKey(), instanceSpecJSON);
    }

    /**
     * Free slots in the current window, floored at 0: maxParallel 5 with 7 counted gives 0, and
     * with 3 counted gives 2. Through taskCount, a call can also open a new window.
     */
    public int idleCount() {
        return Math.max(0, maxParallel - taskCount());
    }

    /**
     * Counts one request against this instance and returns the value from
     * DistributeCounter.addOneByJSON, which findIdleInstance compares with maxParallel. taskCount
     * runs first so the entry exists and an expired window is reset before the increment, rather
     * than adding to a stale count.
     */
    public int requestResource() {
        taskCount();
        return DistributeCounter.addOneByJSON(buildInstanceKey(), buildRunningTaskCountKey());
    }

    public void releaseResource() {

    }

    /**
     * All three keys embed the id, so setId must come before any counter method. The count key and
     * the start-time key name fields inside the entry stored under buildInstanceKey.
     */
    private String buildRunningTaskCountKey() {
        return "I_R_TC_" + getId();
    }
    private String buildRunningTaskLastSecKey() {
        return "I_R_LS_" + getId();
    }
    private String buildInstanceKey() {
        return "I_D_K_" + getId();
    }

}
