/*
 * A mutable bean holding the configuration record: its id, a server URL and two key strings. It
 * does no validation, and every string field stays null until it is set.
 */
package kd.ai.aicc.core.domain;

/**
 * The gateway's single configuration record.
 */
public class Config {
    /**
     * The id is a primitive long, so a record built without one reads as 0 rather than null.
     */
    private long id;
    private String publicCloudServerUrl;
    private String secretKey;
    private String proxyUserSecretKey;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getPublicCloudServerUrl() {
        return publicCloudServerUrl;
    }

    public void setPublicCloudServerUrl(String publicCloudServerUrl) {
        this.publicCloudServerUrl = publicCloudServerUrl;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public String getProxyUserSecretKey() {
        return proxyUserSecretKey;
    }

    public void setProxyUserSecretKey(String proxyUserSecretKey) {
        this.proxyUserSecretKey = proxyUserSecretKey;
    }
}
