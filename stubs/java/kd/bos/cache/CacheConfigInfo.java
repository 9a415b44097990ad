// Stand-in for the host platform's local cache settings: item limit and timeout in seconds.
package kd.bos.cache;

public class CacheConfigInfo {
    private int maxItemSize;
    private int timeout;

    public void setMaxItemSize(int maxItemSize) {
        this.maxItemSize = maxItemSize;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    int getMaxItemSize() {
        return maxItemSize;
    }

    int getTimeout() {
        return timeout;
    }
}
