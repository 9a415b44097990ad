// Stand-in for the host platform's string helpers (kd.bos.util flavour).
package kd.bos.util;

public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
    private StringUtils() {
    }
}
