/*
 * Feeds GameSettings a YAML string with bad values and checks each result. A duration of 10 is
 * raised to 30 and a max-team-size of 99 is lowered to 8. The missing countdown takes its default
 * of 10. Of the blocks, nonsense and diamond are dropped while a namespaced upper-case name is
 * accepted. Commands lose their slash and their capitals.
 */
package org.selvira.thebridge.config;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class GameSettingsTest {

    @Test
    void badValuesAreClampedSkippedOrNormalised() throws Exception {
        YamlConfiguration config = new YamlConfiguration();
        config.loadFromString("""
                match:
                  duration: 10
                  max-team-size: 99
                  allowed-commands: ['/Spawn', 'msg']
                build:
                  allowed-blocks: [red_wool, nonsense, diamond, 'minecraft:BLUE_WOOL']
                """);
        GameSettings s = new GameSettings(config, Logger.getLogger("GameSettingsTest"));
        assertEquals(30, s.duration);
        assertEquals(8, s.maxTeamSize);
        assertEquals(10, s.countdown);
        assertEquals(Set.of(Material.RED_WOOL, Material.BLUE_WOOL), s.allowedBlocks);
        assertEquals(Set.of("spawn", "msg"), s.allowedCommands);
    }
}
