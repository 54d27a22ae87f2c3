/*
 * Opens or re-sends a medical request for a downed player. Checks run in a fixed order: a revive
 * provider is available, the patient is downed, any existing request is not yet accepted, the
 * cooldown has passed, and an unaccepted existing request is reused. Only after all of these is
 * money taken and a new request created. The withdrawn cost becomes the request's escrow, which
 * MissionMonitor later pays to the medic or refunds. Each broadcast goes to every online player
 * holding medic.accept.
 */
package com.torvivik.medic115.requests;

import com.torvivik.medic115.Medic115;
import com.torvivik.medic115.integrations.revive.ReviveProvider;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.entity.Player;

public final class MedicalRequestService {
    private final Medic115 plugin;

    public MedicalRequestService(Medic115 plugin) {
        this.plugin = plugin;
    }

    public MedicalRequest createRequest(Player patient) {
        if (!plugin.getReviveProviderManager().isAvailable()) {
            patient.sendMessage(ChatColor.RED + "Medical assistance is currently unavailable.");
            return null;
        }

        ReviveProvider provider = plugin.getReviveProviderManager().getProvider();
        if (!provider.isDowned(patient)) {
            patient.sendMessage(ChatColor.RED + "You must be downed to request medical assistance.");
            return null;
        }

        UUID patientId = patient.getUniqueId();
        // Picks the first active request for this patient in the map's iteration order.
        MedicalRequest existing = plugin.getRequestManager().getActiveRequests().stream()
                .filter(candidate -> candidate.getPatientId().equals(patientId))
                .findFirst()
                .orElse(null);

        // An accepted request is neither re-broadcast nor charged again. This check comes before
        // the cooldown, so the patient always sees the status.
        if (existing != null && existing.getMedicId() != null) {
            Player medic = Bukkit.getPlayer(existing.getMedicId());
            String medicName = medic != null ? medic.getName() : Bukkit.getOfflinePlayer(existing.getMedicId()).getName();
            patient.sendMessage(ChatColor.GREEN + "Medic " + (medicName != null ? medicName : "assigned") + " has already accepted your request and is on the way!");
            return null;
        }

        long cooldownRemaining = plugin.getRequestCooldownRemaining(patientId);
        if (cooldownRemaining > 0) {
            // Rounds up to whole seconds: 1500 ms gives (1500+999)/1000 = 2, and 1 ms gives 1.
            long seconds = (cooldownRemaining + 999L) / 1000L;
            patient.sendMessage(ChatColor.RED + "Please wait " + seconds + " second(s) before requesting medical assistance again.");
            return null;
        }

        // Re-sending restarts the cooldown through recordRequestAttempt but charges nothing more.
        if (existing != null) {
            plugin.recordRequestAttempt(patientId);
            broadcastRequest(existing);
            patient.sendMessage(ChatColor.GREEN + "Your medical request is still active. The alert has been sent again.");
            return existing;
        }

        boolean economyEnabled = plugin.getConfig().getBoolean("economy.enabled", true);
        // A negative configured cost is clamped to 0. With cost 0 the economy must still be
        // available, but no withdrawal happens.
        double cost = Math.max(0, plugin.getConfig().getDouble("economy.cost", 500.0));
        if (economyEnabled) {
            if (!plugin.getEconomyManager().isAvailable()) {
                patient.sendMessage(ChatColor.RED + "The economy system is currently unavailable.");
                return null;
            }
            // Money is taken before the request exists, so a failed withdrawal leaves no request
            // behind.
            if (cost > 0 && !plugin.getEconomyManager().withdraw(patient, cost)) {
                patient.sendMessage(ChatColor.RED + "You don't have enough money for medical assistance.");
                return null;
            }
        }

        MedicalRequest request = plugin.getRequestManager().create(patient);
        // Escrow is 0 when the economy is off, so the medic reward and refund paths move no money.
        request.setEscrowAmount(economyEnabled ? cost : 0);
        plugin.recordRequestAttempt(patientId);

        if (economyEnabled && cost > 0) {
            String currency = plugin.getConfig().getString("economy.currency-symbol", "$");
            patient.sendMessage(ChatColor.translateAlternateColorCodes('&', "&8[&6Medic115&8] &aYou paid &e" + currency + cost + "&a for medical assistance."));
        }

        broadcastRequest(request);
        return request;
    }

    private void broadcastRequest(MedicalRequest request) {
        Location location = request.getLocation();
        // A Location can carry a null world, so "Unknown" is shown instead.
        String worldName = location.getWorld() != null ? location.getWorld().getName() : "Unknown";
        String message = ChatColor.translateAlternateColorCodes('&', "&8[&6Medic115&8] &cMedical assistance requested! &fPatient: &e" + request.getPatientName() + " &8| &fID: &e" + request.getId() + " &8| &fLocation: &e" + worldName + " " + location.getBlockX() + ", " + location.getBlockY() + ", " + location.getBlockZ());
        for (Player medic : Bukkit.getOnlinePlayers()) {
            if (medic.hasPermission("medic.accept")) medic.sendMessage(message);
        }
    }
}
