/*
 * Submits files to the remote "cvp" OcrService for document extraction and polls the results,
 * using the app cache under the "DOCPARSE_SIMPLE" key, by file URL, to skip files already parsed.
 * requestParse drops cached URLs from the caller's list, creates one batch task for the rest, and
 * returns one entry per URL with fileUrl and requestId in data. getParseResult takes those
 * fileUrl/requestId pairs, returns cached results as they are, and queries the rest in one batch.
 * It passes each successful result back to cacheOperate, so requestParse can only find a URL
 * cached after a successful query.
 */
package kd.ai.aicc.core.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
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

public class AiccSimpleDocParseService
  extends DocParseService
{
  /**
   * Message text comes from ResManager lookups that use SYSTEM_TYPE as their resource group.
   */
  private Log logger = LogFactory.getLog(AiccSimpleDocParseService.class);
  private String SYSTEM_TYPE = "ai-aicc-core";
  
  @Override
  public JSONArray requestParse(List<String> fileUrlList, String useChunk, String chunkSize, List<String> splitChar, Boolean extractImageInDoc)
  {
    JSONArray resultList = new JSONArray();
    IAppCache appCache = CacheHelper.getAppCache();
    Iterator<String> iterator = fileUrlList.iterator();
    while (iterator.hasNext())
    {
      String fileUrl = iterator.next();
      // A null value is passed here to read the cached string for this URL.
      String fileStr = cacheOperate(fileUrl, appCache, null, "DOCPARSE_SIMPLE");
      JSONObject fileCache = null;
      if (StringUtils.isNotEmpty(fileStr)) {
        fileCache = JSON.parseObject(fileStr);
      }
      if (fileCache != null)
      {
        // The cached full result keeps its other fields, but its data is cut down to fileUrl and
        // requestId, so it has the same shape as a freshly submitted entry.
        JSONObject childFileJSON = new JSONObject();
        JSONObject dataJson = fileCache.getJSONObject("data");
        String requestId = dataJson.getString("requestId");
        childFileJSON.put("fileUrl", fileUrl);
        childFileJSON.put("requestId", requestId);
        fileCache.put("data", childFileJSON);
        
        resultList.add(fileCache);
        // Removing through the iterator leaves fileUrlList holding only uncached URLs, and it also
        // changes the caller's list, so that list must support remove.
        iterator.remove();
      }
    }
    // When every URL was cached, no remote task is created.
    if (fileUrlList.size() > 0)
    {
      Object result = DispatchServiceHelper.invokeBizService("ai", "cvp", "OcrService", "createSimpleComplexDocExtract", new Object[] { fileUrlList });
      // The reply must be a String; a blank one fails the whole batch with one entry per remaining
      // URL.
      if (StringUtils.isBlank((String)result))
      {
        for (String errorUrl : fileUrlList)
        {
          KDVisionRequestResult errorResult = new KDVisionRequestResult();
          JSONObject newTaskJSON = new JSONObject();
          newTaskJSON.put("fileUrl", errorUrl);
          errorResult.setData(newTaskJSON);
          errorResult.setErrorCode(-1);
          errorResult.setDescription(ResManager.loadKDString("文档提取极简版任务创建失败：创建任务接口返回内容为空。", "AiccKdVisionDocParseService_1", this.SYSTEM_TYPE, new Object[0]));
          resultList.add(convertToJson(errorResult));
        }
        return resultList;
      }
      this.logger.info("Parse file fileId:" + String.join(",", fileUrlList));
      this.logger.info("OcrService result:" + result);
      KDVisionRequestResult requestResult = SerializationUtils.fromJsonString((String)result, KDVisionRequestResult.class);
      // A non-zero error code is only logged here. The entries below carry it, with no request id
      // when the reply holds no data.
      if (requestResult.getErrorCode() != 0) {
        this.logger.info(String.format(ResManager.loadKDString("文档提取极简版任务创建失败：%s", "AiccKdVisionDocParseService_2", this.SYSTEM_TYPE, new Object[0]), requestResult.getDescription()));
      }
      // Request ids are paired with URLs by position: with URLs [a, b] and ids [11, 12], the
      // entries carry a/11 and b/12.
      List<Long> requestIdList = (List)requestResult.getData();
      for (int i = 0; i < fileUrlList.size(); i++)
      {
        JSONObject childFileJSON = new JSONObject();
        childFileJSON.put("fileUrl", fileUrlList.get(i));
        childFileJSON.put("requestId", requestIdList == null ? null : requestIdList.get(i));
        // The single requestResult is reused, so convertToJson must run before the next pass
        // overwrites data. Clearing the top-level request id leaves the id only inside data.
        requestResult.setData(childFileJSON);
        requestResult.setRequestId(null);
        resultList.add(convertToJson(requestResult));
      }
    }
    return resultList;
  }
  
  @Override
  public JSONArray getParseResult(List<Map<String, String>> requestMessageList)
  {
    JSONArray resultDocParseList = new JSONArray();
    IAppCache appCache = CacheHelper.getAppCache();
    Iterator<Map<String, String>> requestIterator = requestMessageList.iterator();
    // Both lists grow together, so index i of each refers to the same uncached request.
    List<Long> onlyRequestIdList = new ArrayList<>(1);
    List<String> onlyFileUrlList = new ArrayList<>(1);
    while (requestIterator.hasNext())
    {
      Map<String, String> requestMap = requestIterator.next();
      JSONObject fileCache = null;
      String fileStr = cacheOperate(requestMap.get("fileUrl"), appCache, null, "DOCPARSE_SIMPLE");
      if (StringUtils.isNotEmpty(fileStr)) {
        fileCache = JSON.parseObject(fileStr);
      }
      if (fileCache != null)
      {
        resultDocParseList.add(fileCache);
        // The caller's list loses cached entries, as in requestParse.
        requestIterator.remove();
      }
      else
      {
        // The requestId string must parse as a long, or Long.valueOf throws.
        onlyRequestIdList.add(Long.valueOf(requestMap.get("requestId")));
        onlyFileUrlList.add(requestMap.get("fileUrl"));
      }
    }
    Object queryResult = DispatchServiceHelper.invokeBizService("ai", "cvp", "OcrService", "querySimpleComplexDocExtractBatch", new Object[] { onlyRequestIdList });
    this.logger.info("Query Progress:" + queryResult);
    // A blank reply adds one error entry with code -1 per queried request, as requestParse does.
    if (StringUtils.isBlank((String)queryResult))
    {
      for (int i = 0; i < onlyFileUrlList.size(); i++)
      {
        KDVisionRequestResult errorResult = new KDVisionRequestResult();
        JSONObject errorJSON = new JSONObject();
        errorJSON.put("fileUrl", onlyFileUrlList.get(i));
        errorJSON.put("requestId", onlyRequestIdList.get(i));
        errorResult.setData(errorJSON);
        errorResult.setErrorCode(-1);
        errorResult.setDescription(ResManager.loadKDString("文档提取极简版结果查询失败：查询接口返回内容为空。", "AiccKdVisionDocParseService_4", this.SYSTEM_TYPE, new Object[0]));
        resultDocParseList.add(convertToJson(errorResult));
      }
      return resultDocParseList;
    }
    KDVisionRequestResult queryExtractInfoResult = SerializationUtils.fromJsonString((String)queryResult, KDVisionRequestResult.class);
    // Each element of the reply's data is one task map, and its status and taskId keys are read
    // below.
    List<Map<String, Object>> dataList = (List)queryExtractInfoResult.getData();
    if (queryExtractInfoResult.getErrorCode() != 0) {
      this.logger.error(String.format(ResManager.loadKDString("OCR解析异常：%s", "AiccKdVisionDocParseService_3", this.SYSTEM_TYPE, new Object[0]), queryExtractInfoResult.getDescription()));
    }
    if (dataList != null) {
      for (int i = 0; i < dataList.size(); i++)
      {
        Map<String, Object> taskMap = dataList.get(i);
        KDVisionRequestResult childResult = new KDVisionRequestResult();
        // Copying taskId into requestId gives query entries the same key that requestParse entries
        // use.
        taskMap.put("requestId", taskMap.get("taskId"));
        childResult.setData(taskMap);
        // Every entry carries the batch-level error code and description, not a per-task one.
        childResult.setErrorCode(queryExtractInfoResult.getErrorCode());
        childResult.setDescription(queryExtractInfoResult.getDescription());
        
        JSONObject childJson = convertToJson(childResult);
        // Only tasks whose status is "success" are cached, and the URL is taken by position, so
        // the reply must list tasks in the order of onlyRequestIdList.
        if (taskMap.get("status").equals("success")) {
          cacheOperate(onlyFileUrlList.get(i), appCache, childJson.toJSONString(), "DOCPARSE_SIMPLE");
        }
        resultDocParseList.add(childJson);
      }
    }
    return resultDocParseList;
  }
}
