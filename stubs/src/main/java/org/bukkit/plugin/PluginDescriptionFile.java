// Stand-in for the Paper 1.20.4 API: only what the plug-in and bStats call.
package org.bukkit.plugin;

import java.util.List;
import java.util.Map;

public final class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final List<String> authors;

    public PluginDescriptionFile(Map<?, ?> yml) {
        this.name = String.valueOf(yml.get("name"));
        this.version = String.valueOf(yml.get("version"));
        // Reads only the author key; Paper also adds those listed under authors.
        this.authors = yml.get("author") == null ? List.of() : List.of(String.valueOf(yml.get("author")));
    }

    public String getName() { return name; }

    public String getVersion() { return version; }

    public List<String> getAuthors() { return authors; }

    public String getFullName() { return name + " v" + version; }
}
