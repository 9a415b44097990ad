/*
 * Loads AI service definitions from entity aicc_service into Service objects that carry their
 * enabled Instance children. Lookups by number or id read the embedded entryentity rows and decode
 * credentials through toInstance, while getModelList loads enabled, visible services of one model
 * type, fetches all their instances in one batch through InstanceDao and attaches tag info parsed
 * from servicetag. The static isOverseas flag records a successful overseas product check;
 * getModelList runs that check under overseasLock until the flag is true, and the check makes
 * hidden enabled services visible.
 */
package kd.ai.aicc.core.dao;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.aicc.core.AuthorizationType;
import kd.ai.aicc.core.domain.BaseModelInfo;
import kd.ai.aicc.core.domain.Instance;
import kd.ai.aicc.core.domain.ModelTagEnum;
import kd.ai.aicc.core.domain.Service;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.encrypt.Encrypters;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

public class ServiceDao {

	private static Log logger = LogFactory.getLog(ServiceDao.class);

	private ServiceDao() {
	}

	public static final String SERVICE_ENTITY_NAME = "aicc_service";
	/**
	 * Same field key as Property.MODEL_TYPE; getModelList's parameter shadows it, hence the
	 * qualified ServiceDao.modelType there.
	 */
	public static final String modelType = "modeltype";
	/**
	 * Class name resolved at runtime through TypesContainer and invoked reflectively, so no
	 * compile-time reference to that class exists here.
	 */
	private static final String overSeasLicenseHelper = "kd.bos.servicehelper.license.LicenseServiceHelper";

	/**
	 * Volatile so the unlocked first read in getModelList sees a true written by another thread;
	 * once true, the check is not run again.
	 */
	private static volatile boolean isOverseas = false;
	private static final Object overseasLock = new Object();

	public static Service getService(String serviceNumber) {
		// Only enabled services with the given number are matched; when none is found the method
		// returns null.
		QFilter enableFilter = new QFilter(Property.ENABLE, "=", "1");
		QFilter serviceNumberFilter = new QFilter(Property.NUMBER, "=", serviceNumber);
		List<QFilter> qFilters = new ArrayList<>();
		qFilters.add(enableFilter);
		qFilters.add(serviceNumberFilter);
		DynamicObject obj = BusinessDataServiceHelper.loadSingle(SERVICE_ENTITY_NAME,
				qFilters.toArray(new QFilter[0]));
		if (obj != null) {
			return findOnlyOneService(obj);
		}
		return null;
	}

    public static Service getService(long serviceId) {
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(serviceId,ServiceDao.SERVICE_ENTITY_NAME);
        if (obj == null) {
            logger.warn("缓存中没有获取到service，从表中取,serviceid:{}", serviceId);
             obj = BusinessDataServiceHelper.loadSingle(serviceId,ServiceDao.SERVICE_ENTITY_NAME);
        }
        if (obj != null) {
            String enable = obj.getString(Property.ENABLE);
            // A disabled service yields null, the same as a missing one.
            if (enable.equals("1")) {
                return findOnlyOneService(obj);
            }
        }
        return null;
    }

	/**
	 * Builds the full Service from a loaded row. The llm type is taken as the reference's id
	 * through "llmtype.id", whereas getModelList uses the referenced type's number.
	 */
	private static Service findOnlyOneService(DynamicObject obj) {
		Service service = new Service();
		service.setId(obj.getLong(Property.ID));
		service.setNumber(obj.getString(Property.NUMBER));
		service.setName(obj.getString(Property.NAME));
		service.setSupportStream(obj.getBoolean(Property.SUPPORTSTREAM));
		service.setModelType(obj.getString(modelType));
		service.setQueueLength(obj.getInt(Property.QUEUE_LENGTH));
		service.setWaitTime(obj.getInt(Property.WAITTIME));
		service.setModelConfig(obj.getString(Property.CONFIGMODEL));
		service.setLlmType(obj.getString(Property.LLM_TYPE + ".id"));
		service.setKdPackage(obj.getBoolean(Property.KDDATAPACKAGE));

		// Instance rows embedded in the service row; only those whose instanceenable reads "true"
		// are kept, while the service-level enable uses "1". Each kept instance gets a
		// back-reference to its service.
		DynamicObjectCollection instanceCollection = (DynamicObjectCollection) obj.get("entryentity");
		List<Instance> serviceInstances = new ArrayList<>(instanceCollection.size());
		for (DynamicObject instanceObj : instanceCollection) {
			String enable = instanceObj.getString("instanceenable");
			if (enable.equals("true")) {
				Instance instance = toInstance(instanceObj);
				instance.setService(service);
				serviceInstances.add(instance);
			}
		}
		service.setInstances(serviceInstances);
		return service;
	}


	/**
	 * Maps an instance row: its URLs, limits, auth type, custom parts and decoded credentials.
	 */
	static Instance toInstance(DynamicObject instanceObj) {
		Instance instance = new Instance();
		instance.setId(instanceObj.getLong(Property.ID));
		instance.setModelUrl(instanceObj.getString(Property.MODELURL));

		instance.setAuthUrl(instanceObj.getString(Property.AUTHURL));
		instance.setMaxParallel(instanceObj.getInt(Property.MAXPARALLEL));
		instance.setParallelType(instanceObj.getString(Property.PARALLELTYPE));
		instance.setAuthType(AuthorizationType.parse(instanceObj.getString(Property.AUTHTYPE)));
		instance.setCustomHeader(instanceObj.getString(Property.CUSTOMHEADER));
		instance.setCustomParam(instanceObj.getString(Property.CUSTOMPARAM));
		// Each credential is decoded only when non-empty; an empty stored value leaves the
		// matching Instance field unset.
		String clientId = instanceObj.getString(Property.CLIENTID);
		if (StringUtils.isNotEmpty(clientId)) {
			instance.setClientId(Encrypters.decode(clientId));
		}
		String secretKey = instanceObj.getString(Property.SECRETKEY);
		if (StringUtils.isNotEmpty(secretKey)) {
			instance.setSecretKey(Encrypters.decode(secretKey));
		}
		String apiKey = instanceObj.getString(Property.APIKEY);
		if (StringUtils.isNotEmpty(apiKey)) {
			instance.setApiKey(Encrypters.decode(apiKey));
		}
		String proxyUserSecretKey=instanceObj.getString(Property.PROXYUSERSECRETKEY);
		if (StringUtils.isNotEmpty(proxyUserSecretKey)) {
			instance.setProxyUserSecretKey(Encrypters.decode(proxyUserSecretKey));
		}

		// Owning service id read through the "service.id" reference path.
		instance.setServiceId(instanceObj.getLong(String.format("%s.id", Property.SERVICE)));
		return instance;
	}

	/**
	 * 判断是否海外产品
	 */
	public static void overSeasServiceSet() {
		// Any failure here, from a missing class or method to a failed load or save, is logged at
		// debug and swallowed, leaving isOverseas false so the next getModelList call runs the
		// check again.
		try {
			Object overSeasService = TypesContainer.getOrRegisterSingletonInstance(overSeasLicenseHelper);
			if (overSeasService != null) {
				Method isOverSeasProductMethod = overSeasService.getClass().getMethod("isOverSeaProduct");
				Object resultObject = isOverSeasProductMethod.invoke(overSeasService);
				// A null result counts as not overseas.
				boolean isOverSeas = (resultObject != null && (boolean) resultObject);
				logger.info("判断是否是海外产品，isOverSeaProduct：{}", isOverSeas);
				if (isOverSeas) {
					// Selects enabled services that are hidden; each is made visible and all are
					// saved in one batch. isOverseas is set only on this overseas path, so for
					// other products the reflective check repeats on every getModelList call.
					QFilter[] filters = {
							new QFilter(Property.ENABLE, "in", "1"),
							new QFilter(Property.ISVISIBLE, "=", "0")
					};
					String properties = String.format("%s,%s", Property.ID, Property.ISVISIBLE);
					DynamicObject[] dynamicObjectArray = BusinessDataServiceHelper.load(ServiceDao.SERVICE_ENTITY_NAME, properties, filters);
					for (DynamicObject obj : dynamicObjectArray) {
						obj.set(Property.ISVISIBLE, "1");
					}
					// Skips the save and its log line when no hidden service matched.
					if (dynamicObjectArray.length > 0) {
						SaveServiceHelper.save(dynamicObjectArray);
						logger.info("update overseas service size:{}", dynamicObjectArray.length);
					}
					isOverseas = true;
				}
			}
		}catch(Exception error){
			logger.debug("判断是否海外产品异常 ",error);
		}
	}

	public static List<Service> getModelList(String modelType) {
		QFilter[] filters = { new QFilter(Property.ENABLE, "in", "1"),
				new QFilter(ServiceDao.modelType, "=", modelType),
				new QFilter(Property.ISVISIBLE, "=", "1")
		};
		// 尚未确认为海外产品时，检查一次
		if (!isOverseas) {
			// The second read inside the lock lets threads that waited skip the check when the
			// thread before them has already set the flag, so the batch update does not run twice.
			synchronized (overseasLock) {
				if (!isOverseas) {
					overSeasServiceSet();
				}
			}
		}
		// Sixteen placeholders for the sixteen fields; adding a field needs another %s. ENABLE and
		// ISVISIBLE are filtered on but not loaded.
		String properties = String.format("%s,%s,%s,%s,%s,%s,%s,%s,%s,%s," +
				"%s,%s,%s,%s,%s,%s", Property.ID, Property.NUMBER, Property.NAME,
				ServiceDao.modelType,Property.LLM_TYPE,
				Property.SERVICETAG,
                Property.REQUESTSAMPLE,
                Property.RESPONSESAMPLE,
                Property.SUPPORTSTREAM,
				Property.PROMPTIDSTAG,
				Property.PROCESSIDSTAG,
				Property.AGENTIDSTAG,
				Property.CONTEXTTOKEN,
				Property.CUSTOMTOKEN,
				Property.EMBEDDINGCONFIG,
				Property.CONFIGMODEL);

		DynamicObject[] dynamicObjectArray = BusinessDataServiceHelper.load(ServiceDao.SERVICE_ENTITY_NAME, properties,
				filters);
		List<Service> services = new ArrayList<>(dynamicObjectArray.length);
		ArrayList<Long> serviceIdList = new ArrayList<>();
		Arrays.stream(dynamicObjectArray).forEach(obj -> serviceIdList.add(obj.getLong(Property.ID)));
		// One query fetches the instances of every listed service; they are matched to services
		// below by service id.
		List<Instance> instances = InstanceDao.queryInstanceByServiceIdList(serviceIdList);
		// Keys are the primary key as a string, so the lookup below uses String.valueOf on the id.
		Map<String,List<BaseModelInfo>> modelTagsRef = getModelTags(Arrays.asList(dynamicObjectArray));
		for (DynamicObject obj : dynamicObjectArray) {
			Service service = new Service();
			service.setId(obj.getLong(Property.ID));
			service.setNumber(obj.getString(Property.NUMBER));
			service.setName(obj.getString(Property.NAME));
			service.setModelType(obj.getString(ServiceDao.modelType));
			service.setPromptIdsTag(obj.getString(Property.PROMPTIDSTAG));
			service.setProcessIdsTag(obj.getString(Property.PROCESSIDSTAG));
			service.setAgentIdsTag(obj.getString(Property.AGENTIDSTAG));
			service.setEmbeddingId(obj.getLong(Property.EMBEDDINGCONFIG+"_id"));
			service.setServicetag(obj.getString(Property.SERVICETAG));
			service.setModelConfig(obj.getString(Property.CONFIGMODEL));
			DynamicObject llmTypeObj=(DynamicObject)obj.get(Property.LLM_TYPE);
			if(llmTypeObj!=null){
				// Tags are attached only when the llm type reference is set and the service's tag
				// list is non-empty.
				service.setLlmType(llmTypeObj.getString(Property.NUMBER));
				//模型标记
				List<BaseModelInfo> baseModelInfos = modelTagsRef.get(String.valueOf(obj.getLong(Property.ID)));
				if( baseModelInfos != null && !baseModelInfos.isEmpty()){
					service.setLlmModelInfo(baseModelInfos);
				}
			}
			service.setSupportStream(obj.getBoolean(Property.SUPPORTSTREAM));//支持流
			service.setRequestSample(obj.getString(Property.REQUESTSAMPLE));//请求模版
			service.setResponseSample(obj.getString(Property.RESPONSESAMPLE));//返回模版
			services.add(service);
			String contextToken = obj.getString(Property.CONTEXTTOKEN);
			String customToken =obj.getString(Property.CUSTOMTOKEN);
			String maxTokens;

			// Example: contextToken "0" gives 0, "-1" with customToken "8192" gives 8192, "4096"
			// gives 4096. An empty result gives 0; a non-numeric one makes parseInt throw
			// NumberFormatException.
			switch (contextToken) {
				case "0":
					maxTokens = "0";
					break;
				case "-1":
					maxTokens = customToken;
					break;
				default:
					maxTokens =contextToken;
					break;
			}

			service.setMaxTokens(StringUtils.isNotEmpty(maxTokens) ? Integer.parseInt(maxTokens) : 0);
			List<Instance> serviceInstances = new ArrayList<>();
			// Scans every fetched instance for each service; each match gets a back-reference to
			// that service.
			for (Instance instance : instances) {
				if (service.getId() == instance.getServiceId()) {
					instance.setService(service);
					serviceInstances.add(instance);
				}
			}
			service.setInstances(serviceInstances);
		}
		return services;
	}

	/**
	 * 获取标记信息
	 */
	private static Map<String,List<BaseModelInfo>> getModelTags(List<DynamicObject> serviceObjs) {
		// Every service gets an entry, and one without tags maps to an empty list, which the
		// caller's isEmpty check skips. Null or empty input returns an empty map.
		Map<String,List<BaseModelInfo>> map = new HashMap<>(16) ;
		if( serviceObjs != null && !serviceObjs.isEmpty() ){
			for (DynamicObject serviceObj : serviceObjs) {
				String servicePKStr = String.valueOf(serviceObj.getPkValue());
				String servicetag = serviceObj.getString(Property.SERVICETAG);
				if( StringUtils.isNotEmpty(servicetag) ){
					map.put(servicePKStr,buildModelInfo(servicetag));
				}else{
					map.put(servicePKStr,new ArrayList<>(1));
				}
			}
		}
		return map ;
	}

	/**
	 * 构建tag
	 */
	private static List<BaseModelInfo> buildModelInfo(String tagStrs) {
		List<BaseModelInfo> list = new ArrayList<>(16) ;
		if( StringUtils.isNotEmpty(tagStrs) ){
			// Example: "a,b,x" where ModelTagEnum knows a and b but not x gives two entries;
			// unknown values are dropped silently, and parts are not trimmed before lookup.
			String[] split = tagStrs.split(",");
			for (String str : split) {
				ModelTagEnum tagEnum = ModelTagEnum.getTagNameByValue(str);
				if( tagEnum != null ){
					BaseModelInfo baseModelInfo = new BaseModelInfo();
					baseModelInfo.setTagKey(tagEnum.getTagKey());
					baseModelInfo.setTagName(tagEnum.getTagName());
					list.add(baseModelInfo);
				}
			}
		}
		return list ;
	}

	public static boolean isIsOverseas() {
		return isOverseas;
	}

	/**
	 * Setting false makes the next getModelList call rerun the overseas check; setting true skips
	 * it.
	 */
	public static void setIsOverseas(boolean isOverseas) {
		ServiceDao.isOverseas = isOverseas;
	}

}
