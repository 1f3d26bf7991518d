// Stand-in for the host platform: calls a service of another application by name. "<cloudId>.<appId>.<serviceName>"
// is looked up in services.properties (value: class name, one instance per class), and the public
// method of that name taking that many arguments is called in this process.
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDBizException;

public class DispatchServiceHelper {

    private static final Properties REGISTRY = new Properties();
    private static final Map<String, Object> INSTANCES = new ConcurrentHashMap<>();

    static {
        try (InputStream in = DispatchServiceHelper.class.getResourceAsStream("/services.properties")) {
            if (in != null) {
                REGISTRY.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        String key = cloudId + "." + appId + "." + serviceName;
        String className = REGISTRY.getProperty(key);
        if (className == null) {
            throw new KDBizException("No service registered as " + key);
        }
        Object[] params = args == null ? new Object[0] : args;
        Object service = INSTANCES.computeIfAbsent(className.trim(), DispatchServiceHelper::newInstance);
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && accepts(method.getParameterTypes(), params)) {
                try {
                    return method.invoke(service, params);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    throw cause instanceof RuntimeException ? (RuntimeException) cause : new KDBizException(String.valueOf(cause));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new KDBizException("No method " + methodName + " with " + params.length + " arguments in " + className);
    }

    private static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create service " + className, e);
        }
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            if (args[i] == null ? types[i].isPrimitive() : !box(types[i]).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == int.class) {
            return Integer.class;
        }
        if (type == long.class) {
            return Long.class;
        }
        if (type == boolean.class) {
            return Boolean.class;
        }
        return type == double.class ? Double.class : Object.class;
    }
}
