/*
 * Maps embedding settings from the aicc_embedding_config entity into EmbeddingConfig, either
 * directly by id or through the aicc_service row that references them. The by-service lookup loads
 * the service first and then follows its embeddingconfig reference, while status changes are
 * written back by id without loading the row.
 */
package kd.ai.aicc.core.dao;

import kd.ai.aicc.core.domain.embedding.EmbeddingConfig;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class EmbeddingConfigDao {

    /**
     * Key of the service row's llm type reference id, read directly from the loaded service
     * object.
     */
    public static final String LLMTYPE_ID = "llmtype_id";

    private static final String EMBEDDING_CONFIG_ENTITY_NAME = "aicc_embedding_config";

    public static final String BATCHSIZE = "batchsize";
    public static final String ISPRESET = "preset";

    public static void updateEmbeddingConfigStatus(long pk, String status) {
        // A new object with only id and status set, so the update addresses the row whose key is
        // pk and assigns nothing else here.
        DynamicObject embeddingObj = BusinessDataServiceHelper.newDynamicObject(EMBEDDING_CONFIG_ENTITY_NAME);
        embeddingObj.set(Property.ID, pk);
        embeddingObj.set(Property.STATUS, status);
        SaveServiceHelper.update(embeddingObj);

    }

    /**
     * Precondition: serviceId must name an existing service, because the loaded object is used
     * without a null check.
     */
    public static EmbeddingConfig getEmbeddingConfigByServiceId(Long serviceId) {
        DynamicObject serviceObj = BusinessDataServiceHelper.loadSingle(serviceId, ServiceDao.SERVICE_ENTITY_NAME);
        EmbeddingConfig embeddingConfig = new EmbeddingConfig();
        embeddingConfig.setLlmTypeId(serviceObj.getLong(LLMTYPE_ID));
        embeddingConfig.setServiceNumber(serviceObj.getString(Property.NUMBER));
        // The reference's primary key is read through the "_id" suffix; a value of 0 means the
        // service has no embedding config.
        Long embeddingConfigId = serviceObj.getLong(Property.EMBEDDINGCONFIG + "_id");
        if (embeddingConfigId == 0) {
            // Returns a fresh empty object, so the llm type id and service number already set
            // above are dropped in this case.
            return new EmbeddingConfig();
        }
        DynamicObject embeddingConfigObj = BusinessDataServiceHelper.loadSingle(embeddingConfigId,
                EMBEDDING_CONFIG_ENTITY_NAME);
        embeddingConfig.setNumber(embeddingConfigObj.getString(Property.NUMBER));
        embeddingConfig.setName(embeddingConfigObj.getString(Property.NAME));
        embeddingConfig.setChunkToken(embeddingConfigObj.getInt(Property.CHUNKTOKEN));
        embeddingConfig.setDimension(embeddingConfigObj.getInt(Property.DIMENSION));
        // The stored boolean is carried as an int: true becomes 1, false becomes 0.
        embeddingConfig.setIsApiDimension((embeddingConfigObj.getBoolean(Property.ISAPIDIMENSION)) ? 1 : 0);
        // Unlike getEmbeddingConfigById, this path leaves preset unset.
        embeddingConfig.setBatchSize(embeddingConfigObj.getInt(BATCHSIZE));
        return embeddingConfig;
    }

    public static EmbeddingConfig getEmbeddingConfigById(Long id) {

        // Precondition: id must name an existing embedding config row, because the result is read
        // without a null check.
        DynamicObject embeddingObj = BusinessDataServiceHelper.loadSingle(id, EMBEDDING_CONFIG_ENTITY_NAME);
        EmbeddingConfig embeddingConfig = new EmbeddingConfig();
        embeddingConfig.setName(embeddingObj.getString(Property.NAME));
        embeddingConfig.setChunkToken(embeddingObj.getInt(Property.CHUNKTOKEN));
        embeddingConfig.setDimension(embeddingObj.getInt(Property.DIMENSION));
        embeddingConfig.setNumber(embeddingObj.getString(Property.NUMBER));
        embeddingConfig.setIsApiDimension((embeddingObj.getBoolean(Property.ISAPIDIMENSION)) ? 1 : 0);
        embeddingConfig.setBatchSize(embeddingObj.getInt(BATCHSIZE));
        // Same true-to-1, false-to-0 mapping as the dimension flag.
        embeddingConfig.setPreset((embeddingObj.getBoolean(ISPRESET)) ? 1 : 0);
        return embeddingConfig;
    }
}
