/*
 * Translates a comma-separated string of ability keys into the matching single-letter model values
 * or localized display names. Both public lookups share getAbilitys, which turns the key string
 * into an ordered list of constants. Each lookup then joins its chosen field with commas.
 */
package kd.ai.aicc.core.domain.enuz;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 模型能力
 */
public enum ModelAbilityEnum {

    THINK("think", new MultiLangEnumBridge("深度思考", "ModelAbilityEnum_0", "ai-aicc-core"), "A"),
    FUNCTION_CALL("functioncall", new MultiLangEnumBridge("Function Call", "ModelAbilityEnum_1", "ai-aicc-core"), "B"),
    SEARCH_ONLINE("search", new MultiLangEnumBridge("联网搜索", "ModelAbilityEnum_2", "ai-aicc-core"), "C"),
    PICTURE_PRECEIVE("picpreceive", new MultiLangEnumBridge("图片理解", "ModelAbilityEnum_3", "ai-aicc-core"), "D"),
    OPEN_CLOSE_THINKING("openclosethink", new MultiLangEnumBridge("开启/关闭思考过程", "ModelAbilityEnum_4", "ai-aicc-core"), "E"),
    ;

    private String abilityKey;
    private MultiLangEnumBridge abilityName;
    private String modelValue;

    ModelAbilityEnum(String abilityKey, MultiLangEnumBridge abilityName, String modelValue) {
        this.abilityKey = abilityKey;
        this.abilityName = abilityName;
        this.modelValue = modelValue;
    }

    public String getAbilityKey() {
        return abilityKey;
    }

    /**
     * The display name is loaded through the multilingual bridge each time it is asked for.
     */
    public String getAbilityName() {
        return abilityName.loadKDString();
    }

    public String  getModelValue() {
        return modelValue;
    }

    public static String getModelValueByAbilityKey(String keys) {
        List<ModelAbilityEnum> abilitys = getAbilitys(keys);
        return abilitys.stream().map(ModelAbilityEnum::getModelValue).collect(Collectors.joining(","));
    }

    /**
     * Keeps the input's order and any repeats. Each piece is compared exactly with every key, and
     * unmatched pieces are dropped. For example, search,think,foo gives SEARCH_ONLINE and then
     * THINK, so getModelValueByAbilityKey returns C,A.
     */
    private static List<ModelAbilityEnum> getAbilitys(String keys) {
        List<ModelAbilityEnum> list = new ArrayList<>();
        // An empty key string yields an empty list, so both public methods return an empty string.
        if (StringUtils.isNotEmpty(keys)) {
            String[] split = keys.split(",");
            for (String s : split) {
                for (ModelAbilityEnum value : ModelAbilityEnum.values()) {
                    if (value.getAbilityKey().equals(s)) {
                        list.add(value);
                        // Stops at the first constant with that key, so each input piece adds at
                        // most one entry.
                        break;
                    }
                }
            }
        }
        return list;
    }

    public static String getModelAbilityNameByKey(String keys) {
        List<ModelAbilityEnum> abilitys = getAbilitys(keys);
        return abilitys.stream().map(ModelAbilityEnum::getAbilityName).collect(Collectors.joining(","));
    }
}
