/*
 * Runs real submissions through the Dispatcher singleton against a local ModelServer that echoes
 * the chat content back. Setup installs a request context, resets TestData, inserts five services,
 * registers an OcrService and the Receiver with DispatchServiceHelper, stores four unfinished
 * tasks and only then creates the dispatcher. Tests submit through Dispatcher.submit and block on
 * TestData.await. Async notices go to the Receiver's static list, which every test shares, so each
 * test filters that list by its own task id instead of relying on a clean state.
 */
package kd.ai.aicc.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.ai.aicc.core.dao.TaskDao;
import kd.ai.aicc.stub.ModelServer;
import kd.ai.aicc.stub.OcrService;
import kd.bos.context.RequestContext;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * Runs requests through the dispatcher against the model-server stand-in. The restart tasks are
 * stored before the dispatcher starts, so they are put back when it does.
 */
class DispatcherTest {
    /**
     * Forty copies of "word" make the echoed stream span several notices, which the ordering and
     * mid-stream stop tests depend on.
     */
    private static final String LONG_STREAM = "{\"stream\":true,\"messages\":[{\"role\":\"user\",\"content\":\""
            + String.join(" ", java.util.Collections.nCopies(40, "word")) + "\"}]}";
    private static ModelServer server;

    /** Receives async results; a stream of the task in stopTask is stopped on its first batch. */
    public static class Receiver {
        /**
         * receive writes to this list while test threads read it, so a copy-on-write list is used,
         * and stopTask is volatile for the same reason.
         */
        static final List<TaskResult> RESULTS = new CopyOnWriteArrayList<>();
        static volatile long stopTask;

        public void receive(String json) {
            for (TaskResult result : JSON.parseArray(json, TaskResult.class)) {
                RESULTS.add(result);
                if (result.getId() == stopTask) {
                    // This is the same stop key that a test can write by hand; putting it on the
                    // first notice stops the stream while it is still running.
                    CacheHelper.putString("ST_ST_" + stopTask, "[STOP]");
                }
            }
        }
    }

    @BeforeAll
    static void start(@org.junit.jupiter.api.io.TempDir Path files) throws Exception {
        server = ModelServer.start(0, 0);
        RequestContext context = new RequestContext();
        context.setAccountId("acct");
        RequestContext.copyAndSet(context);
        TestData.reset();
        String url = "http://localhost:" + server.getHttpPort() + "/v1/chat/completions";
        // Service 1 streams, service 2 does not, service 3 allows only one task in parallel so a
        // second task has to wait, and service 4 points at an ftp URL that is expected to be
        // refused.
        service(1, "chat", true, url, 10);
        service(2, "plain", false, url, 10);
        TestData.sql("update t_aicc_service set fwaittime = 7200 where fid = 2");
        service(3, "single", true, url, 1);
        service(4, "ftp", false, "ftp://localhost/chat", 10);
        // The doc service links to LLM row 50 through fllmtypeid and gets no instance entry row.
        TestData.sql("insert into t_aicc_llm (fid, fnumber) values (50, 'DOCPARSE_KDVISION')");
        TestData.sql("insert into t_aicc_service (fid, fnumber, fname, fenable, fmodeltype, fllmtypeid)"
                + " values (5, 'doc', 'doc', '1', 'DOC_PARSE', 50)");
        // The file is named relative to aicc.file.root, so the doc test can submit just "a.txt" as
        // its body; stop clears the property again.
        Files.writeString(files.resolve("a.txt"), "parsed text");
        System.setProperty("aicc.file.root", files.toString());
        DispatchServiceHelper.register("ai", "cvp", "OcrService", new OcrService());
        // These cloud, app and service names must match the receiver JSON that submit builds.
        DispatchServiceHelper.register("test", "dispatcher", "Receiver", new Receiver());
        // All stored tasks belong to service 2. Tasks 91 to 93 are one hour old in three
        // unfinished states; task 94 is 48 hours old.
        long hour = 3600_000L;
        storedTask(91, "running", hour);
        storedTask(92, "waiting", hour);
        storedTask(93, "create", hour);
        storedTask(94, "running", 48 * hour);
        // Creating the dispatcher here, after the stored rows exist, is what lets it see and rerun
        // them.
        Dispatcher.getInstance();
    }

    @AfterAll
    static void stop() {
        server.stop();
        System.clearProperty("aicc.file.root");
    }

    private static void service(long id, String number, boolean stream, String url, int maxParallel) {
        TestData.sql("insert into t_aicc_service (fid, fnumber, fname, fenable, fmodeltype, fsupportstream, fconfigmodel)"
                + " values (?, ?, ?, '1', 'LLM', ?, 'model-a')", id, number, number, stream);
        TestData.sql("insert into t_aicc_service_entry (fid, fserviceid, finstanceenable, fmodelurl, fauthtype, fmaxparallel,"
                + " fparalleltype, fcustomparam, fcustomheader) values (?, ?, true, ?, 'NONE', ?, 'QPS', ?, ?)",
                id * 10, id, url, maxParallel, "{\"temperature\":0.5}", "{\"X-Team\":\"gateway\"}");
    }

    private static void storedTask(long id, String status, long age) {
        // The stored tasks are synchronous and non-streaming, and their bodies say "restart <id>".
        TestData.sql("insert into t_aicc_task (fid, fcreatetime, fstatus, fserviceid, fpriority, fisasync, fisstream,"
                + " frequestbody_tag) values (?, ?, ?, 2, 1, false, false, ?)", id,
                new Timestamp(System.currentTimeMillis() - age), status, chat("restart " + id));
    }

    private static String chat(String text) {
        return "{\"messages\":[{\"role\":\"user\",\"content\":\"" + text + "\"}]}";
    }

    /**
     * Returns the new task id. The stream flag and priority 1 travel in the context, and the
     * receiver JSON names the method that gets async notices.
     */
    private static long submit(String serviceNumber, String body, boolean isAsync, boolean stream) {
        RequestParameter parameter = new RequestParameter();
        parameter.setServiceNumber(serviceNumber);
        parameter.setServiceParams(body);
        RequestParameter.Context context = new RequestParameter.Context();
        context.setStream(stream);
        context.setPriority(1);
        parameter.setContext(context);
        JSONObject receiver = new JSONObject(Map.of(AsyncTaskNotifier.CLOUD, "test", AsyncTaskNotifier.APP, "dispatcher",
                AsyncTaskNotifier.SERVICE, "Receiver", AsyncTaskNotifier.METHOD, "receive"));
        return Dispatcher.getInstance().submit(parameter, isAsync, receiver);
    }

    private static List<TaskResult> notices(long taskId) {
        return Receiver.RESULTS.stream().filter(r -> r.getId() == taskId).collect(Collectors.toList());
    }

    @Test
    void syncRequestRunsWithTheInstanceParamsAndHeaders() throws InterruptedException {
        TaskResult result = TestData.await(submit("chat", chat("hello"), false, false));
        assertEquals("success", result.getStatus());
        assertEquals("echo: hello", JSON.parseObject(result.getResult()).getJSONArray("choices").getJSONObject(0)
                .getJSONObject("message").getString("content"));
        JSONObject sent = JSON.parseObject(server.lastRequest().body());
        assertEquals(0.5, sent.getDoubleValue("temperature"));
        assertEquals("model-a", sent.getString("model"));
        assertEquals(List.of("gateway"), server.lastRequest().headers().get("X-Team"));
    }

    @Test
    void asyncStreamReachesTheReceiverInOrderThenDone() throws InterruptedException {
        long taskId = submit("chat", LONG_STREAM, true, true);
        assertEquals("success", TestData.await(taskId).getStatus());
        List<TaskResult> notices = notices(taskId);
        for (int i = 1; i < notices.size(); i++) {
            assertTrue(notices.get(i).getStreamSeqNO() >= notices.get(i - 1).getStreamSeqNO());
        }
        assertTrue(notices.get(0).getStreamSeqNO() < notices.get(notices.size() - 1).getStreamSeqNO());
        assertEquals("data: [DONE]", notices.get(notices.size() - 1).getResult());
        assertEquals("success", notices.get(notices.size() - 1).getStatus());

        // Stream is requested on a non-streaming service, so the task is not stored as a stream
        // and exactly one non-stream notice arrives.
        long plain = submit("plain", chat("no stream"), true, true);
        assertEquals("success", TestData.await(plain).getStatus());
        assertFalse(TaskDao.isStreamTask(plain));
        assertEquals(1, notices(plain).size());
        assertFalse(notices(plain).get(0).isStream());
    }

    @Test
    void stopKeyStopsATaskBeforeItRunsAndWhileItStreams() throws InterruptedException {
        // With a parallel limit of 1 on "single", the second task waits behind the first, and the
        // stop key set meanwhile ends it as stopped with the USER_STOPPED code.
        long first = submit("single", chat("first"), true, false);
        long waiting = submit("single", chat("second"), true, false);
        CacheHelper.putString("ST_ST_" + waiting, "[STOP]");
        assertEquals("success", TestData.await(first).getStatus());
        assertEquals("stopped", TestData.await(waiting).getStatus());
        assertEquals(Constant.getUSER_STOPPED().getCode(), notices(waiting).get(0).getErrCode());

        // The next id is predicted as genTaskID() + 1, which assumes ids are issued one after
        // another and nothing else takes one in between; the next assertion confirms the guess.
        Receiver.stopTask = TaskDao.genTaskID() + 1;
        long streaming = submit("chat", LONG_STREAM, true, true);
        assertEquals(Receiver.stopTask, streaming);
        TaskResult stopped = TestData.await(streaming);
        assertEquals("stopped", stopped.getStatus());
        // Stopped mid-stream, the result never reaches the [DONE] marker.
        assertFalse(stopped.getResult().contains("[DONE]"));
    }

    @Test
    void errorStatusUnknownProtocolAndUnknownServiceFail() throws InterruptedException {
        TaskResult badRequest = TestData.await(submit("chat", "{}", false, false));
        assertEquals("failed", badRequest.getStatus());
        assertEquals("400", badRequest.getErrCode());
        assertTrue(badRequest.getErrMsg().contains("messages is required"));
        TaskResult ftp = TestData.await(submit("ftp", chat("hi"), false, false));
        assertEquals(Constant.notSupportProtocol("ftp").getMessage(), ftp.getErrMsg());
        TaskResult missing = TestData.await(submit("nowhere", chat("hi"), false, false));
        assertEquals("failed", missing.getStatus());
        assertEquals(Constant.serviceNotFound("nowhere").getMessage(), missing.getErrMsg());
    }

    @Test
    void docParseServiceRunsTheParser() throws InterruptedException {
        TaskResult result = TestData.await(submit("doc", "a.txt", false, false));
        assertEquals("success", result.getStatus());
        assertEquals("a.txt", JSON.parseArray(result.getResult()).getJSONObject(0).getJSONObject("data").getString("fileUrl"));
    }

    @Test
    void lastDaysUnfinishedTasksRunAgainAfterRestart() throws InterruptedException {
        for (long id = 91; id <= 93; id++) {
            assertEquals("success", TestData.await(id).getStatus());
        }
        assertEquals("running", TaskDao.queryTaskStatus(94).getStatusEnum().getValue());
    }
}
