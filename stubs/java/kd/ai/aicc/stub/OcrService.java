// Stands in for the platform's OCR micro service, reached as "ai"/"cvp"/"OcrService" through DispatchServiceHelper; the host example and tests register it with DispatchServiceHelper.register("ai", "cvp", "OcrService", new OcrService()).
package kd.ai.aicc.stub;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.fileservice.FileServiceFactory;

/**
 * Creating a task only records its parameters; the file is read when the task is queried, so a
 * missing file is reported by the query (errorCode 1, description naming the file).
 */
public class OcrService {
    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis() * 1000);
    private final Map<String, Map<String, Object>> tasks = new ConcurrentHashMap<>();

    public String complexDocExtract(Map<String, Object> params, Map<String, Object> ext) {
        return answer(new ArrayList<>(), create(params));
    }

    public String queryComplexDocExtractInfo(Object taskId) {
        List<String> errors = new ArrayList<>();
        Map<String, Object> info = query(taskId, errors);
        return answer(errors, info);
    }

    public String createSimpleComplexDocExtract(List<String> fileUrls) {
        List<Long> ids = new ArrayList<>();
        for (String fileUrl : fileUrls) {
            ids.add(create(Collections.singletonMap("fileUrl", fileUrl)));
        }
        return answer(new ArrayList<>(), ids);
    }

    public String querySimpleComplexDocExtractBatch(List<Long> taskIds) {
        List<String> errors = new ArrayList<>();
        List<Map<String, Object>> infos = new ArrayList<>();
        for (Long taskId : taskIds) {
            infos.add(query(taskId, errors));
        }
        return answer(errors, infos);
    }

    private long create(Map<String, Object> params) {
        long id = IDS.incrementAndGet();
        tasks.put(String.valueOf(id), new LinkedHashMap<>(params));
        return id;
    }

    private Map<String, Object> query(Object taskId, List<String> errors) {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("taskId", taskId);
        info.put("progress", 100);
        info.put("status", "failed");
        Map<String, Object> params = tasks.get(String.valueOf(taskId));
        String fileUrl = params == null ? null : (String) params.get("fileUrl");
        FileServiceFactory.FileService files = FileServiceFactory.getAttachmentFileService();
        if (params == null || fileUrl == null || !files.exists(fileUrl)) {
            errors.add(params == null ? "task not found: " + taskId : "file not found: " + fileUrl);
            return info;
        }
        String text;
        try (InputStream in = files.getInputStream(fileUrl)) {
            // Reads the file's bytes as UTF-8 text, where a real OCR service recognises the text
            // in an image or scan, so docContent here is meaningful only for files that already
            // hold plain text.
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            errors.add("file not readable: " + fileUrl);
            return info;
        }
        info.put("status", "success");
        info.put("docContent", text);
        if ("true".equals(String.valueOf(params.get("useChunk")))) {
            Object size = params.get("chunkSize");
            info.put("chunkList", chunks(text, size == null || "".equals(size) ? 500 : Integer.parseInt(size.toString()),
                    (List<String>) params.get("splitChar")));
        }
        return info;
    }

    /** Splits after each separator, then joins the pieces into chunks of at most size characters. */
    private static List<String> chunks(String text, int size, List<String> splitChar) {
        String[] pieces = splitChar == null || splitChar.isEmpty() ? new String[] {text}
                : text.split(splitChar.stream().map(s -> "(?<=" + Pattern.quote(s) + ")").collect(Collectors.joining("|")));
        List<String> chunks = new ArrayList<>();
        StringBuilder chunk = new StringBuilder();
        for (String piece : pieces) {
            if (chunk.length() > 0 && chunk.length() + piece.length() > size) {
                chunks.add(chunk.toString());
                chunk.setLength(0);
            }
            chunk.append(piece);
            while (chunk.length() > size) {
                chunks.add(chunk.substring(0, size));
                chunk.delete(0, size);
            }
        }
        if (chunk.length() > 0) {
            chunks.add(chunk.toString());
        }
        return chunks;
    }

    private static String answer(List<String> errors, Object data) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("errorCode", errors.isEmpty() ? 0 : 1);
        answer.put("description", String.join("; ", errors));
        answer.put("data", data);
        return JSON.toJSONString(answer);
    }
}
