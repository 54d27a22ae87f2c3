// Stand-in for Bukkit's PluginManager: the plug-ins on the stand-in Server, their state and their listeners.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final Map<Listener, JavaPlugin> listeners = new LinkedHashMap<>();

    public Collection<JavaPlugin> getPlugins() { return plugins.values(); }
    public JavaPlugin getPlugin(String name) { return plugins.get(name); }

    public boolean isPluginEnabled(String name) {
        return plugins.containsKey(name) && plugins.get(name).isEnabled();
    }

    /** Registers the plug-in and calls its onEnable; one that throws there is disabled. */
    public void enablePlugin(JavaPlugin plugin) {
        plugins.put(plugin.getName(), plugin);
        try {
            plugin.setEnabled(true);
        } catch (RuntimeException exception) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), exception);
            disablePlugin(plugin);
        }
    }

    /** Calls onDisable, then drops the plug-in's tasks and listeners. */
    public void disablePlugin(JavaPlugin plugin) {
        if (!plugin.isEnabled()) return;
        plugin.setEnabled(false);
        Bukkit.getScheduler().cancelTasks(plugin);
        // Only tasks and listeners are dropped here, whereas Bukkit's disablePlugin also
        // unregisters the plug-in's services.
        listeners.values().removeIf(plugin::equals);
    }

    public void registerEvents(Listener listener, JavaPlugin plugin) { listeners.put(listener, plugin); }

    /** Calls each @EventHandler method whose parameter takes the event. */
    public void callEvent(Object event) {
        // Unlike Bukkit, handlers run in reflection order, not sorted by EventPriority, and
        // inherited handler methods are never called because only declared methods are scanned.
        for (Listener listener : List.copyOf(listeners.keySet())) {
            for (Method method : listener.getClass().getDeclaredMethods()) {
                if (!method.isAnnotationPresent(EventHandler.class) || method.getParameterCount() != 1
                        || !method.getParameterTypes()[0].isInstance(event)) continue;
                try {
                    method.setAccessible(true);
                    method.invoke(listener, event);
                } catch (IllegalAccessException | InvocationTargetException exception) {
                    listeners.get(listener).getLogger().log(Level.SEVERE, "Could not pass event to " + method, exception);
                }
            }
        }
    }
}
