/*
 * Runs the same OCR submit-and-poll flow as the first version, but sends version v2 and keeps
 * finished results in the application cache under DOCPARSE_KDVISION_V2 and the file URL.
 * requestParse and getParseResult both read that cache first by calling cacheOperate with a null
 * value, and a cached file skips the OCR call. getParseResult writes the whole reshaped reply into
 * the cache once its status is success, so a later requestParse for that URL returns the cached
 * entry with data reduced to fileUrl and requestId. Request maps passed to getParseResult need
 * both fileUrl and requestId.
 */
package kd.ai.aicc.core.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.aicc.core.CacheHelper;
import kd.ai.aicc.core.domain.doc.KDVisionRequestResult;
import kd.ai.aicc.core.service.base.DocParseService;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.cache.IAppCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class AiccKdVisionV2DocParseService extends DocParseService {
    private String SYSTEM_TYPE = "ai-aicc-core";
    // 日志
    private Log log = LogFactory.getLog(AiccKdVisionV2DocParseService.class);
    @Override
    public JSONArray requestParse(List<String> fileUrls, String useChunk, String chunkSize, List<String> splitChar, Boolean extractImageInDoc) {
        JSONArray resultList = new JSONArray();
        // One cache handle is fetched per call and reused for every file in the loop.
        IAppCache appCache = CacheHelper.getAppCache();
        for (String fileUrl : fileUrls) {
            String fileStr = cacheOperate(fileUrl,appCache,null,"DOCPARSE_KDVISION_V2");
            JSONObject fileCache = null;
            // A null or empty cache value leaves fileCache null, which selects the OCR path below.
            if (StringUtils.isNotEmpty(fileStr)) {
                fileCache = JSON.parseObject(fileStr);
            }

            JSONObject childFileJSON = new JSONObject();
            if (fileCache == null) {
                // Options are fixed here: useChunk, chunkSize, splitChar and the extractImageInDoc
                // argument do not enter this request, and image extraction is always requested.
                Map<String, Object> params = new HashMap<>(16);
                params.put("bizTaskId", "");
                params.put("fileUrl", fileUrl);
                params.put("version","v2");
                params.put("extractImageInDoc", true);
                String result = (String) DispatchServiceHelper.invokeBizService("ai", "cvp", "OcrService", "complexDocExtract", new Object[] {params, new HashMap<>()});
                // A blank reply gives an entry with errorCode -1 and only the fileUrl in data,
                // keeping one entry per URL.
                if (StringUtils.isBlank(result)) {
                    KDVisionRequestResult errorResult = new KDVisionRequestResult();
                    childFileJSON.put("fileUrl", fileUrl);
                    errorResult.setData(childFileJSON);
                    errorResult.setErrorCode(-1);
                    errorResult.setDescription(ResManager.loadKDString("OCR任务创建失败：创建任务接口返回内容为空。", "AiccKdVisionDocParseService_1", SYSTEM_TYPE, new Object[0]));
                    resultList.add(this.convertToJson(errorResult));
                    continue;
                } else {
                    log.info("Parse file fileId:" + fileUrl);
                    log.info("OcrService result:" + result);
                    KDVisionRequestResult requestResult = SerializationUtils.fromJsonString(result, KDVisionRequestResult.class);
                    if (requestResult.getErrorCode() != 0) {
                        log.info(String.format(ResManager.loadKDString("OCR任务创建失败：%s", "AiccKdVisionDocParseService_2", SYSTEM_TYPE, new Object[0]), requestResult.getDescription()));
                        // to do 报错暂时不处理
                    }
                    // As in the first version, the create call's data is the task id, placed under
                    // data.requestId, and the top-level requestId is cleared.
                    childFileJSON.put("fileUrl", fileUrl);
                    childFileJSON.put("requestId", requestResult.getData());
                    requestResult.setData(childFileJSON);
                    requestResult.setRequestId(null);
                    resultList.add(this.convertToJson(requestResult));
                }
            } else {
                // The cached entry is a reply stored by getParseResult, whose data.requestId
                // already holds the renamed taskId; its data is replaced by the fileUrl and that
                // id, while errorCode and description come back as cached.
                JSONObject dataJson = fileCache.getJSONObject("data");
                String requestId = dataJson.getString("requestId");
                childFileJSON.put("fileUrl", fileUrl);
                childFileJSON.put("requestId", requestId);
                fileCache.put("data",childFileJSON);
                // 缓存中已有对象
                resultList.add(fileCache);
            }
        }
        return  resultList;
    }

    @Override
    public JSONArray getParseResult(List<Map<String, String>> requestMessageList) {
        JSONArray resultDocParseList = new JSONArray();
        IAppCache appCache = CacheHelper.getAppCache();
        for (Map<String, String> requestMessage : requestMessageList) {
            // The lookup key is the request's fileUrl, so a file parsed earlier returns its stored
            // result without querying by requestId.
            String fileStr = cacheOperate(requestMessage.get("fileUrl"),appCache,null,"DOCPARSE_KDVISION_V2");
            JSONObject fileCache = null;
            if (StringUtils.isNotEmpty(fileStr)) {
                fileCache = JSON.parseObject(fileStr);
            }
            if (fileCache == null) {
                String queryResult = (String) DispatchServiceHelper.invokeBizService("ai", "cvp", "OcrService",
                        "queryComplexDocExtractInfo",
                        new Object[]{requestMessage.get("requestId")});
                log.info("Query Progress:" + queryResult);
                KDVisionRequestResult queryExtractInfoResult = SerializationUtils.fromJsonString(queryResult, KDVisionRequestResult.class);
                if (queryExtractInfoResult.getErrorCode() != 0) {
                    log.error(String.format(ResManager.loadKDString("OCR解析异常：%s", "AiccKdVisionDocParseService_3", SYSTEM_TYPE, new Object[0]), queryExtractInfoResult.getDescription()));
                    // Failed queries are returned as converted and never cached, so a later call
                    // queries the service again.
                    resultDocParseList.add(convertToJson(queryExtractInfoResult));
                    continue;
                }
                JSONObject queryExtractInfoJSON = convertToJson(queryExtractInfoResult);
                JSONObject dataJson = queryExtractInfoJSON.getJSONObject("data");
                JSONObject newJson = new JSONObject();
                newJson.put("progress", dataJson.getString("progress"));
                newJson.put("status", dataJson.getString("status"));
                newJson.put("docContent", dataJson.getString("docContent"));
                // Unlike the first version, chunkList is not carried over, so neither fresh nor
                // cached replies contain it.
                newJson.put("requestId", dataJson.getString("taskId"));
                queryExtractInfoResult.setData(newJson);
                queryExtractInfoJSON.put("data", newJson);
                queryExtractInfoJSON.remove("requestId");
                // Only a reply whose status is success is cached; any other status is returned
                // without storing, so the next poll asks the service again.
                if (dataJson.getString("status").equals("success")) {
                    cacheOperate(requestMessage.get("fileUrl"),appCache,queryExtractInfoJSON.toJSONString(),"DOCPARSE_KDVISION_V2");
                }
                resultDocParseList.add(queryExtractInfoJSON);
            } else {
                // 缓存中已有对象
                resultDocParseList.add(fileCache);
            }
        }
        return resultDocParseList;
    }


}
