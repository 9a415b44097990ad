/*
 * Enumerates model capability tags, each pairing a one-letter code, a key string and a display
 * name resolved through MultiLangEnumBridge.
 */
package kd.ai.aicc.core.domain;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public enum ModelTagEnum {
    THINKING("A", "reasoning_content", new MultiLangEnumBridge("深度思考", "ModelTagEnum_0", "ai-aicc-core")),
    FUNCTION_CALL("B", "function_call", new MultiLangEnumBridge("Function Call", "ModelTagEnum_1", "ai-aicc-core")),
    ONLINE_SEARCH("C", "online_search", new MultiLangEnumBridge("联网搜索", "ModelTagEnum_2", "ai-aicc-core")),
    IMAGE_CAPTIONING("D", "image_captioning", new MultiLangEnumBridge("图片理解", "ModelTagEnum_3", "ai-aicc-core")),
    OPEN_CLOSE_THINKING("E", "open_close_thinking", new MultiLangEnumBridge("开启/关闭思考过程", "ModelTagEnum_4", "ai-aicc-core")),
    ;

    private String tagValue;
    private String tagKey;

    private MultiLangEnumBridge tagName;

    ModelTagEnum(String tagValue, String tagKey, MultiLangEnumBridge tagName) {
        this.tagValue = tagValue;
        this.tagKey = tagKey;
        this.tagName = tagName;
    }

    public String getTagKey() {
        return tagKey;
    }

    /**
     * Enum constants are single JVM-wide instances, so this setter and the other setters change
     * the value every caller sees.
     */
    public void setTagKey(String tagKey) {
        this.tagKey = tagKey;
    }

    /**
     * The text is loaded through the bridge on each call, not cached.
     */
    public String getTagName() {
        return tagName.loadKDString();
    }

    public void setTagName(MultiLangEnumBridge tagName) {
        this.tagName = tagName;
    }

    /**
     * Returns the constant itself, not its name, by a linear scan on the one-letter code. For
     * example, "C" gives ONLINE_SEARCH, and an unknown or null code gives null.
     */
    public static ModelTagEnum getTagNameByValue(String tagValue){
        for(ModelTagEnum value: ModelTagEnum.values()) {
            if(value.getTagValue().equals(tagValue)){
                 return value;
            }
        }
        return null;
    }

    public String getTagValue() {
        return tagValue;
    }

    public void setTagValue(String tagValue) {
        this.tagValue = tagValue;
    }
}
