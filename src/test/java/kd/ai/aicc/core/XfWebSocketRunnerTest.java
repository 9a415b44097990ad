/*
 * Runs tasks end to end through Dispatcher against a ModelServer listening on a WebSocket port.
 * Each service's instance signs with XUNFEI_SPARK auth, an API key and a secret key. The server
 * starts once for the class, and its WebSocket port is read back into each instance's model URL.
 * Every submission names the dispatch target test/ws/receiver with method "add", so the registered
 * list collects each notice as a JSON array string, while TestData.await polls the stored outcome.
 */
package kd.ai.aicc.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.ai.aicc.core.dao.TaskDao;
import kd.ai.aicc.stub.ModelServer;
import kd.bos.context.RequestContext;
import kd.bos.servicehelper.DispatchServiceHelper;

class XfWebSocketRunnerTest {
    private static final String CHAT = "{\"header\":{\"app_id\":\"app\"},\"parameter\":{\"chat\":{\"domain\":\"general\"}},"
            + "\"payload\":{\"message\":{\"text\":[{\"role\":\"user\",\"content\":\"how are you today\"}]}}}";
    private static ModelServer server;
    /** The async results the gateway sends, one JSON array per call. */
    private final List<String> received = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void startServer() {
        server = ModelServer.start(0, 0);
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    @BeforeEach
    void setUp() {
        TestData.reset();
        RequestContext context = new RequestContext();
        context.setAccountId("acct");
        RequestContext.copyAndSet(context);
        // The list itself is registered as the receiver, so the method "add" named in submit
        // appends each notice's JSON to it.
        DispatchServiceHelper.register("test", "ws", "receiver", received);
    }

    @Test
    void signedSparkInstanceStreamsTheAnswerAndStoresIt() throws InterruptedException {
        service(1, "spark", "aicc-secret");
        // With stream set, the running notices are expected to carry pieces of the answer that
        // join back into the whole echo, and the last notice to carry the "data: [DONE]" marker.
        TaskResult result = TestData.await(submit("spark", CHAT, true));
        assertEquals("success", result.getStatus());
        assertEquals("echo: how are you today", result.getResult());
        List<TaskResult> notices = received.stream().flatMap(json -> JSON.parseArray(json, TaskResult.class).stream()).toList();
        assertEquals("echo: how are you today", notices.stream().filter(n -> "running".equals(n.getStatus()))
                .map(TaskResult::getResult).collect(Collectors.joining()));
        assertEquals("data: [DONE]", notices.get(notices.size() - 1).getResult());
    }

    @Test
    void errorFrameAndRefusedHandshakeFailTheTask() throws InterruptedException {
        service(1, "spark", "aicc-secret");
        service(2, "spark-wrong-key", "not-the-secret");
        // A body with only a header makes the server answer with an error frame. Its code 10163
        // and its message become the task's errCode and errMsg.
        TaskResult frame = TestData.await(submit("spark", "{\"header\":{\"app_id\":\"app\"}}", false));
        assertEquals("failed", frame.getStatus());
        assertEquals("10163", frame.getErrCode());
        assertEquals("payload.message.text is required", frame.getErrMsg());
        // Service 2's instance signs with a secret key the server does not accept, so the
        // handshake is refused and the task is expected to fail with code 404.
        TaskResult refused = TestData.await(submit("spark-wrong-key", CHAT, false));
        assertEquals("failed", refused.getStatus());
        assertEquals("404", refused.getErrCode());
    }

    private static void service(long id, String number, String secretKey) {
        TestData.sql("insert into t_aicc_service (fid, fnumber, fname, fenable, fmodeltype) values (?, ?, ?, '1', 'LLM')",
                id, number, number);
        // The instance id is the service id plus 10, limited to 5 requests per minute. The URL
        // points at the server's chat path on its actual WebSocket port.
        TestData.sql("insert into t_aicc_service_entry (fid, fserviceid, finstanceenable, fmodelurl, fauthtype, fmaxparallel,"
                + " fparalleltype, fapikey, fsecretkey) values (?, ?, true, ?, 'XUNFEI_SPARK', 5, 'RPM', 'aicc-client', ?)",
                id + 10, id, "ws://localhost:" + server.getWsPort() + "/v3.5/chat", secretKey);
    }

    private static long submit(String serviceNumber, String body, boolean stream) {
        RequestParameter parameter = new RequestParameter();
        parameter.setServiceNumber(serviceNumber);
        parameter.setServiceParams(body);
        RequestParameter.Context context = new RequestParameter.Context();
        context.setStream(stream);
        context.setEncrypt(true);
        parameter.setContext(context);
        // submit returns the new task's id, which the tests hand to TestData.await.
        return Dispatcher.getInstance().submit(parameter, true,
                new JSONObject(Map.of("cloud", "test", "app", "ws", "service", "receiver", "method", "add")));
    }
}
