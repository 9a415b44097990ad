/*
 * Builds a sample JSON request body for an embedding API from a stored embedding configuration.
 * getRequest resolves the request style from its code, then loads the config by id. From the
 * config it fills a batch of placeholder chunks sized to the chunk-token limit and adds an
 * optional dimension. Finally it puts the list under the key that style expects and serializes the
 * map with fastjson.
 */
package kd.ai.aicc.core.domain.embedding;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.aicc.core.dao.EmbeddingConfigDao;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class EmbeddingRequestAdapter {
    private static Log logger = LogFactory.getLog(EmbeddingRequestAdapter.class);

    public static String getRequest(String number, long embeddingId, IFormView view) {
        Embedding embedding = Embedding.parse(number);
        // An unknown style code is shown to the form view and then thrown as a business exception
        // when a view is present. Without a view the method returns null instead.
        if (embedding == null) {
            if (view != null) {
                view.showTipNotification(ResManager.loadKDString("API出入参样式不是embedding类型，请重新配置！", "EmbeddingRequestAdapter_1", "ai-aicc-plugin"));
                throw new KDBizException(ResManager.loadKDString("API出入参样式不是embedding类型，请重新配置！", "EmbeddingRequestAdapter_1", "ai-aicc-plugin"));
            }
            return null;
        }
        EmbeddingConfig embeddingConfig = EmbeddingConfigDao.getEmbeddingConfigById(embeddingId);
        String result = "";
        Map<String,Object> inputMap = new HashMap<>();
        List<String> chunkList = new ArrayList<>(1);
        int maxChunkLength = embeddingConfig.getChunkToken();
        int batchSize = embeddingConfig.getBatchSize();
        int isAPIDimension = embeddingConfig.getIsApiDimension();
        int dimension = embeddingConfig.getDimension();
        // The dimension field is sent only when the config flag equals 1, but the config dimension
        // is logged either way.
        if (isAPIDimension == 1) {
            inputMap.put("dimension",dimension);
        }
        // 最大不能超过10000个token
        maxChunkLength = maxChunkLength > 10000 ? 10000 : maxChunkLength;
        // A batch size of 0 becomes 1, so at least one chunk is sent. For example, chunk token
        // 12000 with batch size 0 gives one chunk of 10000 characters.
        batchSize = batchSize == 0 ? 1 : batchSize;
        // A single placeholder string, one character per configured chunk token, is reused for
        // every entry in the batch.
        String chunkContent = generatePlaceholder(maxChunkLength);
        for (int i = 0;i<batchSize;i++) {
            chunkList.add(chunkContent);
        }
        // The OpenAI style puts the list under the key input and the Huawei TEI style under
        // inputs; these are the only two constants.
        switch (embedding) {
            case EMBEDDING_OPENAI:
                inputMap.put("input", chunkList);
                break;
            case EMBEDDING_HUAWEI_TEI:
                inputMap.put("inputs", chunkList);
        }
        result = JSON.toJSONString(inputMap);
        logger.info("embedding request batchsize: {},maxChunkSize: {},dimension: {}",batchSize,maxChunkLength,dimension);
        return result;
    }

    /**
     * 生成占位字符串
     * @param length 要生成的字符串长度
     * @return 生成的占位汉字字符串
     */
    public static String generatePlaceholder(int length) {
        // Repeats the character 测 length times. A length of 0 gives an empty string, and a
        // negative length makes the StringBuilder constructor throw.
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append('测');
        }
        return sb.toString();
    }

}
