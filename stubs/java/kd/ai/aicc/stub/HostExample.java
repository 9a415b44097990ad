// Stand-in for the host platform's callers: the example that starts the gateway and hands it requests, as
// the platform would. It is not part of the gateway.
package kd.ai.aicc.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.aicc.core.AsyncTaskNotifier;
import kd.ai.aicc.core.Dispatcher;
import kd.ai.aicc.core.RequestParameter;
import kd.ai.aicc.core.TaskResult;
import kd.ai.aicc.core.TaskStatusEnum;
import kd.ai.aicc.core.dao.ServiceDao;
import kd.ai.aicc.core.dao.TaskDao;
import kd.ai.aicc.core.domain.Service;
import kd.ai.aicc.core.domain.enuz.ModelType;
import kd.ai.aicc.core.service.AiccKdVisionDocParseService;
import kd.ai.aicc.core.service.AiccKdVisionV2DocParseService;
import kd.ai.aicc.core.service.AiccSimpleDocParseService;
import kd.ai.aicc.core.service.LlmService;
import kd.ai.aicc.core.service.base.DocParseService;
import kd.bos.context.RequestContext;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * Usage: HostExample [--async] request.json... Each file holds one RequestParameter. The account
 * is the system property aicc.account (default "aicc").
 */
public class HostExample {
    private static final List<String> ENDED = Arrays.asList(TaskStatusEnum.SUCCESS.getValue(),
            TaskStatusEnum.FAILED.getValue(), TaskStatusEnum.STOPPED.getValue(),
            TaskStatusEnum.TIMEOUT.getValue(), TaskStatusEnum.OUTLIMIT.getValue());

    public static void main(String[] args) throws Exception {
        RequestContext context = new RequestContext();
        context.setAccountId(System.getProperty("aicc.account", "aicc"));
        RequestContext.copyAndSet(context);
        DispatchServiceHelper.register("ai", "cvp", "OcrService", new OcrService());
        DispatchServiceHelper.register("ai", "gai", "GaiLlmService", new GaiLlmService());
        DispatchServiceHelper.register("host", "example", "HostExample", new HostExample());
        JSONObject receiver = new JSONObject();
        receiver.put(AsyncTaskNotifier.CLOUD, "host");
        receiver.put(AsyncTaskNotifier.APP, "example");
        receiver.put(AsyncTaskNotifier.SERVICE, "HostExample");
        receiver.put(AsyncTaskNotifier.METHOD, "receive");

        boolean isAsync = args.length > 0 && args[0].equals("--async");
        Dispatcher dispatcher = Dispatcher.getInstance();
        for (String file : Arrays.copyOfRange(args, isAsync ? 1 : 0, args.length)) {
            RequestParameter parameter = JSON.parseObject(new String(Files.readAllBytes(Paths.get(file)), "UTF-8"),
                    RequestParameter.class);
            long taskId = dispatcher.submit(parameter, isAsync, isAsync ? receiver : null);
            System.out.println("submitted " + file + " as task " + taskId);
            while (!ENDED.contains(TaskDao.queryTaskStatus(new long[] {taskId}).get(taskId))) {
                Thread.sleep(100);
            }
            TaskResult result = TaskDao.queryTaskResult(new long[] {taskId}).get(0);
            System.out.println("task " + taskId + " ended: " + JSON.toJSONString(result));
            printParseResults(parameter.getServiceNumber(), result.getResult());
        }
        System.exit(0);
    }

    /**
     * The receiver of async results: a JSON array of task results.
     */
    public void receive(String results) {
        System.out.println("received: " + results);
    }

    /**
     * For a document-parse task, asks its parser for the results twice; the second answer of a
     * caching parser comes from the cache.
     */
    private static void printParseResults(String serviceNumber, String taskResult) {
        Service service = ServiceDao.getService(serviceNumber);
        if (service == null || !ModelType.DOC_PARSE.getValue().equals(service.getModelType()) || taskResult == null) {
            return;
        }
        String parser = BusinessDataServiceHelper.loadSingle(Long.valueOf(service.getLlmType()), LlmService.LLM_FORM_ID)
                .getString(LlmService.NUMBER);
        Map<String, DocParseService> parsers = new HashMap<>();
        parsers.put("DOCPARSE_SIMPLE", new AiccSimpleDocParseService());
        parsers.put("DOCPARSE_KDVISION", new AiccKdVisionDocParseService());
        parsers.put("DOCPARSE_KDVISION_V2", new AiccKdVisionV2DocParseService());
        for (int call = 1; call <= 2; call++) {
            List<Map<String, String>> requests = new ArrayList<>();
            for (Object entry : JSONArray.parseArray(taskResult)) {
                JSONObject data = ((JSONObject) entry).getJSONObject("data");
                Map<String, String> request = new HashMap<>();
                request.put("requestId", data.getString("requestId"));
                request.put("fileUrl", data.getString("fileUrl"));
                requests.add(request);
            }
            System.out.println(parser + " parse result, call " + call + ": " + parsers.get(parser).getParseResult(requests));
        }
    }
}
