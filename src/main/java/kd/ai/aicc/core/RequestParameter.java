/*
 * Carries one open-API service call: which product instance, tenant and service to invoke, the
 * service parameters as a single string, and an optional Context of scheduling and billing hints.
 * ApiModel and ApiParam describe each field, its example and whether it is required; the class and
 * its nested Context are Serializable and expose plain getters and setters with no checks.
 */
package kd.ai.aicc.core;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class RequestParameter  implements Serializable {
    /**
     * The four top-level string fields are marked required, but nothing here enforces it; the
     * setters accept any value, null included.
     */
    @ApiParam(value = "产品实例码", example = "xxxx-xxxx-xxxx-xxxx", required = true)
    private String prodInstCode;
    @ApiParam(value = "苍穹租户Id", example = "000000*****000000", required = true)
    private String tenantId;

    @ApiParam(value = "服务编码", example = "ocr-detect", required = true)
    private String serviceNumber;

    /**
     * Parameters travel as one string, e.g. a JSON-style object, and are not parsed in this class.
     */
    @ApiParam(value = "服务参数", example = "{'p1':'p1','p2':'p2'}", required = true)
    private String serviceParams;

    /**
     * Optional; when the caller omits it, getContext returns null, so readers must check it before
     * reading priority or other hints.
     */
    @ApiParam(value="非业务的上下参数,", example="context:{priority:10,pagecount:10}", required = false)
    private Context context;

    @ApiModel
    public static class Context implements Serializable {
        @ApiParam(value="优先级1-10,越小优先级越高", example="10", required=false)
        private int priority;
        @ApiParam(value="ocr流量计费页数", example="1", required=false)
        private int pageCount;
        @ApiParam(value="流式", example="false", required=false)
        private boolean stream;
        @ApiParam(value="任务id", example="100001", required=false)
        private long taskId;
        /**
         * The getter is isEncrypt and the setter setEncrypt, so JavaBeans tools see the property
         * as encrypt rather than isEncrypt.
         */
        @ApiParam(value="是否加密", example="false", required=false)
        private boolean isEncrypt;

        @ApiParam(value="来源标识", example="demo-source", required=false)
        private String sourceCode;


        @ApiParam(value="来源其他字段", example="", required=false)
        private String sourceLogColumn;

        @ApiParam(value="场景标识", example="AI-AGENT", required=false)
        private String scene;

        @ApiParam(value="场景会话扣减id", example="AI-AGENT", required=false)
        private String sceneSessionId;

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

        public String getSourceCode() {
            return sourceCode;
        }

        public void setSourceCode(String sourceCode) {
            this.sourceCode = sourceCode;
        }

        public String getSourceLogColumn() {
            return sourceLogColumn;
        }

        public void setSourceLogColumn(String sourceLogColumn) {
            this.sourceLogColumn = sourceLogColumn;
        }

        public int getPriority() {
            return priority;
        }

        public void setPriority(int priority) {
            this.priority = priority;
        }

        public int getPageCount() {
            return pageCount;
        }

        public void setPageCount(int pageCount) {
            this.pageCount = pageCount;
        }

        public boolean isStream() {
            return stream;
        }

        public void setStream(boolean stream) {
            this.stream = stream;
        }

        public long getTaskId() {
            return taskId;
        }

        public void setTaskId(long taskId) {
            this.taskId = taskId;
        }

        public boolean isEncrypt() {
            return isEncrypt;
        }

        public void setEncrypt(boolean encrypt) {
            isEncrypt = encrypt;
        }
    }

    public String getProdInstCode() {
        return prodInstCode;
    }

    public void setProdInstCode(String prodInstCode) {
        this.prodInstCode = prodInstCode;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getServiceNumber() {
        return serviceNumber;
    }

    public void setServiceNumber(String serviceNumber) {
        this.serviceNumber = serviceNumber;
    }

    public String getServiceParams() {
        return serviceParams;
    }

    public void setServiceParams(String serviceParams) {
        this.serviceParams = serviceParams;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
