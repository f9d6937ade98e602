package com.fennovo.playerDummies;

import com.fennovo.petarlib.notifications.NotificationManager;
import com.fennovo.playerDummies.expansion.PlaceholderAPIExpansion;
import com.fennovo.playerDummies.npc.NPCManager;

import java.io.File;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Configuration and message management for PlayerDummies.
 * <p>
 * This class centralizes all plugin-wide configuration and message handling.
 * It provides:
 * <ul>
 *     <li>Lazy loading of {@code messages.yml} with color translation support</li>
 *     <li>Cached access to config values</li>
 *     <li>Feature toggles such as debug mode, chat vs action bar messages, and active integrations</li>
 * </ul>
 */
public class Config {

    // -------------------------
    // Notification / messaging
    // -------------------------

    /** Shared {@link NotificationManager} instance for action bar and chat messages. */
    private static final NotificationManager nm = new NotificationManager();

    /** Reference to the loaded {@code messages.yml} file. */
    private static File messagesFile;

    /** Cached {@link FileConfiguration} for {@code messages.yml}. */
    private static FileConfiguration messagesConfig;

    // -------------------------
    // Utilities
    // -------------------------

    /**
     * Applies Bukkit color codes to a string.
     *
     * @param input raw string containing {@code &} color codes
     * @return colorized string, or empty string if input is null
     */
    private static String colorize(String input) {
        // Null becomes an empty string, so callers can call isEmpty() or replace() on the result
        // without a null check.
        return ChatColor.translateAlternateColorCodes('&', input == null ? "" : input);
    }

    /**
     * Determines the active NPC provider using {@link NPCManager}.
     *
     * @return a human-readable name of the NPC provider
     */
    private static String getNpcProvider() {
        // May throw; load() catches that and stores a fallback text instead.
        return NPCManager.determineNPCSystem();
    }


    // -------------------------
    // Feature toggles & cached config values
    // -------------------------

    /**  Whether debug mode is enabled (verbose logging, stack traces). */
    public static boolean debugMode = false;

    /**  Debug verbosity level (used for fine-grained logging). */
    public static int debugLevel = 1;

    /**  Whether to use chat messages instead of action bar for dummy damage. */
    public static boolean useChatForMessages = false;

    /**  Whether PlaceholderAPI integration is active. */
    public static boolean isPlaceHolderAPIActive = false;

    /**  Whether WorldGuard integration is active. */
    public static boolean isWorldGuardActive = false;

    /**  Configured skin for dummies ({@code npc-skin}). */
    public static String dummySkin = PlayerDummies.getPlugin().getConfig().getString("npc-skin", "");

    /**  Display name of the detected NPC provider. */
    public static String npcProvider;

    /**  Whether an update is available. */
    public static boolean isUpdateAvailable;

    /** The latest available version string. */
    public static String latestVersion;

    // -------------------------
    // Messages.yml management
    // -------------------------

    /**
     * Reloads the {@code messages.yml} file from disk.
     */
    public static void reloadMessages() {
        loadMessages();
    }

    /**
     * Returns the loaded {@code messages.yml} configuration.
     *
     * @return the messages configuration
     */
    public static FileConfiguration getMessagesConfig() {
        // Lazy load, so a message asked for before load() has run still finds a configuration.
        if (messagesConfig == null) {
            loadMessages();
        }
        return messagesConfig;
    }

    /**
     * Loads or (re)loads the {@code messages.yml} file from the plugin data folder.
     * <p>
     * If the file does not exist, it will be copied from resources.
     */
    private static void loadMessages() {
        messagesFile = new File(PlayerDummies.getPlugin().getDataFolder(), "messages.yml");
        if (!messagesFile.exists()) {
            try {
                // replace=false keeps a file the server owner has edited; the bundled copy is
                // written only when none exists.
                PlayerDummies.getPlugin().saveResource("messages.yml", false);
            } catch (Exception e) {
                // load() calls this before it reads debugMode, so on the first load this flag is
                // still false and the trace is not printed.
                if (debugMode) {
                    e.printStackTrace();
                }
            }
        }
        // If the file still does not exist, this gives an empty configuration, and every
        // getMessage then returns an empty string.
        messagesConfig = YamlConfiguration.loadConfiguration(messagesFile);
        if (debugMode) {
            Bukkit.getLogger().info("[PlayerDummies] Loaded messages.yml with " + messagesConfig.getKeys(true).size() + " keys");
        }
    }

    /**
     * Retrieves a raw message from {@code messages.yml}.
     *
     * @param path  config path of the message
     * @return colorized message, or empty string if not found
     */
    public static String getMessage(String path) {
        // A missing key yields "", never null.
        return colorize(getMessagesConfig().getString(path, ""));
    }

    /**
     * Retrieves a raw message from {@code messages.yml}, prefixed with the plugin prefix.
     *
     * @param path  config path of the message
     * @return colorized message with prefix, or empty string if not found
     */
    public static String getMessageWithPrefix(String path) {
        String prefix = getMessage("messages.global-prefix");
        String message = getMessage(path);
        // An empty part returns the message alone, so an unset message stays empty instead of a
        // bare prefix. For example, prefix "[PD]" with message "" gives "".
        if (prefix.isEmpty() || message.isEmpty()) {
            return message;
        }
        return prefix + " " + message;
    }


    /**
     * Sends a dummy damage message to a player.
     *
     * @param message raw colorized message
     * @param player  recipient
     */
    public static void sendDamageMessage(String message, Player player) {
        // Read on every call, so a reload takes effect with the next damage message.
        if (useChatForMessages) {
            nm.sendChatNotification(player, message);
        } else {
            nm.sendActionBarNotification(player, message);
        }
    }

    // -------------------------
    // Plugin lifecycle
    // -------------------------

    /**
     * Loads plugin configuration and integrations.
     * <p>
     * This sets all feature toggles, loads cached values, and attempts
     * to register the PlaceholderAPI expansion if available.
     */
    public static void load() {
        // Runs before the toggles below are read, so messages load with the previous debugMode.
        loadMessages();

        // Register PlaceholderAPI expansion if available
        if (Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            // Set here and read later by the startup banner in onEnable.
            isPlaceHolderAPIActive = true;
            PlaceholderAPIExpansion expansion = new PlaceholderAPIExpansion(PlayerDummies.getPlugin());
            expansion.register();
        }
        // Reads getConfig(); the reload command calls reloadConfig() first so these values come
        // from disk.
        debugMode = PlayerDummies.getPlugin().getConfig().getBoolean("debug", false);
        debugLevel = PlayerDummies.getPlugin().getConfig().getInt("debug-level", 1);
        useChatForMessages = PlayerDummies.getPlugin().getConfig().getBoolean("use-chat-for-messages", false);
        // The field initializer also calls getPlugin(), so Config must not be touched before
        // onEnable assigns the plugin instance.
        dummySkin = PlayerDummies.getPlugin().getConfig().getString("npc-skin", "");
        // Reset on every load. Until the remote check reports, latestVersion holds the running
        // version.
        isUpdateAvailable = false;
        latestVersion = PlayerDummies.getPlugin().getDescription().getVersion();
        try {
            npcProvider = getNpcProvider();
        } catch (Exception e) {
            npcProvider = "Unavailable (provider check failed)";
        }
    }
}
