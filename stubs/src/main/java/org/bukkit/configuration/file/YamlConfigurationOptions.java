// Stand-in for the Paper 1.20.4 API: only what the plug-in and bStats call.
package org.bukkit.configuration.file;

public class YamlConfigurationOptions {
    private final YamlConfiguration configuration;

    YamlConfigurationOptions(YamlConfiguration configuration) {
        this.configuration = configuration;
    }

    /** Whether saving writes the defaults that are not set. */
    public YamlConfigurationOptions copyDefaults(boolean value) {
        configuration.copyDefaults = value;
        return this;
    }

    /** Text written as # comment lines at the top of the file. */
    public YamlConfigurationOptions header(String value) {
        configuration.header = value;
        return this;
    }
}
