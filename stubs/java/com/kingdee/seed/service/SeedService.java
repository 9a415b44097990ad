// Stand-in for the billing and sign-in service, which is not to be had here. It answers unpaid:
// no app and no secret.
package com.kingdee.seed.service;

import com.kingdee.seed.dto.ProductInfo;
import com.kingdee.seed.dto.SeedResponseDto;

public class SeedService {
    public SeedResponseDto createApp(ProductInfo productInfo) {
        return new SeedResponseDto("unpaid", "no paid product for this instance", null);
    }
}
