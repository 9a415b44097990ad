/*
 * Carries the request id and the file URL of a document-parsing request as a plain mutable bean.
 * Both fields stay null until their setters are called.
 */
package kd.ai.aicc.core.domain.doc;

public class AiccDocParseRequestMessage {

    private String requestId;

    private String fileUrl;

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }
}
