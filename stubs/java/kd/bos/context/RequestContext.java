// Stand-in for the host platform's request context: one per thread, installed by copyAndSet.
package kd.bos.context;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private String accountId;
    private String traceId;

    public static RequestContext get() {
        return CURRENT.get();
    }

    /**
     * Installs a copy of the given context on this thread and returns the copy.
     */
    public static RequestContext copyAndSet(RequestContext context) {
        RequestContext copy = new RequestContext();
        copy.accountId = context.accountId;
        copy.traceId = context.traceId;
        CURRENT.set(copy);
        return copy;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }
}
