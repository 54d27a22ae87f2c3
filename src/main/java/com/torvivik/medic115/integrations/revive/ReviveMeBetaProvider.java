/*
 * Connects to the ReviveMe plugin by loading its manager class through that plugin's class loader,
 * then answers each query by reading one of the class's static map or number fields by reflection.
 * The fields are looked up again on every call and nothing is cached. If the class cannot be
 * loaded, or a field cannot be read, the failure is logged and the query gets a neutral answer:
 * not downed, no reviver, 0 progress, or 10 as the required time.
 */
package com.torvivik.medic115.integrations.revive;

import java.lang.reflect.Field;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class ReviveMeBetaProvider implements ReviveProvider {
    private static final String MANAGER_CLASS = "com.hotmail.faviorivarola.ReviveMe.ReviveManager";

    private final JavaPlugin plugin;
    /**
     * Set once, in the constructor; null means the provider is unavailable and every query
     * short-circuits.
     */
    private Class<?> managerClass;

    public ReviveMeBetaProvider(JavaPlugin plugin) {
        this.plugin = plugin;
        initialize();
    }

    private void initialize() {
        try {
            // Returning here leaves managerClass null, so isAvailable reports false without
            // logging anything.
            if (plugin.getServer().getPluginManager().getPlugin("ReviveMe") == null) return;

            // The false argument skips static initialisation, and the other plugin's class loader
            // is used because it can see that plugin's classes.
            managerClass = Class.forName(
                    MANAGER_CLASS,
                    false,
                    plugin.getServer().getPluginManager().getPlugin("ReviveMe").getClass().getClassLoader()
            );
        } catch (ReflectiveOperationException | LinkageError exception) {
            managerClass = null;
            plugin.getLogger().warning("Could not connect to ReviveMe Beta: " + exception.getMessage());
        }
    }

    // Reads a static field of ReviveMe's manager class by reflection.
    private Object getStaticField(String name) {
        if (managerClass == null) return null;
        try {
            // getDeclaredField only finds fields declared on this exact class, not inherited ones,
            // and the lookup repeats on every call.
            Field field = managerClass.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            plugin.getLogger().warning("Could not read ReviveMe field '" + name + "': " + exception.getMessage());
            return null;
        }
    }

    @Override
    public boolean isAvailable() {
        return managerClass != null;
    }

    @Override
    public boolean isDowned(Player player) {
        Object value = getStaticField("deathDelay");
        // The map is keyed by Player objects, so the lookup relies on Player equality rather than
        // on UUIDs.
        return value instanceof Map<?, ?> map && map.containsKey(player);
    }

    @Override
    public boolean isBeingRevived(Player patient) {
        Object value = getStaticField("relivingCount");
        return value instanceof Map<?, ?> map && map.containsKey(patient);
    }

    @Override
    public Player getReviver(Player patient) {
        Object value = getStaticField("relivingPlayerOther");
        if (value instanceof Map<?, ?> map) {
            Object reviver = map.get(patient);
            return reviver instanceof Player player ? player : null;
        }
        return null;
    }

    @Override
    public int getReviveProgress(Player patient) {
        Object value = getStaticField("relivingCount");
        if (value instanceof Map<?, ?> map) {
            Object progress = map.get(patient);
            // A missing or non-numeric entry counts as no progress.
            return progress instanceof Number number ? number.intValue() : 0;
        }
        return 0;
    }

    @Override
    public int getRequiredReviveTime() {
        Object value = getStaticField("relivingTime");
        // Falls back to 10 whenever the field is unreadable or not numeric.
        return value instanceof Number number ? number.intValue() : 10;
    }
}
