package com.fennovo.petarlib.notifications;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

import org.bukkit.entity.Player;

/**
 * Utility for sending notifications to players.
 * Supports chat, action bars, and titles using Adventure API.
 */
public class NotificationManager {
    /**
     * Sends an action bar notification to a player.
     *
     * @param player  the target player
     * @param message the message as an Adventure Component
     */
    public void sendActionBarNotification(Player player, Component message) {
        // Passes the Component unchanged; Adventure formatting in it is kept as built by the
        // caller.
        player.sendActionBar(message);
    }

    /**
     * Sends an action bar notification to a player.
     *
     * @param player  the target player
     * @param message the message as a String
     */
    public void sendActionBarNotification(Player player, String message) {
        // Takes text that Config has already colorized, so color codes are not translated again
        // here.
        player.sendActionBar(message);
    }

    /**
     * Sends a chat notification to a player.
     *
     * @param player  the target player
     * @param message the message as an Adventure Component
     */
    public void sendChatNotification(Player player, Component message) {
        player.sendMessage(message);
    }

    /**
     * Sends a chat notification to a player.
     *
     * @param player  the target player
     * @param message the message as a String
     */
    public void sendChatNotification(Player player, String message) {
        // Chat counterpart of the String action bar overload; the text is sent as given.
        player.sendMessage(message);
    }

    /**
     * Sends a title notification to a player.
     *
     * @param player the target player
     * @param title  the Adventure {@link Title} to show
     */
    public void sendTitleNotification(Player player, Title title) {
        // The Title carries its own subtitle and timings, so this overload adds nothing to it.
        player.showTitle(title);
    }

    /**
     * Sends a title notification to a player using legacy strings.
     *
     * @param player   the target player
     * @param title    main title text
     * @param subtitle subtitle text
     */
    public void sendTitleNotification(Player player, String title, String subtitle) {
        // Use Bukkit API for legacy string titles
        player.sendTitle(title, subtitle);
    }
}
