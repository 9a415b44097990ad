// Stand-in for the licence server of the host platform. It always refuses: no product information
// is given and the product is not the overseas edition.
package kd.bos.servicehelper.license;

import java.util.Map;

import kd.bos.exception.KDBizException;

public class LicenseServiceHelper {
    public static Map<String, String> getProductInfo() {
        throw new KDBizException("no licence: the licence server refused the request");
    }

    public static boolean isOverSeaProduct() {
        return false;
    }
}
