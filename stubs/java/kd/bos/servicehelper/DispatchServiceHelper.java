// Stand-in for the host platform's micro-service dispatch: services are objects registered under
// cloud, app and service name, and a call finds the public method by name and argument count.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDException;

public class DispatchServiceHelper {
    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    private DispatchServiceHelper() {
    }

    public static void register(String cloud, String app, String service, Object impl) {
        SERVICES.put(cloud + "/" + app + "/" + service, impl);
    }

    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        Object impl = SERVICES.get(cloud + "/" + app + "/" + service);
        if (impl == null) {
            throw new KDException("service not found: " + cloud + "/" + app + "/" + service);
        }
        for (Method candidate : impl.getClass().getMethods()) {
            // Only the method name and argument count are matched, so among overloads with the
            // same count the first one getMethods yields is called, whereas the platform hands the
            // call to the deployed service.
            if (candidate.getName().equals(method) && candidate.getParameterCount() == args.length) {
                try {
                    return candidate.invoke(impl, args);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    throw cause instanceof RuntimeException ? (RuntimeException) cause : new KDException(cause.getMessage());
                } catch (IllegalAccessException e) {
                    throw new KDException(e.getMessage());
                }
            }
        }
        throw new KDException("method not found: " + service + "." + method);
    }
}
