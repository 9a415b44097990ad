/*
 * Checks how Authorization.createPost prepares an HTTP POST for each AuthorizationType. Every test
 * builds an Instance with id 7, a fixed client id, secret and custom parameter, plus a fresh Task
 * with a fixed chat body and model config "m1", then inspects the headers, URL and sent body. A
 * ModelServer started once for the class answers the token endpoints used by the cached-token
 * cases. Signature checks recompute the expected value from the timestamp, nonce or date the post
 * itself carries, so they pass whatever the clock reads.
 */
package kd.ai.aicc.core;

import static kd.ai.aicc.core.AuthorizationType.*;
import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.ai.aicc.core.domain.Instance;
import kd.ai.aicc.core.domain.Service;
import kd.ai.aicc.core.domain.Task;
import kd.ai.aicc.stub.ModelServer;
import kd.bos.exception.KDBizException;

class AuthorizationTest {
    private static final String BODY = "{\"messages\":[{\"role\":\"user\",\"content\":\"hi\"}]}";
    private static ModelServer server;
    private static String base;
    private Task task;

    @BeforeAll
    static void startServer() {
        server = ModelServer.start(0, 0);
        // The base URL is built from the port the server reports, so no test hard-codes a port.
        base = "http://localhost:" + server.getHttpPort();
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    /**
     * A new Task is needed for each test because createPost writes into it: the request body is
     * replaced with the sent body, and the data-package flag can be set.
     */
    @BeforeEach
    void newTask() {
        task = new Task();
        task.setId(1);
        task.setRequestBody(BODY);
        Service service = new Service();
        // "m1" is the value later expected as the "model" field of the sent body.
        service.setModelConfig("m1");
        task.setService(service);
    }

    /**
     * Id 7 matters: the token cache keys used below end in _7, and a second instance needs a
     * different id to get its own cache entry.
     */
    private static Instance instance(AuthorizationType type, String modelUrl) {
        Instance instance = new Instance();
        instance.setId(7);
        instance.setAuthType(type);
        instance.setModelUrl(modelUrl);
        instance.setClientId("aicc-client");
        instance.setSecretKey("aicc-secret");
        instance.setCustomParam("{\"temperature\":0.5}");
        return instance;
    }

    private HttpPost post(Instance instance) {
        return Authorization.createPost(instance, task);
    }

    /**
     * getFirstHeader returns null for an absent header, so this fails with a NullPointerException
     * rather than an assertion message.
     */
    private static String header(HttpPost post, String name) {
        return post.getFirstHeader(name).getValue();
    }

    private static String sent(HttpPost post) throws Exception {
        return EntityUtils.toString(post.getEntity());
    }

    @Test
    void noAuthSendsBodyMergedWithCustomParamsAndModel() throws Exception {
        HttpPost post = post(instance(NONE, base + "/v1/chat/completions"));
        JSONObject body = JSON.parseObject(sent(post));
        assertEquals(0.5, body.getDoubleValue("temperature"));
        assertEquals("m1", body.getString("model"));
        assertEquals(sent(post), task.getRequestBody());
        assertNull(post.getFirstHeader("Authorization"));
    }

    @Test
    void tokenHeaders() {
        Instance oauth = instance(OAUTHTOKEN, base + "/v1/chat/completions");
        oauth.setApiKey("k1");
        assertEquals("Bearer k1", header(post(oauth), "Authorization"));
        assertEquals("aicc-secret", header(post(instance(APIKEY, base + "/v1/chat/completions")), "api-key"));
    }

    @Test
    void hmacHeadersSignPathOrSentBody() throws Exception {
        Instance openApi = instance(API2SIGN, base + "/v1/chat/completions");
        openApi.setProxyUserSecretKey("proxy");
        HttpPost post = post(openApi);
        assertEquals("proxy", header(post, "X-Api-Proxy-User-Key"));
        assertEquals(hmacHex(post, "/v1/chat/completions"), header(post, "X-Api-Signature"));
        post = post(instance(KINGDEE, base + "/v1/chat/completions"));
        assertEquals(hmacHex(post, sent(post)), header(post, "X-Api-Signature"));
    }

    /**
     * The signed string is timestamp, then nonce, then content, with no separators, HMAC-SHA256
     * keyed with the instance secret and hex-encoded.
     */
    private static String hmacHex(HttpPost post, String content) {
        return new HmacUtils(HmacAlgorithms.HMAC_SHA_256, "aicc-secret")
                .hmacHex(header(post, "X-Api-Timestamp") + header(post, "X-Api-Nonce") + content);
    }

    @Test
    void awsSignV4() throws Exception {
        assertEquals("AWS4-HMAC-SHA256 Credential=AKIDEXAMPLE/20150830/us-east-1/service/aws4_request, "
                + "SignedHeaders=host;x-amz-date, Signature=5da7c1a2acd57cee7505fc6676e4e544621c30862966e37dddb68e92efbe5d6b",
                Utils.awsAuthorization("AKIDEXAMPLE", "wJalrXUtnFEMI/K7MDENG+bPxRfiCYEXAMPLEKEY", "us-east-1", "service",
                        "20150830T123600Z", "example.amazonaws.com", "/", null, ""));
        String host = "bedrock-runtime.us-east-1.amazonaws.com";
        HttpPost post = post(instance(AWS_SIGN_V4, "https://" + host + "/model/m1/invoke"));
        assertEquals(Utils.awsAuthorization("aicc-client", "aicc-secret", "us-east-1", "bedrock",
                header(post, "X-Amz-Date"), host, "/model/m1/invoke", null, sent(post)), header(post, "Authorization"));
    }

    @Test
    void tencentV1SignsSortedParamsOfSentBody() throws Exception {
        Instance instance = instance(TENCENT_HUNYUAN_V1, "https://hunyuan.cloud.tencent.com/hyllm/v1/chat/completions");
        instance.setProxyUserSecretKey("1300");
        HttpPost post = post(instance);
        long ts = JSON.parseObject(sent(post)).getLongValue("timestamp");
        assertEquals("{\"app_id\":1300,\"expired\":" + (ts + 86400) + ",\"messages\":[{\"role\":\"user\",\"content\":\"hi\"}],"
                + "\"secret_id\":\"aicc-client\",\"timestamp\":" + ts + "}", sent(post));
        String signed = "hunyuan.cloud.tencent.com/hyllm/v1/chat/completions?app_id=1300&expired=" + (ts + 86400)
                + "&messages=[{\"role\":\"user\",\"content\":\"hi\"}]&secret_id=aicc-client&timestamp=" + ts;
        assertEquals(Base64.encodeBase64String(new HmacUtils(HmacAlgorithms.HMAC_SHA_1, "aicc-secret").hmac(signed)),
                header(post, "Authorization"));
    }

    @Test
    void tencentV3() throws Exception {
        assertTrue(Utils.tc3Authorization("AKIDz8krbsJ5yKBZQpn74WFkmLPx3EXAMPLE", "Gu4r6hREGApq02yv19foEAPJ2RIWQRRG", "cvm",
                "cvm.tencentcloudapi.com", 1551113065L, "{\"Limit\": 1, \"Filters\": [{\"Values\": [\"\\u672a\\u547d\\u540d\"], "
                        + "\"Name\": \"instance-name\"}]}")
                .endsWith("Signature=72e494ea809ad7a8c8f7a4507b9bddcbaa8e581f516e8da2f66e2c5a96525168"));
        HttpPost post = post(instance(TENCENT_HUNYUAN_PRO_V3, "https://hunyuan.tencentcloudapi.com"));
        assertEquals("ChatCompletions", header(post, "X-TC-Action"));
        assertEquals("2023-09-01", header(post, "X-TC-Version"));
        assertEquals(Utils.tc3Authorization("aicc-client", "aicc-secret", "hunyuan", "hunyuan.tencentcloudapi.com",
                Long.parseLong(header(post, "X-TC-Timestamp")), sent(post)), header(post, "Authorization"));
    }

    @Test
    void doubaoSignsSentBody() throws Exception {
        HttpPost post = post(instance(DOUBAO, "https://open.volcengineapi.com/api/knowledge/service/rerank"));
        assertTrue(header(post, "Authorization").contains("/cn-north-1/air/request"));
        assertEquals(BODY, sent(post));
    }

    @Test
    void baiduTokenOnUrlCachedUntilExpiryThenRefusal() {
        Instance instance = instance(BAIDU, base + "/v1/chat/completions?x=1");
        instance.setAuthUrl(base + "/oauth/2.0/token");
        // Clearing the cached token first forces a real fetch, whatever earlier tests left behind.
        CacheHelper.removeKey("BAIDU_ACCESS_TOKEN_7");
        String url = post(instance).getURI().toString();
        assertTrue(url.matches(".*/v1/chat/completions\\?x=1&access_token=\\w+"), url);
        // With a wrong secret the URL stays the same, which proves the cached token was reused and
        // no new fetch took place.
        instance.setSecretKey("wrong");
        assertEquals(url, post(instance).getURI().toString());
        // An expiry time of "0" makes the cached token stale, so the next post fetches again and
        // the wrong secret is refused with a KDBizException.
        CacheHelper.putString("BAIDU_ACCESS_TOKEN_EXPIRE_TIME_7", "0");
        assertTrue(assertThrows(KDBizException.class, () -> post(instance)).getMessage().endsWith("unknown client id or wrong secret"));
    }

    @Test
    void xmindAiTokenHeaderCachedPerInstanceUntilExpiryThenRefusal() {
        Instance instance = instance(XMINDAI, base + "/v1/chat/completions");
        instance.setAuthUrl(base + "/xmindai/token");
        CacheHelper.removeKey("XMINDAI_ACCESS_TOKEN_7");
        String auth = header(post(instance), "Authorization");
        assertTrue(auth.matches("Bearer \\w+"), auth);
        // Instance 8 with a bad secret is refused even though instance 7 holds a valid token, so
        // the cache is kept per instance id.
        Instance other = instance(XMINDAI, base + "/v1/chat/completions");
        other.setId(8);
        other.setAuthUrl(base + "/xmindai/token");
        other.setSecretKey("other");
        assertThrows(KDBizException.class, () -> post(other));
        instance.setSecretKey("wrong");
        assertEquals(auth, header(post(instance), "Authorization"));
        CacheHelper.putString("XMINDAI_ACCESS_TOKEN_EXPIRE_TIME_7", "0");
        assertTrue(assertThrows(KDBizException.class, () -> post(instance)).getMessage().endsWith("unknown client id or wrong secret"));
    }

    @Test
    void dataPackageLicenceRefusalStands() {
        HttpPost post = new HttpPost(base + "/v1/chat/completions");
        assertThrows(KDBizException.class,
                () -> Authorization.auth(post, instance(KD_DATA_PACKAGE, base + "/v1/chat/completions"), task, BODY));
        assertTrue(task.isKdDataPackage());
        assertNull(post.getFirstHeader("Authorization"));
    }
}
