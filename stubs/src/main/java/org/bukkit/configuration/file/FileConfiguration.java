// Stand-in for the Paper API (not Paper itself): only the members that SparkLogin calls.
package org.bukkit.configuration.file;

import java.util.LinkedHashMap;
import java.util.Map;

/** A YAML tree read with dotted paths ("a.b.c"); each getter returns its default when the path is absent. */
public abstract class FileConfiguration {
    protected Map<?, ?> root = new LinkedHashMap<>();

    public Object get(String path) {
        Object node = root;
        for (String part : path.split("\\.")) {
            if (!(node instanceof Map<?, ?> map)) {
                return null;
            }
            node = map.get(part);
        }
        return node;
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value != null ? value.toString() : def;
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    public long getLong(String path, long def) {
        return get(path) instanceof Number number ? number.longValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean bool ? bool : def;
    }
}
