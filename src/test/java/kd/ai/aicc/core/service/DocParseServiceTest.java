/*
 * Runs document-parse tasks end to end against text files in a temporary directory, then checks
 * how the three parsers answer result queries. Once per class, the aicc.file.root property is
 * pointed at that directory and a.txt and b.txt are written there. Before each test the database
 * is reset and a fresh OcrService is registered under ai/cvp/OcrService. parse() stores an LLM row
 * naming the parser plus a task row, runs ModelMserviceService.parseExecute, and turns the task's
 * stored result into fileUrl/requestId pairs. Those pairs are then given to a parser's
 * getParseResult. Further tests swap in a refusing OCR service or name a missing file to check the
 * error entries.
 */
package kd.ai.aicc.core.service;

import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.ai.aicc.core.TaskResult;
import kd.ai.aicc.core.TestData;
import kd.ai.aicc.core.dao.TaskDao;
import kd.ai.aicc.core.domain.Service;
import kd.ai.aicc.core.domain.Task;
import kd.ai.aicc.core.domain.enuz.ModelType;
import kd.ai.aicc.core.service.base.DocParseService;
import kd.ai.aicc.stub.OcrService;
import kd.bos.servicehelper.DispatchServiceHelper;

class DocParseServiceTest {
    /**
     * Two lines, so the chunking test can split this text at its newline into two chunks.
     */
    private static final String A = "alpha one\nalpha two\n";
    private static final String B = "beta\n";

    @TempDir
    static Path root;

    @BeforeAll
    static void files() throws IOException {
        // The request bodies below name files relative to this directory, such as "a.txt", so the
        // property must be set before any task runs.
        System.setProperty("aicc.file.root", root.toString());
        Files.writeString(root.resolve("a.txt"), A);
        Files.writeString(root.resolve("b.txt"), B);
    }

    @AfterAll
    static void clearRoot() {
        // Cleared so later test classes don't resolve files against a directory that JUnit deletes
        // after this class.
        System.clearProperty("aicc.file.root");
    }

    @BeforeEach
    void setUp() {
        TestData.reset();
        // A new instance per test means the OCR service knows none of the tasks created by earlier
        // tests.
        DispatchServiceHelper.register("ai", "cvp", "OcrService", new OcrService());
    }

    /** Runs the doc-parse job with the given parser; returns the {fileUrl, requestId} of each result entry. */
    private static List<Map<String, String>> parse(String parser, String body) {
        // The LLM row's number selects the parser. Its id 5 is the value that setLlmType("5")
        // refers to below.
        TestData.sql("insert into t_aicc_llm (fid, fnumber) values (?, ?)", 5L, parser);
        // Task 9 must already exist in running status, because its result is read back from the
        // task table by id after execution.
        TestData.sql("insert into t_aicc_task (fid, fstatus) values (?, ?)", 9L, "running");
        Service service = new Service();
        service.setModelType(ModelType.DOC_PARSE.getValue());
        service.setLlmType("5");
        Task task = new Task();
        task.setId(9);
        task.setService(service);
        task.setRequestBody(body);
        // The result is read right after this call, so parseExecute must have stored it before
        // returning.
        ModelMserviceService.parseExecute(task);
        TaskResult row = TaskDao.queryTaskResult(new long[] { 9 }).get(0);
        assertEquals("success", row.getStatus());
        List<Map<String, String>> requests = new ArrayList<>();
        // The stored result is a JSON array with one entry per file. Each entry's data holds the
        // fileUrl and the requestId that the parser queries need.
        for (Object entry : JSON.parseArray(row.getResult())) {
            JSONObject data = ((JSONObject) entry).getJSONObject("data");
            assertNotNull(data.getString("requestId"));
            // Copied into a HashMap because Map.of gives an immutable map, and the parsers receive
            // these maps as their own.
            requests.add(new HashMap<>(Map.of("fileUrl", data.getString("fileUrl"), "requestId", data.getString("requestId"))));
        }
        return requests;
    }

    private static List<String> contents(DocParseService service, List<Map<String, String>> requests) {
        // The list is copied for the same reason, since getParseResult receives it directly.
        return service.getParseResult(new ArrayList<>(requests)).stream()
                .map(e -> ((JSONObject) e).getJSONObject("data").getString("docContent")).collect(Collectors.toList());
    }

    /** A stand-in that knows no task answers the second query only if it is served from the cache. */
    private static void assertCached(DocParseService service, List<Map<String, String>> requests, List<String> texts) {
        assertEquals(texts, contents(service, requests));
        // The replacement OCR service knows no tasks. So the second call below can only return the
        // same texts if the parser answers from its cache.
        DispatchServiceHelper.register("ai", "cvp", "OcrService", new OcrService());
        assertEquals(texts, contents(service, requests));
    }

    @Test
    void simpleParserReadsEachFileThenAnswersFromTheCache() {
        // The simple parser takes a comma-separated list of file names as its request body.
        List<Map<String, String>> requests = parse("DOCPARSE_SIMPLE", "a.txt,b.txt");
        assertCached(new AiccSimpleDocParseService(), requests, List.of(A, B));
    }

    @Test
    void kdVisionV2ParserReadsTheFileThenAnswersFromTheCache() {
        // The V2 parser takes a JSON body whose urls field names the file.
        List<Map<String, String>> requests = parse("DOCPARSE_KDVISION_V2", "{\"urls\": \"b.txt\"}");
        assertCached(new AiccKdVisionV2DocParseService(), requests, List.of(B));
    }

    @Test
    void kdVisionParserHandsOnTheChunkOptions() {
        // Both lines of a.txt are 10 characters and the chunk limit is 12. Splitting on "\n"
        // therefore gives two chunks, each keeping its newline, while docContent still holds the
        // whole text.
        List<Map<String, String>> requests = parse("DOCPARSE_KDVISION",
                "{\"urls\": \"a.txt\", \"useChunk\": \"true\", \"chunkSize\": \"12\", \"splitChar\": [\"\\n\"]}");
        JSONObject data = new AiccKdVisionDocParseService().getParseResult(requests).getJSONObject(0).getJSONObject("data");
        assertEquals(A, data.getString("docContent"));
        assertEquals(List.of("alpha one\n", "alpha two\n"), data.getJSONArray("chunkList"));
    }

    /** An OCR service that refuses to create tasks and answers a batch query with nothing. */
    public static class RefusingOcr {
        public String createSimpleComplexDocExtract(List<String> fileUrls) {
            return "{\"errorCode\": 5, \"description\": \"quota used up\"}";
        }

        public String querySimpleComplexDocExtractBatch(List<Long> taskIds) {
            return "";
        }
    }

    /**
     * Neither answer may throw. Both must come back as entries that still name their file.
     */
    @Test
    void simpleParserReportsARefusedTaskAndABlankQueryPerFile() {
        DispatchServiceHelper.register("ai", "cvp", "OcrService", new RefusingOcr());
        AiccSimpleDocParseService service = new AiccSimpleDocParseService();
        // A refused create keeps the OCR's own errorCode and description and puts the file name
        // under data.
        JSONObject refused = service.requestParse(new ArrayList<>(List.of("refused.txt")), "", "", null, null).getJSONObject(0);
        assertEquals(5, refused.getIntValue("errorCode"));
        assertEquals("quota used up", refused.getString("description"));
        assertEquals("refused.txt", refused.getJSONObject("data").getString("fileUrl"));
        // Request id 42 was never created. The blank batch answer turns into errorCode -1 with
        // both fileUrl and requestId echoed back, so a caller can match the failure to its file.
        JSONObject blank = service.getParseResult(new ArrayList<>(List.of(Map.of("fileUrl", "blank.txt", "requestId", "42"))))
                .getJSONObject(0);
        assertEquals(-1, blank.getIntValue("errorCode"));
        assertEquals("blank.txt", blank.getJSONObject("data").getString("fileUrl"));
        assertEquals("42", blank.getJSONObject("data").getString("requestId"));
    }

    /**
     * parse() itself asserts that the task succeeds. For a missing file the failure therefore
     * surfaces only in the query: a non-zero errorCode with the file name in the description.
     */
    @Test
    void aMissingFileIsReportedByTheQuery() {
        List<Map<String, String>> requests = parse("DOCPARSE_KDVISION_V2", "missing.txt");
        JSONObject answer = new AiccKdVisionV2DocParseService().getParseResult(requests).getJSONObject(0);
        assertNotEquals(0, answer.getIntValue("errorCode"));
        assertTrue(answer.getString("description").contains("missing.txt"));
    }
}
