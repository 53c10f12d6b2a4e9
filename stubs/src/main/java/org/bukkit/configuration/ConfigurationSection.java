// Stand-in for org.bukkit.configuration.ConfigurationSection (not the real Bukkit API): nested values reached by dotted paths.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {

    /** Values by key; a nested section is a ConfigurationSection. */
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final String name;

    protected ConfigurationSection() {
        this.name = "";
    }

    private ConfigurationSection(String name) {
        this.name = name;
    }

    /** The last key of this section's path; "" for the root. */
    public String getName() {
        return name;
    }

    /** Keys of this section; deep adds the dotted paths of everything below. */
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        map.forEach((key, value) -> {
            keys.add(key);
            if (deep && value instanceof ConfigurationSection section) {
                for (String sub : section.getKeys(true)) {
                    keys.add(key + "." + sub);
                }
            }
        });
        return keys;
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    public Object get(String path) {
        return get(path, null);
    }

    public Object get(String path, Object def) {
        ConfigurationSection section = this;
        String[] keys = path.split("\\.");
        for (int i = 0; i < keys.length - 1; i++) {
            if (!(section.map.get(keys[i]) instanceof ConfigurationSection child)) {
                return def;
            }
            section = child;
        }
        Object value = section.map.get(keys[keys.length - 1]);
        return value == null ? def : value;
    }

    /** Sets a value, making the sections on the way; null removes it. */
    public void set(String path, Object value) {
        int dot = path.lastIndexOf('.');
        ConfigurationSection section = dot < 0 ? this : sectionFor(path.substring(0, dot));
        String key = path.substring(dot + 1);
        if (value == null) {
            section.map.remove(key);
        } else {
            section.map.put(key, value);
        }
    }

    /** A new empty section at the path, replacing what was there. */
    public ConfigurationSection createSection(String path) {
        int dot = path.lastIndexOf('.');
        ConfigurationSection parent = dot < 0 ? this : sectionFor(path.substring(0, dot));
        ConfigurationSection section = new ConfigurationSection(path.substring(dot + 1));
        parent.map.put(section.name, section);
        return section;
    }

    private ConfigurationSection sectionFor(String path) {
        ConfigurationSection section = this;
        for (String key : path.split("\\.")) {
            section = section.map.get(key) instanceof ConfigurationSection child ? child : section.createSection(key);
        }
        return section;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    /** The value as text when it is a string, number or boolean; null for lists and sections. */
    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return isScalar(value) ? value.toString() : def;
    }

    public int getInt(String path) {
        return getInt(path, 0);
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    public double getDouble(String path) {
        return getDouble(path, 0);
    }

    public double getDouble(String path, double def) {
        return get(path) instanceof Number n ? n.doubleValue() : def;
    }

    public boolean getBoolean(String path) {
        return getBoolean(path, false);
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    public List<?> getList(String path) {
        return getList(path, null);
    }

    public List<?> getList(String path, List<?> def) {
        return get(path) instanceof List<?> list ? list : def;
    }

    /** The list's strings, numbers and booleans as text; empty when the value is no list. */
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) {
            for (Object value : list) {
                if (isScalar(value)) {
                    result.add(value.toString());
                }
            }
        }
        return result;
    }

    /** The list's maps; empty when the value is no list. */
    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> result = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) {
            for (Object value : list) {
                if (value instanceof Map<?, ?> entry) {
                    result.add(entry);
                }
            }
        }
        return result;
    }

    private static boolean isScalar(Object value) {
        return value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof Character;
    }
}
