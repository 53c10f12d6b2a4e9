// Stand-in for the Minecraft server (not the real Minecraft server): starts in a folder, loads plug-ins, and does what players and the world do, for tests and the console alike.
package standin;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.stream.Stream;

import me.clip.placeholderapi.PlaceholderAPIPlugin;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Starts a pretend server in a folder, loads plug-ins from jars or the class path, and drives
 * players, blocks, damage and inventory clicks by firing the matching Bukkit events and then
 * applying the outcome. Its files differ from a real server's: ops are lower-cased names in
 * ops.txt rather than ops.json, player data is YAML under playerdata, and each world is a text
 * file under worlds. Time does not pass on its own; the scheduler only ticks through tick.
 */
public class StandInServer extends Server {

    private static final Object OUTPUT = new Object();

    private final Path folder;
    private final List<String> transcript = Collections.synchronizedList(new ArrayList<>());
    /** Lower-cased names of the operators, kept in ops.txt. */
    private final Set<String> ops = new TreeSet<>();
    /** Plug-ins in the order they were enabled. */
    private final List<JavaPlugin> enabled = new ArrayList<>();
    private boolean running = true;

    private StandInServer(Path folder) {
        this.folder = folder.toAbsolutePath();
    }

    // ---- start and plug-ins ----

    /** Makes this the Bukkit server, loads ops and the worlds kept in the folder, and PlaceholderAPI when asked. */
    public static StandInServer start(Path folder, boolean placeholderApi) {
        StandInServer server = new StandInServer(folder);
        Bukkit.setServer(server);
        try {
            Files.createDirectories(server.folder.resolve("worlds"));
            Path ops = server.folder.resolve("ops.txt");
            if (Files.exists(ops)) {
                Files.readAllLines(ops).forEach(name -> server.ops.add(name.trim().toLowerCase(Locale.ROOT)));
            }
            server.loadWorld("world");
            try (Stream<Path> files = Files.list(server.folder.resolve("worlds"))) {
                files.map(file -> file.getFileName().toString()).filter(name -> name.endsWith(".txt"))
                        .forEach(name -> server.loadWorld(name.substring(0, name.length() - 4)));
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        if (placeholderApi) {
            server.register(new PlaceholderAPIPlugin(), new PluginDescriptionFile(new StringReader(PlaceholderAPIPlugin.PLUGIN_YML)), null);
        }
        return server;
    }

    /** The running stand-in server, or null. */
    public static StandInServer get() {
        return Bukkit.getServer() instanceof StandInServer server ? server : null;
    }

    /** Loads a plug-in jar as a server loads its plugins folder, in its own class loader. */
    public JavaPlugin loadPlugin(Path jar) {
        try {
            URLClassLoader loader = new URLClassLoader(new URL[] {jar.toUri().toURL()}, StandInServer.class.getClassLoader());
            return load(loader.findResource("plugin.yml"), loader, loader);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /** Loads the plug-in whose plugin.yml is on the class path (as target/classes is in the plug-in's tests). */
    public JavaPlugin loadPluginFromClassPath() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        loader = loader != null ? loader : StandInServer.class.getClassLoader();
        return load(loader.getResource("plugin.yml"), loader, null);
    }

    private JavaPlugin load(URL yml, ClassLoader classes, URLClassLoader jarLoader) {
        if (yml == null) {
            throw new IllegalArgumentException("No plugin.yml found");
        }
        try (Reader reader = new InputStreamReader(yml.openStream(), StandardCharsets.UTF_8)) {
            PluginDescriptionFile description = new PluginDescriptionFile(reader);
            Object plugin = Class.forName(description.getMain(), true, classes).getDeclaredConstructor().newInstance();
            return register((JavaPlugin) plugin, description, jarLoader);
        } catch (IOException | ReflectiveOperationException exception) {
            throw new IllegalArgumentException("Cannot load the plug-in of " + yml + ": " + exception, exception);
        }
    }

    private JavaPlugin register(JavaPlugin plugin, PluginDescriptionFile description, URLClassLoader jarLoader) {
        if (pluginManager.getPlugin(description.getName()) != null) {
            throw new IllegalArgumentException("A plug-in named " + description.getName() + " is already loaded");
        }
        plugin.init(description, folder.resolve("plugins").resolve(description.getName()).toFile(), jarLoader);
        pluginManager.addPlugin(plugin);
        description.getCommands().forEach((name, entry) -> {
            List<String> aliases = PluginDescriptionFile.strings(entry.get("aliases"));
            PluginCommand command = new PluginCommand(name, aliases, text(entry.get("usage")), text(entry.get("permission")), plugin);
            Stream.concat(Stream.of(name), aliases.stream())
                    .forEach(label -> commands.putIfAbsent(label.toLowerCase(Locale.ROOT), command));
        });
        return plugin;
    }

    private static String text(Object value) {
        return value == null ? null : value.toString();
    }

    /** Enables the loaded plug-ins, each after those it soft-depends on, then runs the first tick. */
    public void enablePlugins() {
        List<JavaPlugin> left = new ArrayList<>(Arrays.asList(pluginManager.getPlugins()));
        left.removeAll(enabled);
        while (!left.isEmpty()) {
            // Only soft dependencies order the enabling here, and a cycle falls back to the first
            // plug-in left. A real server also orders plug-ins by depend and loadbefore, and it
            // refuses a plug-in whose hard dependency is missing, whereas this one enables it
            // anyway.
            JavaPlugin next = left.stream().filter(plugin -> left.stream().noneMatch(other -> other != plugin
                    && plugin.getDescription().getSoftDepend().stream()
                            .anyMatch(other.getName()::equalsIgnoreCase))).findFirst().orElse(left.get(0));
            left.remove(next);
            enabled.add(next);
            pluginManager.enablePlugin(next);
        }
        tick(1);
    }

    // ---- output ----

    /** Prints "[receiver] line" for each line of the text (no prefix for a null receiver) and keeps it in the transcript. */
    public static void print(String receiver, String text) {
        StandInServer server = get();
        synchronized (OUTPUT) {
            for (String line : text.split("\n", -1)) {
                String out = receiver == null ? line : "[" + receiver + "] " + line;
                System.out.println(out);
                if (server != null) {
                    server.transcript.add(out);
                }
            }
        }
    }

    /** Prints a server error with its stack trace, as a real server logs it. */
    public static void error(String message, Throwable throwable) {
        print("Server", "SEVERE " + message);
        printTrace(throwable);
    }

    private static void printTrace(Throwable throwable) {
        if (throwable != null) {
            StringWriter trace = new StringWriter();
            throwable.printStackTrace(new PrintWriter(trace));
            print(null, trace.toString().stripTrailing());
        }
    }

    /** A plug-in logger printing "[name] LEVEL text". */
    public static Logger logger(String name) {
        Logger logger = new Logger(name, null) { };
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                print(name, record.getLevel().getName() + " " + new SimpleFormatter().formatMessage(record));
                printTrace(record.getThrown());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    /** Every line printed while this server ran. */
    public List<String> transcript() {
        synchronized (transcript) {
            return new ArrayList<>(transcript);
        }
    }

    public void clearTranscript() {
        transcript.clear();
    }

    // ---- permissions and console commands ----

    public boolean isOp(String name) {
        return ops.contains(name.toLowerCase(Locale.ROOT));
    }

    /** Ops hold every permission; others those whose plugin.yml default is true or not op. */
    public boolean hasPermission(Player player, String permission) {
        // Ops get every permission here, even one whose plugin.yml default is false, which Bukkit
        // does not grant to ops. Non-ops get only permissions whose default is true or not op,
        // with no permission attachments or child permissions.
        if (isOp(player.getName())) {
            return true;
        }
        Set<String> held = new HashSet<>();
        for (JavaPlugin plugin : pluginManager.getPlugins()) {
            plugin.getDescription().getPermissions().forEach((name, entry) -> {
                if (List.of("true", "not op", "notop", "!op").contains(String.valueOf(entry.get("default")).toLowerCase(Locale.ROOT))) {
                    held.add(name.toLowerCase(Locale.ROOT));
                }
            });
        }
        return held.contains(permission.toLowerCase(Locale.ROOT));
    }

    /** Runs a console line: stop, op, deop, give, or any plug-in command (a leading slash is allowed). */
    public void console(String line) {
        String command = line.trim().replaceFirst("^/", "");
        if (command.equalsIgnoreCase("stop")) {
            stop();
        } else {
            dispatchCommand(console, command);
        }
    }

    /** The server's own op, deop, give and effect (for ops and the console), then the plug-in commands. */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split(" +");
        String label = words[0].toLowerCase(Locale.ROOT);
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        if (!List.of("op", "deop", "give", "effect").contains(label)) {
            return super.dispatchCommand(sender, commandLine);
        } else if (!(sender instanceof ConsoleCommandSender) && !isOp(sender.getName())) {
            sender.sendMessage("I'm sorry, but you do not have permission to perform this command.");
        } else if (label.equals("give")) {
            Player player = args.length < 2 ? null : getPlayerExact(args[0]);
            Material material = args.length < 2 ? null : Material.matchMaterial(args[1]);
            if (args.length < 2 || args.length > 3) {
                sender.sendMessage("Usage: /give <player> <material> [amount]");
            } else if (player == null) {
                sender.sendMessage("No player was found");
            } else if (material == null || !material.isItem() || material == Material.AIR) {
                sender.sendMessage("Unknown item '" + args[1] + "'");
            } else {
                int amount = args.length == 3 ? Integer.parseInt(args[2]) : 1;
                player.getInventory().addItem(new ItemStack(material, amount));
                sender.sendMessage("Gave " + amount + " [" + material + "] to " + player.getName());
            }
        } else if (label.equals("effect")) {
            // The vanilla effect command takes a give or clear subcommand first; this one reads
            // the player straight after the label.
            Player player = args.length < 3 ? null : getPlayerExact(args[0]);
            PotionEffectType type = args.length < 3 ? null : PotionEffectType.getByName(args[1]);
            if (args.length < 3 || args.length > 4) {
                sender.sendMessage("Usage: /effect <player> <type> <seconds> [amplifier]");
            } else if (player == null) {
                sender.sendMessage("No player was found");
            } else if (type == null) {
                sender.sendMessage("Unknown effect '" + args[1] + "'");
            } else {
                int amplifier = args.length == 4 ? Integer.parseInt(args[3]) : 0;
                player.addPotionEffect(new PotionEffect(type, Integer.parseInt(args[2]) * 20, amplifier));
                sender.sendMessage("Applied effect " + type.getName() + " to " + player.getName());
            }
        } else if (args.length != 1) {
            sender.sendMessage("Usage: /" + label + " <player>");
        } else {
            boolean op = label.equals("op");
            if (op) {
                ops.add(args[0].toLowerCase(Locale.ROOT));
            } else {
                ops.remove(args[0].toLowerCase(Locale.ROOT));
            }
            try {
                Files.write(folder.resolve("ops.txt"), ops);
            } catch (IOException exception) {
                error("Cannot save ops.txt", exception);
            }
            sender.sendMessage("Made " + args[0] + (op ? " a server operator" : " no longer a server operator"));
        }
        return true;
    }

    // ---- players ----

    /** The online player of that name (ignoring case), or null. */
    public Player player(String name) {
        return getPlayerExact(name);
    }

    private Player need(String name) {
        Player player = getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException("No player named " + name + " is online");
        }
        return player;
    }

    /** Connects a player with its saved state, or new at the spawn of "world"; then PlayerJoinEvent. */
    public Player connect(String name) {
        // Only PlayerJoinEvent fires here. A real server fires the pre-login and login events
        // first, and either of those can refuse the player.
        if (!name.matches("[A-Za-z0-9_]{1,16}") || getPlayerExact(name) != null) {
            throw new IllegalArgumentException(name + " is no player name or is already online");
        }
        Player player = new Player(name, getWorld("world").getSpawnLocation());
        if (Files.exists(playerFile(player))) {
            readPlayer(player, YamlConfiguration.loadConfiguration(playerFile(player).toFile()));
        }
        players.put(player.getUniqueId(), player);
        print("server", name + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    /** PlayerQuitEvent, then the player's state is saved and it goes offline. */
    public void disconnect(String name) {
        Player player = need(name);
        pluginManager.callEvent(new PlayerQuitEvent(player));
        player.closeInventory();
        savePlayer(player);
        players.remove(player.getUniqueId());
        print("server", player.getName() + " left the game");
    }

    private Path playerFile(Player player) {
        return folder.resolve("playerdata").resolve(player.getUniqueId() + ".yml");
    }

    private void savePlayer(Player player) {
        YamlConfiguration yaml = new YamlConfiguration();
        Location at = player.getLocation();
        yaml.set("world", at.getWorld().getName());
        yaml.set("position", List.of(at.getX(), at.getY(), at.getZ(), at.getYaw(), at.getPitch()));
        yaml.set("game-mode", player.getGameMode().name());
        List<ItemStack> items = new ArrayList<>();
        for (int slot = 0; slot < player.getInventory().getSize(); slot++) {
            items.add(player.getInventory().getItem(slot));
        }
        yaml.set("inventory", items);
        yaml.set("effects", player.getActivePotionEffects());
        yaml.set("state", List.of(player.getHealth(), player.getFoodLevel(), player.getSaturation(), player.getLevel(),
                player.getExp(), player.getAllowFlight(), player.isFlying(), player.getFallDistance(), player.getFireTicks()));
        try {
            yaml.save(playerFile(player).toFile());
        } catch (IOException exception) {
            error("Cannot save the data of " + player.getName(), exception);
        }
    }

    private void readPlayer(Player player, YamlConfiguration yaml) {
        World world = getWorld(yaml.getString("world"));
        List<?> p = yaml.getList("position", List.of());
        if (world != null && p.size() == 5) {
            player.teleport(new Location(world, number(p, 0), number(p, 1), number(p, 2), (float) number(p, 3), (float) number(p, 4)));
        }
        player.setGameMode(GameMode.valueOf(yaml.getString("game-mode", "SURVIVAL")));
        List<?> items = yaml.getList("inventory", List.of());
        for (int slot = 0; slot < Math.min(items.size(), player.getInventory().getSize()); slot++) {
            player.getInventory().setItem(slot, items.get(slot) instanceof ItemStack item ? item : null);
        }
        yaml.getList("effects", List.of()).forEach(effect -> player.addPotionEffect((PotionEffect) effect));
        List<?> s = yaml.getList("state", List.of());
        if (s.size() == 9) {
            player.setHealth(Math.min(player.getMaxHealth(), number(s, 0)));
            player.setFoodLevel((int) number(s, 1));
            player.setSaturation((float) number(s, 2));
            player.setLevel((int) number(s, 3));
            player.setExp((float) number(s, 4));
            player.setAllowFlight(Boolean.TRUE.equals(s.get(5)));
            player.setFlying(player.getAllowFlight() && Boolean.TRUE.equals(s.get(6)));
            player.setFallDistance((float) number(s, 7));
            player.setFireTicks((int) number(s, 8));
        }
    }

    private static double number(List<?> list, int index) {
        return ((Number) list.get(index)).doubleValue();
    }

    /** Text chats to everyone; text starting with / is a command that first passes PlayerCommandPreprocessEvent. */
    public void chat(String player, String text) {
        Player sender = need(player);
        // Plain chat goes straight to every online player without the asynchronous chat event a
        // real server fires, so plug-ins cannot change or cancel it.
        if (!text.startsWith("/")) {
            getOnlinePlayers().forEach(receiver -> receiver.sendMessage("<" + sender.getName() + "> " + text));
            return;
        }
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(sender, text);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            dispatchCommand(sender, event.getMessage().substring(1));
        }
    }

    /** What a client offers for the partial command line (labels, or the TabCompleter's list); printed as "[name tab] a, b". */
    public List<String> tabComplete(String player, String partial) {
        Player sender = need(player);
        String line = partial.replaceFirst("^/", "");
        int space = line.indexOf(' ');
        // No TabCompleteEvent fires here, so only the command's own TabCompleter or the
        // player-name fallback shapes the result.
        PluginCommand command = getPluginCommand(space < 0 ? "" : line.substring(0, space));
        String[] args = line.substring(space + 1).split(" ", -1);
        List<String> result = new ArrayList<>();
        if (space < 0) {
            commands.forEach((label, known) -> {
                if (label.startsWith(line.toLowerCase(Locale.ROOT)) && allowed(sender, known)) {
                    result.add(label);
                }
            });
        } else if (command != null && allowed(sender, command)) {
            List<String> options = null;
            try {
                options = command.getTabCompleter() == null ? null
                        : command.getTabCompleter().onTabComplete(sender, command, line.substring(0, space), args);
            } catch (Throwable throwable) {
                error("Exception when " + sender.getName() + " attempted to tab complete " + partial, throwable);
                options = List.of();
            }
            String last = args[args.length - 1].toLowerCase(Locale.ROOT);
            result.addAll(options != null ? options : getOnlinePlayers().stream().map(Player::getName)
                    .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(last)).toList());
        }
        print(sender.getName() + " tab", String.join(", ", result));
        return result;
    }

    private static boolean allowed(CommandSender sender, PluginCommand command) {
        return command.getPermission() == null || sender.hasPermission(command.getPermission());
    }

    /** PlayerMoveEvent; true when the player moved, false when the move was cancelled. */
    public boolean move(String player, double x, double y, double z, String worldOrNull) {
        Player mover = need(player);
        Location from = mover.getLocation();
        World world = worldOrNull == null ? mover.getWorld() : world(worldOrNull, true);
        PlayerMoveEvent event = new PlayerMoveEvent(mover, from, new Location(world, x, y, z, from.getYaw(), from.getPitch()));
        pluginManager.callEvent(event);
        if (event.isCancelled() || event.getTo() == null) {
            return false;
        }
        mover.walkTo(event.getTo());
        return true;
    }

    /** Puts the block (material or block data text) into air, then BlockPlaceEvent; a cancelled one is put back. */
    public boolean place(String player, int x, int y, int z, String material) {
        Player placer = need(player);
        Material type = Material.matchMaterial(material);
        if (type != null && !type.isBlock()) {
            throw new IllegalArgumentException(type + " is not a block");
        }
        BlockData data = type != null ? createBlockData(type) : createBlockData(material);
        Block block = placer.getWorld().getBlockAt(x, y, z);
        // Only air can take a block here; a real server also places into replaceable blocks such
        // as tall grass or water.
        if (!isAir(block.getType())) {
            throw new IllegalArgumentException("There is already " + block.getBlockData() + " at " + x + " " + y + " " + z);
        }
        BlockState replaced = block.getState();
        block.setBlockData(data);
        BlockPlaceEvent event = new BlockPlaceEvent(block, replaced, placer);
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            block.setBlockData(replaced.getBlockData());
        }
        print("server", placer.getName() + (event.isCancelled() ? " could not place " : " placed ") + data + " at " + x + " " + y + " " + z);
        return !event.isCancelled();
    }

    /** BlockBreakEvent while the block is there; unless cancelled it drops as an item (if asked) and becomes air. */
    public boolean breakBlock(String player, int x, int y, int z) {
        Player breaker = need(player);
        Block block = breaker.getWorld().getBlockAt(x, y, z);
        if (isAir(block.getType())) {
            throw new IllegalArgumentException("There is no block at " + x + " " + y + " " + z);
        }
        String was = block.getBlockData().getAsString();
        BlockBreakEvent event = new BlockBreakEvent(block, breaker);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            if (event.isDropItems() && block.getType().isItem()) {
                block.getWorld().dropItem(new Location(block.getWorld(), x + 0.5, y + 0.5, z + 0.5));
            }
            block.setType(Material.AIR);
        }
        print("server", breaker.getName() + (event.isCancelled() ? " could not break " : " broke ") + was + " at " + x + " " + y + " " + z);
        return !event.isCancelled();
    }

    private static boolean isAir(Material type) {
        return List.of(Material.AIR, Material.CAVE_AIR, Material.VOID_AIR).contains(type);
    }

    /** EntityExplodeEvent over the non-air blocks within the radius; those left in the list become air. */
    public void explode(String world, int x, int y, int z, int radius) {
        World in = world(world, true);
        List<Block> blocks = new ArrayList<>();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    Block block = in.getBlockAt(x + dx, y + dy, z + dz);
                    // Every non-air block in the sphere is listed whatever its blast resistance,
                    // and the event is made from the block list alone. A real explosion traces
                    // rays and spares resistant blocks.
                    if (dx * dx + dy * dy + dz * dz <= radius * radius && !isAir(block.getType())) {
                        blocks.add(block);
                    }
                }
            }
        }
        int found = blocks.size();
        EntityExplodeEvent event = new EntityExplodeEvent(blocks);
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            blocks.clear();
        }
        event.blockList().forEach(block -> block.setType(Material.AIR));
        print("server", "Explosion at " + in.getName() + " " + x + " " + y + " " + z + " destroyed " + event.blockList().size()
                + " of " + found + " block(s)");
    }

    /** A melee hit: EntityDamageByEntityEvent with cause ENTITY_ATTACK. */
    public void hit(String attacker, String victim, double damage) {
        Player target = vulnerable(victim);
        damage(target, new EntityDamageByEntityEvent(need(attacker), target, DamageCause.ENTITY_ATTACK, damage));
    }

    /** An arrow hit: the arrow stays at the victim; EntityDamageByEntityEvent with cause PROJECTILE. */
    public void shoot(String attacker, String victim, double damage) {
        Player shooter = need(attacker);
        Player target = vulnerable(victim);
        damage(target, new EntityDamageByEntityEvent(target.getWorld().spawnArrow(target.getLocation(), shooter), target,
                DamageCause.PROJECTILE, damage));
    }

    private Player vulnerable(String name) {
        Player player = need(name);
        if (player.getGameMode() == GameMode.CREATIVE || player.getGameMode() == GameMode.SPECTATOR) {
            throw new IllegalArgumentException(player.getName() + " cannot be hurt in " + player.getGameMode() + " mode");
        }
        return player;
    }

    /** Fires a damage event (any cause); uncancelled damage lowers health, and at zero the player dies and respawns at once. */
    public void damage(Player victim, EntityDamageEvent event) {
        pluginManager.callEvent(event);
        String what = event.getCause() + " damage " + event.getFinalDamage() + " to " + victim.getName();
        double health = victim.getHealth() - event.getFinalDamage();
        if (event.isCancelled() || health > 0) {
            if (!event.isCancelled()) {
                victim.setHealth(Math.min(health, victim.getMaxHealth()));
            }
            print("server", what + (event.isCancelled() ? " was cancelled" : " (health " + health + ")"));
            return;
        }
        // Death here fires no PlayerDeathEvent, keeps the inventory and experience, and respawns
        // the player at once. A real server fires that event, drops the items unless keepInventory
        // is on, and waits for the client to respawn.
        victim.setHealth(0);
        print("server", victim.getName() + " died");
        PlayerRespawnEvent respawn = new PlayerRespawnEvent(victim, getWorld("world").getSpawnLocation());
        pluginManager.callEvent(respawn);
        victim.teleport(respawn.getRespawnLocation());
        victim.getActivePotionEffects().forEach(effect -> victim.removePotionEffect(effect.getType()));
        victim.setHealth(victim.getMaxHealth());
        victim.setFoodLevel(20);
        victim.setSaturation(5);
        victim.setFireTicks(0);
        print("server", victim.getName() + " respawned at " + victim.getLocation());
    }

    /** InventoryClickEvent on a raw slot of the open view; uncancelled, a top item moves to the player's inventory. */
    public void click(String player, int rawSlot, ClickType click) {
        Player clicker = need(player);
        InventoryView view = clicker.getOpenInventory();
        Inventory clicked = view.getInventory(rawSlot);
        if (clicked == null) {
            throw new IllegalArgumentException("Slot " + rawSlot + " is outside the open view (0-" + (view.countSlots() - 1) + ")");
        }
        InventoryClickEvent event = new InventoryClickEvent(view, rawSlot, click);
        pluginManager.callEvent(event);
        ItemStack item = event.getCurrentItem();
        // Every click type, left, right or middle alike, moves the clicked top item into the
        // player's inventory, much as a shift-click would on a real server, and no cursor item is
        // picked up.
        if (!event.isCancelled() && clicked == view.getTopInventory() && item != null) {
            clicked.setItem(event.getSlot(), null);
            clicker.getInventory().addItem(item);
        }
    }

    /** Runs count ticks of the scheduler. */
    public void tick(int count) {
        for (int i = 0; i < count; i++) {
            scheduler.tick();
        }
    }

    /** World, position, game mode, health, food, the inventory and the open inventory, item by item. */
    public String look(String player) {
        Player target = need(player);
        List<String> lines = new ArrayList<>();
        lines.add(target.getName() + " at " + target.getLocation() + ", " + target.getGameMode() + (isOp(target.getName()) ? ", op" : ""));
        lines.add("health " + target.getHealth() + "/" + target.getMaxHealth() + ", food " + target.getFoodLevel() + ", saturation "
                + target.getSaturation() + ", level " + target.getLevel() + ", exp " + target.getExp() + ", allow-flight "
                + target.getAllowFlight() + ", flying " + target.isFlying() + ", effects " + target.getActivePotionEffects());
        lines.add("inventory:");
        String[] names = {"boots", "leggings", "chestplate", "helmet", "off hand"};
        Inventory inventory = target.getInventory();
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            if (inventory.getItem(slot) != null) {
                lines.add("  " + (slot < 36 ? "slot " + slot : names[slot - 36]) + ": " + describe(inventory.getItem(slot)));
            }
        }
        Inventory top = target.getOpenInventory().getTopInventory();
        if (top.getHolder() != target) {
            lines.add("open: " + ChatColor.stripColor(top.getTitle()) + " (" + top.getSize() + " slots)");
            for (int slot = 0; slot < top.getSize(); slot++) {
                if (top.getItem(slot) != null) {
                    lines.add("  slot " + slot + ": " + describe(top.getItem(slot)));
                }
            }
        }
        return String.join("\n", lines);
    }

    private static String describe(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        return item.getType() + " x" + item.getAmount()
                + (meta != null && meta.hasDisplayName() ? " \"" + ChatColor.stripColor(meta.getDisplayName()) + "\"" : "")
                + (meta != null && meta.hasLore() ? " lore: " + ChatColor.stripColor(String.join(" | ", meta.getLore())) : "")
                + (meta != null && meta.isUnbreakable() ? " unbreakable" : "")
                + (meta instanceof LeatherArmorMeta leather ? " colour " + leather.getColor() : "");
    }

    // ---- worlds and stopping ----

    /** The loaded world of that name, or null. */
    public World world(String name) {
        return getWorld(name);
    }

    private World world(String name, boolean required) {
        if (getWorld(name) == null && required) {
            throw new IllegalArgumentException("No world named " + name + " is loaded");
        }
        return getWorld(name);
    }

    /** Loads a world kept in the server folder, or makes a new flat one. */
    public void loadWorld(String name) {
        if (!name.matches("[A-Za-z0-9_-]+")) {
            throw new IllegalArgumentException("Not a world name: " + name);
        }
        if (getWorld(name) == null) {
            World world = new World(name);
            try {
                if (Files.exists(worldFile(name))) {
                    world.load(worldFile(name));
                }
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
            worlds.put(name.toLowerCase(Locale.ROOT), world);
        }
    }

    private Path worldFile(String name) {
        return folder.resolve("worlds").resolve(name + ".txt");
    }

    /** A clean stop: plug-ins disabled in reverse order, then worlds and players saved. */
    public void stop() {
        for (int i = enabled.size() - 1; running && i >= 0; i--) {
            pluginManager.disablePlugin(enabled.get(i));
        }
        shutDown();
    }

    /** An unclean stop: worlds and players saved, but no plug-in's onDisable runs. */
    public void crash() {
        if (running) {
            print("server", "Crash! The server stops without disabling its plug-ins.");
        }
        shutDown();
    }

    private void shutDown() {
        if (!running) {
            return;
        }
        for (World world : getWorlds()) {
            try {
                world.save(worldFile(world.getName()));
            } catch (IOException exception) {
                error("Cannot save world " + world.getName(), exception);
            }
        }
        getOnlinePlayers().forEach(this::savePlayer);
        running = false;
        print("server", "Server stopped");
        if (Bukkit.getServer() == this) {
            Bukkit.setServer(null);
        }
    }
}
