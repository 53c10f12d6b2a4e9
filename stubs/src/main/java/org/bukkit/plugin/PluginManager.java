// Stand-in for org.bukkit.plugin.PluginManager (not the real Bukkit API): the loaded plug-ins and the event bus.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

import standin.StandInServer;

public class PluginManager {

    private record Handler(JavaPlugin plugin, Listener listener, Method method, EventPriority priority,
                           boolean ignoreCancelled) {}

    private final List<JavaPlugin> plugins = new ArrayList<>();
    /** Sorted by priority, in registration order within one priority. */
    private final List<Handler> handlers = new ArrayList<>();

    /** Stand-in: adds a loaded plug-in. */
    public void addPlugin(JavaPlugin plugin) {
        plugins.add(plugin);
    }

    /** The loaded plug-ins in load order. */
    public JavaPlugin[] getPlugins() {
        return plugins.toArray(new JavaPlugin[0]);
    }

    public JavaPlugin getPlugin(String name) {
        for (JavaPlugin plugin : plugins) {
            // The name match ignores case; Bukkit's lookup of a plug-in by name is case-sensitive.
            if (plugin.getName().equalsIgnoreCase(name)) {
                return plugin;
            }
        }
        return null;
    }

    public boolean isPluginEnabled(String name) {
        JavaPlugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    /** Registers every @EventHandler method of the listener. */
    public void registerEvents(Listener listener, JavaPlugin plugin) {
        if (!plugin.isEnabled()) {
            // Bukkit throws IllegalPluginAccessException here rather than IllegalStateException.
            throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        }
        for (Class<?> type = listener.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                EventHandler annotation = method.getAnnotation(EventHandler.class);
                // Methods with a wrong signature are skipped silently; Bukkit logs them as invalid
                // EventHandler method signatures.
                if (annotation == null || method.isBridge() || method.getParameterCount() != 1
                        || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                    continue;
                }
                method.setAccessible(true);
                handlers.add(new Handler(plugin, listener, method, annotation.priority(), annotation.ignoreCancelled()));
            }
        }
        handlers.sort(Comparator.comparing(Handler::priority));
    }

    /** Hands the event to every handler whose parameter takes it, LOW to MONITOR. */
    public void callEvent(Event event) {
        for (Handler handler : List.copyOf(handlers)) {
            if (!handler.method.getParameterTypes()[0].isInstance(event) || !handler.plugin.isEnabled()
                    || (handler.ignoreCancelled && event instanceof Cancellable c && c.isCancelled())) {
                continue;
            }
            try {
                handler.method.invoke(handler.listener, event);
            } catch (InvocationTargetException | IllegalAccessException exception) {
                Throwable cause = exception instanceof InvocationTargetException e ? e.getCause() : exception;
                StandInServer.get().error("Could not pass event " + event.getEventName() + " to "
                        + handler.plugin.getName() + " v" + handler.plugin.getDescription().getVersion(), cause);
            }
        }
    }

    public void enablePlugin(JavaPlugin plugin) {
        if (plugin.isEnabled()) {
            return;
        }
        plugin.getLogger().info("Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        try {
            // No PluginEnableEvent is fired after onEnable, unlike Bukkit, which fires one.
            plugin.setEnabled(true);
        } catch (Throwable throwable) {
            StandInServer.get().error("Error occurred while enabling " + plugin.getName(), throwable);
            disablePlugin(plugin);
        }
    }

    /** Calls onDisable, then drops the plug-in's tasks and listeners. */
    public void disablePlugin(JavaPlugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        plugin.getLogger().info("Disabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        try {
            plugin.setEnabled(false);
        } catch (Throwable throwable) {
            StandInServer.get().error("Error occurred while disabling " + plugin.getName(), throwable);
        }
        // No PluginDisableEvent is fired, and the plug-in's services and messaging channels stay
        // registered; Bukkit handles both on disable.
        Bukkit.getScheduler().cancelTasks(plugin);
        handlers.removeIf(handler -> handler.plugin == plugin);
    }
}
