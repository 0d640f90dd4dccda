/*
 * Stand-in for the platform's micro-service dispatch, so the project runs here: in process, it
 * creates kd.<appId>.<serviceUnit>.mservice.<serviceName without its leading I>Impl and calls its
 * public method of the given name with the params. An unknown service or method throws.
 */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DispatchServiceHelper {

    public static Object invokeBizService(String appId, String serviceUnit, String serviceName, String methodName,
                                          Object... params) {
        String className = "kd." + appId + "." + serviceUnit + ".mservice." + serviceName.substring(1) + "Impl";
        try {
            Class<?> type = Class.forName(className);
            for (Method method : type.getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                    return method.invoke(type.getDeclaredConstructor().newInstance(), params);
                }
            }
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("micro-service not found: " + className, e);
        }
        throw new IllegalStateException("micro-service method not found: " + className + "." + methodName);
    }
}
