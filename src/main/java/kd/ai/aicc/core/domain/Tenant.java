/*
 * A mutable bean for one tenant record: its numeric id, two string identifiers and a purchased QPS
 * figure, none of them validated.
 */
package kd.ai.aicc.core.domain;

/**
 * A tenant of the gateway (aicc_tenant).
 */
public class Tenant {
    private long id;
    private String cqTenantId;
    private String prodInstId;
    /**
     * A primitive int, so a tenant stored without a purchase reads as 0 rather than null.
     */
    private int buyQps;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getCqTenantId() {
        return cqTenantId;
    }

    public void setCqTenantId(String cqTenantId) {
        this.cqTenantId = cqTenantId;
    }

    public String getProdInstId() {
        return prodInstId;
    }

    public void setProdInstId(String prodInstId) {
        this.prodInstId = prodInstId;
    }

    public int getBuyQps() {
        return buyQps;
    }

    public void setBuyQps(int buyQps) {
        this.buyQps = buyQps;
    }
}
