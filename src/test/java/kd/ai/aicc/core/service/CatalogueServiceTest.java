/*
 * Checks the catalogue queries of AiccService and LlmService against rows written straight into
 * the test database, reading each result by its "number" field. Every test starts from a reset
 * database with two groups and two services: S1 in group G1 (id 7) with LLM id 100 and embedding
 * id 200, and S2 in group G2 (id 8) with neither. Tests then add instances or LLM rows of their
 * own. Each helper sets fcreatetime to id seconds after the epoch, so a larger id is also a later
 * creation time, and the ordering assertions hold under either ordering.
 */
package kd.ai.aicc.core.service;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.ai.aicc.core.TestData;
import kd.ai.aicc.core.domain.Llm;
import kd.ai.aicc.core.domain.enuz.KnowledgeBase;

class CatalogueServiceTest {

    @BeforeEach
    void setUp() {
        // Without the reset, rows from another test would clash with the fixed ids used here or
        // change the lists asserted below.
        TestData.reset();
        TestData.sql("insert into t_aicc_service_group (fid, fnumber) values (7, 'G1'), (8, 'G2')");
        service(1, "S1", 7, 100L, 200L);
        // S2's null LLM and embedding ids let the single-service test check that no llm or
        // embedding keys are added for it.
        service(2, "S2", 8, null, null);
    }

    private static void service(long id, String number, long group, Long llm, Long embedding) {
        // The number is also written as fname. The creation time is id × 1000 ms, e.g. service 2 →
        // 2 s after the epoch.
        TestData.sql("insert into t_aicc_service (fid, fnumber, fname, fgroupid, fllmtypeid, fembeddingconfigid,"
                + " fcreatetime) values (?,?,?,?,?,?,?)", id, number, number, group, llm, embedding, new Timestamp(id * 1000));
    }

    /**
     * enable is stored as the string "1" or "0" and status as a one-letter code. The tests treat
     * only "1" with "C" as usable.
     */
    private static void instance(long id, long service, String number, String enable, String status) {
        TestData.sql("insert into t_aicc_instance (fid, fserviceid, fnumber, fenable, fstatus, fcreatetime)"
                + " values (?,?,?,?,?,?)", id, service, number, enable, status, new Timestamp(id * 1000));
    }

    /**
     * Keeps the rows' order, so the assertions check ordering as well as membership.
     */
    private static List<Object> numbers(List<Map<String, Object>> rows) {
        return rows.stream().map(r -> r.get("number")).collect(Collectors.toList());
    }

    /**
     * Of the four instances only I1 and I4 are enabled with status C. I2 is disabled and I3 has
     * status A, so neither may ever come back.
     */
    @Test
    void queryInstanceFiltersApprovedEnabledInstances() {
        instance(11, 1, "I1", "1", "C");
        instance(12, 1, "I2", "0", "C");
        instance(13, 1, "I3", "1", "A");
        instance(21, 2, "I4", "1", "C");
        // With no filters the result is newest first: I4 (id 21) before I1 (id 11).
        assertEquals(List.of("I4", "I1"), numbers(AiccService.queryInstance(null, null, null)));
        // An empty service number adds no filter, so the group G1 alone selects S1's instance I1.
        assertEquals(List.of("I1"), numbers(AiccService.queryInstance("G1", "", null)));
        assertEquals(List.of("I4"), numbers(AiccService.queryInstance(null, "S2", null)));
        List<Map<String, Object>> one = AiccService.queryInstance(null, null, "I1");
        assertEquals(List.of("I1"), numbers(one));
        // Each row also carries its owning service's number under the dotted key service.number.
        assertEquals("S1", one.get(0).get("service.number"));
        // The filters combine. I1 belongs to S1 in G1, so asking for it under G2 gives an empty
        // list, not an error.
        assertEquals(List.of(), AiccService.queryInstance("G2", null, "I1"));
    }

    /**
     * S2's only instance is disabled, so it must count as having no usable instance.
     */
    @Test
    void serviceListMarksServicesWithAUsableInstance() {
        instance(11, 1, "I1", "1", "C");
        instance(21, 2, "I2", "0", "C");
        Map<Object, Object> has = AiccService.queryLlmAiccServiceList().stream()
                .collect(Collectors.toMap(r -> r.get("number"), r -> r.get("hasInstance")));
        assertEquals(Map.of("S1", true, "S2", false), has);
    }

    /**
     * The LLM and embedding rows use ids 100 and 200, the ids S1 points at in setUp. S1 must
     * report the LLM's number under "llm" and the embedding's number and dimension.
     */
    @Test
    void oneServiceCarriesLlmAndEmbeddingDetails() {
        TestData.sql("insert into t_aicc_llm (fid, fnumber, fname) values (100, 'gpt', 'gpt')");
        TestData.sql("insert into t_aicc_embedding_config (fid, fnumber, fname, fdimension) values (200, 'emb', 'emb', 1024)");
        instance(11, 1, "I1", "1", "C");
        Map<String, Object> s1 = AiccService.queryLlmAiccService("S1");
        assertEquals(true, s1.get("hasInstance"));
        assertEquals("gpt", s1.get("llm"));
        assertEquals(1024, s1.get("embedding_dimension"));
        assertEquals("emb", s1.get("embedding_number"));
        Map<String, Object> s2 = AiccService.queryLlmAiccService("S2");
        assertEquals(false, s2.get("hasInstance"));
        // For S2, whose ids are null, the keys are left out entirely rather than present with null
        // values.
        assertFalse(s2.containsKey("llm") || s2.containsKey("embedding_number"));
        // A blank number and an unknown one both give an empty map, not null.
        assertTrue(AiccService.queryLlmAiccService("").isEmpty());
        assertTrue(AiccService.queryLlmAiccService("S9").isEmpty());
    }

    /**
     * getList is expected to return the newest id first (L3, L2, L1). The knowledge base maps as
     * follows: an empty string gives null, a known name gives its enum constant, and an unknown
     * name such as NOPE falls back to DEFAULT.
     */
    @Test
    void llmListMapsKnowledgeBaseNewestIdFirst() {
        TestData.sql("insert into t_aicc_llm (fid, fnumber, fname, fmaxinputtoken, fknowledgebase) values"
                + " (1, 'L1', 'a', 100, ''), (2, 'L2', 'b', 200, 'GPT4'), (3, 'L3', 'c', 300, 'NOPE')");
        List<Llm> llms = LlmService.getList();
        assertEquals(List.of("L3", "L2", "L1"), llms.stream().map(Llm::getNumber).collect(Collectors.toList()));
        // Arrays.asList is used because List.of rejects the null expected for L1.
        assertEquals(Arrays.asList(null, KnowledgeBase.GPT4, KnowledgeBase.DEFAULT),
                llms.stream().map(Llm::getKnowledgeBase).collect(Collectors.toList()));
        // Index 1 is L2 once the order is reversed, hence 200.
        assertEquals(200, llms.get(1).getMaxInputToken());
    }
}
