/*
 * Groups string constants under ServiceTemplate: three form identifiers and a marker value for the
 * context window length; nothing here has behavior.
 */
package kd.ai.aicc.core.domain;

public class Common {

    public static class ServiceTemplate {
        public static final String SERVICE_TEMPLATE_FORMID = "aicc_service_template";

        public static final String TEMPLATE_ALERT_FORMID = "aicc_template_alert";
        public static final String ICC_MODEL_CREATE_FORM_ID = "aicc_model_create_alert";
        public static final String CONTEXT_LENGTH_BY_CUSTOM = "-1"; // 上下文窗口由用户自定义时的标识
    }
}
