// Stand-in for the Paper 1.20.4 API: only what the plug-in and bStats call.
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** What plugin.yml says about a plug-in. */
public final class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final List<String> authors = new ArrayList<>();

    /** From the parsed plugin.yml: name, version, author and authors. */
    public PluginDescriptionFile(Map<?, ?> yml) {
        this.name = String.valueOf(yml.get("name"));
        this.version = String.valueOf(yml.get("version"));
        if (yml.get("author") != null) {
            authors.add(String.valueOf(yml.get("author")));
        }
        if (yml.get("authors") instanceof List<?> list) {
            for (Object author : list) {
                authors.add(String.valueOf(author));
            }
        }
    }

    public String getName() { return name; }

    public String getVersion() { return version; }

    public List<String> getAuthors() { return authors; }

    /** "Name vVersion". */
    public String getFullName() { return name + " v" + version; }
}
