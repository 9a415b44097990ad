/*
 * Maps lowercase template model type keys to localized display names for three model types.
 * getTypeName returns an empty string for any other key.
 */
package kd.ai.aicc.core.domain.enuz;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public enum TemplateModelTypeEnum {
    /**
     * 模型类型
     */
    LLM("llm", new MultiLangEnumBridge("文本大模型","TemplateModelTypeEnum_0", "ai-aicc-core")),
    RERANK("rerank", new MultiLangEnumBridge("rerank重排序模型","TemplateModelTypeEnum_1", "ai-aicc-core")),
    EMBEDDING("embedding", new MultiLangEnumBridge("embedding向量模型","TemplateModelTypeEnum_2", "ai-aicc-core"));

    private String typeKey;
    private MultiLangEnumBridge typeName;

    TemplateModelTypeEnum(String typeKey, MultiLangEnumBridge typeName) {
        this.typeKey = typeKey;
        this.typeName = typeName;
    }

    /**
     * Matching is exact and case-sensitive, so LLM does not find llm. A null key returns an empty
     * string.
     */
    public static String getTypeName(String typeKey) {
        for (TemplateModelTypeEnum value : values()) {
            if (value.getTypeKey().equals(typeKey)) {
                return value.getTypeName();
            }
        }
        return "";
    }

    public String getTypeKey() {
        return typeKey;
    }

    public String getTypeName() {
        return typeName.loadKDString();
    }
}
