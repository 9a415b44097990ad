/*
 * Runs a document-parse task. It loads the LLM record named by the task's service, reads file URLs
 * and options from the request body, picks one of three DocParseService implementations by the
 * record's number, and stores the JSON result on the task with SUCCESS status through TaskDao. The
 * body may be a JSON object, or a plain comma-separated URL string when checkParamMap returns
 * null. A number matching none of the cases leaves the result null and throws KDBizException, so
 * the task is not updated.
 */
package kd.ai.aicc.core.service;

import com.alibaba.fastjson.JSONArray;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.ai.aicc.core.TaskStatusEnum;
import kd.ai.aicc.core.dao.TaskDao;
import kd.ai.aicc.core.domain.Service;
import kd.ai.aicc.core.domain.Task;
import kd.ai.aicc.core.service.base.DocParseService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 模型微服务service
 *
 */
public class ModelMserviceService {
    private static Log logger = LogFactory.getLog(ModelMserviceService.class);

    /**
     * 文档解析服务
     *
     * @param task
     */
    public static void parseExecute(Task task) {
        Service service = task.getService();
        // get llm
        long llmId = Long.parseLong(service.getLlmType());
        DynamicObject llmObject = BusinessDataServiceHelper.loadSingle(llmId, LlmService.LLM_FORM_ID);
        String number = llmObject.getString(LlmService.NUMBER);
        // get file url and param
        String body = task.getRequestBody();
        Map<String, Object> paramMap = checkParamMap(body);
        List<String> urlList = new ArrayList<>(1);
        String useChunk = "";
        String chunkSize = "";
        List<String> splitChar = new ArrayList<>(1);
        Boolean extractImageInDoc = true;
        if (paramMap == null) {
            // body is a plain comma-separated url list
            urlList = new ArrayList<>(Arrays.asList(body.split(",")));
        } else {
            String urls = (String) paramMap.get("urls");
            urlList = new ArrayList<>(Arrays.asList(urls.split(",")));
            // The casts require these JSON types: a chunkSize given as the number 500 comes back
            // as an Integer and fails the String cast.
            useChunk = (String) paramMap.get("useChunk");
            chunkSize = (String) paramMap.get("chunkSize");
            splitChar = (List<String>) paramMap.get("splitChar");
            extractImageInDoc = (Boolean) paramMap.get("extractImageInDoc");
        }
        // parse
        JSONArray resultDocParse = null;
        switch (number) {
            case "DOCPARSE_SIMPLE":
                DocParseService simpleParseService = new AiccSimpleDocParseService();
                // The simple service passes null for extractImageInDoc, and its requestParse does
                // not read that argument.
                resultDocParse = simpleParseService.requestParse(urlList, useChunk, chunkSize, splitChar, null);
                break;
            case "DOCPARSE_KDVISION":
                DocParseService kdVisionParseService = new AiccKdVisionDocParseService();
                resultDocParse = kdVisionParseService.requestParse(urlList, useChunk, chunkSize, splitChar, extractImageInDoc);
                break;
            case "DOCPARSE_KDVISION_V2":
                DocParseService kdVisionParseServiceV2 = new AiccKdVisionV2DocParseService();
                resultDocParse = kdVisionParseServiceV2.requestParse(urlList, useChunk, chunkSize, splitChar, extractImageInDoc);
                break;
        }

        if (resultDocParse != null) {
            // success
            task.setResult(resultDocParse.toJSONString());
            task.setStatusEnum(TaskStatusEnum.SUCCESS);
            // The error code is stored as the string "0" next to the SUCCESS status.
            task.setErrCode("0");
            // update task status
            TaskDao.updateStatus(task);
        } else {
            throw new KDBizException("resultDocParse is null");
        }
    }

    /**
     * Any text that Jackson cannot read as a JSON object, such as a URL string or a JSON array, is
     * logged as a warning and gives null.
     */
    public static Map<String, Object> checkParamMap(String paramStr) {
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            return objectMapper.readValue(paramStr, new TypeReference<Map<String, Object>>() {
            });
        } catch (JsonProcessingException e) {
            logger.warn("传参是非map结构：{}", paramStr);
        }
        return null;
    }

}
