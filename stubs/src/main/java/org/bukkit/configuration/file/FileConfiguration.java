// Stand-in for the Paper 1.20.4 API: only what the plug-in and bStats call.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Values in nested maps; a dotted path such as "messages.general.removed" walks into the sections.
 * get(path) falls back to the defaults, get(path, def) to def.
 */
public abstract class FileConfiguration {
    private final Map<String, Object> root = new LinkedHashMap<>();
    private FileConfiguration defaults;
    boolean copyDefaults;
    String header;

    public Object get(String path) {
        return get(path, getDefault(path));
    }

    /**
     * A section comes back as a plain Map, where Bukkit gives a ConfigurationSection, and an empty
     * path gives def rather than the root section.
     */
    public Object get(String path, Object def) {
        Object current = root;
        for (String part : path.split("\\.", -1)) {
            if (!(current instanceof Map<?, ?> section)) {
                return def;
            }
            current = section.get(part);
        }
        return current == null ? def : current;
    }

    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] parts = path.split("\\.", -1);
        Map<String, Object> section = root;
        for (int i = 0; i < parts.length - 1; i++) {
            Object child = section.get(parts[i]);
            if (!(child instanceof Map)) {
                if (value == null) {
                    return;
                }
                child = new LinkedHashMap<String, Object>();
                section.put(parts[i], child);
            }
            section = (Map<String, Object>) child;
        }
        if (value == null) {
            section.remove(parts[parts.length - 1]);
        } else {
            // Stores a copy, so later changes to a passed list never reach the configuration;
            // Bukkit keeps the list object itself.
            section.put(parts[parts.length - 1], copy(value));
        }
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    public boolean isSet(String path) {
        return copyDefaults ? contains(path) : get(path, null) != null;
    }

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        if (copyDefaults && defaults != null) {
            keys.addAll(defaults.getKeys(deep));
        }
        collectKeys(keys, "", root, deep);
        return keys;
    }

    public String getString(String path) {
        Object def = getDefault(path);
        return getString(path, def != null ? def.toString() : null);
    }

    public String getString(String path, String def) {
        Object value = get(path, def);
        return value != null ? value.toString() : def;
    }

    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object o : list) {
                if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) {
                    result.add(String.valueOf(o));
                }
            }
        }
        return result;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean b ? b : def;
    }

    public int getInt(String path) {
        return getInt(path, getDefault(path) instanceof Number n ? n.intValue() : 0);
    }

    public int getInt(String path, int def) {
        return get(path, def) instanceof Number n ? n.intValue() : def;
    }

    public double getDouble(String path) {
        if (get(path, null) instanceof Number n) {
            return n.doubleValue();
        }
        return getDefault(path) instanceof Number n ? n.doubleValue() : 0.0;
    }

    public void addDefault(String path, Object value) {
        if (defaults == null) {
            defaults = new YamlConfiguration();
        }
        defaults.set(path, value);
    }

    public void setDefaults(FileConfiguration defaults) {
        this.defaults = defaults;
    }

    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public abstract String saveToString();

    Map<String, Object> valuesToSave() {
        @SuppressWarnings("unchecked")
        Map<String, Object> values = (Map<String, Object>) copy(root);
        if (copyDefaults && defaults != null) {
            mergeMissing(values, defaults.valuesToSave());
        }
        return values;
    }

    private Object getDefault(String path) {
        return defaults == null ? null : defaults.get(path);
    }

    @SuppressWarnings("unchecked")
    private static void mergeMissing(Map<String, Object> into, Map<String, Object> from) {
        for (Map.Entry<String, Object> e : from.entrySet()) {
            Object existing = into.get(e.getKey());
            if (existing == null) {
                into.put(e.getKey(), e.getValue());
            } else if (existing instanceof Map && e.getValue() instanceof Map) {
                mergeMissing((Map<String, Object>) existing, (Map<String, Object>) e.getValue());
            }
        }
    }

    private static void collectKeys(Set<String> keys, String prefix, Map<?, ?> section, boolean deep) {
        for (Map.Entry<?, ?> e : section.entrySet()) {
            String key = prefix + e.getKey();
            keys.add(key);
            if (deep && e.getValue() instanceof Map<?, ?> child) {
                collectKeys(keys, key + ".", child, true);
            }
        }
    }

    static Object copy(Object value) {
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> copy = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : map.entrySet()) {
                if (e.getValue() != null) {
                    copy.put(String.valueOf(e.getKey()), copy(e.getValue()));
                }
            }
            return copy;
        }
        if (value instanceof List<?> list) {
            List<Object> copy = new ArrayList<>();
            for (Object o : list) {
                copy.add(copy(o));
            }
            return copy;
        }
        return value;
    }
}
