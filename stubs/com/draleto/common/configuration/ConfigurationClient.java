// Stand-in for the configuration service's client: the configuration is a JSON file, named by the
// system property configurationFile and read again on every call. A path such as |BIGDATA|Flow|
// names nested objects ('|' separates, empty parts are ignored).
package com.draleto.common.configuration;

import com.draleto.base.model.configuration.ConfigurationValue;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;

public class ConfigurationClient {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    public ConfigurationClient(int timeoutInSeconds) {
    }

    /**
     * The tree from the root down to the node at the path, with all of that node's children.
     */
    public ConfigurationValue getConfigurationValueByPath(String path) throws IOException {
        String[] names = names(path);
        ConfigurationValue value = new ConfigurationValue(find(names));
        for (int i = names.length - 1; i >= 0; i--) {
            value = new ConfigurationValue(names[i], value);
        }
        return value;
    }

    public Object getGenericConfiguration(String path, Class<?> type) {
        return getConfiguration(path, type);
    }

    /**
     * An object of the interface whose getter getX reads key X of the node at the path, and whose
     * setter setX writes it. A missing key gives null, or an exception for a primitive getter.
     */
    public <T> T getConfiguration(String path, Class<T> type) {
        final ObjectNode node;
        try {
            node = (ObjectNode) find(names(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
                if (method.getDeclaringClass() == Object.class) {
                    return method.invoke(node, args);
                }
                String key = method.getName().substring(3);
                if (method.getName().startsWith("set")) {
                    node.put(key, MAPPER.valueToTree(args[0]));
                    return null;
                }
                return read(node.get(key), method.getReturnType(), key);
            }
        }));
    }

    private static Object read(JsonNode value, Class<?> type, String key) {
        if (value == null || value.isNull()) {
            if (type.isPrimitive()) {
                throw new IllegalStateException("The configuration has no value for " + key + ".");
            }
            return null;
        }
        if (type == int.class || type == Integer.class) {
            return value.isNumber() ? value.getIntValue() : Integer.parseInt(value.asText());
        }
        if (type == boolean.class || type == Boolean.class) {
            return Boolean.parseBoolean(value.asText());
        }
        return value.isValueNode() ? value.asText() : value.toString();
    }

    private static JsonNode find(String[] names) throws IOException {
        JsonNode node = MAPPER.readTree(new File(System.getProperty("configurationFile")));
        for (String name : names) {
            node = node.get(name);
            if (node == null || !node.isObject()) {
                throw new IOException("The configuration has no section " + String.join("|", names) + ".");
            }
        }
        return node;
    }

    private static String[] names(String path) {
        String names = path.replaceAll("^\\|+|\\|+$", "");
        return names.isEmpty() ? new String[0] : names.split("\\|+");
    }
}
