package org.selvira.thebridge;

import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import org.selvira.thebridge.arena.Arena;

import standin.StandInServer;

/**
 * Starts the stand-in server in a temporary folder with TheBridge loaded as the server loads it,
 * and sets up the arena "sky": a 1v1 in "world" whose void starts below y 50.
 */
public abstract class ServerTest {

    @TempDir
    protected Path folder;

    protected StandInServer server;

    @BeforeEach
    void startServer() {
        boot(true);
    }

    @AfterEach
    void stopServer() {
        if (StandInServer.get() == server) {
            server.stop();
        }
    }

    /** A fresh start on the same folder, as after a restart; the previous server must be stopped. */
    protected void boot(boolean placeholderApi) {
        server = StandInServer.start(folder, placeholderApi);
        server.loadPluginFromClassPath();
        server.enablePlugins();
    }

    protected TheBridge plugin() {
        return TheBridge.getInstance();
    }

    /** Changes a config.yml value and reloads, as an owner editing the file would. */
    protected void setConfig(String path, Object value) {
        plugin().getConfig().set(path, value);
        plugin().saveConfig();
        server.console("thebridge reload");
    }

    /** Connects an op (the admin), who stays online. */
    protected void connectAdmin() {
        server.connect("Admin");
        server.console("op Admin");
    }

    /** Selects the box from one corner to the other with pos1 and pos2. */
    protected void select(int x1, int y1, int z1, int x2, int y2, int z2) {
        server.move("Admin", x1, y1, z1, null);
        server.chat("Admin", "/thebridge pos1");
        server.move("Admin", x2, y2, z2, null);
        server.chat("Admin", "/thebridge pos2");
    }

    /** Sets up "sky" without enabling it: red attacks +x, blue attacks -x. */
    protected Arena setUpArena() {
        connectAdmin();
        server.chat("Admin", "/thebridge create sky");
        server.move("Admin", 0.5, 64, 0.5, null);
        server.chat("Admin", "/thebridge setlobby sky");
        select(-20, 50, -10, 20, 80, 10);
        server.chat("Admin", "/thebridge setbounds sky");
        select(-19, 64, -1, -18, 65, 1);
        server.chat("Admin", "/thebridge setgoal sky red");
        select(18, 64, -1, 19, 65, 1);
        server.chat("Admin", "/thebridge setgoal sky blue");
        server.move("Admin", -15.5, 64, 0.5, null);
        server.chat("Admin", "/thebridge setspawn sky red");
        server.move("Admin", 15.5, 64, 0.5, null);
        server.chat("Admin", "/thebridge setspawn sky blue");
        server.move("Admin", 0.5, 64, 0.5, null);
        return plugin().getArenaManager().get("sky");
    }

    protected Arena enabledArena() {
        Arena arena = setUpArena();
        server.console("thebridge enable sky");
        return arena;
    }

    /**
     * Alice (red) and Bob (blue) join "sky", the countdown runs out and the round countdown ends,
     * so the round is live.
     */
    protected Arena liveMatch() {
        Arena arena = enabledArena();
        server.connect("Alice");
        server.connect("Bob");
        server.chat("Alice", "/thebridge join sky");
        server.chat("Bob", "/thebridge join sky");
        server.tick(20 * 10 + 20 * 3 + 1);
        return arena;
    }

    /** Waits for the database to open; the first opening in a JVM can take a second or two. */
    protected void awaitStorage() throws InterruptedException {
        awaitStorage(() -> plugin().getStatsManager().isAvailable());
    }

    /**
     * Runs ticks until the storage thread's answer has come back to the main thread, at most ten
     * seconds: the thread answers in its own time, and the answer is handed back on a tick.
     */
    protected void awaitStorage(BooleanSupplier answered) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10_000;
                !answered.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            server.tick(1);
        }
    }

    /** The lines one receiver got, without the "[name] " in front. */
    protected List<String> said(String receiver) {
        String tag = "[" + receiver + "] ";
        return server.transcript().stream().filter(line -> line.startsWith(tag))
                .map(line -> line.substring(tag.length())).toList();
    }

    /** Whether the receiver got a line containing the text. */
    protected boolean got(String receiver, String text) {
        return said(receiver).stream().anyMatch(line -> line.contains(text));
    }
}
