/*
 * Tests the chest menu opened by /thebridge setup: its items show the arena, and clicking them
 * runs the same setup actions as the typed commands. top returns whatever inventory the player has
 * open, so checking its holder tells whether the menu is still shown after a click.
 */
package org.selvira.thebridge.gui;

import static org.junit.jupiter.api.Assertions.*;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.junit.jupiter.api.Test;
import org.selvira.thebridge.ServerTest;
import org.selvira.thebridge.arena.Arena;
import org.selvira.thebridge.arena.ArenaState;

class SetupMenuTest extends ServerTest {

    private Inventory top(String player) {
        return server.player(player).getOpenInventory().getTopInventory();
    }

    private void click(String player, int slot, ClickType click) {
        server.click(player, slot, click);
        server.tick(1); // the menu acts on the next tick
    }

    @Test
    void menuShowsArenaAndClicksRunTheSetupCommands() {
        Arena arena = setUpArena();
        server.chat("Admin", "/thebridge setup sky");
        Inventory menu = top("Admin");
        assertInstanceOf(SetupMenu.class, menu.getHolder());
        assertTrue(menu.getItem(4).getItemMeta().getDisplayName().contains("sky"));

        // A left click on slot 23 raises the team size from 1 to 2 and redraws that item's lore as
        // 2v2; a right click lowers it back.
        click("Admin", 23, ClickType.LEFT);
        assertEquals(2, arena.getTeamSize());
        assertTrue(String.join("|", menu.getItem(23).getItemMeta().getLore()).contains("2v2"));
        // the clicked item stays in the menu and never reaches the player
        assertEquals(Material.ARMOR_STAND, menu.getItem(23).getType());
        assertNull(server.player("Admin").getInventory().getItem(0));
        click("Admin", 23, ClickType.RIGHT);
        assertEquals(1, arena.getTeamSize());

        server.move("Admin", 3.5, 64, 2.5, null);
        // Slot 14 marks corner 1 at the admin's position, block x 3, and closes the menu.
        click("Admin", 14, ClickType.LEFT);
        assertFalse(top("Admin").getHolder() instanceof SetupMenu);
        // corner 2 is still 19 65 1 from the blue goal selection
        assertEquals(3, plugin().getArenaManager()
                .getSelectedRegion(server.player("Admin").getUniqueId(), "world").minX());

        server.chat("Admin", "/thebridge setup sky");
        // Slot 31 toggles the arena: the first click enables it in WAITING, and after the menu is
        // reopened, the second click disables it.
        click("Admin", 31, ClickType.LEFT);
        assertTrue(arena.isEnabled());
        assertEquals(ArenaState.WAITING, arena.getState());
        server.chat("Admin", "/thebridge setup sky");
        click("Admin", 31, ClickType.LEFT);
        assertFalse(arena.isEnabled());
        assertEquals(ArenaState.DISABLED, arena.getState());
    }

    @Test
    void clickWithoutAdminPermissionIsRefused() {
        Arena arena = setUpArena();
        Player alice = server.connect("Alice");
        // The menu is opened on Alice directly, without the command, so the permission check made
        // on the click itself is what gets tested.
        new SetupMenu(plugin(), plugin().getArenaManager(), plugin().getMatchManager(), "sky", alice.getUniqueId())
                .open(alice);
        click("Alice", 23, ClickType.LEFT);
        assertEquals(1, arena.getTeamSize());
        assertTrue(got("Alice", "You don't have permission"));
        // The refused click also closes the menu and puts nothing into her inventory.
        assertFalse(top("Alice").getHolder() instanceof SetupMenu);
        assertNull(alice.getInventory().getItem(0));
    }
}
