/*
 * Lists the model suppliers, each with a stored key, a localized display name and an index.
 * getSpName turns a stored key into its display name.
 */
package kd.ai.aicc.core.domain.enuz;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * 模型供应商枚举
 */
public enum ServiceTempSupEnum {

    //腾讯云
    TENCENT_CLOUD("TENCENT", new MultiLangEnumBridge("腾讯云", "ServiceTempSupEnum_0", "ai-aicc-core"), 2),
    /**
     * The index is independent of declaration order: DEEPSEEK is declared second but has index 1,
     * ahead of TENCENT_CLOUD with 2.
     */
    DEEPSEEK("DEEPSEEK", new MultiLangEnumBridge("DeepSeek", "ServiceTempSupEnum_1", "ai-aicc-core"), 1),
    //字节跳动
    DOUYIN("VOLCENGINE", new MultiLangEnumBridge("火山引擎", "ServiceTempSupEnum_2", "ai-aicc-core"), 3),
    //百度智能云
    BAIDU("BAIDU", new MultiLangEnumBridge("百度智能云", "ServiceTempSupEnum_3", "ai-aicc-core"), 4),
    MOONSHOT("MOONSHOT", new MultiLangEnumBridge("Moonshot AI", "ServiceTempSupEnum_4", "ai-aicc-core"), 5),
    //硅基流动
    SILI("SILICONFLOW", new MultiLangEnumBridge("硅基流动", "ServiceTempSupEnum_5", "ai-aicc-core"), 7),
    //阿里云
    ALI("ALICLOUD", new MultiLangEnumBridge("阿里云", "ServiceTempSupEnum_6", "ai-aicc-core"), 6),
    //私有化部署
    PRIVATE("OTHER", new MultiLangEnumBridge("私有化部署", "ServiceTempSupEnum_7", "ai-aicc-core"), 8);

    private MultiLangEnumBridge supplierName;
    private String supplierKey;
    private int index;

    ServiceTempSupEnum(String supplierKey, MultiLangEnumBridge supplierName, int index) {
        this.supplierKey = supplierKey;
        this.supplierName = supplierName;
        this.index = index;
    }

    /**
     * Keys are matched exactly and with case against the supplier key, which can differ from the
     * constant name. DOUYIN is VOLCENGINE, SILI is SILICONFLOW, ALI is ALICLOUD and PRIVATE is
     * OTHER. An unknown key returns an empty string.
     */
    public static String getSpName(String supplierKey) {
        for (ServiceTempSupEnum value : values()) {
            if (value.getSupplierKey().equals(supplierKey)) {
                return value.getSupplierName();
            }
        }
        return "";
    }

    public String getSupplierName() {
        return supplierName.loadKDString();
    }

    public void setSupplierName(MultiLangEnumBridge supplierName) {
        this.supplierName = supplierName;
    }

    public String getSupplierKey() {
        return supplierKey;
    }

    /**
     * Changing the key on a constant changes what getSpName matches for every later caller.
     */
    public void setSupplierKey(String supplierKey) {
        this.supplierKey = supplierKey;
    }

    public int getIndex() {
        return index;
    }
}
