/*
 * Runs every 20 ticks, after an initial 20-tick delay, on the server thread. The first pass shows
 * each assigned medic an action-bar arrow and distance to the patient until the revive starts. The
 * second pass runs only when a revive provider is available and settles requests. It handles
 * patients who quit, unaccepted requests whose patient is no longer downed, and revives by the
 * assigned medic. Once the patient is up, it pays the escrow to the medic if the medic was the
 * recorded reviver and refunds the patient otherwise. Payouts go through MedicalRequest's begin
 * and finish pairs, so a request already rewarded or refunded is not paid again.
 */
package com.torvivik.medic115.requests;

import com.torvivik.medic115.Medic115;
import com.torvivik.medic115.integrations.revive.ReviveProvider;

import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

public final class MissionMonitor {
    private final Medic115 plugin;
    private BukkitTask task;

    public MissionMonitor(Medic115 plugin) {
        this.plugin = plugin;
    }

    public void start() {
        // Cancelling any previous timer keeps a repeated start from running two monitors at once.
        if (task != null) task.cancel();
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::checkMissions, 20L, 20L);
    }

    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    private void checkMissions() {
        for (MedicalRequest request : plugin.getRequestManager().getActiveRequests()) {
            UUID medicId = request.getMedicId();
            Player medic = medicId == null ? null : Bukkit.getPlayer(medicId);
            Player patient = Bukkit.getPlayer(request.getPatientId());
            if (request.isActive() && !request.isCancellationPending() && medic != null && patient != null && !request.isReviveStarted()) {
                updateGps(medic, patient);
            }
        }

        // Without a provider the downed state is unknown, so no request is settled this tick and
        // each stays as it is.
        if (!plugin.getReviveProviderManager().isAvailable()) return;
        ReviveProvider provider = plugin.getReviveProviderManager().getProvider();

        for (MedicalRequest request : plugin.getRequestManager().getActiveRequests()) {
            // Requests whose cancellation is in progress are left alone until it finishes.
            if (request.isCancellationPending()) continue;
            Player patient = Bukkit.getPlayer(request.getPatientId());
            UUID medicId = request.getMedicId();

            if (patient == null) {
                handlePatientQuit(request);
                continue;
            }

            // An unaccepted request is refunded as soon as the provider stops reporting the
            // patient as downed.
            if (medicId == null) {
                if (!provider.isDowned(patient)) {
                    cancelAndRefund(request);
                }
                continue;
            }

            boolean beingRevived = provider.isBeingRevived(patient);
            if (beingRevived) {
                Player reviver = provider.getReviver(patient);
                // Only a revive by the assigned medic is recorded; revives by other players leave
                // the request untouched.
                if (reviver != null && medicId.equals(reviver.getUniqueId())) {
                    request.setObservedReviverId(reviver.getUniqueId());
                    request.setReviveStarted(true);
                }
            }

            if (provider.isDowned(patient)) {
                // An interrupted revive clears both the flag and the observed reviver, so a later
                // revive by someone else is not credited to the medic.
                if (!beingRevived && request.isReviveStarted()) request.clearReviveAttempt();
                // refundPending is set when the medic quits; the refund waits until no revive is
                // in progress.
                if (request.isRefundPending() && !beingRevived) {
                    cancelAndRefund(request);
                }
                continue;
            }

            UUID observedReviverId = request.getObservedReviverId();
            // The patient is up; the medic is paid only if they were the last observed reviver.
            if (medicId.equals(observedReviverId)) {
                if (!request.beginReward()) continue;
                double reward = request.getEscrowAmount();
                // With zero escrow the deposit is skipped, but the reward still completes and
                // deactivates the request.
                if (reward > 0 && !plugin.getEconomyManager().deposit(medicId, reward)) {
                    // A failed deposit clears the pending flag and leaves the request active, so
                    // the next tick tries again.
                    request.finishReward(false);
                    plugin.getLogger().warning("Medic reward failed for request " + request.getId());
                    continue;
                }
                request.finishReward(true);
                Player medic = Bukkit.getPlayer(medicId);
                if (medic != null) {
                    // Sending empty text clears the GPS action bar.
                    medic.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(""));
                    medic.sendMessage("§aYou successfully rescued the patient and received the reward.");
                }
            } else if (cancelAndRefund(request)) {
                Player medic = Bukkit.getPlayer(medicId);
                if (medic != null) medic.sendMessage("§eThe patient was revived by another method. Your mission was cancelled.");
            }
        }
    }

    private void updateGps(Player medic, Player patient) {
        Location from = medic.getLocation();
        Location to = patient.getLocation();
        // Distance and direction have no meaning across worlds, so only a notice is shown.
        if (!from.getWorld().equals(to.getWorld())) {
            medic.spigot().sendMessage(ChatMessageType.ACTION_BAR,
                    TextComponent.fromLegacyText(ChatColor.GOLD + "GPS " + ChatColor.GRAY + "| Patient is in another world"));
            return;
        }

        Vector direction = to.toVector().subtract(from.toVector());
        double distance = direction.length();
        // Converts the offset into a yaw in Minecraft's convention, where 0 faces +Z and -90 faces
        // +X: a patient due east gives atan2(-1, 0) = -90.
        double targetYaw = Math.toDegrees(Math.atan2(-direction.getX(), direction.getZ()));
        // Angle of the patient relative to where the medic is facing, in [0, 360).
        double yaw = (targetYaw - medic.getLocation().getYaw() + 360.0) % 360.0;
        String[] arrows = {"⬆", "⬈", "➡", "⬊", "⬇", "⬋", "⬅", "⬉"};
        // Rounds to the nearest of 8 sectors of 45 degrees. Example: a medic facing yaw 0 with the
        // patient due east gives (-90 - 0 + 360) % 360 = 270, index 6, "⬅". floorMod wraps a
        // rounded 8 back to 0 and keeps a negative yaw in the range 0 to 7.
        int index = Math.floorMod(Math.round(yaw / 45.0), 8);
        String arrow = arrows[index];

        medic.spigot().sendMessage(ChatMessageType.ACTION_BAR,
                TextComponent.fromLegacyText(ChatColor.GOLD + "GPS " + ChatColor.WHITE + arrow + ChatColor.GRAY + " | " + ChatColor.YELLOW + Math.round(distance) + "m" + ChatColor.GRAY + " | Patient: " + ChatColor.WHITE + patient.getName()));
    }

    /**
     * Only medics are handled here; a patient who quits is detected in checkMissions when
     * getPlayer returns null.
     */
    public void handlePlayerQuit(Player player) {
        UUID quitterId = player.getUniqueId();
        for (MedicalRequest request : plugin.getRequestManager().getActiveRequests()) {
            if (quitterId.equals(request.getMedicId())) {
                request.setRefundPending(true);
            }
        }
    }

    private void handlePatientQuit(MedicalRequest request) {
        // The config default pays the medic when the patient leaves.
        boolean payMedic = plugin.getConfig().getBoolean("economy.pay-medic-on-patient-quit", true);
        UUID medicId = request.getMedicId();
        // Without an assigned medic, or when a reward cannot begin, the request goes straight to a
        // refund.
        if (payMedic && medicId != null && request.beginReward()) {
            double reward = request.getEscrowAmount();
            if (reward <= 0 || plugin.getEconomyManager().deposit(medicId, reward)) {
                request.finishReward(true);
                Player medic = Bukkit.getPlayer(medicId);
                if (medic != null) {
                    medic.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(""));
                    medic.sendMessage("§aThe patient left the server. You received the medical mission payment.");
                }
                return;
            }
            // A failed payment falls back to a refund attempt in the same tick.
            request.finishReward(false);
            plugin.getLogger().warning("Medic payment failed after patient quit for request " + request.getId());
        }
        cancelAndRefund(request);
    }

    /**
     * Returns true only if the request was actually deactivated.
     */
    private boolean cancelAndRefund(MedicalRequest request) {
        if (!request.beginCancellation()) return false;
        double amount = request.getEscrowAmount();
        if (amount > 0) {
            if (!plugin.getEconomyManager().deposit(request.getPatientId(), amount)) {
                // A failed refund leaves the request active, so a later tick can try again.
                request.finishCancellation(false);
                plugin.getLogger().warning("Refund failed for medical request " + request.getId());
                return false;
            }
            if (!request.markRefunded()) {
                request.finishCancellation(false);
                plugin.getLogger().warning("Refund state could not be recorded for request " + request.getId());
                return false;
            }
            Player patient = Bukkit.getPlayer(request.getPatientId());
            if (patient != null) patient.sendMessage("§aYour medical assistance payment has been refunded.");
        }
        // With zero escrow no money moves, yet the request is still deactivated here.
        request.finishCancellation(true);
        UUID medicId = request.getMedicId();
        if (medicId != null) {
            Player medic = Bukkit.getPlayer(medicId);
            // Clears the medic's GPS text from the action bar.
            if (medic != null) medic.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(""));
        }
        return true;
    }
}
