// Stand-in for the host platform's resource manager: no translations, it gives back the text it is handed.
package kd.bos.dataentity.resource;

public class ResManager {
    private ResManager() {
    }

    public static String loadKDString(String text, String key, String app, Object... args) {
        return text;
    }
}
