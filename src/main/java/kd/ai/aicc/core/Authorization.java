/*
 * Builds authenticated HTTP POST requests for model calls according to each instance's
 * authorization type. createPost is the entry point: it decodes the task body if encrypted, lets
 * auth attach credentials, headers or a token URL for the chosen scheme, then has
 * prepareParamHeader merge custom parameters and headers and persist the result on the task. Baidu
 * and XmindAI tokens live in a shared cache per instance with an expiry time and are fetched under
 * a distributed lock with timed retries. CBB data package tokens are kept in a static in-memory
 * map.
 */
package kd.ai.aicc.core;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.kingdee.seed.dto.AppInfo;
import com.kingdee.seed.dto.ProductInfo;
import com.kingdee.seed.dto.SeedResponseDto;
import com.kingdee.seed.service.SeedService;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.aicc.core.dao.TaskDao;
import kd.ai.aicc.core.domain.Instance;
import kd.ai.aicc.core.domain.Service;
import kd.ai.aicc.core.domain.Task;
import com.volcengine.auth.ISignerV4;
import com.volcengine.auth.impl.SignerV4Impl;
import com.volcengine.model.Credentials;
import com.volcengine.service.SignableRequest;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.license.LicenseServiceHelper;

import org.apache.http.Header;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

public class Authorization {

	private static Log logger = LogFactory.getLog(Authorization.class);
	/**
	 * Process-wide cache of CBB tokens keyed by product number, product instance code, software
	 * code and source code; only non-empty tokens are added and nothing in this class removes
	 * them.
	 */
	private static Map<String, String> sourceCodeMap = new HashMap<>(5);

	/**
	 * Only static methods are offered, so no instances are created.
	 */
	private Authorization() {
	}

	/**
	 * Returns the body to send: the two Tencent branches return what their signer gives back,
	 * every other branch returns the input unchanged. NONE, XUNFEI_SPARK and any unlisted type
	 * fall to default and leave the request as built.
	 */
	public static String auth(HttpPost request, Instance instance, Task task, String requestBody) {
		switch (instance.getAuthType()) {
			case API2SIGN:
				Utils.openApiSign(request, "", instance.getSecretKey(), instance.getProxyUserSecretKey());
				break;
			case OAUTHTOKEN:
				Utils.oAuth2Token(request, instance.getApiKey());
				break;
			case APIKEY:
				Utils.azureApiKeyToken(request, instance.getSecretKey());
				break;
			case XMINDAI:
				String apiKey = Authorization.getXmindAIToken(instance, 0);
				Utils.oAuth2Token(request, apiKey);
				break;
			case BAIDU:
				String accessToken = Authorization.getBaiduAccessToken(instance, 0);
				// A null token, returned when the token reply parses to null, leaves the request
				// URL as the plain model URL.
				if (accessToken != null) {
					String url = instance.getModelUrl();
					// The token becomes a query parameter: a model URL ending in /chat?x=1 gets
					// &access_token=T appended, one ending in /chat gets ?access_token=T.
					if (url.contains("?")) {
						url = url + "&access_token=" + accessToken;
					} else {
						url = url + "?access_token=" + accessToken;
					}
					request.setURI(URI.create(url));
				}
				break;
			case AWS_SIGN_V4:
				Utils.awsSignV4(request, instance, task, requestBody);
				break;
			case TENCENT_HUNYUAN_V1:
				return Utils.tencentAuthV1(request, instance.getProxyUserSecretKey(), instance.getClientId(),
						instance.getSecretKey(), requestBody);
			case TENCENT_HUNYUAN_PRO_V3:
				return Utils.tencentAuthV3(request, instance.getClientId(), instance.getSecretKey(), requestBody);
			case KINGDEE:
				Utils.getKingdeeHeader(request, instance.getSecretKey(), requestBody);
				break;
			case DOUBAO:
				String ak = instance.getClientId();
				String sk = instance.getSecretKey();
				String modelUrl = instance.getModelUrl();
				prepareDouBaoRerankRequest(request, ak, sk, modelUrl, requestBody);
				break;
			case KD_DATA_PACKAGE:
				// Marks the task as a data package call before the bearer and report headers are
				// added.
				task.setKdDataPackage(true);
				kdPackageTokenBuild(request, task);
				break;
			default:
		}
		return requestBody;

	}

	public static HttpPost createPost(Instance instance, Task task) {
		HttpPost httpPost = new HttpPost(instance.getModelUrl());
		logger.info("请求地址：{}，任务认证类型：{}", httpPost.getURI().getPath(), instance.getAuthType().name());
		// 请求数据可能已加密，先解密再处理
		String requestBody = task.getRequestBody();
		// The flag lets prepareParamHeader re-encrypt the merged body before storing it; auth and
		// the entity always get the decoded text.
		boolean isEncrypted = Encrypters.isEncrypted(requestBody);
		if (isEncrypted) {
			requestBody = Encrypters.decode(requestBody);
		}
		// auth sees the body before custom parameters and the default model are merged in.
		requestBody = auth(httpPost, instance, task, requestBody);
		requestBody = prepareParamHeader(httpPost, instance, task, requestBody, isEncrypted);

		// An entity set during auth, as the DOUBAO branch does with its signed body, is kept;
		// otherwise the merged JSON from prepareParamHeader becomes the entity.
		if (null == httpPost.getEntity()) {
			httpPost.setEntity(new StringEntity(requestBody, ContentType.APPLICATION_JSON));
		}

		return httpPost;
	}

	/**
	 * Custom parameters only fill keys the body lacks, so the body wins: body {temperature:0.2}
	 * with custom params {temperature:0.9, top_p:0.8} yields {temperature:0.2, top_p:0.8}.
	 */
	public static String prepareParamHeader(HttpPost httpPost, Instance instance, Task task, String requestBody,
			boolean isEncrypted) {
		// 处理自定义参数 注意参数的转换
		String customParam = instance.getCustomParam();
		String customHeader = instance.getCustomHeader();
		Map<String, Object> bodyMap = JSON.parseObject(requestBody, Map.class);
		Service service = task.getService();
		String serviceModelConfig = null;
		if (service != null) {
			serviceModelConfig = service.getModelConfig();
		}

		if (StringUtils.isNotEmpty(customParam)) {
			Map<String, Object> customParamMap = JSON.parseObject(customParam, Map.class);
			for (Map.Entry<String, Object> entry : customParamMap.entrySet()) {
				String key = entry.getKey();
				Object value = entry.getValue();
				if (!bodyMap.containsKey(key)) {
					bodyMap.put(key, value);
				}
			}
		}
		// 请求体没有model参数时, 用服务的模型配置作为model参数
		if (bodyMap.get("model") == null && StringUtils.isNotEmpty(serviceModelConfig)) {
			bodyMap.put("model", serviceModelConfig);
		}
		// 处理自定义请求头
		if (StringUtils.isNotEmpty(customHeader)) {
			Map<String, Object> customHeaderMap = JSON.parseObject(customHeader, Map.class);
			for (Map.Entry<String, Object> entry : customHeaderMap.entrySet()) {
				// addHeader appends, so a custom header sharing a name with one set during auth is
				// sent twice instead of replacing it.
				httpPost.addHeader(entry.getKey(), entry.getValue().toString());
			}
		}
		// The stored copy is re-encrypted when the input was encrypted, but the returned string is
		// always plain JSON for the request entity.
		String resultBody = JSON.toJSONString(bodyMap);
		if (isEncrypted) {
			resultBody = Encrypters.encode(resultBody);
		}
		task.setRequestBody(resultBody);
		TaskDao.updatePrepareParam(task);
		return JSON.toJSONString(bodyMap);
	}

	/**
	 * Returns a cached token while unexpired; otherwise one caller per instance fetches under the
	 * lock while others sleep one second and retry. Callers that keep missing the lock sleep at
	 * tryCount 0 to 3 and throw at 4, about four seconds later, unless a token reaches the cache
	 * first.
	 */
	public static String getBaiduAccessToken(Instance instance, int tryCount) {
		// 判断缓存 access_token 是否过期
		String accessToken = CacheHelper.getString("BAIDU_ACCESS_TOKEN_" + instance.getId());
		if (accessToken != null) {
			String expireTimeStr = CacheHelper.getString("BAIDU_ACCESS_TOKEN_EXPIRE_TIME_" + instance.getId());
			// A missing expiry reads as 0, so a token without one counts as expired.
			long expire = Long.parseLong(expireTimeStr == null ? "0" : expireTimeStr);
			if (System.currentTimeMillis() < expire) {
				// 没过期直接用
				return accessToken;
			} else {
				// 过期了 清除缓存
				CacheHelper.removeKey("BAIDU_ACCESS_TOKEN_" + instance.getId());
				CacheHelper.removeKey("BAIDU_ACCESS_TOKEN_EXPIRE_TIME_" + instance.getId());
			}
		}

		if (tryCount > 3) { // 重试次数超限, 抛出异常
			throw new KDBizException(Constant.getGET_BAIDUTOKEN_ERROR());
		}
		// 获取分布式锁
		boolean locked = DistributeLocker.lock("BAIDU_ACCESS_TOKEN_LOCK_" + instance.getId());
		if (locked) {
			try {
				HashMap<String, String> dataMap = new HashMap<>();
				// Client id and secret are posted as a URL-encoded form to the instance's auth
				// URL.
				dataMap.put("client_id", instance.getClientId());
				dataMap.put("client_secret", instance.getSecretKey());
				long startTime = System.currentTimeMillis();
				String authUrl = instance.getAuthUrl();

				logger.info("baidu getToken url:{}", authUrl);

				String result = Utils.postByUrlEncodedForm(authUrl, null, dataMap);
				JSONObject resultObj = JSON.parseObject(result);
				// Nothing is cached on this path, so the next call fetches again.
				if (resultObj == null) {
					return null;
				}
				if (!resultObj.containsKey("access_token")) {
					String errMsg = resultObj.getString("error_description");
					throw new KDBizException(Constant.biaduAuthenticationError(errMsg));
				}
				accessToken = resultObj.getString("access_token");
				// A response without expires_in fails when unboxing the Long. The start time is
				// taken before the request is sent, and expires_in is in seconds.
				long expiresIn = resultObj.getLong("expires_in");
				// Example: expires_in 2592000 gives an expiry 2,592,000,000 ms after startTime.
				long expireTime = startTime + expiresIn * 1000;
				CacheHelper.putString("BAIDU_ACCESS_TOKEN_" + instance.getId(), accessToken);
				CacheHelper.putString("BAIDU_ACCESS_TOKEN_EXPIRE_TIME_" + instance.getId(), String.valueOf(expireTime));
				return accessToken;
			} finally {
				// The lock is released on every way out of the try, including the null return and
				// thrown errors.
				DistributeLocker.releaseLock("BAIDU_ACCESS_TOKEN_LOCK_" + instance.getId());
			}
		} else {
			// 等待1s后 重新获取

			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new KDBizException(Constant.internalError(e.getMessage()));
			}
			tryCount++;

			// The retry checks the cache first, so a token stored meanwhile by the lock holder is
			// returned without another fetch.
			return getBaiduAccessToken(instance, tryCount);
		}

	}

	/**
	 * Same cache, lock and retry scheme as the Baidu token, with keys per instance, so instances
	 * with other credentials get tokens of their own.
	 */
	public static String getXmindAIToken(Instance instance, int tryCount) {
		// 判断缓存 access_token 是否过期
		String accessToken = CacheHelper.getString("XMINDAI_ACCESS_TOKEN_" + instance.getId());
		if (accessToken != null) {
			String expireTimeStr = CacheHelper.getString("XMINDAI_ACCESS_TOKEN_EXPIRE_TIME_" + instance.getId());
			long expire = Long.parseLong(expireTimeStr == null ? "0" : expireTimeStr);
			if (System.currentTimeMillis() < expire) {
				// 没过期直接用
				return accessToken;
			} else {
				// 过期了 清除缓存
				CacheHelper.removeKey("XMINDAI_ACCESS_TOKEN_" + instance.getId());
				CacheHelper.removeKey("XMINDAI_ACCESS_TOKEN_EXPIRE_TIME_" + instance.getId());
			}
		}

		if (tryCount > 3) { // 重试次数超限, 抛出异常
			throw new KDBizException(Constant.getGET_BAIDUTOKEN_ERROR());
		}
		// 获取分布式锁
		boolean locked = DistributeLocker.lock("XMINDAI_ACCESS_TOKEN_LOCK_" + instance.getId());
		if (locked) {
			try {
				long startTime = System.currentTimeMillis();
				String fullUrl = null;
				try {
					// Only the secret is URL-encoded; the client id is appended as is, and the
					// token is fetched with a GET.
					fullUrl = instance.getAuthUrl() + "?clientId=" + instance.getClientId() + "&clientSecret="
							+ URLEncoder.encode(instance.getSecretKey(), "utf-8");
				} catch (UnsupportedEncodingException e) {
					throw new KDBizException(ResManager.loadKDString("url encode错误", "Authorization_15174999",
							"ai-aicc-core"));
				}
				String result = Utils.doGet(fullUrl, null);
				JSONObject resultObj = JSON.parseObject(result);
				// The response key is checked as "access_Token" with a capital T. An empty reply
				// is refused as well.
				if (resultObj == null || !resultObj.containsKey("access_Token")) {
					// For a reply that parses to null, the raw response text becomes the error
					// message.
					String errMsg = resultObj == null ? result : resultObj.getString("error_description");
					throw new KDBizException(Constant.xmindAiAuthenticationError(errMsg));
				}
				accessToken = resultObj.getString("access_Token");
				long expiresIn = resultObj.getLong("expires_in");
				long expireTime = startTime + expiresIn * 1000;
				CacheHelper.putString("XMINDAI_ACCESS_TOKEN_" + instance.getId(), accessToken);
				CacheHelper.putString("XMINDAI_ACCESS_TOKEN_EXPIRE_TIME_" + instance.getId(), String.valueOf(expireTime));
				return accessToken;
			} finally {
				DistributeLocker.releaseLock("XMINDAI_ACCESS_TOKEN_LOCK_" + instance.getId());
			}
		} else {
			// 等待1s后 重新获取

			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new KDBizException(Constant.internalError(e.getMessage()));
			}
			tryCount++;

			return getXmindAIToken(instance, tryCount);
		}

	}

	/**
	 * Signs a POST for the model URL with Volcengine SignerV4, then copies the signed config,
	 * entity and headers onto the outgoing request. Any failure, including the KDBizException for
	 * an unparsable URL, is logged and rethrown wrapped in a RuntimeException.
	 */
	public static void prepareDouBaoRerankRequest(HttpPost request, String ak, String sk, String modelUrl,
			String body) {
		try {

			String[] parseUrl = parseUrl(modelUrl);
			if (null == parseUrl) {
				throw new KDBizException(ResManager.loadKDString("url encode错误", "Authorization_15174999",
						"ai-aicc-core"));
			}
			String scheme = parseUrl[0];
			String host = parseUrl[1];
			String rerankPath = parseUrl[2];
			SignableRequest signableRequest = new SignableRequest();
			signableRequest.setMethod("POST");
			signableRequest.setHeader("Accept", "application/json");
			signableRequest.setHeader("Content-Type", "application/json");
			// 非默认端口需要携带端口号
			signableRequest.setHeader("Host", host);

			// The body is set before signing so the signer sees it.
			signableRequest.setEntity(new StringEntity(body, "utf-8"));

			URIBuilder builder = signableRequest.getUriBuilder();
			builder.setScheme(scheme);
			builder.setHost(host);
			builder.setPath(rerankPath);

			// 超时参数
			RequestConfig requestConfig = RequestConfig.custom()
					// 套接字超时 (单位 ms) (120s)
					.setSocketTimeout(120000)
					// 连接超时 (单位 ms)
					.setConnectTimeout(12000).build();
			signableRequest.setConfig(requestConfig);

			// Region and service name for the signature are fixed here, not taken from the
			// instance.
			Credentials credentials = new Credentials("cn-north-1", "air");
			credentials.setAccessKeyID(ak);
			credentials.setSecretAccessKey(sk);
			ISignerV4 signer = new SignerV4Impl();
			signer.sign(signableRequest, credentials);

			// 签名头不写入日志
			logger.info("prepareDouBaoRerankRequest headers:{}", Arrays.stream(signableRequest.getAllHeaders())
					.map(e -> e.getName() + ":"
							+ ("Authorization".equalsIgnoreCase(e.getName()) ? "***" : e.getValue()))
					.collect(Collectors.joining(";\n")));

			request.setConfig(signableRequest.getConfig());
			request.setEntity(signableRequest.getEntity());
			// setHeader replaces any header of the same name already on the request.
			for (Header header : signableRequest.getAllHeaders()) {
				request.setHeader(header.getName(), header.getValue());
			}
		} catch (Exception e) {
			logger.error("prepareDouBaoRerankRequest error", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Splits a URL into scheme, host with any explicit port, and raw path with query; returns null
	 * when parsing fails. Example: scheme https, host h, port 8443, path /r, query x=1 gives
	 * {https, h:8443, /r?x=1}; an empty path becomes /.
	 */
	public static String[] parseUrl(String urlString) {
		try {
			URI uri = new URI(urlString);

			// 提取协议
			String protocol = uri.getScheme();

			// 提取域名
			String domain = uri.getHost();
			// 包括端口号 如果有的
			if (uri.getPort() != -1) {
				domain += ":" + uri.getPort();
			}

			// 提取URL路径（包括查询参数）
			String path = uri.getRawPath();

			if (uri.getQuery() != null) {
				path += "?" + uri.getQuery();
			}

			// 处理特殊情况：URL路径为空
			if (path == null || path.isEmpty()) {
				path = "/";
			}

			return new String[] { protocol, domain, path };
		} catch (URISyntaxException e) {
			logger.error("URL格式错误: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Token lookup key example: product P1, instance I1, software S1 and source src give
	 * P1_I1_S1_src; on a miss the token is requested from SeedService.
	 */
	public static void kdPackageTokenBuild(HttpPost request, Task task) {
		logger.info("start kdPackageTokenBuild...mc apikey:{}", System.getProperty("seed.api.app.id"));
		Map<String, String> info = LicenseServiceHelper.getProductInfo();
		String productNo = info.get("productNo");
		String prodInstCode = info.get("prodInstCode");
		String softwareCode = info.get("softwareCode");
		String sourceCode = task.getSourceCode();
		String mapKey = String.format("%s_%s_%s_%s", productNo, prodInstCode, softwareCode, sourceCode);
		String token = "";
		// 按授权信息和sourceCode缓存token，缓存中没有时才重新获取
		if (sourceCodeMap.containsKey(mapKey)) {
			token = sourceCodeMap.get(mapKey);
		} else {
			ProductInfo productInfo = new ProductInfo();
			// 产品实例代码
			productInfo.setInstanceCode(prodInstCode);
			// 产品编码
			productInfo.setCode(productNo);
			// 形态编码
			productInfo.setSwCode(softwareCode);
			// 应用编码 ：
			productInfo.setAgentCode("agent_platform");
			int maxRetries = 3;
			// Up to four passes, but cbbRequestToken is called only while the token is still
			// empty, so a success ends the requests; a total failure is not cached and is tried
			// again on the next call.
			for (int retryCount = 0;retryCount <= maxRetries;retryCount++){
				if (StringUtils.isEmpty(token)){
					token = cbbRequestToken(productInfo,retryCount);
					if (StringUtils.isNotEmpty(token)){
						sourceCodeMap.put(mapKey,token);
					}
				}
			}
		}
		logger.info("CBB sourceCode:{},scene:{},sceneSessionIdL:{}",task.getSourceCode(),task.getScene(),task.getSceneSessionId());
		request.addHeader("Authorization",
				String.format("Bearer %s", token));

		request.addHeader("x-report-sourcecode", task.getSourceCode());

		request.addHeader("x-report-sceneid", task.getScene());

		request.addHeader("x-report-sessionid", task.getSceneSessionId());

		logger.debug("CBB认证Request: productID:{},prodInstCode:{},softwareCode:{},sourceCode:{}", productNo,
				prodInstCode, softwareCode, task.getSourceCode());
	}

	/**
	 * Returns null when createApp throws, an empty string when the response has no data, otherwise
	 * the app secret; retryCount only affects logging.
	 */
	private static String cbbRequestToken(ProductInfo productInfo,int retryCount) {
		// 重试说明是上几次请求没有拿到结果
		if (retryCount != 0){
			logger.warn("CBB createApp request 重试第{}次",retryCount);
		}
		SeedService service = new SeedService();
		// 默认为空
		String responseToken = "";
		SeedResponseDto seedResponseDto = null;
		try {
			seedResponseDto =
					service.createApp(productInfo);
		} catch (Exception e) {
			logger.error("CBB request error:{}", e.getMessage());
			return null;
		}
		logger.info("CBB请求结果,errorcode:{},description:{},description_cn:{}",
				seedResponseDto.getErrcode(), seedResponseDto.getDescription(),
				seedResponseDto.getDescription_cn());
		AppInfo appInfo = seedResponseDto.getData();
		if (appInfo != null) {
			responseToken = appInfo.getSecret();
		}
		return responseToken;
	}
}
