/*
 * Holds the current revive provider, or null when ReviveMe is not enabled or cannot be connected.
 * refresh only builds a new provider when none is held or the held one is unavailable, and
 * isAvailable rechecks the plugin's enabled state on every call.
 */
package com.torvivik.medic115.integrations.revive;

import com.torvivik.medic115.Medic115;

public final class ReviveProviderManager {
    private final Medic115 plugin;
    private ReviveProvider provider;

    public ReviveProviderManager(Medic115 plugin) {
        this.plugin = plugin;
    }

    public void initialize() {
        refresh();
        if (!isAvailable()) {
            plugin.getLogger().warning("No supported ReviveMe provider found. Medical requests are unavailable.");
        }
    }

    public void refresh() {
        if (!plugin.getServer().getPluginManager().isPluginEnabled("ReviveMe")) {
            provider = null;
            return;
        }

        // Keeping a working provider stops repeated refresh calls from reloading the class and
        // logging the connection message again.
        if (provider != null && provider.isAvailable()) return;

        ReviveMeBetaProvider beta = new ReviveMeBetaProvider(plugin);
        if (beta.isAvailable()) {
            provider = beta;
            plugin.getLogger().info("Connected to ReviveMe Beta.");
        } else {
            provider = null;
        }
    }

    public ReviveProvider getProvider() {
        return provider;
    }

    public boolean isAvailable() {
        // The enabled check is repeated because ReviveMe can be disabled after the last refresh
        // while the provider is still held.
        return provider != null
                && plugin.getServer().getPluginManager().isPluginEnabled("ReviveMe")
                && provider.isAvailable();
    }
}
