// Stand-in for the billing and sign-in service's answer.
package com.kingdee.seed.dto;

public class SeedResponseDto {
    private final String errcode;
    private final String description;
    private final AppInfo data;

    public SeedResponseDto(String errcode, String description, AppInfo data) {
        this.errcode = errcode;
        this.description = description;
        this.data = data;
    }

    public String getErrcode() {
        return errcode;
    }

    public String getDescription() {
        return description;
    }

    public String getDescription_cn() {
        return description;
    }

    public AppInfo getData() {
        return data;
    }
}
