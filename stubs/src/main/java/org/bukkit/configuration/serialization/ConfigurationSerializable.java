// Stand-in for org.bukkit.configuration.serialization.ConfigurationSerializable (not the real Bukkit API): an object saved in YAML as a map with a "==" type key.
package org.bukkit.configuration.serialization;

import java.util.Map;

public interface ConfigurationSerializable {

    /** The values that a static deserialize(Map) of the class reads back. */
    Map<String, Object> serialize();
}
