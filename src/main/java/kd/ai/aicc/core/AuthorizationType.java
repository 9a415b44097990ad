package kd.ai.aicc.core;

/**
 * NONE and XUNFEI_SPARK have no branch in Authorization.auth.
 */
public enum AuthorizationType {

    /**
     * 无认证
     */
    NONE,

    //OpenApi签名认证
    API2SIGN,

    //OAuth2 Token认证
    OAUTHTOKEN,

    //AzureOpenAi认证方式
    APIKEY,

    //百度access_token认证
    BAIDU,

    //XmindAI token认证
    XMINDAI,

    //AwsSignV4
    AWS_SIGN_V4,

    //腾讯云sign V1
    TENCENT_HUNYUAN_V1,

    //腾讯云sign V3
    TENCENT_HUNYUAN_PRO_V3,

    //讯飞Spark
    XUNFEI_SPARK,

    //金蝶云苍穹
    KINGDEE,

    //火山引擎doubao
    DOUBAO,

    //CBB数据包token认证
    KD_DATA_PACKAGE;

    /**
     * Case-insensitive match on the constant name, so "doubao" gives DOUBAO. Null or unknown text
     * gives NONE.
     */
    public static AuthorizationType parse(String value) {
        for (AuthorizationType type : values()) {
            if (type.toString().equalsIgnoreCase(value)) {
                return type;
            }
        }
        return NONE;
    }
}
