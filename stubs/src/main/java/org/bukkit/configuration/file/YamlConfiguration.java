// Stand-in for org.bukkit.configuration.file.YamlConfiguration (not the real Bukkit API): real YAML through snakeyaml, with ItemStack and PotionEffect kept under a "==" key.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

import standin.StandInServer;

/**
 * Reads and writes configuration as YAML the way Bukkit does, except that ItemStack and
 * PotionEffect are the only serialized objects turned back into objects on load.
 */
public class YamlConfiguration extends FileConfiguration {

    private static final String ITEM_STACK = "org.bukkit.inventory.ItemStack";
    private static final String POTION_EFFECT = "PotionEffect";

    /** A configuration read from the file; empty when the file is missing or unreadable (the error is logged). */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException | java.nio.file.NoSuchFileException ignored) {
            // A missing file is an empty configuration.
        } catch (IOException | InvalidConfigurationException exception) {
            StandInServer.get().error("Cannot load " + file, exception);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException exception) {
            StandInServer.get().error("Cannot load configuration from stream", exception);
        }
        return config;
    }

    @Override
    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        options.setWidth(4096);
        options.setAllowUnicode(true);
        Object tree = toYaml(this);
        return ((Map<?, ?>) tree).isEmpty() ? "" : new Yaml(options).dump(tree);
    }

    @Override
    public void loadFromString(String text) throws InvalidConfigurationException {
        Object tree;
        try {
            tree = new Yaml(new SafeConstructor(new LoaderOptions())).load(text);
        } catch (YAMLException exception) {
            throw new InvalidConfigurationException("Invalid YAML: " + exception.getMessage(), exception);
        }
        if (tree != null && !(tree instanceof Map)) {
            throw new InvalidConfigurationException("The top level is not a map.", null);
        }
        map.clear();
        if (tree != null) {
            fill(this, (Map<?, ?>) fromYaml(tree));
        }
    }

    /** Maps under the root become sections; maps inside lists stay maps. */
    private static void fill(ConfigurationSection section, Map<?, ?> values) {
        values.forEach((key, value) -> {
            if (value instanceof Map<?, ?> child) {
                fill(section.createSection(key.toString()), child);
            } else {
                section.set(key.toString(), value);
            }
        });
    }

    /** Turns read YAML into values, rebuilding objects saved under "==". */
    private static Object fromYaml(Object value) {
        if (value instanceof Map<?, ?> source) {
            Map<String, Object> result = new LinkedHashMap<>();
            source.forEach((key, child) -> result.put(String.valueOf(key), fromYaml(child)));
            Object type = result.get("==");
            // Bukkit rebuilds any registered ConfigurationSerializable type named under "=="; here
            // every other type stays a plain map, so it reads back differently from how it was
            // written.
            if (ITEM_STACK.equals(type)) {
                return ItemStack.deserialize(result);
            }
            if (POTION_EFFECT.equals(type)) {
                return PotionEffect.deserialize(result);
            }
            return result;
        }
        if (value instanceof List<?> list) {
            List<Object> result = new ArrayList<>();
            list.forEach(child -> result.add(fromYaml(child)));
            return result;
        }
        return value;
    }

    /** Turns values into plain maps, lists and scalars for snakeyaml. */
    private static Object toYaml(Object value) {
        if (value instanceof ConfigurationSection section) {
            Map<String, Object> result = new LinkedHashMap<>();
            for (String key : section.getKeys(false)) {
                result.put(key, toYaml(section.get(key, null)));
            }
            return result;
        }
        if (value instanceof ConfigurationSerializable serializable) {
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("==", value instanceof PotionEffect ? POTION_EFFECT : value.getClass().getName());
            serializable.serialize().forEach((key, child) -> result.put(key, toYaml(child)));
            return result;
        }
        if (value instanceof Map<?, ?> source) {
            Map<String, Object> result = new LinkedHashMap<>();
            source.forEach((key, child) -> result.put(String.valueOf(key), toYaml(child)));
            return result;
        }
        if (value instanceof Object[] array) {
            return toYaml(Arrays.asList(array));
        }
        if (value instanceof Iterable<?> list) {
            List<Object> result = new ArrayList<>();
            list.forEach(child -> result.add(toYaml(child)));
            return result;
        }
        if (value instanceof Float number) {
            return number.doubleValue();
        }
        return value instanceof Enum<?> constant ? constant.name() : value;
    }
}
