// Stand-in for the Paper 1.20.4 API: only what the plug-in and bStats call.
package org.bukkit.configuration.file;

public class YamlConfigurationOptions {
    private final YamlConfiguration configuration;

    YamlConfigurationOptions(YamlConfiguration configuration) {
        this.configuration = configuration;
    }

    public YamlConfigurationOptions copyDefaults(boolean value) {
        configuration.copyDefaults = value;
        return this;
    }

    public YamlConfigurationOptions header(String value) {
        configuration.header = value;
        return this;
    }
}
