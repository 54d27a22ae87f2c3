/*
 * Stand-in for the Vault plug-in and its Economy: a plain economy with one balance a player in
 * memory, starting at 0, that refuses a withdrawal the balance does not cover. As the plug-in
 * named Vault, it registers itself with the server's services manager.
 */
package net.milkbowl.vault.economy;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.java.JavaPlugin;

public class Economy extends JavaPlugin {
    private final Map<UUID, Double> balances = new HashMap<>();

    @Override
    public void onEnable() { getServer().getServicesManager().register(Economy.class, this); }

    public double getBalance(OfflinePlayer player) { return balances.getOrDefault(player.getUniqueId(), 0.0); }
    public void setBalance(OfflinePlayer player, double amount) { balances.put(player.getUniqueId(), amount); }
    public boolean has(OfflinePlayer player, double amount) { return getBalance(player) >= amount; }

    public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        if (!has(player, amount)) return new EconomyResponse(false);
        setBalance(player, getBalance(player) - amount);
        return new EconomyResponse(true);
    }

    public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        setBalance(player, getBalance(player) + amount);
        return new EconomyResponse(true);
    }
}
