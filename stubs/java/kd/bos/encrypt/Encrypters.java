// Stand-in for the host platform's field encryption: a reversible encoding marked by a prefix.
package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Encrypters {
    private static final String MARK = "{ENC}";

    private Encrypters() {
    }

    public static boolean isEncrypted(String text) {
        return text != null && text.startsWith(MARK);
    }

    public static String encode(String text) {
        if (text == null) {
            return null;
        }
        return MARK + Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String decode(String text) {
        if (!isEncrypted(text)) {
            return text;
        }
        return new String(Base64.getDecoder().decode(text.substring(MARK.length())), StandardCharsets.UTF_8);
    }
}
