/*
 * Runs one task over a WebSocket model connection instead of HTTP. run loads the stored request
 * body and decrypts it if needed, signs the URL for XUNFEI_SPARK instances, connects, sends the
 * body as one text frame and hands over to read. The listener runs on the client's threads and
 * only puts whole frames, closes and errors into a blocking queue. read takes them on the task
 * thread, builds the answer, notifies stream lines and ends the task through the runner as a
 * success or a failure. The socket is aborted in every case once run returns.
 */
package kd.ai.aicc.core;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.net.http.WebSocketHandshakeException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kd.ai.aicc.core.dao.TaskDao;
import kd.ai.aicc.core.domain.Instance;
import kd.ai.aicc.core.domain.Task;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.ErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;

/**
 * Runs a task on a ws/wss model URL speaking the Spark chat protocol: one request frame, then
 * answer frames up to the one with status 2.
 */
public class XfWebSocketRunner {
    private static final Log log = LogFactory.getLog(XfWebSocketRunner.class);

    /**
     * One JDK HttpClient serves every socket.
     */
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    private static final int CONNECT_TIMEOUT_SECONDS = 12;
    /**
     * Longest wait for any single frame, not for the whole answer.
     */
    private static final int READ_TIMEOUT_SECONDS = 120;

    public void run(Executor.TaskRunner runner) {
        Task task = runner.getTask();
        Instance instance = runner.getAtInstance();
        TaskDao.queryRequestParameters(task);
        String body = task.getRequestBody();
        // Stored bodies may be encrypted; the decoded text is what is sent.
        if (Encrypters.isEncrypted(body)) {
            body = Encrypters.decode(body);
        }
        String url = instance.getModelUrl();
        if (instance.getAuthType() == AuthorizationType.XUNFEI_SPARK) {
            url = signUrl(url, instance.getApiKey(), instance.getSecretKey());
        }
        // The listener only queues frames; they are handled on this thread, under the task's context.
        FrameListener listener = new FrameListener();
        WebSocket ws = null;
        try {
            // get blocks until the handshake ends; a refused or failed connect arrives as
            // ExecutionException.
            ws = CLIENT.newWebSocketBuilder().connectTimeout(Duration.ofSeconds(CONNECT_TIMEOUT_SECONDS))
                    .buildAsync(URI.create(url), listener).get();
            ws.sendText(body, true);
            read(runner, listener.frames);
        } catch (ExecutionException e) {
            log.error("ws connect failed, task: " + task.getId(), e.getCause());
            if (e.getCause() instanceof WebSocketHandshakeException) {
                // A refused handshake reports its HTTP status as the task's error code, e.g. 401
                // gives code 401.
                int status = ((WebSocketHandshakeException) e.getCause()).getResponse().statusCode();
                fail(runner, String.valueOf(status), "handshake refused, HTTP " + status);
            } else {
                fail(runner, null, e.getCause().getMessage());
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            fail(runner, null, "interrupted");
        } finally {
            if (ws != null) {
                // abort drops the socket at once without a close handshake, after success and
                // failure alike.
                ws.abort();
            }
        }
    }

    private void read(Executor.TaskRunner runner, BlockingQueue<Object> frames) throws InterruptedException {
        Task task = runner.getTask();
        JSONObject msInfo = runner.getMsInfoObj();
        StringBuilder answer = new StringBuilder();
        int seq = 0;
        while (true) {
            Object frame = frames.poll(READ_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            // A null poll is a timeout; any other non-string is the Throwable queued by onClose or
            // onError.
            if (!(frame instanceof String)) {
                // Closed, failed or silent before the frame with status 2.
                fail(runner, null, frame == null ? "no frame in " + READ_TIMEOUT_SECONDS + "s" : ((Throwable) frame).getMessage());
                return;
            }
            JSONObject json = JSON.parseObject((String) frame);
            JSONObject header = json.getJSONObject("header");
            // A non-zero header code ends the task with the frame's own code and message.
            if (header.getIntValue("code") != 0) {
                log.error("task {} got error frame, sid:{}, {}", task.getId(), header.getString("sid"), frame);
                runner.execTaskFailed(header.getString("code"), header.getString("message"), msInfo);
                return;
            }
            JSONObject payload = json.getJSONObject("payload");
            // A frame without payload adds no text, but its status is still checked.
            JSONArray texts = payload == null ? null : payload.getJSONObject("choices").getJSONArray("text");
            StringBuilder content = new StringBuilder();
            for (int i = 0; texts != null && i < texts.size(); i++) {
                content.append(texts.getJSONObject(i).getString("content"));
            }
            answer.append(content);
            if (task.isStream()) {
                // As in the http stream: the first frame moves the task to RESPONSE.
                if (seq == 0) {
                    task.setStatusEnum(TaskStatusEnum.RESPONSE);
                    TaskDao.updateStatus(task);
                }
                runner.notifyStream(content.toString(), seq++, msInfo);
            }
            if (header.getIntValue("status") == 2) {
                log.info("task {} ws answer done, sid:{}", task.getId(), header.getString("sid"));
                if (task.isStream()) {
                    runner.notifyStreamDone(seq, msInfo);
                }
                // The whole answer is passed in both modes; the flag is true only for non-stream
                // tasks.
                runner.execTaskSuccess(answer.toString(), !task.isStream(), msInfo);
                return;
            }
        }
    }

    /** The code is the HTTP status of a refused handshake, else the project's http error code. */
    private static void fail(Executor.TaskRunner runner, String code, String reason) {
        ErrorCode errorCode = Constant.httpError(runner.getAtInstance().getModelUrl(), reason);
        // The message always comes from httpError, built from the unsigned model URL and the
        // reason.
        runner.execTaskFailed(code == null ? errorCode.getCode() : code, errorCode.getMessage(), runner.getMsInfoObj());
    }

    /**
     * Spark's signed URL: query params authorization, date and host; the signature is the base64
     * HMAC-SHA256 of "host: <host>\ndate: <date>\nGET <path> HTTP/1.1" with the secret key.
     */
    static String signUrl(String modelUrl, String apiKey, String secretKey) {
        URI uri = URI.create(modelUrl);
        // An English RFC 1123 date in GMT, hence Locale.US for the day and month names.
        String date = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).format(ZonedDateTime.now(ZoneOffset.UTC));
        String signature = Base64.getEncoder().encodeToString(new HmacUtils(HmacAlgorithms.HMAC_SHA_256, secretKey)
                .hmac("host: " + uri.getHost() + "\ndate: " + date + "\nGET " + uri.getRawPath() + " HTTP/1.1"));
        String authorization = String.format("api_key=\"%s\", algorithm=\"hmac-sha256\", headers=\"host date request-line\", signature=\"%s\"",
                apiKey, signature);
        // Appended with ? or & depending on an existing query. The base64 authorization is
        // URL-encoded because base64 may contain +, / and =; the host is added unencoded.
        return modelUrl + (modelUrl.contains("?") ? "&" : "?") + "authorization="
                + URLEncoder.encode(Base64.getEncoder().encodeToString(authorization.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8)
                + "&date=" + URLEncoder.encode(date, StandardCharsets.UTF_8) + "&host=" + uri.getHost();
    }

    /** Queues each whole text frame, then the close or error that ends the socket. */
    private static class FrameListener implements WebSocket.Listener {
        private final BlockingQueue<Object> frames = new LinkedBlockingQueue<>();
        /**
         * Holds the fragments of a text message until its last part arrives.
         */
        private final StringBuilder partial = new StringBuilder();

        @Override
        public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
            partial.append(data);
            if (last) {
                frames.add(partial.toString());
                partial.setLength(0);
            }
            // Asks for the next message; without it the JDK client delivers no more and read would
            // time out.
            ws.request(1);
            // Null tells the client the data may be reused at once, which holds because it was
            // copied.
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket ws, int statusCode, String reason) {
            // A close is queued as an error; after the status 2 frame, read has already returned
            // and never takes it.
            frames.add(new IOException("socket closed before the last frame: " + statusCode + " " + reason));
            return null;
        }

        @Override
        public void onError(WebSocket ws, Throwable error) {
            frames.add(error);
        }
    }
}
