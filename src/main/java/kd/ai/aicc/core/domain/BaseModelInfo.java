/*
 * A plain mutable bean that pairs a model tag key with its display name; both fields stay null
 * until set.
 */
package kd.ai.aicc.core.domain;

/**
 * One model tag of a service: its key and display name.
 */
public class BaseModelInfo {
    private String tagKey;
    private String tagName;

    public String getTagKey() {
        return tagKey;
    }

    public void setTagKey(String tagKey) {
        this.tagKey = tagKey;
    }

    public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }
}
