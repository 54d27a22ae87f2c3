/*
 * Acts as the plugin entry point: onEnable creates and initializes the request, revive-provider
 * and economy managers, copies the bundled resource files, wires the /115 command and starts the
 * mission monitor. A quit listener forwards departures to the monitor. A repeating task refreshes
 * the revive provider and expires unclaimed requests, refunding any escrow first. Per-player
 * cooldown timestamps live here and are shared with callers through getRequestCooldownRemaining
 * and recordRequestAttempt. The getters return null until onEnable has run.
 */
package com.torvivik.medic115;

import com.torvivik.medic115.commands.MedicCommand;
import com.torvivik.medic115.economy.EconomyManager;
import com.torvivik.medic115.integrations.revive.ReviveProviderManager;
import com.torvivik.medic115.requests.MedicalRequest;
import com.torvivik.medic115.requests.MissionMonitor;
import com.torvivik.medic115.requests.RequestManager;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class Medic115 extends JavaPlugin {
    private RequestManager requestManager;
    private ReviveProviderManager reviveProviderManager;
    private EconomyManager economyManager;
    /**
     * Maps each player UUID to the wall-clock millisecond of their last recorded request attempt;
     * a concurrent map, so reads and writes need no extra locking.
     */
    private final ConcurrentHashMap<UUID, Long> requestCooldowns = new ConcurrentHashMap<>();
    private MissionMonitor missionMonitor;

    public RequestManager getRequestManager() { return requestManager; }
    public ReviveProviderManager getReviveProviderManager() { return reviveProviderManager; }

    /**
     * Returns the remaining wait in milliseconds. With seconds=5 the window is 5000 ms, and an
     * attempt 2000 ms ago leaves 3000. A player with no entry falls back to 0, so the elapsed time
     * is huge and the result clamps to 0. Negative seconds clamp to a zero-length window.
     */
    public long getRequestCooldownRemaining(UUID playerId) {
        if (!getConfig().getBoolean("request.cooldown.enabled", true)) return 0L;
        long cooldownMillis = Math.max(0L, getConfig().getLong("request.cooldown.seconds", 5L)) * 1000L;
        long last = requestCooldowns.getOrDefault(playerId, 0L);
        return Math.max(0L, cooldownMillis - (System.currentTimeMillis() - last));
    }
    /**
     * Only stamps the attempt while cooldowns are enabled, so attempts made while they are
     * disabled leave no entry behind.
     */
    public void recordRequestAttempt(UUID playerId) {
        if (getConfig().getBoolean("request.cooldown.enabled", true)) {
            requestCooldowns.put(playerId, System.currentTimeMillis());
        }
    }

    public EconomyManager getEconomyManager() { return economyManager; }

    @Override
    public void onEnable() {
        saveDefaultConfig();
        requestManager = new RequestManager();
        reviveProviderManager = new ReviveProviderManager(this);
        reviveProviderManager.initialize();
        economyManager = new EconomyManager(this);
        economyManager.initialize();
        saveResource("messages.yml", false);
        saveResource("integrations.yml", false);

        // Returns before the command, monitor, listener and timer are set up; the managers created
        // above are already initialized by then.
        if (getCommand("115") == null) {
            getLogger().severe("Command '115' is missing from plugin.yml!");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        MedicCommand medicCommand = new MedicCommand(this);
        getCommand("115").setExecutor(medicCommand);
        getCommand("115").setTabCompleter(medicCommand);
        missionMonitor = new MissionMonitor(this);
        missionMonitor.start();
        getServer().getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void onPlayerQuit(PlayerQuitEvent event) {
                missionMonitor.handlePlayerQuit(event.getPlayer());
            }
        }, this);

        // Read once here with a 1-second floor, so a later reloadConfig does not change the expiry
        // timeout.
        long timeoutSeconds = Math.max(1, getConfig().getLong("request.timeout-seconds", 30L));
        // Runs every 20 ticks after a 20-tick delay, which is about once per second at the normal
        // tick rate.
        Bukkit.getScheduler().runTaskTimer(this, () -> {
            reviveProviderManager.refresh();
            long now = System.currentTimeMillis();
            for (MedicalRequest request : requestManager.getActiveRequests()) {
                // Skips requests a medic has claimed, requests younger than the timeout (30 s
                // means 30000 ms), and requests whose cancellation cannot begin.
                if (request.getMedicId() != null || now - request.getCreatedAt() < timeoutSeconds * 1000L || !request.beginCancellation()) continue;
                double refund = request.getEscrowAmount();
                // A failed deposit ends the cancellation unsuccessfully, so the request stays
                // eligible and is retried on the next cycle.
                if (refund > 0 && !economyManager.deposit(request.getPatientId(), refund)) {
                    request.finishCancellation(false);
                    getLogger().warning("Refund failed for request " + request.getId() + ". Retrying on the next scheduler cycle.");
                    continue;
                }
                if (refund > 0 && !request.markRefunded()) {
                    request.finishCancellation(false);
                    getLogger().warning("Refund state could not be recorded for request " + request.getId() + ".");
                    continue;
                }
                // Reached only when there was no escrow, or the escrow was both deposited and
                // recorded as refunded.
                request.finishCancellation(true);
                Player patient = Bukkit.getPlayer(request.getPatientId());
                if (patient != null) {
                    // Rereads messages.yml from disk for each patient notified, so edits to that
                    // file apply without a reload.
                    YamlConfiguration messages = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "messages.yml"));
                    String prefix = messages.getString("prefix", "");
                    String message = messages.getString("messages.request-expired", "&cYour medical request has expired.");
                    patient.sendMessage(ChatColor.translateAlternateColorCodes('&', prefix + message));
                }
            }
        }, 20L, 20L);
        getLogger().info("Medic115 v2.0.0 has been enabled.");
    }

    @Override
    public void onDisable() {
        if (missionMonitor != null) missionMonitor.stop();
        getLogger().info("Medic115 has been disabled.");
    }
}
