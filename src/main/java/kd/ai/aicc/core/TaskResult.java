/*
 * Plain bean carrying a task's outcome; AsyncTaskNotifier serializes lists of it with fastjson, so
 * its getter names become the JSON keys receivers read.
 */
package kd.ai.aicc.core;

import java.io.Serializable;

/**
 * The result of a task, or one line of a stream, as it is stored and notified.
 */
public class TaskResult implements Serializable {
    private long id;
    private String errCode;
    private String errMsg;
    private String status;
    private String result;
    /**
     * True for one line of a streamed answer; streamSeqNO then gives that line's place in the
     * stream.
     */
    private boolean stream;
    private int streamSeqNO;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getErrCode() {
        return errCode;
    }

    public void setErrCode(String errCode) {
        this.errCode = errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public boolean isStream() {
        return stream;
    }

    public void setStream(boolean stream) {
        this.stream = stream;
    }

    public int getStreamSeqNO() {
        return streamSeqNO;
    }

    public void setStreamSeqNO(int streamSeqNO) {
        this.streamSeqNO = streamSeqNO;
    }
}
