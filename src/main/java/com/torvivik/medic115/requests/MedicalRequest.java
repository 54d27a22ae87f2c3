/*
 * One medical request: fixed patient data plus synchronized state for the medic assignment, the
 * escrow and the payout lifecycle. Payouts follow a two-step pattern. beginReward or
 * beginCancellation sets a pending flag that blocks the other path, the caller moves the money,
 * then finishReward or finishCancellation clears the flag and deactivates the request only on
 * success.
 */
package com.torvivik.medic115.requests;

import java.util.UUID;

import org.bukkit.Location;

public final class MedicalRequest {
    private final String id;
    private final UUID patientId;
    private final String patientName;
    private final Location location;
    private final long createdAt;

    private UUID medicId;
    private boolean active;
    private double escrowAmount;
    private boolean refunded;
    private boolean rewarded;
    private boolean rewardPending;
    private boolean refundPending;
    private UUID observedReviverId;
    private boolean reviveStarted;
    private boolean cancellationPending;

    public MedicalRequest(String id, UUID patientId, String patientName, Location location) {
        this.id = id;
        this.patientId = patientId;
        this.patientName = patientName;
        // The location is cloned on the way in and on the way out, so callers cannot change the
        // stored position.
        this.location = location.clone();
        this.createdAt = System.currentTimeMillis();
        this.active = true;
    }

    public String getId() { return id; }
    public UUID getPatientId() { return patientId; }
    public String getPatientName() { return patientName; }
    public Location getLocation() { return location.clone(); }
    public long getCreatedAt() { return createdAt; }
    public synchronized UUID getMedicId() { return medicId; }
    public synchronized boolean isActive() { return active; }

    public synchronized boolean accept(UUID medicId) {
        // The first medic to accept wins; later calls, and any call after deactivation, return
        // false.
        if (!active || this.medicId != null) return false;
        this.medicId = medicId;
        return true;
    }

    public synchronized boolean isReviveStarted() { return reviveStarted; }
    public synchronized void setReviveStarted(boolean reviveStarted) { this.reviveStarted = reviveStarted; }

    public synchronized void clearReviveAttempt() {
        reviveStarted = false;
        observedReviverId = null;
    }

    public synchronized boolean beginCancellation() {
        // Cancellation is refused once a revive by the medic has started, once any payout is
        // settled, or while another payout is pending.
        if (!active || reviveStarted || rewarded || refunded || cancellationPending || rewardPending) return false;
        cancellationPending = true;
        return true;
    }

    public synchronized void finishCancellation(boolean success) {
        if (!cancellationPending) return;
        cancellationPending = false;
        // On failure the request stays active, so a later attempt can retry the cancellation.
        if (success) active = false;
    }

    public synchronized boolean isCancellationPending() { return cancellationPending; }
    public synchronized UUID getObservedReviverId() { return observedReviverId; }

    public synchronized void setObservedReviverId(UUID observedReviverId) {
        // Null is ignored here; the observed reviver is only cleared through clearReviveAttempt.
        if (observedReviverId != null) this.observedReviverId = observedReviverId;
    }

    public synchronized double getEscrowAmount() { return escrowAmount; }
    public synchronized void setEscrowAmount(double escrowAmount) {
        // Only the first non-zero, non-negative amount sticks: setEscrowAmount(500) followed by
        // setEscrowAmount(200) keeps 500.
        if (escrowAmount >= 0 && this.escrowAmount == 0) this.escrowAmount = escrowAmount;
    }
    public synchronized boolean markRefunded() {
        // Refund and reward exclude each other; unlike the begin methods, this check does not look
        // at active.
        if (refunded || rewarded) return false;
        refunded = true;
        refundPending = false;
        return true;
    }

    public synchronized boolean beginReward() {
        // A reward cannot start while a cancellation is pending, which mirrors the check in
        // beginCancellation.
        if (!active || refunded || rewarded || rewardPending || cancellationPending) return false;
        rewardPending = true;
        return true;
    }

    public synchronized void finishReward(boolean success) {
        if (!rewardPending) return;
        rewardPending = false;
        if (success) {
            rewarded = true;
            active = false;
        }
    }

    public synchronized boolean isRefundPending() { return refundPending; }
    public synchronized void setRefundPending(boolean refundPending) {
        this.refundPending = refundPending;
    }
    /**
     * Deactivates the request without touching any payout flag.
     */
    public synchronized void complete() { active = false; }
}
