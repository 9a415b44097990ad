/*
 * Maps base model names to the internal model number of their family. Each constant holds a
 * comma-separated list of names, read through a multilingual resource bridge, and one model
 * number. getLLMNoByModelName splits each loaded list and matches the given name while ignoring
 * case.
 */
package kd.ai.aicc.core.domain.enuz;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * 基础模型名枚举
 */
public enum BaseLLMNameEnum {

    /**
     * 混元
     */
    HUNYUAN_TURBO_LATEST(new MultiLangEnumBridge("hunyuan-turbos-latest,hunyuan-turbo-latest,hunyuan-large-longcontext,hunyuan-large,hunyuan-standard,hunyuan-standard-256k", "BaseLLMNameEnum_0", "ai-aicc-core"), "TENCENT_HUNYUAN_TURBO_LATEST"),
    /**
     * hunyuan-turbo is a family of its own. Only that exact name, ignoring case, maps to
     * TENCENT_HUNYUAN_TURBO, apart from the hunyuan-turbo-latest names above.
     */
    HUNYUAN_TURBO(new MultiLangEnumBridge("hunyuan-turbo", "BaseLLMNameEnum_1", "ai-aicc-core"), "TENCENT_HUNYUAN_TURBO"),
    /**
     * R1
     */
    DEEPSEEK_R1_SERIALS(new MultiLangEnumBridge("Deepseek-R1,DeepSeek-R1,通义千问-QwQ-32B,qwq-plus,通义千问-QwQ-Plus-Latest", "BaseLLMNameEnum_2", "ai-aicc-core"), "DEEPSEEK-R1"),
    /**
     * V3
     */
    DEEPSEEK_V3_SERIALS(new MultiLangEnumBridge("Deepseek-V3,DeepSeek-V3", "BaseLLMNameEnum_3", "ai-aicc-core"), "DEEPSEEK-V3"),
    /**
     * 百度ERNIE系列：ERNIE-4.0/3.5
     */
    ERNIE_SERIALS(new MultiLangEnumBridge("ERNIE-4.0-8K,ERNIE-4.0-Turbo-8K,ERNIE-4.0-8K-Preview,ERNIE-4.0-8K-Latest,ERNIE-4.0-Turbo-8K-Preview,ERNIE-4.0-Turbo-8K-Latest,ERNIE-4.0-Turbo-128K,ERNIE-3.5-8K,ERNIE-3.5-128K,Embedding-v1,bge-Large-zh,bce-reranker-base_v1", "BaseLLMNameEnum_4", "ai-aicc-core"), "BAIDU_ERNIE_BOT_PRO"),
    /**
     * Moonshot系列
     */
    MOONSHOT_8K(new MultiLangEnumBridge("moonshot-v1-8k", "BaseLLMNameEnum_5", "ai-aicc-core"), "MOONSHOT_V1_8K"),
    MOONSHOT_32K(new MultiLangEnumBridge("moonshot-v1-32k", "BaseLLMNameEnum_6", "ai-aicc-core"), "MOONSHOT_V1_32K"),
    MOONSHOT_128K(new MultiLangEnumBridge("moonshot-v1-128k","BaseLLMNameEnum_7", "ai-aicc-core"), "MOONSHOT_V1_128K"),

    /**
     * 通义千问-max
     */
    ALI_QWEN_MAX(new MultiLangEnumBridge("通义千问-Max-Latest,通义千问-Max", "BaseLLMNameEnum_8", "ai-aicc-core"), "ALI_GPT_QWEN_MAX"),
    /**
     * 2.5
     */
    ALI_QWEN_2_5(new MultiLangEnumBridge("通义千问2.5-7B-1M,通义千问2.5-14B-1M", "BaseLLMNameEnum_9", "ai-aicc-core"), "ALI_GPT_QWEN_2.5"),
    /**
     * plus
     */
    ALI_QWEN_PLUS(new MultiLangEnumBridge("通义千问-Plus-Latest,通义千问-Plus", "BaseLLMNameEnum_10", "ai-aicc-core"), "ALI_GPT_QWEN_PLUS"),

    /**
     * turbo
     */
    ALI_QWEN_TURBO(new MultiLangEnumBridge("通义千问-Turbo", "BaseLLMNameEnum_11", "ai-aicc-core"), "ALI_GPT_QWEN_TURBO"),
    /**
     * Doubao系列：字节豆包/doubao
     */
    DOUBAO_SERIALS(new MultiLangEnumBridge("Doubao-pro-256k,Doubao-pro-32k,Doubao-1.5-pro-32k,Doubao-1.5-pro-256k", "BaseLLMNameEnum_12", "ai-aicc-core"), "DOUBAO_PRO_32K");

    private MultiLangEnumBridge modelName;
    private String llmNo;

    /**
     * Returns the text loaded through the bridge rather than the literal passed in, so the loaded
     * resource decides which names getLLMNoByModelName can match.
     */
    public String getModelName() {
        return modelName.loadKDString();
    }

    public String getLlmNo() {
        return llmNo;
    }

    BaseLLMNameEnum(MultiLangEnumBridge modelName, String llmNo) {
        this.modelName = modelName;
        this.llmNo = llmNo;
    }

    /**
     * Constants are scanned in declaration order and the first match wins, so a name listed in two
     * families resolves to the earlier one. For example, deepseek-r1 matches DeepSeek-R1 and
     * returns DEEPSEEK-R1. An unknown or null name returns an empty string.
     */
    public static String getLLMNoByModelName(String modelName){
        for (BaseLLMNameEnum value : BaseLLMNameEnum.values()) {
            String names = value.getModelName();
            // Names are split on commas without trimming, so a space after a comma would become
            // part of the next name and stop it from matching.
            String[] split = names.split(",");
            for (String s : split) {
                if (s.equalsIgnoreCase(modelName)){
                    return value.getLlmNo();
                }
            }
        }
        return "";
    }
}
