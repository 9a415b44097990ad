// SKELETON - to be written
package kd.ai.aicc.core;

import java.util.Map;

import kd.ai.aicc.core.domain.Instance;
import kd.ai.aicc.core.domain.Task;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;

public class Utils {
    public static void openApiSign(HttpPost request, String appId, String secretKey, String proxyUserSecretKey) { throw new UnsupportedOperationException(); }
    public static void oAuth2Token(HttpPost request, String token) { throw new UnsupportedOperationException(); }
    public static void azureApiKeyToken(HttpPost request, String apiKey) { throw new UnsupportedOperationException(); }
    public static void awsSignV4(HttpPost request, Instance instance, Task task, String body) { throw new UnsupportedOperationException(); }
    public static String tencentAuthV1(HttpPost request, String proxyUserSecretKey, String clientId, String secretKey, String body) { throw new UnsupportedOperationException(); }
    public static String tencentAuthV3(HttpPost request, String clientId, String secretKey, String body) { throw new UnsupportedOperationException(); }
    public static void getKingdeeHeader(HttpPost request, String secretKey, String body) { throw new UnsupportedOperationException(); }
    public static String postByUrlEncodedForm(String url, Map<String, String> headers, Map<String, String> form) { throw new UnsupportedOperationException(); }
    public static String doGet(String url, Map<String, String> headers) { throw new UnsupportedOperationException(); }
    public static CloseableHttpClient getClient() { throw new UnsupportedOperationException(); }
}
