/*
 * A mutable bean carrying an error code, a description, an untyped payload and a request id; it
 * applies no checks.
 */
package kd.ai.aicc.core.domain.doc;

/**
 * The answer of the OCR service, read and written as JSON.
 */
public class KDVisionRequestResult {
    /**
     * A boxed Integer, so an answer without a code stays null and is distinct from a code of 0.
     */
    private Integer errorCode;
    private String description;
    /**
     * Typed as Object, so the payload keeps whatever shape the JSON reader produced, and callers
     * must cast or convert it themselves.
     */
    private Object data;
    private String requestId;

    public Integer getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(Integer errorCode) {
        this.errorCode = errorCode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }
}
