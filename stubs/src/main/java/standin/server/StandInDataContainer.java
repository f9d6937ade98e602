// Stand-in server: a persistent data container, values kept as stored.
package standin.server;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public final class StandInDataContainer implements PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        // The value is only cast to the primitive type, not converted with toPrimitive as in
        // Bukkit. Only types whose primitive and complex classes match work, and others throw
        // ClassCastException.
        values.put(key, type.getPrimitiveType().cast(value));
    }

    @Override
    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getPrimitiveType().isInstance(values.get(key));
    }

    @Override
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        if (value == null) {
            return null;
        }
        if (!type.getPrimitiveType().isInstance(value)) {
            throw new IllegalArgumentException("The value under " + key + " is a " + value.getClass().getSimpleName()
                    + ", not a " + type.getPrimitiveType().getSimpleName());
        }
        return type.getComplexType().cast(value);
    }

    @Override
    public void remove(NamespacedKey key) {
        values.remove(key);
    }

    void putAll(StandInDataContainer other) {
        values.putAll(other.values);
    }

    boolean isEmpty() {
        return values.isEmpty();
    }

    String describe() {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<NamespacedKey, Object> e : values.entrySet()) {
            text.append(text.length() == 0 ? "" : " ").append(e.getKey()).append('=').append(e.getValue());
        }
        return text.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInDataContainer other && values.equals(other.values);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
