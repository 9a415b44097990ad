/*
 * Checks EmbeddingConfigDao reading and updating rows of t_aicc_embedding_config, and
 * EmbeddingRequestAdapter building a sample request body for an embedding style. The body is built
 * from a config's chunk size, dimension, API-dimension flag and batch size. Boolean columns are
 * read back as the ints 1 or 0.
 */
package kd.ai.aicc.core.domain.embedding;

import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.ai.aicc.core.TestData;
import kd.ai.aicc.core.dao.EmbeddingConfigDao;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class EmbeddingTest {

    @BeforeEach
    void setUp() {
        TestData.reset();
    }

    private static void config(long id, int chunk, int dimension, boolean apiDimension, int batch, boolean preset) {
        TestData.sql("insert into t_aicc_embedding_config (fid, fnumber, fname, fchunktoken, fdimension,"
                + " fisapidimension, fbatchsize, fpreset, fstatus) values (?,?,?,?,?,?,?,?,'A')",
                id, "E" + id, "emb" + id, chunk, dimension, apiDimension, batch, preset);
    }

    @Test
    void configIsReadByIdAndThroughItsService() {
        config(200, 512, 1024, true, 8, true);
        TestData.sql("insert into t_aicc_llm (fid, fnumber) values (100, 'gpt')");
        TestData.sql("insert into t_aicc_service (fid, fnumber, fllmtypeid, fembeddingconfigid) values"
                + " (1, 'S1', 100, 200), (2, 'S2', 100, null)");
        // Read by id, preset is 1 as stored. Read through service 1, preset is 0 while the other
        // fields match, and the service number and LLM type id are added.
        EmbeddingConfig byId = EmbeddingConfigDao.getEmbeddingConfigById(200L);
        assertEquals("E200", byId.getNumber());
        assertEquals(1, byId.getPreset());
        EmbeddingConfig c = EmbeddingConfigDao.getEmbeddingConfigByServiceId(1L);
        for (EmbeddingConfig e : new EmbeddingConfig[] { byId, c }) {
            assertEquals("emb200", e.getName());
            assertEquals(512, e.getChunkToken());
            assertEquals(1024, e.getDimension());
            assertEquals(1, e.getIsApiDimension());
            assertEquals(8, e.getBatchSize());
        }
        assertEquals("S1", c.getServiceNumber());
        assertEquals(100L, c.getLlmTypeId());
        assertEquals(0, c.getPreset());
        // Service 2 has no embedding config, and the lookup gives an empty object rather than
        // null.
        EmbeddingConfig none = EmbeddingConfigDao.getEmbeddingConfigByServiceId(2L);
        assertNull(none.getServiceNumber());
        assertNull(none.getNumber());
    }

    @Test
    void statusUpdateKeepsTheOtherFields() {
        config(200, 512, 1024, true, 8, true);
        // Changing status to "C" leaves the other columns, such as number, as they were.
        EmbeddingConfigDao.updateEmbeddingConfigStatus(200L, "C");
        DynamicObject row = BusinessDataServiceHelper.loadSingle(200L, "aicc_embedding_config");
        assertEquals("C", row.getString("status"));
        assertEquals("E200", row.getString("number"));
    }

    @Test
    void openAiStyleSendsDimensionAndCapsChunks() {
        // Chunk 12000 with batch 2 is expected to give two inputs, the second 10000 characters
        // long, so chunks are capped at 10000. dimension 1024 is sent because the API-dimension
        // flag is set, and the TEI key "inputs" is absent.
        config(200, 12000, 1024, true, 2, false);
        JSONObject body = JSON.parseObject(EmbeddingRequestAdapter.getRequest("EMBEDDING_OPENAI", 200L, null));
        assertEquals(Integer.valueOf(1024), body.getInteger("dimension"));
        List<String> input = body.getJSONArray("input").toJavaList(String.class);
        assertEquals(2, input.size());
        assertEquals(10000, input.get(1).length());
        assertFalse(body.containsKey("inputs"));
    }

    @Test
    void teiStyleSendsInputsAndAtLeastOneChunk() {
        config(201, 3, 768, false, 0, false);
        // Batch 0 still gives one input, three characters long to match chunk 3. With the flag
        // off, no dimension is sent.
        assertEquals("{\"inputs\":[\"测测测\"]}", EmbeddingRequestAdapter.getRequest("EMBEDDING_HUAWEI_TEI", 201L, null));
    }

    @Test
    void unknownStyleGivesNullOrTellsTheView() {
        // An unrecognised style returns null when no callback is given. With a callback it throws
        // KDBizException, and the callback receives that same message.
        assertNull(EmbeddingRequestAdapter.getRequest("CHAT", 200L, null));
        List<String> tips = new ArrayList<>();
        KDBizException e = assertThrows(KDBizException.class,
                () -> EmbeddingRequestAdapter.getRequest("CHAT", 200L, tips::add));
        assertEquals(List.of(e.getMessage()), tips);
    }
}
