/*
 * Tracks damage dealt to one dummy entity and reports it back to the players who hit it. Each hit
 * from recordDamage adds the damager to a viewer set, recomputes the damage through
 * DamageCalculator and formats it with a pattern built from the configured precision. The
 * formatted value is stored as that player's last damage in DamageStats. The value and its half,
 * as hearts, are then sent to every online viewer. Nothing in this class removes viewers, so a
 * player stays in the set after going offline.
 */
package com.fennovo.playerDummies.dummy;

import com.fennovo.playerDummies.Config;
import com.fennovo.playerDummies.PlayerDummies;
import com.fennovo.playerDummies.damage.DamageCalculator;
import com.fennovo.playerDummies.npc.NPCWrapper;
import com.fennovo.playerDummies.stats.DamageStats;

import java.text.DecimalFormat;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;

public class DummyTracker {

    private final PlayerDummies plugin;
    private final Entity entity;
    private NPCWrapper npcWrapper;

    private final Set<UUID> viewers = new HashSet<>();
    private final DecimalFormat format;

    public DummyTracker(PlayerDummies plugin, Entity entity) {
        this.plugin = plugin;
        this.entity = entity;

        // The precision sets the number of decimal places: 1 gives "#0.0", so 7.26 prints as 7.3,
        // while 0 or a negative value gives "#0" and whole numbers only.
        int precision = plugin.getConfig().getInt("notifications.precision", 1);
        StringBuilder pattern = new StringBuilder("#0");
        if (precision > 0) {
            pattern.append('.');
            pattern.append("0".repeat(precision));
        }
        this.format = new DecimalFormat(pattern.toString());
    }

    public Entity getEntity() {
        return entity;
    }

    public NPCWrapper getNPCWrapper() {
        return npcWrapper;
    }

    public void setNPCWrapper(NPCWrapper wrapper) {
        this.npcWrapper = wrapper;
    }

    public void recordDamage(Player damager, Entity dummyEntity, double baseDamage, EntityDamageEvent.DamageCause damageCause) {
        // The damager is added before notifying, so the player who hits always sees the message;
        // the set ignores repeat hits from the same player.
        viewers.add(damager.getUniqueId());

        // Messages and stats use the recalculated damage, not the event's base damage.
        double actualDamage = DamageCalculator.calculateDamage(dummyEntity, baseDamage, damageCause);
        String formatted = format.format(actualDamage);
        DamageStats.setLastDamage(damager.getUniqueId(), formatted);

        // Convert and format hearts
        double hearts = actualDamage / 2.0;
        // Two health points make one heart, so 5.0 damage at precision 1 shows as 2.5 hearts.
        String formattedHearts = format.format(hearts);

        notifyViewers(formatted, formattedHearts);
    }

    public void flush() {
    }

    private void notifyViewers(String formattedDamage, String formattedHearts) {
        String msg = formatMessage(formattedDamage, formattedHearts);
        for (UUID viewerId : viewers) {
            Player p = Bukkit.getPlayer(viewerId);
            // Viewers who are offline or can't be found are skipped but stay in the set.
            if (p != null && p.isOnline()) {
                Config.sendDamageMessage(msg, p);
            }
        }
    }

    private String formatMessage(String damage, String hearts) {
        // The placeholders are replaced as plain text, and a template without them is sent
        // unchanged.
        String template = Config.getMessage("messages.combat.damage");
        return template
                .replace("{damage}", damage)
                .replace("{hearts}", hearts);
    }
}
