// Stand-in for the model endpoints (the LLM providers' servers): chat, embeddings, rerank, token URLs, Spark ws chat.
package kd.ai.aicc.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.WebSocketServer;

public class ModelServer {
    /** The last HTTP request; header names are case-insensitive. */
    public record Request(String method, String path, Map<String, List<String>> headers, String body) {
    }

    private static final Pattern WORD = Pattern.compile("\\p{IsHan}|[\\p{L}\\p{N}]+");
    private static final Pattern PAIR = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    private final HttpServer http;
    private final SparkServer ws;
    private volatile Request lastRequest;

    private ModelServer(int httpPort, int wsPort) throws IOException, InterruptedException {
        http = HttpServer.create(new InetSocketAddress(httpPort), 0);
        http.createContext("/", this::handle);
        http.start();
        ws = new SparkServer(wsPort);
        ws.start();
        ws.started.await();
    }

    public static ModelServer start(int httpPort, int wsPort) {
        try {
            return new ModelServer(httpPort, wsPort);
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) {
        ModelServer server = start(Integer.parseInt(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("http://localhost:" + server.getHttpPort() + "/v1/chat/completions (/v1/embeddings, /v1/rerank, "
                + "/oauth/2.0/token, /xmindai/token)  ws://localhost:" + server.getWsPort() + "/v1/chat");
    }

    public int getHttpPort() {
        return http.getAddress().getPort();
    }

    public int getWsPort() {
        return ws.getPort();
    }

    public Request lastRequest() {
        return lastRequest;
    }

    public void stop() {
        http.stop(0);
        try {
            ws.stop();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        headers.putAll(ex.getRequestHeaders());
        String path = ex.getRequestURI().getPath();
        lastRequest = new Request(ex.getRequestMethod(), ex.getRequestURI().toString(), headers, body);
        if (path.endsWith("/chat/completions")) {
            chat(ex, JSON.parseObject(body));
        } else if (path.endsWith("/embeddings")) {
            send(ex, 200, embeddings(JSON.parseObject(body)));
        } else if (path.endsWith("/rerank")) {
            send(ex, 200, rerank(JSON.parseObject(body)));
        } else if (path.equals("/oauth/2.0/token")) {
            Map<String, String> form = params(body);
            send(ex, 200, token("access_token", form.get("client_id"), form.get("client_secret")));
        } else if (path.equals("/xmindai/token")) {
            Map<String, String> query = params(ex.getRequestURI().getRawQuery());
            send(ex, 200, token("access_Token", query.get("clientId"), query.get("clientSecret")));
        } else {
            send(ex, 404, error("no endpoint at " + path));
        }
    }

    /** Answers "echo: <last message>"; a stream sends it word by word in `data:` chunks. */
    private void chat(HttpExchange ex, JSONObject req) throws IOException {
        JSONArray messages = req == null ? null : req.getJSONArray("messages");
        if (messages == null || messages.isEmpty()) {
            send(ex, 400, error("messages is required"));
            return;
        }
        // A real chat endpoint answers with model-generated text. This one always returns "echo: "
        // plus the last message's content, whatever its role or the model named. Its reply also
        // lacks the created time and usage token counts that the public chat completions API
        // includes.
        String answer = "echo: " + messages.getJSONObject(messages.size() - 1).getString("content");
        JSONObject reply = new JSONObject().fluentPut("id", "chatcmpl-" + Integer.toHexString(answer.hashCode()))
                .fluentPut("model", req.getString("model"));
        if (!req.getBooleanValue("stream")) {
            send(ex, 200, reply.fluentPut("object", "chat.completion").fluentPut("choices", List.of(Map.of("index", 0,
                    "message", Map.of("role", "assistant", "content", answer), "finish_reason", "stop"))).toJSONString());
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "text/event-stream");
        ex.sendResponseHeaders(200, 0);
        try (OutputStream os = ex.getResponseBody()) {
            reply.put("object", "chat.completion.chunk");
            List<String> pieces = split(answer);
            for (int i = 0; i <= pieces.size(); i++) {
                boolean last = i == pieces.size();
                // Unlike the public streaming API, no chunk's delta ever carries the role
                // "assistant". Chunks hold only content, and the last one an empty delta with
                // finish_reason stop.
                reply.put("choices", List.of(new JSONObject().fluentPut("index", 0).fluentPut("delta",
                        last ? Map.of() : Map.of("content", pieces.get(i))).fluentPut("finish_reason", last ? "stop" : null)));
                os.write(("data: " + reply.toJSONString() + "\n\n").getBytes(StandardCharsets.UTF_8));
                os.flush();
            }
            os.write("data: [DONE]\n\n".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** OpenAI style for `input`, TEI style (a bare list of vectors) for `inputs`. */
    private static String embeddings(JSONObject req) {
        Object input = req.containsKey("inputs") ? req.get("inputs") : req.get("input");
        List<String> texts = input instanceof List ? ((List<?>) input).stream().map(String::valueOf).toList()
                : List.of(String.valueOf(input));
        // The length comes from a "dimension" field and falls back to 16 whatever the model. A
        // real model fixes its own length, and the public embeddings API reads "dimensions".
        int dimension = req.getIntValue("dimension") > 0 ? req.getIntValue("dimension") : 16;
        List<double[]> vectors = texts.stream().map(t -> vector(t, dimension)).toList();
        if (req.containsKey("inputs")) {
            return JSON.toJSONString(vectors);
        }
        List<Map<String, Object>> data = new ArrayList<>();
        for (int i = 0; i < vectors.size(); i++) {
            data.add(Map.of("object", "embedding", "index", i, "embedding", vectors.get(i)));
        }
        return JSON.toJSONString(Map.of("object", "list", "data", data));
    }

    /** Each character adds to one axis, so alike texts get alike vectors, of length 1. */
    private static double[] vector(String text, int dimension) {
        double[] v = new double[dimension];
        // The vectors are code-point counts taken modulo the dimension, not model output. For "ab"
        // at 16, the counts land on axes 1 and 2 (97 and 98 mod 16), and dividing by √2 gives
        // about 0.707 each. An empty text stays all zeros.
        text.codePoints().forEach(c -> v[c % dimension]++);
        double norm = Math.sqrt(java.util.Arrays.stream(v).map(x -> x * x).sum());
        for (int i = 0; norm > 0 && i < dimension; i++) {
            v[i] /= norm;
        }
        return v;
    }

    /** Score = the share of the query's words found in the document; best first. */
    private static String rerank(JSONObject req) {
        Set<String> query = new HashSet<>(words(req.getString("query")));
        JSONArray documents = req.getJSONArray("documents");
        List<JSONObject> results = new ArrayList<>();
        for (int i = 0; i < documents.size(); i++) {
            Set<String> shared = new HashSet<>(words(documents.getString(i)));
            shared.retainAll(query);
            results.add(new JSONObject().fluentPut("index", i)
                    .fluentPut("relevance_score", query.isEmpty() ? 0 : (double) shared.size() / query.size()));
        }
        results.sort((a, b) -> Double.compare(b.getDoubleValue("relevance_score"), a.getDoubleValue("relevance_score")));
        return JSON.toJSONString(Map.of("results", results));
    }

    private static String token(String key, String clientId, String clientSecret) {
        if (!clientId().equals(clientId) || !clientSecret().equals(clientSecret)) {
            return JSON.toJSONString(Map.of("error", "invalid_client", "error_description", "unknown client id or wrong secret"));
        }
        return JSON.toJSONString(Map.of(key, HexFormat.of().formatHex(hmac(clientSecret, clientId)), "expires_in", 2592000));
    }

    private static String clientId() {
        return System.getProperty("model.server.client.id", "aicc-client");
    }

    private static String clientSecret() {
        return System.getProperty("model.server.client.secret", "aicc-secret");
    }

    private static List<String> words(String text) {
        List<String> words = new ArrayList<>();
        Matcher m = WORD.matcher(text == null ? "" : text.toLowerCase());
        while (m.find()) {
            words.add(m.group());
        }
        return words;
    }

    /** One piece per word, as a model streams its tokens; joined they give the answer again. */
    private static List<String> split(String answer) {
        return List.of(answer.split("(?= )"));
    }

    private static Map<String, String> params(String text) {
        Map<String, String> map = new HashMap<>();
        for (String pair : text == null || text.isEmpty() ? new String[0] : text.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return map;
    }

    private static byte[] hmac(String secret, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String error(String message) {
        return JSON.toJSONString(Map.of("error", Map.of("message", message)));
    }

    private static void send(HttpExchange ex, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    /** The Spark chat endpoint: a signed handshake is checked, the answer comes in frames, the last with status 2. */
    private static class SparkServer extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);

        SparkServer(int port) {
            super(new InetSocketAddress(port));
            setReuseAddr(true);
        }

        @Override
        public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn, Draft draft, ClientHandshake request)
                throws InvalidDataException {
            String[] target = request.getResourceDescriptor().split("\\?", 2);
            Map<String, String> query = params(target.length < 2 ? null : target[1]);
            if (query.containsKey("authorization")) {
                Map<String, String> auth = new HashMap<>();
                Matcher m = PAIR.matcher(new String(Base64.getDecoder().decode(query.get("authorization")), StandardCharsets.UTF_8));
                while (m.find()) {
                    auth.put(m.group(1), m.group(2));
                }
                // A handshake is checked only when it carries authorization, and its date is never
                // compared with the clock. The Spark service, by contrast, refuses unsigned
                // requests and stale dates.
                String signed = "host: " + query.get("host") + "\ndate: " + query.get("date") + "\nGET " + target[0] + " HTTP/1.1";
                if (!clientId().equals(auth.get("api_key"))
                        || !Base64.getEncoder().encodeToString(hmac(clientSecret(), signed)).equals(auth.get("signature"))) {
                    // the library answers a refused handshake with HTTP 404
                    throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, "HMAC signature does not match");
                }
            }
            return super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            String sid = "cht" + Integer.toHexString(message.hashCode());
            JSONObject msg = JSON.parseObject(message).getJSONObject("payload");
            msg = msg == null ? null : msg.getJSONObject("message");
            JSONArray text = msg == null ? null : msg.getJSONArray("text");
            if (text == null || text.isEmpty()) {
                conn.send(JSON.toJSONString(Map.of("header", header(10163, "payload.message.text is required", sid, 2))));
            } else {
                List<String> pieces = split("echo: " + text.getJSONObject(text.size() - 1).getString("content"));
                for (int i = 0; i < pieces.size(); i++) {
                    int status = i == pieces.size() - 1 ? 2 : Math.min(i, 1);
                    Map<String, Object> choices = Map.of("status", status, "seq", i,
                            "text", List.of(Map.of("content", pieces.get(i), "role", "assistant", "index", 0)));
                    // No frame carries payload.usage, whereas Spark sends token counts with its
                    // last frame.
                    conn.send(JSON.toJSONString(Map.of("header", header(0, "Success", sid, status), "payload", Map.of("choices", choices))));
                }
            }
            conn.close();
        }

        private static Map<String, Object> header(int code, String message, String sid, int status) {
            return Map.of("code", code, "message", message, "sid", sid, "status", status);
        }

        @Override
        public void onStart() {
            started.countDown();
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            ex.printStackTrace();
            if (conn == null) {
                started.countDown();
            }
        }
    }
}
