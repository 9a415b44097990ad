/*
 * Reads AI service and service-instance configuration through ORM queries and returns rows as
 * plain maps. queryInstance lists enabled, status-C instances, optionally narrowed by group,
 * service or instance number, and the two service queries use it to set a hasInstance flag on each
 * service. queryLlmAiccService also resolves the linked LLM and embedding configuration records to
 * their numbers and dimension. dynamicCollectionToMapByProperties turns query rows into maps keyed
 * by the same property string used in the select, so each map key matches a selected column.
 */
package kd.ai.aicc.core.service;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

public class AiccService {
    private static Log logger = LogFactory.getLog(AiccService.class);
    /**
     * Each non-empty argument adds one equality filter, so passing three nulls returns every
     * enabled instance with status C, newest createtime first. Dotted properties such as
     * service.number become map keys exactly as written.
     */
    public static List<Map<String, Object>> queryInstance(String groupNumber, String serviceNumber, String instanceNumber) {
        //组织查询参数
        ArrayList<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("enable", "=", "1"));
        filters.add(new QFilter("status", "=", "C"));

        if(StringUtils.isNotEmpty(groupNumber)){
            logger.info("groupNumber" + groupNumber);
            filters.add(new QFilter("service.group.number", "=", groupNumber));
        }
        if(StringUtils.isNotEmpty(serviceNumber)){
            logger.info("serviceNumber" + serviceNumber);
            filters.add(new QFilter("service.number", "=", serviceNumber));
        }
        if(StringUtils.isNotEmpty(instanceNumber)){
            logger.info("instanceNumber" + instanceNumber);
            filters.add(new QFilter("number", "=", instanceNumber));
        }

        String properties = "id,number,name,service.name,service.number,status,enable,maxparallel,authtype,usersecretkey,clientid,secretkey,protocol,contexturl,host,port";
        DynamicObjectCollection objs= QueryServiceHelper.query("aicc_instance",
                properties,
                filters.toArray(new QFilter[filters.size()]),
                "createtime desc");

        //json格式化
        return dynamicCollectionToMapByProperties(objs, properties);
    }

    /**
     * With an empty filter list every aicc_service row is loaded, whatever its enable or status
     * value, and each service then costs one more instance query to set hasInstance.
     */
    public static List<Map<String, Object>> queryLlmAiccServiceList() {
        //组织查询参数
        ArrayList<QFilter> filters = new ArrayList<>();

        //配置要查询的属性
        String properties = "id,number,name,createtime,supportstream,enable,group,requestsample,requestsample_tag,llmtype,responsesample,responsesample_tag,version,desc,status";
        //查询要展示的字段属性
        DynamicObjectCollection objs= QueryServiceHelper.query("aicc_service",
                properties,
                filters.toArray(new QFilter[filters.size()]),
                "createtime desc");

        //json格式化
        List<Map<String, Object>> services = dynamicCollectionToMapByProperties(objs, properties);
        for (Map<String, Object> service : services) {
            // hasInstance is set to false first so every map carries the key, and becomes true
            // only when at least one enabled, status-C instance with that service number exists.
            service.put("hasInstance",false);
            String serviceNumber = service.getOrDefault("number","").toString();
            if (StringUtils.isNotEmpty(serviceNumber)){
                List<Map<String, Object>> instances = AiccService.queryInstance(null, serviceNumber, null);
                // service.number = serviceNumber and enable = 1 and status =C
                if (CollectionUtils.isNotEmpty(instances)) {
                    service.put("hasInstance", true);
                }
            }
        }

        return services;
    }

    public static Map<String, Object> queryLlmAiccService(String serviceNumber) {
        //校验参数serviceNumber
        if (StringUtils.isEmpty(serviceNumber)){
            logger.warn("queryLlmAiccService without serviceNumber");
            // A blank number returns an empty mutable map, not null, as does a number that matches
            // no row below.
            return Maps.newHashMap();
        }
        // 初始化查询条件
        ArrayList<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("number", "=", serviceNumber));
        // 定义查询的字段
        String properties = "id,number,name,createtime,supportstream,enable,group,contexttoken,customtoken,servicetag,requestsample,requestsample_tag,responsesample,responsesample_tag,version,llmtype,desc,status,embeddingconfig";
        DynamicObjectCollection objs= QueryServiceHelper.query("aicc_service",
                properties,
                filters.toArray(new QFilter[filters.size()]),
                "createtime desc");
        List<Map<String, Object>> services = dynamicCollectionToMapByProperties(objs, properties);
        if (CollectionUtils.isEmpty(services)) {
            return Maps.newHashMap();
        }
        // If several rows share the number, the warning is logged and the first row is used, which
        // is the newest by createtime since the query sorts descending.
        if (services.size() > 1) {
            logger.warn("queryLlmAiccService with serviceNumber：{},has more than one result", serviceNumber);
        }
        Map<String, Object> service = services.get(0);
        service.put("hasInstance", false);
        if (StringUtils.isNotEmpty(serviceNumber)) {
            List<Map<String, Object>> instances = queryInstance(null, serviceNumber, null);
            // service.number = serviceNumber and enable = 1 and status =C
            if (CollectionUtils.isNotEmpty(instances)) {
                service.put("hasInstance", true);
            }
        }
        // 加载指定llm查询字段
        Long llmtype = (Long)service.get("llmtype");
        if (llmtype != null && !(llmtype.equals(0L))){
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(llmtype,"aicc_llm");
            if (obj != null){
                String llmNumber = (String)obj.get("number");
                service.put("llm",llmNumber);
            }
        }
        // 加载embedding查询字段
        Long embeddingConfigPk = (Long)service.get("embeddingconfig");
        if (embeddingConfigPk != null && !(embeddingConfigPk.equals(0L))){
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(embeddingConfigPk,"aicc_embedding_config");
            if (obj != null){
                int dimension = (int)obj.get("dimension");
                String embeddingNumber = obj.getString("number");
                service.put("embedding_dimension",dimension);
                service.put("embedding_number",embeddingNumber);
            }
        }

        return service;
    }

    /**
     * 按需过滤DynamicObjectCollection中的字段
     * @param properties 需要的字段
     */
    public static List<Map<String, Object>> dynamicCollectionToMapByProperties(
            DynamicObjectCollection objs, String properties) {
        List<Map<String, Object>> dynamicMapList = new ArrayList<>();
        // Properties are split on commas and trimmed, so "id, number" and "id,number" give the
        // same keys. Every row map gets one entry per listed property, and an empty collection
        // yields an empty list.
        String[] propertyArray = properties.split(",");

        for (DynamicObject dynamicObject : objs) {
            Map<String, Object> dynamicObjectMap = new HashMap<>(
                    propertyArray.length);
            for (String column : propertyArray) {
                String trimColumn = column.trim();
                dynamicObjectMap.put(trimColumn, dynamicObject.get(trimColumn));
            }
            dynamicMapList.add(dynamicObjectMap);
        }
        return dynamicMapList;
    }
}
