/*
 * Sends HTTP requests to model services through one pooled client and signs them for each
 * provider's scheme. Plain calls go through execute, which sets headers and returns the body text.
 * The signing methods take a prepared HttpPost and add headers such as Authorization, timestamps
 * and nonces; body-signing schemes also set the entity and return the exact text sent. The AWS and
 * TC3 schemes follow one pattern: hash a canonical request, chain HMAC-SHA256 over the date and
 * scope parts to derive a key, then sign a string built from the timestamp, the scope and that
 * hash.
 */
package kd.ai.aicc.core;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.ai.aicc.core.domain.Instance;
import kd.ai.aicc.core.domain.Task;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * The HTTP client shared by every model call, and the authentication schemes of Authorization.auth.
 * A scheme that signs the body also sets it as the request entity, so the body sent is the one signed.
 */
public class Utils {
    /**
     * Fixed head of the Hunyuan v1 string to sign; the sorted parameters follow it.
     */
    private static final String TENCENT_V1_SIGN_PREFIX = "hunyuan.cloud.tencent.com/hyllm/v1/chat/completions?";
    /**
     * Sent and signed as the same text, since TC3 signs the content-type header.
     */
    private static final String TC3_CONTENT_TYPE = "application/json; charset=utf-8";
    private static final CloseableHttpClient CLIENT = createClient();

    private Utils() {
    }

    private static CloseableHttpClient createClient() {
        PoolingHttpClientConnectionManager manager = new PoolingHttpClientConnectionManager();
        // Pool size equals the executor's maximum thread count, so every task thread can hold a
        // connection to one model host without waiting for another to free.
        manager.setMaxTotal(Executor.TASK_EXEC_MAX_THREAD_NUM);
        manager.setDefaultMaxPerRoute(Executor.TASK_EXEC_MAX_THREAD_NUM);
        // 连接超时12s, 读超时300s (非流式的大模型响应可能较慢)
        RequestConfig config = RequestConfig.custom().setConnectTimeout(12000).setSocketTimeout(300000).build();
        return HttpClients.custom().setConnectionManager(manager).setDefaultRequestConfig(config).build();
    }

    public static CloseableHttpClient getClient() {
        return CLIENT;
    }

    public static String postByUrlEncodedForm(String url, Map<String, String> headers, Map<String, String> form) {
        HttpPost post = new HttpPost(url);
        List<NameValuePair> pairs = new ArrayList<>();
        // Each form entry becomes one UTF-8 encoded pair; form must not be null.
        form.forEach((k, v) -> pairs.add(new BasicNameValuePair(k, v)));
        post.setEntity(new UrlEncodedFormEntity(pairs, StandardCharsets.UTF_8));
        return execute(post, headers);
    }

    public static String doGet(String url, Map<String, String> headers) {
        return execute(new HttpGet(url), headers);
    }

    /** Gives back the body whatever the status, so callers can read an error answer. */
    private static String execute(HttpRequestBase request, Map<String, String> headers) {
        if (headers != null) {
            // Headers are optional; a null map sends the request with only the client's defaults.
            headers.forEach(request::setHeader);
        }
        // Closing the response returns the connection to the pool, so the body is read fully
        // inside the block.
        try (CloseableHttpResponse response = CLIENT.execute(request)) {
            return EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // 不带查询参数, 以免密钥进入错误信息
            throw new KDBizException(Constant.httpError(request.getURI().getPath(), e.getMessage()));
        }
    }

    public static void oAuth2Token(HttpPost request, String token) {
        request.setHeader("Authorization", "Bearer " + token);
    }

    public static void azureApiKeyToken(HttpPost request, String apiKey) {
        request.setHeader("api-key", apiKey);
    }

    /** Signs the path of the model URL; appId and the proxy user's key go along as headers when given. */
    public static void openApiSign(HttpPost request, String appId, String secretKey, String proxyUserSecretKey) {
        if (StringUtils.isNotEmpty(appId)) {
            request.setHeader("X-Api-AppId", appId);
        }
        if (StringUtils.isNotEmpty(proxyUserSecretKey)) {
            request.setHeader("X-Api-Proxy-User-Key", proxyUserSecretKey);
        }
        // Only the raw path is signed, not the query or the body, so the signature does not depend
        // on what is posted.
        hmacHeaders(request, secretKey, request.getURI().getRawPath());
    }

    public static void getKingdeeHeader(HttpPost request, String secretKey, String body) {
        // The body is signed first and then set as the entity, so the text sent is the text that
        // was hashed.
        hmacHeaders(request, secretKey, body);
        request.setEntity(new StringEntity(body, ContentType.APPLICATION_JSON));
    }

    /** X-Api-Signature = hex HMAC-SHA256(secretKey, timestamp + nonce + content). */
    private static void hmacHeaders(HttpPost request, String secretKey, String content) {
        // A millisecond timestamp and a 32-hex-character nonce make each signature differ, even
        // for equal content.
        String timestamp = String.valueOf(System.currentTimeMillis());
        String nonce = UUID.randomUUID().toString().replace("-", "");
        request.setHeader("X-Api-Timestamp", timestamp);
        request.setHeader("X-Api-Nonce", nonce);
        request.setHeader("X-Api-Signature",
                new HmacUtils(HmacAlgorithms.HMAC_SHA_256, secretKey).hmacHex(timestamp + nonce + content));
    }

    /**
     * AWS Signature Version 4 of host and x-amz-date. Service and region come from the host, e.g.
     * bedrock-runtime.us-east-1.amazonaws.com gives bedrock and us-east-1.
     */
    public static void awsSignV4(HttpPost request, Instance instance, Task task, String body) {
        URI uri = request.getURI();
        String[] labels = uri.getHost().split("\\.");
        // Everything from the first -runtime on is cut unless the label starts with it:
        // bedrock-runtime gives bedrock, while sts stays sts.
        int runtime = labels[0].indexOf("-runtime");
        String service = runtime > 0 ? labels[0].substring(0, runtime) : labels[0];
        // The signed host carries the port only when the URL names one, e.g. example.com:8443.
        String host = uri.getPort() == -1 ? uri.getHost() : uri.getHost() + ":" + uri.getPort();
        // Formatted in UTC as yyyyMMdd'T'HHmmss'Z'; its first eight characters are the scope date.
        String amzDate = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC)
                .format(Instant.now());
        request.setHeader("X-Amz-Date", amzDate);
        request.setHeader("Authorization", awsAuthorization(instance.getClientId(), instance.getSecretKey(),
                labels[1], service, amzDate, host, uri.getRawPath(), uri.getRawQuery(), body));
        request.setEntity(new StringEntity(body, ContentType.APPLICATION_JSON));
    }

    static String awsAuthorization(String accessKey, String secretKey, String region, String service,
            String amzDate, String host, String path, String query, String body) {
        // Splitting with -1 keeps empty segments, so leading and trailing slashes survive:
        // /model/a:invoke becomes /model/a%3Ainvoke. The raw path is encoded again, so an existing
        // %3A turns into %253A.
        String canonicalUri = StringUtils.isEmpty(path) ? "/" : Arrays.stream(path.split("/", -1))
                .map(Utils::uriEncode).collect(Collectors.joining("/"));
        // Parameters without a value get an empty one, and the pairs are sorted as whole strings:
        // b=2&a gives a=&b=2. No query gives an empty line.
        String canonicalQuery = query == null ? "" : Arrays.stream(query.split("&"))
                .map(p -> p.contains("=") ? p : p + "=").sorted().collect(Collectors.joining("&"));
        // Lines in order: method, path, query, the two headers, a blank line ending the header
        // block, the signed header names, and the body hash.
        String canonicalRequest = String.join("\n", "POST", canonicalUri, canonicalQuery, "host:" + host,
                "x-amz-date:" + amzDate, "", "host;x-amz-date", DigestUtils.sha256Hex(body));
        String scope = amzDate.substring(0, 8) + "/" + region + "/" + service + "/aws4_request";
        String stringToSign = "AWS4-HMAC-SHA256\n" + amzDate + "\n" + scope + "\n" + DigestUtils.sha256Hex(canonicalRequest);
        // Key chain: AWS4 plus the secret over the date, then over region, service and the fixed
        // aws4_request.
        byte[] key = hmac256(("AWS4" + secretKey).getBytes(StandardCharsets.UTF_8), amzDate.substring(0, 8));
        key = hmac256(hmac256(hmac256(key, region), service), "aws4_request");
        return "AWS4-HMAC-SHA256 Credential=" + accessKey + "/" + scope + ", SignedHeaders=host;x-amz-date, Signature="
                + Hex.encodeHexString(hmac256(key, stringToSign));
    }

    /**
     * Tencent Hunyuan v1: app_id, secret_id, timestamp and expired join the body; the Authorization
     * header is base64 HMAC-SHA1 of the sorted k=v pairs. Returns the body signed and sent.
     */
    public static String tencentAuthV1(HttpPost request, String proxyUserSecretKey, String clientId, String secretKey,
            String body) {
        // The TreeMap sorts keys, so both the sign string and the body list parameters
        // alphabetically, whatever the input order.
        Map<String, Object> params = new TreeMap<>(JSON.parseObject(body, Feature.OrderedField));
        long timestamp = System.currentTimeMillis() / 1000;
        // proxyUserSecretKey must hold a number here; other text throws NumberFormatException.
        params.put("app_id", Long.parseLong(proxyUserSecretKey));
        params.put("secret_id", clientId);
        params.put("timestamp", timestamp);
        // expired is the timestamp plus 86400 seconds, one day later.
        params.put("expired", timestamp + 24 * 60 * 60);
        // String values go in as they are and others as JSON, e.g. timestamp 1000 gives
        // timestamp=1000 and a messages list gives its JSON array text.
        String signString = TENCENT_V1_SIGN_PREFIX + params.entrySet().stream().map(e -> e.getKey() + "="
                + (e.getValue() instanceof String ? e.getValue() : JSON.toJSONString(e.getValue())))
                .collect(Collectors.joining("&"));
        request.setHeader("Authorization",
                Base64.encodeBase64String(new HmacUtils(HmacAlgorithms.HMAC_SHA_1, secretKey).hmac(signString)));
        // The body sent is the same sorted map, so the values signed and the values sent agree.
        String signedBody = JSON.toJSONString(params);
        request.setEntity(new StringEntity(signedBody, ContentType.APPLICATION_JSON));
        return signedBody;
    }

    /** Tencent Cloud API 3.0 (TC3-HMAC-SHA256) of ChatCompletions. Returns the body signed and sent. */
    public static String tencentAuthV3(HttpPost request, String clientId, String secretKey, String body) {
        String host = request.getURI().getHost();
        long timestamp = System.currentTimeMillis() / 1000;
        request.setHeader("X-TC-Action", "ChatCompletions");
        request.setHeader("X-TC-Timestamp", String.valueOf(timestamp));
        request.setHeader("X-TC-Version", "2023-09-01");
        request.setHeader("Authorization",
                tc3Authorization(clientId, secretKey, host.split("\\.")[0], host, timestamp, body));
        // The content type is sent as it is signed.
        StringEntity entity = new StringEntity(body, StandardCharsets.UTF_8);
        entity.setContentType(TC3_CONTENT_TYPE);
        request.setEntity(entity);
        return body;
    }

    static String tc3Authorization(String secretId, String secretKey, String service, String host, long timestamp,
            String body) {
        // The scope date comes from the same timestamp as X-TC-Timestamp, in UTC, so the two agree
        // even near midnight.
        String date = DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZoneOffset.UTC)
                .format(Instant.ofEpochSecond(timestamp));
        // Only content-type and host are signed; the path is always / and the query always empty.
        String canonicalRequest = String.join("\n", "POST", "/", "", "content-type:" + TC3_CONTENT_TYPE,
                "host:" + host, "", "content-type;host", DigestUtils.sha256Hex(body));
        String scope = date + "/" + service + "/tc3_request";
        String stringToSign = "TC3-HMAC-SHA256\n" + timestamp + "\n" + scope + "\n" + DigestUtils.sha256Hex(canonicalRequest);
        // Key chain: TC3 plus the secret over the date, then over service and the fixed
        // tc3_request.
        byte[] key = hmac256(("TC3" + secretKey).getBytes(StandardCharsets.UTF_8), date);
        key = hmac256(hmac256(key, service), "tc3_request");
        return "TC3-HMAC-SHA256 Credential=" + secretId + "/" + scope + ", SignedHeaders=content-type;host, Signature="
                + Hex.encodeHexString(hmac256(key, stringToSign));
    }

    private static byte[] hmac256(byte[] key, String data) {
        return new HmacUtils(HmacAlgorithms.HMAC_SHA_256, key).hmac(data);
    }

    /** RFC 3986 encoding as AWS canonical requests want it. */
    private static String uriEncode(String text) {
        // URLEncoder writes form encoding; the replacements turn it into RFC 3986, so "a b*~"
        // gives a%20b%2A~.
        return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }
}
