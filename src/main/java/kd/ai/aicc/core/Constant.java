/*
 * Builds the gateway's error codes on demand: each factory makes a new ErrorCode whose code is
 * also the resource key used to load its localized message from the ai-aicc-core resources, with
 * the Chinese text as default. Factories that take arguments fill the message's %s placeholders by
 * String.format after loading.
 */
package kd.ai.aicc.core;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * Error codes of the gateway. Each message carries its arguments.
 */
public class Constant {

    private Constant() {
    }

    /**
     * Message: getting the model's authentication token failed, try again later; it takes no
     * arguments.
     */
    public static final ErrorCode getGET_BAIDUTOKEN_ERROR() {
        return new ErrorCode("aicc.core.000001",
                ResManager.loadKDString("获取模型认证token失败，请稍后重试", "aicc.core.000001", "ai-aicc-core", new Object[0]));
    }

    public static final ErrorCode biaduAuthenticationError(String errMsg) {
        return new ErrorCode("aicc.core.000002", String.format(
                ResManager.loadKDString("百度认证失败：%s", "aicc.core.000002", "ai-aicc-core", new Object[0]), errMsg));
    }

    public static final ErrorCode xmindAiAuthenticationError(String errMsg) {
        return new ErrorCode("aicc.core.000003", String.format(
                ResManager.loadKDString("XmindAI认证失败：%s", "aicc.core.000003", "ai-aicc-core", new Object[0]), errMsg));
    }

    public static final ErrorCode internalError(String errMsg) {
        return new ErrorCode("aicc.core.000004", String.format(
                ResManager.loadKDString("内部错误：%s", "aicc.core.000004", "ai-aicc-core", new Object[0]), errMsg));
    }

    public static final ErrorCode notSupportProtocol(String protocol) {
        return new ErrorCode("aicc.core.000005", String.format(
                ResManager.loadKDString("不支持的请求协议：%s", "aicc.core.000005", "ai-aicc-core", new Object[0]), protocol));
    }

    /**
     * Two placeholders filled in order, url first and then errMsg; Utils passes only the URL path
     * here and XfWebSocketRunner the model URL.
     */
    public static final ErrorCode httpError(String url, String errMsg) {
        return new ErrorCode("aicc.core.000006", String.format(
                ResManager.loadKDString("请求模型服务%s失败：%s", "aicc.core.000006", "ai-aicc-core", new Object[0]), url, errMsg));
    }

    /**
     * Message: the task was stopped by the user.
     */
    public static final ErrorCode getUSER_STOPPED() {
        return new ErrorCode("aicc.core.000007",
                ResManager.loadKDString("任务已被用户停止", "aicc.core.000007", "ai-aicc-core", new Object[0]));
    }

    /**
     * seconds fills a %s placeholder, so 30 gives a message saying the task waited in the queue
     * more than 30 seconds without running.
     */
    public static final ErrorCode TimeLimitError(int seconds) {
        return new ErrorCode("aicc.core.000008", String.format(
                ResManager.loadKDString("任务排队超过%s秒未执行，请稍后重试", "aicc.core.000008", "ai-aicc-core", new Object[0]), seconds));
    }

    public static final ErrorCode getCONFIG_NOT_INIT_ERROR() {
        return new ErrorCode("aicc.core.000009",
                ResManager.loadKDString("AICC配置未初始化", "aicc.core.000009", "ai-aicc-core", new Object[0]));
    }

    /**
     * Dispatcher.submit uses this when a request's service number matches no enabled service.
     */
    public static final ErrorCode serviceNotFound(String serviceNumber) {
        return new ErrorCode("aicc.core.000010", String.format(
                ResManager.loadKDString("服务%s不存在或未启用", "aicc.core.000010", "ai-aicc-core", new Object[0]), serviceNumber));
    }
}
