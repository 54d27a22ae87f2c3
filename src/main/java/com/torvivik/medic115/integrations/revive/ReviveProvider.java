/*
 * Contract for asking a revive plugin whether a player is downed, who is reviving them, and the
 * revive progress and required time.
 */
package com.torvivik.medic115.integrations.revive;

import org.bukkit.entity.Player;

public interface ReviveProvider {
    boolean isAvailable();
    boolean isDowned(Player player);
    boolean isBeingRevived(Player patient);
    Player getReviver(Player patient);
    int getReviveProgress(Player patient);
    int getRequiredReviveTime();
}
