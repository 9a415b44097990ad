/*
 * Holds the string field keys that the DAO classes pass to dynamic objects and query filters when
 * reading and writing entity rows. Most are plain field names; some are reference fields that
 * readers extend with "_id" or ".id", and some carry a "_tag" suffix as stored. The class holds
 * only constants and cannot be instantiated.
 */
package kd.ai.aicc.core.dao;

public class Property {

	/**
	 * Private so the constant holder is never instantiated.
	 */
	private Property() {
	}

	public static final String ID = "id";
	public static final String LASTUPDATETIME = "lastupdatetime";
	public static final String STATUS = "status";
	/**
	 * Compared against the string "1" when services are filtered or checked for being enabled.
	 */
	public static final String ENABLE = "enable";
	public static final String KDDATAPACKAGE = "kddatapackage";
	/**
	 * ServiceDao.getModelList lists only services where this is "1"; the overseas check switches
	 * enabled services from "0" to "1".
	 */
	public static final String ISVISIBLE = "isvisible";
	public static final String TASK = "task";
	public static final String RESULT = "result_tag";
	public static final String ERRCODE = "errcode";
	public static final String ERRMSG = "errmsg";
	public static final String REQUESTSAMPLE = "requestsample_tag";
	public static final String RESPONSESAMPLE = "responsesample_tag";
	public static final String REQUESTBODY = "requestbody_tag";
	public static final String REQUESTHEADERS = "requestheaders";
	public static final String PRIORITY = "priority";
	public static final String AUTHTYPE = "authtype";

	public static final String AUTHURL = "authurl";
	public static final String CUSTOMPARAM = "customparam";
	public static final String CUSTOMHEADER = "customheader";
	public static final String MODELURL = "modelurl";
	public static final String CLIENTID = "clientid";
	/**
	 * Values under SECRETKEY and PROXYUSERSECRETKEY pass through Encrypters in ConfigDao and
	 * ServiceDao, so the stored strings are encoded. The proxy key's field name is
	 * "usersecretkey", not the constant's own name.
	 */
	public static final String SECRETKEY = "secretkey";
	public static final String PROXYUSERSECRETKEY = "usersecretkey";
	public static final String APIKEY = "apikey";
	public static final String SERVICE = "service";
	public static final String INSTANCE = "instance";
	public static final String TENANT = "tenant";
	public static final String NAME = "name";
	public static final String MAXPARALLEL = "maxparallel";
	public static final String PARALLELTYPE = "paralleltype";

	public static final String HOST = "host";
	public static final String PORT = "port";
	public static final String CONTEXTURL = "contexturl";
	public static final String PROTOCOL = "protocol";
	public static final String ISASYNC = "isasync";
	
	public static final String CREATETIME = "createtime";
	public static final String SUPPORTSTREAM = "supportstream";
	
	public static final String ISSTREAM = "isstream";

	public static final String CQTENANTID = "cqtenantid";
	public static final String PRODINSTID = "prodinstid";
	public static final String BUYQPS = "buyqps";
    public static final String PUBLICCLOUDSERVERURL = "publiccloudserverurl";
    /**
     * NUMBER is the business key used by ServiceDao.getService(String) and read from the llm type
     * reference in getModelList.
     */
    public static final String NUMBER = "number";
    public static final String MODEL_TYPE = "modeltype";
    /**
     * LLM_TYPE is a reference: ServiceDao reads its id via "llmtype.id" or the whole object via
     * get, while EmbeddingConfigDao reads "llmtype_id".
     */
    public static final String LLM_TYPE = "llmtype";
    public static final String QUEUE_LENGTH = "queuelength";
	public static final String WAITTIME = "waittime";
    /**
     * SERVICETAG holds a comma-separated list of tag values that ServiceDao turns into
     * BaseModelInfo entries; CONFIGMODEL is copied to the service's model config.
     */
    public static final String SERVICETAG="servicetag";
    public static final String CONFIGMODEL="configmodel";
	/**
	 * CONTEXTTOKEN and CUSTOMTOKEN together give a service's max tokens: "0" yields 0, "-1"
	 * selects CUSTOMTOKEN, any other value is used as is.
	 */
	public static final String CONTEXTTOKEN = "contexttoken";
	public static final String CHUNKTOKEN = "chunktoken";
	public static final String ISAPIDIMENSION = "isapidimension";
	public static final String DIMENSION = "dimension";
	public static final String CUSTOMTOKEN = "customtoken";
	/**
	 * EMBEDDINGCONFIG is a reference; readers append "_id" to get its primary key, where 0 means
	 * unset.
	 */
	public static final String EMBEDDINGCONFIG = "embeddingconfig";
	public static final String LABELAP = "labelap";
	public static final String LIMITCONFIG = "limitconfig";
	public static final String PROCESSIDSTAG = "processids_tag";
	public static final String PROMPTIDSTAG = "promptids_tag";
	public static final String AGENTIDSTAG = "agentids_tag";
	public static final String TASKSOURCECODE="tasksourcecode";
	public static final String TASKSCENE="taskscene";
	public static final String TASKSCENESESSIONID="tasksceneSessionId";
    /**
     * Unlike the others, a dotted property-style key rather than an entity field name.
     */
    public static final String packageLLmKey = "aicc.auth.llmpackage.url";

	// 业务标示
	 public static final String SOURCEAPP = "sourceapp";
	 public static final String SOURCETYPE = "sourcetype";
	public static final String BIZNUMBER = "biznumber";
	public static final String GAITRACEID= "gaitraceId";


}
