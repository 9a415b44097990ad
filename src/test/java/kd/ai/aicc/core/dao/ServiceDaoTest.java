/*
 * Checks ServiceDao's lookups of services together with their instances. getService, by number or
 * by id, returns an enabled service holding only its enabled t_aicc_service_entry rows, with the
 * secret key decoded and each instance linked back to the service; otherwise it returns null.
 * getModelList returns the visible, enabled services of one model type, each with its max tokens,
 * LLM type name, tag info and enabled t_aicc_instance rows.
 */
package kd.ai.aicc.core.dao;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.ai.aicc.core.TestData;
import kd.ai.aicc.core.domain.BaseModelInfo;
import kd.ai.aicc.core.domain.Instance;
import kd.ai.aicc.core.domain.Service;
import kd.bos.encrypt.Encrypters;

class ServiceDaoTest {

    @BeforeEach
    void setUp() {
        TestData.reset();
    }

    /**
     * Enable and visibility flags are passed as the strings "1" or "0", and token limits as
     * strings. llmType is the id of a t_aicc_llm row or null.
     */
    private static void service(long id, String number, String enable, String visible, String type, String tags,
            String contextToken, String customToken, Long llmType) {
        TestData.sql("insert into t_aicc_service (fid, fnumber, fname, fenable, fisvisible, fmodeltype, fservicetag,"
                + " fcontexttoken, fcustomtoken, fllmtypeid) values (?,?,?,?,?,?,?,?,?,?)",
                id, number, number, enable, visible, type, tags, contextToken, customToken, llmType);
    }

    private static List<Long> ids(Service s) {
        return s.getInstances().stream().map(Instance::getId).collect(Collectors.toList());
    }

    @Test
    void getServiceByNumberOrIdSkipsDisabledServicesAndEntries() {
        service(1, "S1", "1", "1", "LLM", null, "0", null, null);
        service(2, "S2", "0", "1", "LLM", null, "0", null, null);
        // Entry 12 is disabled, and 21 belongs to disabled service 2. The secret key is stored
        // encoded and expected back as plain "sk".
        TestData.sql("insert into t_aicc_service_entry (fid, fserviceid, finstanceenable, fmodelurl, fsecretkey)"
                + " values (11, 1, true, 'http://a', ?), (12, 1, false, 'http://b', null), (21, 2, true, 'http://c', null)",
                Encrypters.encode("sk"));
        for (Service s : new Service[] { ServiceDao.getService("S1"), ServiceDao.getService(1L) }) {
            assertEquals(List.of(11L), ids(s));
            Instance i = s.getInstances().get(0);
            assertEquals("http://a", i.getModelUrl());
            assertEquals("sk", i.getSecretKey());
            // Each instance points back to the very Service object returned by the lookup.
            assertSame(s, i.getService());
        }
        assertNull(ServiceDao.getService("S2"));
        assertNull(ServiceDao.getService(2L));
        // An unknown number or id gives null, the same as a disabled service.
        assertNull(ServiceDao.getService("S9"));
        assertNull(ServiceDao.getService(9L));
    }

    @Test
    void modelListGivesVisibleServicesWithTagsTokensAndInstances() {
        TestData.sql("insert into t_aicc_llm (fid, fnumber, fname) values (100, 'gpt', 'gpt')");
        service(1, "A", "1", "1", "LLM", "A,Z,B", "-1", "8192", 100L);
        service(2, "B", "1", "1", "LLM", null, "4096", null, null);
        service(3, "C", "1", "1", "LLM", null, "0", "999", null);
        // HIDDEN is not visible, EMB has another model type and OFF is disabled; the expected map
        // keys leave out all three.
        service(4, "HIDDEN", "1", "0", "LLM", null, "0", null, null);
        service(5, "EMB", "1", "1", "EMBEDDING", null, "0", null, null);
        service(6, "OFF", "0", "1", "LLM", null, "0", null, null);
        TestData.sql("insert into t_aicc_instance (fid, fserviceid, fenable, fmodelurl) values"
                + " (11, 1, '1', 'http://a'), (12, 1, '0', 'http://b'), (21, 2, '1', 'http://c')");
        ServiceDao.setIsOverseas(false);
        Map<String, Service> m = ServiceDao.getModelList("LLM").stream()
                .collect(Collectors.toMap(Service::getNumber, Function.identity()));
        // Traced max tokens: A has context token -1 and custom 8192 and reports 8192. B has
        // context 4096 and no custom token and reports 4096. C has context 0 and custom 999 and
        // reports 0, so the custom value counts only where the context token is -1.
        assertEquals(Map.of("A", 8192, "B", 4096, "C", 0), m.values().stream()
                .collect(Collectors.toMap(Service::getNumber, Service::getMaxTokens)));
        Service a = m.get("A");
        assertEquals("gpt", a.getLlmType());
        // The tag string "A,Z,B" is expected to yield exactly two model-info entries, with keys
        // reasoning_content then function_call.
        assertEquals(List.of("reasoning_content", "function_call"),
                a.getLlmModelInfo().stream().map(BaseModelInfo::getTagKey).collect(Collectors.toList()));
        assertEquals(List.of(11L), ids(a));
        assertSame(a, a.getInstances().get(0).getService());
        assertEquals(List.of(21L), ids(m.get("B")));
        // C has no instance rows and gets an empty list rather than null.
        assertEquals(List.of(), ids(m.get("C")));
    }
}
