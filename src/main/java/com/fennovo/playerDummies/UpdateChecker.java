package com.fennovo.playerDummies;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Asks the address in {@code update-check-url} for the latest released version.
 */
public class UpdateChecker {

    private final JavaPlugin plugin;

    public UpdateChecker(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Runs off the main thread and hands the first line of the answer, trimmed, to the consumer.
     * A blank address means no check; on a failure the consumer is not called.
     */
    public void getVersion(Consumer<String> consumer) {
        String address = plugin.getConfig().getString("update-check-url", "");
        if (address == null || address.isBlank()) {
            return;
        }
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(address.trim()).openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                    String line = reader.readLine();
                    if (line != null) {
                        consumer.accept(line.trim());
                    }
                }
            } catch (Exception e) {
                if (Config.debugMode) {
                    plugin.getLogger().warning("Update check failed: " + e.getMessage());
                }
            }
        });
    }
}
