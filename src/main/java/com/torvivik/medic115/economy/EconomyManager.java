package com.torvivik.medic115.economy;

import com.torvivik.medic115.Medic115;

import java.util.UUID;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Moves money through the economy that Vault registers. Every call answers false while no economy
 * is hooked.
 */
public final class EconomyManager {
    private final Medic115 plugin;
    private Economy economy;

    public EconomyManager(Medic115 plugin) {
        this.plugin = plugin;
    }

    public void initialize() {
        // Economy is only touched once Vault is there, so a server without Vault loads no Vault class.
        if (plugin.getServer().getPluginManager().getPlugin("Vault") != null) {
            RegisteredServiceProvider<Economy> registration = plugin.getServer().getServicesManager().getRegistration(Economy.class);
            if (registration != null) economy = registration.getProvider();
        }
        if (economy == null) plugin.getLogger().warning("No Vault economy found. Paid medical requests are unavailable.");
    }

    public boolean isAvailable() {
        return economy != null;
    }

    public boolean withdraw(Player player, double amount) {
        // The amount is taken only when the balance covers it.
        return economy != null && economy.has(player, amount) && economy.withdrawPlayer(player, amount).transactionSuccess();
    }

    public boolean deposit(UUID playerId, double amount) {
        // Pays the player whether or not they are online.
        return economy != null && economy.depositPlayer(Bukkit.getOfflinePlayer(playerId), amount).transactionSuccess();
    }
}
