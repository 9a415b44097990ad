/*
 * Abstract base for document parsing services: subclasses send image lists for parsing and fetch
 * task results, while the shared helpers cache results by file content and convert vision results
 * to JSON. cacheOperate reads the attachment through readFileToByteArray, hashes the bytes with
 * MD5, builds the key with getFileMd5Key, then stores and reads back through the given app cache.
 * convertToJson turns a vision request result into a fastjson object.
 */
package kd.ai.aicc.core.service.base;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import kd.ai.aicc.core.domain.doc.KDVisionRequestResult;
import kd.bos.entity.cache.IAppCache;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.codec.digest.DigestUtils;

public abstract class DocParseService {

	private Log logger = LogFactory.getLog(DocParseService.class);

	/**
	 * 请求解析
	 * @param imageUrlList 图片列表
	 * @param fileId 文档资源ID
	 * @param fileName 文档名称
	 * @param picNames 标注图片名称
	 * @param address 是否解析地址 true:解析，false:不解析
	 */
	public abstract JSONArray requestParse(List<String> imageUrlList,String fileId,String fileName,List<String> picNames,Boolean address);
	/**
	 * 获取解析任务结果
	 */
	public abstract JSONArray getParseResult(List<Map<String,String>> taskList);


	/**
	 * With non-null resultContent this writes and then reads the same key back, so it acts as
	 * put-and-get; with null it is a lookup only. Because the key comes from the file bytes,
	 * identical files under different URLs share one entry, and a missing or unreadable file
	 * returns null.
	 */
	public String cacheOperate(String fileUrl,IAppCache appCache,String resultContent,String type){
	 byte[] fileContent = readFileToByteArray(fileUrl);
		if(fileContent!=null){
			String md5Hex = DigestUtils.md5Hex(fileContent);
			String key = getFileMd5Key(md5Hex,type);
			if(resultContent!=null){
				appCache.put(key,resultContent);
			}
			return appCache.get(key,String.class);
		}
		return null;
	}

	public String getFileMd5Key(String md5,String type){
		// For type "t1" and digest "9e10…" the key is "AICC_t1_9e10…".
		return String.format("AICC_%s_%s",type, md5);
	}

	public byte[] readFileToByteArray(String fileUrl) {
		// A missing file and a read failure both return null, so callers cannot tell them apart.
		if (FileServiceFactory.getAttachmentFileService().exists(fileUrl)) {
			try (InputStream inputStream = FileServiceFactory.getAttachmentFileService().getInputStream(fileUrl);
				 ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {

				byte[] buffer = new byte[1024];
				int length;
				// Only length bytes are written, so a short final read adds no leftover bytes from
				// the buffer.
				while ((length = inputStream.read(buffer)) != -1) {
					outputStream.write(buffer, 0, length);
				}
				return outputStream.toByteArray();
			} catch (IOException e) {
				logger.error("文档解析读取文件流异常,fileUrl:{}, error:{}", fileUrl, e.getMessage());
				return null;
			}
		}
		return null;
	}


	/**
	 * The object goes through a Jackson string and is then parsed by fastjson; any failure is
	 * printed and an empty JSONObject is returned.
	 */
	public JSONObject convertToJson(KDVisionRequestResult kdVisionRequestResult){
		JSONObject jsonObject =new JSONObject();
		// 将对象转换为 JSON 字符串
		try {
			ObjectMapper objectMapper = new ObjectMapper();
			String jsonString = objectMapper.writeValueAsString(kdVisionRequestResult);
			jsonObject = JSONObject.parseObject(jsonString);
		}catch (Exception e){
			e.printStackTrace();
		}
		return jsonObject;
	}
}
