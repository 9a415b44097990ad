/*
 * Submits documents to the platform OCR service for complex document extraction and later polls
 * each task for its result. requestParse sends one complexDocExtract call per file URL and
 * returns, per file, an entry whose data holds the fileUrl and the task id under requestId.
 * getParseResult takes maps carrying that requestId, calls queryComplexDocExtractInfo for each,
 * and reshapes the reply into progress, status, docContent, chunkList and requestId. The two
 * methods share no state, so callers must run requestParse first and pass its ids back; each
 * method writes one output entry per input item, in input order.
 */
package kd.ai.aicc.core.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.aicc.core.domain.doc.KDVisionRequestResult;
import kd.ai.aicc.core.service.base.DocParseService;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class AiccKdVisionDocParseService extends DocParseService {
    /**
     * Resource app id passed to ResManager.loadKDString for every localized error text in this
     * class.
     */
    private String SYSTEM_TYPE = "ai-aicc-core";
    // 日志
    private Log log = LogFactory.getLog(AiccKdVisionDocParseService.class);
    @Override
    public JSONArray requestParse(List<String> fileUrls, String useChunk, String chunkSize, List<String> splitChar, Boolean extractImageInDoc) {
        JSONArray resultList = new JSONArray();
        for (String fileUrl : fileUrls) {
            JSONObject childFileJSON = new JSONObject();
            // Request options are the same for every file: tables come back as markdown and
            // site-and-page output is off; only image extraction follows the caller's argument.
            Map<String, Object> params = new HashMap<>(16);
            params.put("bizTaskId", "");
            params.put("fileUrl", fileUrl);
            params.put("extractTable", true);
            params.put("extractImageInDoc", extractImageInDoc);
            params.put("docWithSiteAndPage", false);
            params.put("tableOutType", "markdown");
            // The three chunking options are sent only when useChunk is non-empty, so a null or
            // empty useChunk leaves chunkSize and splitChar out of the request even when they are
            // set.
            if (StringUtils.isNotEmpty(useChunk)) {
                params.put("useChunk", useChunk); // 是否使用分片
                params.put("chunkSize", chunkSize); // 分片大小
                params.put("splitChar", splitChar); // 分片分隔符
            }
            log.info("docParse param,extractImageInDoc:{},useChunk:{},chunkSize:{},splitChar:{}", extractImageInDoc, useChunk, chunkSize, splitChar);
            String result = (String) DispatchServiceHelper.invokeBizService("ai", "cvp", "OcrService", "complexDocExtract", new Object[] {params, new HashMap<>()});
            // A blank reply still yields an entry, with errorCode -1 and data holding only the
            // fileUrl, so the output keeps one entry per input URL.
            if(StringUtils.isBlank(result)) {
                KDVisionRequestResult errorResult = new KDVisionRequestResult();
                childFileJSON.put("fileUrl",fileUrl);
                errorResult.setData(childFileJSON);
                errorResult.setErrorCode(-1);
                errorResult.setDescription(ResManager.loadKDString("OCR任务创建失败：创建任务接口返回内容为空。", "AiccKdVisionDocParseService_1", SYSTEM_TYPE, new Object[0]));
                resultList.add(this.convertToJson(errorResult));
                continue;
            } else {
                log.info("Parse file fileId:"+fileUrl);
                log.info("OcrService result:"+result);
                KDVisionRequestResult requestResult = SerializationUtils.fromJsonString(result, KDVisionRequestResult.class);
                // A non-zero error code is only logged; the entry below is still built and carries
                // that error code and description to the caller.
                if(requestResult.getErrorCode()!=0){
                    log.info(String.format(ResManager.loadKDString("OCR任务创建失败：%s", "AiccKdVisionDocParseService_2", SYSTEM_TYPE, new Object[0]), requestResult.getDescription()));
                    // to do 报错暂时不处理
                }
                childFileJSON.put("fileUrl",fileUrl);
                // The create call's data is the task id; it moves into data.requestId next to the
                // fileUrl, and the top-level requestId is cleared so the id appears in one place.
                childFileJSON.put("requestId",requestResult.getData());
                requestResult.setData(childFileJSON);
                requestResult.setRequestId(null);
                resultList.add(this.convertToJson(requestResult));
            }
        }
        return  resultList;
    }

    @Override
    public JSONArray getParseResult(List<Map<String, String>> requestMessageList) {
        JSONArray resultDocParseList = new JSONArray();
        for (Map<String, String> requestMessage : requestMessageList) {
            // Each request map must hold the requestId returned by requestParse; no other key is
            // read here.
            String queryResult = (String) DispatchServiceHelper.invokeBizService("ai", "cvp", "OcrService",
                    "queryComplexDocExtractInfo",
                    new Object[]{requestMessage.get("requestId")});
            log.info("Query Progress:" + queryResult);
            KDVisionRequestResult queryExtractInfoResult = SerializationUtils.fromJsonString(queryResult, KDVisionRequestResult.class);
            if (queryExtractInfoResult.getErrorCode() != 0) {
                log.error(String.format(ResManager.loadKDString("OCR解析异常：%s", "AiccKdVisionDocParseService_3", SYSTEM_TYPE, new Object[0]), queryExtractInfoResult.getDescription()));
                // On a query error the converted result is passed through as is, without the
                // reshaping below.
                resultDocParseList.add(convertToJson(queryExtractInfoResult));
                continue;
            }
            // Only the fields below are kept from the query data; the service's taskId is renamed
            // to requestId so the reply uses the same id shape as requestParse, and the top-level
            // requestId is removed.
            JSONObject queryExtractInfoJSON = convertToJson(queryExtractInfoResult);
            JSONObject dataJson = queryExtractInfoJSON.getJSONObject("data");
            JSONObject newJson = new JSONObject();
            newJson.put("progress", dataJson.getString("progress"));
            newJson.put("status", dataJson.getString("status"));
            newJson.put("docContent", dataJson.getString("docContent"));
            newJson.put("chunkList", dataJson.get("chunkList"));
            newJson.put("requestId", dataJson.getString("taskId"));
            queryExtractInfoResult.setData(newJson);
            queryExtractInfoJSON.put("data",newJson);
            queryExtractInfoJSON.remove("requestId");
            resultDocParseList.add(queryExtractInfoJSON);
        }
        return resultDocParseList;
    }


}
