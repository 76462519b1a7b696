// Stand-in for the configuration service's model: a node of the configuration tree, its children
// by name.
package com.draleto.base.model.configuration;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

public class ConfigurationValue {

    private final Map<String, ConfigurationValue> confValueMap = new LinkedHashMap<String, ConfigurationValue>();

    public ConfigurationValue(JsonNode node) {
        for (Iterator<Map.Entry<String, JsonNode>> fields = node.getFields(); fields.hasNext();) {
            Map.Entry<String, JsonNode> field = fields.next();
            confValueMap.put(field.getKey(), new ConfigurationValue(field.getValue()));
        }
    }

    public ConfigurationValue(String name, ConfigurationValue child) {
        confValueMap.put(name, child);
    }

    public Map<String, ConfigurationValue> getConfValueMap() {
        return confValueMap;
    }
}
