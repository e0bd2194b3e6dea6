// Stand-in for the Cosmic host's DispatchServiceHelper: calls a method of a platform (BOS) service registered in this process.
package kd.bos.web;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.host.HostServices;

public class DispatchServiceHelper {

    public static Object invokeBOSService(String serviceName, String methodName, Object... args) {
        Object service = HostServices.get(serviceName);
        if (service == null) {
            throw new KDException(new ErrorCode("service.notfound", "BOS service not found: " + serviceName));
        }
        for (Method m : service.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == args.length) {
                try {
                    return m.invoke(service, args);
                } catch (InvocationTargetException e) {
                    Throwable t = e.getCause();
                    throw t instanceof RuntimeException ? (RuntimeException) t : new KDException(t,
                            new ErrorCode("service.error", String.valueOf(t.getMessage())));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new KDException(new ErrorCode("service.notfound", serviceName + " has no method " + methodName));
    }
}
