package com.fennovo.playerDummies;

import com.fennovo.playerDummies.command.DummyCommand;
import com.fennovo.playerDummies.dummy.DummyManager;
import com.fennovo.playerDummies.dummy.DummyTracker;
import com.fennovo.playerDummies.expansion.WorldGuardFlags;
import com.fennovo.playerDummies.listener.DummyListener;
import com.fennovo.playerDummies.npc.NPCManager;
import com.fennovo.playerDummies.storage.DummyStorage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bstats.bukkit.Metrics;
import org.bukkit.Bukkit;
import org.bukkit.permissions.ServerOperator;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Vector;

/**
 * Main entry point for the PlayerDummies plugin.
 * <p>
 * This plugin provides NPC "dummies" that act as fake players.
 * It requires Citizens and optionally integrates with PlaceHolderAPI.
 */
public final class PlayerDummies extends JavaPlugin {

    // -------------------------
    // Plugin singleton & managers
    // -------------------------

    /** Manages creation, lifecycle, and restoration of dummies. */
    private DummyManager dummyManager;

    /** Handles persistence of dummy data across restarts. */
    private DummyStorage storage;

    /** Static reference to the plugin instance for global access. */
    private static PlayerDummies plugin;

    /**
     * Returns the singleton instance of {@link PlayerDummies}.
     *
     * @return the active plugin instance
     */
    public static PlayerDummies getPlugin() {
        return plugin;
    }

    // -------------------------
    // Plugin lifecycle
    // -------------------------

    /**
     * Called while plug-ins load, before any is enabled.
     * <p>
     * WorldGuard takes new flags only at this point, so the dummy flags are registered here.
     */
    @Override
    public void onLoad() {
        // Set before Config is touched, for the same reason as in onEnable.
        plugin = this;
        if (getServer().getPluginManager().getPlugin("WorldGuard") != null) {
            WorldGuardFlags.register();
            Config.isWorldGuardActive = true;
        }
    }

    /**
     * Called when the plugin is enabled (server start or /reload).
     * <p>
     * This method:
     * <ul>
     *     <li>Loads configuration via {@link Config#load()}.</li>
     *     <li>Initializes the NPC provider.</li>
     *     <li>Restores dummies from persistent storage after a delay.</li>
     *     <li>Registers commands, listeners, and repeating tasks.</li>
     *     <li>Checks for plugin updates.</li>
     * </ul>
     */
    @Override
    public void onEnable() {
        // Must come first: Config's field initializer and load() both call getPlugin(), which
        // would return null before this.
        plugin = this;

        // Load config values
        Config.load();
        // Runs after Config.load(), so on a first start settings were read before config.yml was
        // written to the data folder.
        saveDefaultConfig();

        int pluginId = 29809; // metrics ID
        new Metrics(this, pluginId);

        // Initialize NPC provider
        NPCManager.initialize();
        // Returning here leaves storage and dummyManager null; onDisable checks for that.
        if (!NPCManager.isCitizensAvailable()) {
            getLogger().severe("Citizens is required for PlayerDummies. Disabling plugin.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // Refreshes the value Config.load() set, now that initialize() has run.
        Config.npcProvider = NPCManager.determineNPCSystem();

        // Initialize storage and manager
        storage = new DummyStorage(this);
        dummyManager = new DummyManager(this, storage);

        // Check for updates and notify online operators
        UpdateChecker checker = new UpdateChecker(this);

        checker.getVersion(latestVersion -> {
            // Moves the result onto the main server thread, where Bukkit calls and the Config
            // fields are used.
            Bukkit.getScheduler().runTask(this, () -> {
                String currentVersion = normalizeVersion(getDescription().getVersion());
                String normalizedLatest = normalizeVersion(latestVersion);
                Config.latestVersion = normalizedLatest;
                // Stays false when the remote version is equal, older or unparsable, which reads
                // as 0.0.0.
                Config.isUpdateAvailable = isRemoteVersionNewer(currentVersion, normalizedLatest);
                if (Config.isUpdateAvailable) {
                    String template = Config.getMessageWithPrefix("messages.updates.available");
                    String formattedMessage = template
                            .replace("{current}", formatVersionForChat(currentVersion))
                            .replace("{latest}", formatVersionForChat(normalizedLatest));
                    // Only operators online at this moment are told.
                    Bukkit.getOnlinePlayers().stream()
                            .filter(ServerOperator::isOp)
                            .forEach(player -> player.sendMessage(formattedMessage));
                }
            });
        });

        // Restore dummies from storage after 5 seconds
        Bukkit.getScheduler().runTaskLater(this, () -> {
            // 100 ticks is 5 seconds at 20 ticks per second. Cleanup follows 60 ticks (3 s) after
            // restore, 8 s after enable.
            dummyManager.restoreNPCs();
            Bukkit.getScheduler().runTaskLater(this, () -> dummyManager.cleanupDuplicates(), 60L);
        }, 100L);


        // Register commands
        DummyCommand dummyCommand = new DummyCommand(dummyManager);


        // Register listeners
        getServer().getPluginManager().registerEvents(new DummyListener(this, dummyManager), this);
        // The command must be declared in plugin.yml, or getCommand returns null and this throws.
        getCommand("dummies").setExecutor(dummyCommand);
        getCommand("dummies").setTabCompleter(dummyCommand);


        // Freeze NPC motion every tick
        Bukkit.getScheduler().runTaskTimer(this, () -> {
            // Runs every tick from 1 tick after enable. Trackers with no entity or a dead one are
            // skipped.
            for (DummyTracker tracker : dummyManager.getAllTrackers()) {
                if (tracker.getEntity() != null && !tracker.getEntity().isDead()) {
                    tracker.getEntity().setVelocity(new Vector(0, 0, 0));
                    tracker.getEntity().setFireTicks(0);
                }
            }
        }, 1L, 1L);

        Bukkit.getConsoleSender().sendMessage("----------------------------------------------------------------------------------");
        Bukkit.getConsoleSender().sendMessage("");
        Bukkit.getConsoleSender().sendMessage("  ____  _                      ____                        _           ");
        Bukkit.getConsoleSender().sendMessage(" |  _ \\| | __ _ _   _  ___ _ _|  _ \\ _   _ _ __ ___  _ __ (_) ___  ___ ");
        Bukkit.getConsoleSender().sendMessage(" | |_) | |/ _` | | | |/ _ \\ '__| | | | | | | '_ ` _ \\| '_ \\| |/ _ \\/ __|");
        Bukkit.getConsoleSender().sendMessage(" |  __/| | (_| | |_| |  __/ |  | |_| | |_| | | | | | | | | |  __/\\__ \\");
        Bukkit.getConsoleSender().sendMessage(" |_|   |_|\\__,_|\\__, |\\___|_|  |____/ \\__,_|_| |_| |_|_| |_|_|\\___||___/");
        Bukkit.getConsoleSender().sendMessage("                 |___/                                                    ");
        Bukkit.getConsoleSender().sendMessage("");
        Bukkit.getConsoleSender().sendMessage("");
        Bukkit.getConsoleSender().sendMessage("- Running version v" + getDescription().getVersion() + ", " + (Config.isUpdateAvailable ? "an update is available. Consider updating!" : "no updates available"));
        Bukkit.getConsoleSender().sendMessage(Config.isPlaceHolderAPIActive ? "- PlaceHolderAPI detected, registering expansions..." : "- PlaceHolderAPI not detected, skipping expansions...");
        if (Config.debugMode) {
            Bukkit.getConsoleSender().sendMessage("- Debug mode enabled, extra logging will be shown.");
        }
        Bukkit.getConsoleSender().sendMessage("----------------------------------------------------------------------------------");
    }

    /**
     * Called when the plugin is disabled (server stop or /reload).
     * <p>
     * This method saves all active dummies to persistent storage
     * and clears the internal tracker cache.
     */
    @Override
    public void onDisable() {
        // Null when enable stopped early because Citizens was missing.
        if (dummyManager != null) {
            getLogger().info("Saving all dummies before shutdown...");
            // Saves before flushing, while the trackers are still held.
            dummyManager.saveAllDummies();
            dummyManager.flushTrackers();
        }
    }

    /**
     * Strips one leading "v" or "V"; null becomes "".
     */
    private String normalizeVersion(String version) {
        if (version == null) {
            return "";
        }
        String normalized = version.trim();
        if (normalized.startsWith("v") || normalized.startsWith("V")) {
            normalized = normalized.substring(1);
        }
        return normalized;
    }

    /**
     * Always three parts: "2.1" gives "v2.1.0", and unparsable text gives "v0.0.0".
     */
    public static String formatVersionForChat(String version) {
        int[] components = extractVersionParts(version);
        return "v" + components[0] + "." + components[1] + "." + components[2];
    }


    private static boolean isRemoteVersionNewer(String currentVersion, String remoteVersion) {
        int[] current = extractVersionParts(currentVersion);
        int[] remote = extractVersionParts(remoteVersion);

        // Compares major, minor and patch in order, and the first difference decides. For example,
        // 1.10.0 against 1.9.5 is newer because 10 > 9. Equal versions give false.
        for (int i = 0; i < 3; i++) {
            if (remote[i] > current[i]) {
                return true;
            }
            if (remote[i] < current[i]) {
                return false;
            }
        }
        return false;
    }

    private static int[] extractVersionParts(String version) {
        if (version == null) {
            return new int[]{0, 0, 0};
        }

        String input = version.trim();
        if (input.startsWith("v") || input.startsWith("V")) {
            input = input.substring(1);
        }

        Pattern versionPattern = Pattern.compile("(\\d+)(?:\\.(\\d+))?(?:\\.(\\d+))?");
        Matcher matcher = versionPattern.matcher(input);
        if (!matcher.find()) {
            return new int[]{0, 0, 0};
        }

        return new int[]{
                safeParse(matcher.group(1)),
                safeParse(matcher.group(2)),
                safeParse(matcher.group(3))
        };
    }

    private static int safeParse(String value) {
        // Also covers the null groups left by a missing minor or patch part.
        if (value == null || value.isBlank()) {
            return 0;
        }
        try {
            // Digits beyond int range throw NumberFormatException and become 0, so "99999999999"
            // gives 0.
            return Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }
}
