// Stand-in for the host platform: extension point proxy. getPlugins() gives the default plug-in (if any), then the
// extensions registered under the proxy's key: classpath file extplugins.properties,
// "<key>=<class>[,<class>...]", each class with a public no-argument constructor.
package kd.bos.extplugin;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class PluginProxy<T> {

    private static final Properties REGISTRY = new Properties();

    static {
        try (InputStream in = PluginProxy.class.getResourceAsStream("/extplugins.properties")) {
            if (in != null) {
                REGISTRY.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private final T defaultPlugin;
    private final Class<T> type;
    private final String key;

    private PluginProxy(T defaultPlugin, Class<T> type, String key) {
        this.defaultPlugin = defaultPlugin;
        this.type = type;
        this.key = key;
    }

    public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String key) {
        return new PluginProxy<>(defaultPlugin, type, key);
    }

    public static <T> PluginProxy<T> create(Class<T> type, String key) {
        return new PluginProxy<>(null, type, key);
    }

    public List<T> getPlugins() {
        List<T> plugins = new ArrayList<>();
        if (defaultPlugin != null) {
            plugins.add(defaultPlugin);
        }
        String classNames = REGISTRY.getProperty(key, "");
        for (String className : classNames.split(",")) {
            if (!className.trim().isEmpty()) {
                try {
                    plugins.add(type.cast(Class.forName(className.trim()).getDeclaredConstructor().newInstance()));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot create extension " + className + " of " + key, e);
                }
            }
        }
        return plugins;
    }
}
