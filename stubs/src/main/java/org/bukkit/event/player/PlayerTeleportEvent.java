// Stand-in for the Paper 1.20.4 API: only what the plug-in and bStats call.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerTeleportEvent extends PlayerEvent {
    public enum TeleportCause {
        PLUGIN
    }

    public PlayerTeleportEvent(Player player) {
        super(player);
    }
}
