// Stand-in for the Minecraft server's console (not the real Minecraft server): starts the server in the working folder and reads verbs and commands from standard input.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Locale;

import org.bukkit.World;
import org.bukkit.event.inventory.ClickType;

public final class Main {

    static final String USAGE = """
            Stand-in verbs:
              connect <player> | disconnect <player> | chat <player> <text, a command when it starts with />
              tab <player> <partial command line> | move <player> <x> <y> <z> [world]
              place <player> <x> <y> <z> <material> | break <player> <x> <y> <z>
              explode <world> <x> <y> <z> <radius> | hit <attacker> <victim> <damage> | shoot <attacker> <victim> <damage>
              click <player> <slot> [LEFT|RIGHT|SHIFT_LEFT|SHIFT_RIGHT|MIDDLE] | tick [count] | sleep <millis>
              loadworld <name> | look <player> | block <world> <x> <y> <z> | crash
            Console commands: thebridge ... (any plug-in command or alias) | op <player> | deop <player>
              give <player> <material> [amount] | effect <player> <type> <seconds> [amplifier]
              papi parse <player> <text> | stop""";

    private Main() {}

    /** java -jar server.jar plugin.jar...; run in the server folder. */
    public static void main(String[] jars) throws IOException {
        StandInServer server = StandInServer.start(Path.of(""), true);
        for (String jar : jars) {
            try {
                server.loadPlugin(Path.of(jar));
            } catch (RuntimeException exception) {
                StandInServer.error("Could not load " + jar, exception);
            }
        }
        server.enablePlugins();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null; ) {
            // Only the start is trimmed: a trailing space matters to tab completion.
            line = line.stripLeading().replaceFirst("\r$", "");
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            StandInServer.print(null, "> " + line);
            String verb = line.split(" +")[0].toLowerCase(Locale.ROOT);
            if (verb.equals("stop")) {
                break;
            }
            if (verb.equals("crash")) {
                server.crash();
                System.exit(0);
            }
            try {
                run(server, verb, line);
            } catch (NumberFormatException exception) {
                StandInServer.print("stand-in", "Not a number: " + exception.getMessage());
            } catch (IllegalArgumentException exception) {
                StandInServer.print("stand-in", exception.getMessage());
            } catch (ArrayIndexOutOfBoundsException exception) {
                StandInServer.print("stand-in", "Missing arguments; type help");
            } catch (RuntimeException | InterruptedException exception) {
                StandInServer.error("The stand-in failed on: " + line, exception);
            }
        }
        server.stop();
        System.exit(0);
    }

    private static void run(StandInServer server, String verb, String line) throws InterruptedException {
        String[] w = line.split(" +");
        switch (verb) {
            case "help" -> StandInServer.print(null, USAGE);
            case "connect" -> server.connect(w[1]);
            case "disconnect" -> server.disconnect(w[1]);
            case "chat" -> server.chat(w[1], line.split(" +", 3)[2]);
            case "tab" -> server.tabComplete(w[1], line.split(" +", 3).length > 2 ? line.split(" +", 3)[2] : "");
            case "move" -> {
                if (!server.move(w[1], num(w[2]), num(w[3]), num(w[4]), w.length > 5 ? w[5] : null)) {
                    StandInServer.print("server", "The move of " + w[1] + " was cancelled; it stays at "
                            + server.player(w[1]).getLocation());
                }
            }
            case "place" -> server.place(w[1], integer(w[2]), integer(w[3]), integer(w[4]), w[5]);
            case "break" -> server.breakBlock(w[1], integer(w[2]), integer(w[3]), integer(w[4]));
            case "explode" -> server.explode(w[1], integer(w[2]), integer(w[3]), integer(w[4]), integer(w[5]));
            case "hit" -> server.hit(w[1], w[2], num(w[3]));
            case "shoot" -> server.shoot(w[1], w[2], num(w[3]));
            case "click" -> server.click(w[1], integer(w[2]),
                    w.length > 3 ? ClickType.valueOf(w[3].toUpperCase(Locale.ROOT)) : ClickType.LEFT);
            // Game time moves only here, unlike a real Minecraft server, which ticks by itself
            // about twenty times a second.
            case "tick" -> server.tick(w.length > 1 ? integer(w[1]) : 1);
            case "sleep" -> Thread.sleep(Long.parseLong(w[1]));
            case "loadworld" -> {
                server.loadWorld(w[1]);
                StandInServer.print("server", "World " + w[1] + " is loaded");
            }
            case "look" -> StandInServer.print("look", server.look(w[1]));
            case "block" -> {
                World world = server.world(w[1]);
                if (world == null) {
                    throw new IllegalArgumentException("No world named " + w[1] + " is loaded");
                }
                StandInServer.print("block", world.getBlockAt(integer(w[2]), integer(w[3]), integer(w[4])).getBlockData().getAsString());
            }
            default -> server.console(line);
        }
    }

    private static double num(String text) {
        return Double.parseDouble(text);
    }

    private static int integer(String text) {
        return Integer.parseInt(text);
    }
}
