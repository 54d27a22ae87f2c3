/*
 * Stand-in for the ReviveMe plug-in: the plug-in named ReviveMe, keeping who is downed and who is
 * being revived in the static fields that Medic115 reads by reflection. Each second every revive's
 * count rises by one; at relivingTime the patient is up.
 */
package com.hotmail.faviorivarola.ReviveMe;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class ReviveManager extends JavaPlugin {
    /** Each downed player, with the time they went down. */
    private static final Map<Player, Long> deathDelay = new HashMap<>();
    /** Each patient under revive, with the seconds it has run. */
    private static final Map<Player, Integer> relivingCount = new HashMap<>();
    private static final Map<Player, Player> relivingPlayerOther = new HashMap<>();
    private static final int relivingTime = 10;

    @Override
    public void onEnable() {
        deathDelay.clear();
        relivingCount.clear();
        relivingPlayerOther.clear();
        getServer().getScheduler().runTaskTimer(this, this::advanceRevives, 20L, 20L);
    }

    /** Downs the player, ending any revive of them under way. */
    public void down(Player player) {
        up(player);
        deathDelay.put(player, System.currentTimeMillis());
    }

    /** Starts a revive; false when the patient is not downed. */
    public boolean revive(Player reviver, Player patient) {
        if (!deathDelay.containsKey(patient)) return false;
        relivingPlayerOther.put(patient, reviver);
        relivingCount.put(patient, 0);
        return true;
    }

    public void up(Player player) {
        deathDelay.remove(player);
        relivingCount.remove(player);
        relivingPlayerOther.remove(player);
    }

    private void advanceRevives() {
        for (Player patient : List.copyOf(relivingCount.keySet())) {
            if (relivingCount.merge(patient, 1, Integer::sum) >= relivingTime) up(patient);
        }
    }
}
