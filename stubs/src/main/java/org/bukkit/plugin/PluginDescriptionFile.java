// Stand-in for org.bukkit.plugin.PluginDescriptionFile (not the real Bukkit API): what a plugin.yml says.
package org.bukkit.plugin;

import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class PluginDescriptionFile {

    private final String name;
    private final String version;
    private final String main;
    private final List<String> softDepend;
    private final Map<String, Map<?, ?>> commands;
    private final Map<String, Map<?, ?>> permissions;

    /** Reads plugin.yml; IllegalArgumentException when name or main is missing. */
    public PluginDescriptionFile(Reader reader) {
        Object loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(reader);
        Map<?, ?> yaml = loaded instanceof Map<?, ?> map ? map : Map.of();
        // This throws IllegalArgumentException and does not check the name's characters; Bukkit
        // throws InvalidDescriptionException and rejects names with other characters.
        if (yaml.get("name") == null || yaml.get("main") == null) {
            throw new IllegalArgumentException("plugin.yml needs a name and a main class");
        }
        name = yaml.get("name").toString();
        // A missing version becomes the text "null" here, where Bukkit refuses the file.
        version = String.valueOf(yaml.get("version"));
        main = yaml.get("main").toString();
        softDepend = strings(yaml.get("softdepend"));
        commands = sections(yaml.get("commands"));
        permissions = sections(yaml.get("permissions"));
    }

    /** A list, or a single value, as strings. */
    public static List<String> strings(Object value) {
        List<String> result = new ArrayList<>();
        if (value instanceof List<?> list) {
            list.forEach(item -> result.add(String.valueOf(item)));
        } else if (value != null) {
            result.add(value.toString());
        }
        return result;
    }

    private static Map<String, Map<?, ?>> sections(Object value) {
        Map<String, Map<?, ?>> result = new LinkedHashMap<>();
        if (value instanceof Map<?, ?> map) {
            map.forEach((key, entry) -> result.put(String.valueOf(key), entry instanceof Map<?, ?> m ? m : Map.of()));
        }
        return result;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    public List<String> getSoftDepend() {
        return softDepend;
    }

    /** Each command's plugin.yml entry (description, usage, aliases, permission) by name. */
    public Map<String, Map<?, ?>> getCommands() {
        return commands;
    }

    /** Each permission's plugin.yml entry (default, children) by name. */
    public Map<String, Map<?, ?>> getPermissions() {
        return permissions;
    }
}
