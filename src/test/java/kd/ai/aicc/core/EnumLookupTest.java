/*
 * Pins how each enum lookup matches its key and what it returns on a miss. Some lookups ignore
 * case and some match exactly, and on a null or unknown key the result differs by method: null,
 * NONE or an empty string.
 */
package kd.ai.aicc.core;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.ai.aicc.core.domain.ModelTagEnum;
import kd.ai.aicc.core.domain.embedding.Embedding;
import kd.ai.aicc.core.domain.enuz.BaseLLMNameEnum;
import kd.ai.aicc.core.domain.enuz.ModelAbilityEnum;
import kd.ai.aicc.core.domain.enuz.ModelType;
import kd.ai.aicc.core.domain.enuz.ServiceTempSupEnum;
import kd.ai.aicc.core.domain.enuz.TemplateModelTypeEnum;

class EnumLookupTest {

    @Test
    void caseInsensitiveLookups() {
        // ModelType returns null for an unknown or null name, AuthorizationType.parse falls back
        // to NONE instead of null, and BaseLLMNameEnum returns "" for a miss.
        assertEquals(ModelType.EMBEDDING, ModelType.getModel("embedding"));
        assertNull(ModelType.getModel("speech"));
        assertNull(ModelType.getModel(null));
        assertEquals(AuthorizationType.DOUBAO, AuthorizationType.parse("doubao"));
        assertEquals(AuthorizationType.NONE, AuthorizationType.parse("bearer"));
        assertEquals(AuthorizationType.NONE, AuthorizationType.parse(null));
        assertEquals("DEEPSEEK-R1", BaseLLMNameEnum.getLLMNoByModelName("deepseek-r1"));
        assertEquals("TENCENT_HUNYUAN_TURBO", BaseLLMNameEnum.getLLMNoByModelName("hunyuan-turbo"));
        assertEquals("", BaseLLMNameEnum.getLLMNoByModelName("gpt-4"));
        assertEquals("", BaseLLMNameEnum.getLLMNoByModelName(null));
    }

    @Test
    void exactLookups() {
        // ModelTagEnum matches "A" but not "a", so this lookup is case-sensitive.
        assertEquals(ModelTagEnum.THINKING, ModelTagEnum.getTagNameByValue("A"));
        assertNull(ModelTagEnum.getTagNameByValue("a"));
        assertNull(ModelTagEnum.getTagNameByValue(null));
        // A comma list is mapped key by key: "search" gives C and a think key gives A. Three keys
        // yield only "C,A", so one of "Think" and "think" adds nothing.
        assertEquals("C,A", ModelAbilityEnum.getModelValueByAbilityKey("search,Think,think"));
        assertEquals("深度思考", ModelAbilityEnum.getModelAbilityNameByKey("think"));
        assertEquals("", ModelAbilityEnum.getModelValueByAbilityKey(null));
        assertEquals("火山引擎", ServiceTempSupEnum.getSpName("VOLCENGINE"));
        // Only the exact stored casing matches here: "VOLCENGINE" and "rerank" succeed, while
        // "volcengine" and "RERANK" give "".
        assertEquals("", ServiceTempSupEnum.getSpName("volcengine"));
        assertEquals("", ServiceTempSupEnum.getSpName(null));
        assertEquals("rerank重排序模型", TemplateModelTypeEnum.getTypeName("rerank"));
        assertEquals("", TemplateModelTypeEnum.getTypeName("RERANK"));
        assertEquals("", TemplateModelTypeEnum.getTypeName(null));
        assertEquals(Embedding.EMBEDDING_HUAWEI_TEI, Embedding.parse("EMBEDDING_HUAWEI_TEI"));
        assertNull(Embedding.parse("embedding_openai"));
        assertNull(Embedding.parse(null));
        // TaskStatusEnum.parse accepts "outlimit" but not "OUTLIMIT", so it matches the lowercase
        // value, not the constant name.
        assertEquals(TaskStatusEnum.OUTLIMIT, TaskStatusEnum.parse("outlimit"));
        assertNull(TaskStatusEnum.parse("OUTLIMIT"));
        assertNull(TaskStatusEnum.parse(null));
    }
}
