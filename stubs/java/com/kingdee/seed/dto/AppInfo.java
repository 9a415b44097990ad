// Stand-in for the billing and sign-in service's app record.
package com.kingdee.seed.dto;

public class AppInfo {
    private String secret;

    public String getSecret() {
        return secret;
    }
}
