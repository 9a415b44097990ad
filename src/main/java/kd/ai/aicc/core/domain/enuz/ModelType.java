/*
 * Enumerates the model categories, each with a localized display name and a stored value string.
 * getModel maps a stored value back to its constant.
 */
package kd.ai.aicc.core.domain.enuz;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * 模型类型枚举
 */
public enum ModelType {

    //正常大模型
    LLM(new MultiLangEnumBridge("文本大模型", "ModelType_0", "ai-aicc-core"), "LLM"),
    //embedding模型
    EMBEDDING(new MultiLangEnumBridge("embedding向量模型", "ModelType_1", "ai-aicc-core"), "EMBEDDING"),
    //rerank模型
    RERANK(new MultiLangEnumBridge("rerank重排序模型", "ModelType_2", "ai-aicc-core"), "RERANK"),
    AUDIO(new MultiLangEnumBridge("语音识别模型", "ModelType_3", "ai-aicc-core"), "AUDIO"),
    /**
     * Resource keys do not follow declaration order: TTS uses ModelType_5 and DOC_PARSE uses
     * ModelType_4.
     */
    TTS(new MultiLangEnumBridge("语音合成模型", "ModelType_5", "ai-aicc-core"), "TTS"),
    DOC_PARSE(new MultiLangEnumBridge("文档解析", "ModelType_4", "ai-aicc-core"), "DOC_PARSE");

    MultiLangEnumBridge name;
    String value;

    ModelType(MultiLangEnumBridge name, String value) {
        this.name = name;
        this.value = value;

    }

    public String getName() {
        return name.loadKDString();
    }

    /**
     * The setters change the shared enum constant, so a new value affects every later getModel
     * lookup.
     */
    public void setName(MultiLangEnumBridge name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * The comparison ignores case, so doc_parse finds DOC_PARSE. An unmatched or null type returns
     * null.
     */
    public static ModelType getModel(String type){
        for (ModelType modelType : ModelType.values()) {
            if (modelType.getValue().equalsIgnoreCase(type)) {
                return modelType;
            }
        }
        return null;
    }
}
