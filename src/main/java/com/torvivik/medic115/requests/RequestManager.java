/*
 * In-memory registry of requests, keyed by string ids from a counter that starts at 1. Requests
 * stay in the map after they become inactive. getActiveRequests filters them out, and only remove
 * or clear deletes them.
 */
package com.torvivik.medic115.requests;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.entity.Player;

public final class RequestManager {
    private final Map<String, MedicalRequest> requests = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger(1);

    public MedicalRequest create(Player patient) {
        // getAndIncrement hands each create call a distinct id, even when calls run in parallel.
        String id = String.valueOf(nextId.getAndIncrement());
        MedicalRequest request = new MedicalRequest(id, patient.getUniqueId(), patient.getName(), patient.getLocation());
        requests.put(id, request);
        return request;
    }

    public MedicalRequest get(String id) {
        return requests.get(id);
    }

    public boolean accept(String id, Player medic) {
        MedicalRequest request = requests.get(id);
        return request != null && request.accept(medic.getUniqueId());
    }

    public boolean cancel(String id) {
        MedicalRequest request = requests.get(id);
        // Only requests with no escrow can be cancelled here; paid requests are cancelled through
        // the refund path in MissionMonitor.
        if (request == null || !request.isActive() || request.getEscrowAmount() > 0) return false;
        if (!request.beginCancellation()) return false;
        request.finishCancellation(true);
        return true;
    }

    public Collection<MedicalRequest> getActiveRequests() {
        // Returns a snapshot list, so a request in it can become inactive after the call.
        return requests.values().stream().filter(MedicalRequest::isActive).toList();
    }

    public void remove(String id) {
        requests.remove(id);
    }

    public void clear() {
        requests.clear();
    }
}
