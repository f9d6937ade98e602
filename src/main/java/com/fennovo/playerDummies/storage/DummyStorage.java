/*
 * Stores dummy records as one YAML file per UUID under the plugin's data folder, with a concurrent
 * in-memory map used for lookups. The constructor creates the folder and loads every .yml file
 * into the map. saveRecord writes to the map and then to disk, and remove clears both. Read and
 * write errors are only printed, so the map can hold records that were never written to disk.
 */
package com.fennovo.playerDummies.storage;

import com.fennovo.playerDummies.PlayerDummies;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.file.YamlConfiguration;

public class DummyStorage {
    private final File dataDir;
    private final Map<UUID, DummyRecord> records = new ConcurrentHashMap<>();

    @SuppressWarnings("ResultOfMethodCallIgnored")
	public DummyStorage(PlayerDummies plugin) {
        this.dataDir = new File(plugin.getDataFolder(), "data");
        // The result of mkdirs is ignored; if the folder is still missing, listFiles returns null
        // and loadAll loads nothing.
        if (!dataDir.exists()) dataDir.mkdirs();
        loadAll();
    }

    public void saveRecord(DummyRecord record) {
        // The map is updated before the file is written, so a failed write leaves memory and disk
        // different until the next save.
        records.put(record.uuid(), record);
        save(record);
    }

    public void remove(UUID uuid) {
        records.remove(uuid);
        File f = fileFor(uuid);
        if (f.exists()) f.delete();
    }

    public DummyRecord get(UUID uuid) {
        return records.get(uuid);
    }

    public Collection<DummyRecord> all() {
        // This is a live view of the map's values, so later saves and removals show up in it.
        return records.values();
    }

    private File fileFor(UUID id) {
        return new File(dataDir, id.toString() + ".yml");
    }

    private void save(DummyRecord record) {
        File f = fileFor(record.uuid());
        YamlConfiguration yml = new YamlConfiguration();
        yml.set("uuid", record.uuid().toString());
        // The owner key is left out when the owner is null, and loadAll reads a missing key back
        // as a null owner.
        if (record.owner() != null) yml.set("owner", record.owner().toString());
        yml.set("world", record.world());
        yml.set("x", record.x());
        yml.set("y", record.y());
        yml.set("z", record.z());
        yml.set("yaw", record.yaw());
        yml.set("pitch", record.pitch());
        yml.set("chunkX", record.chunkX());
        yml.set("chunkZ", record.chunkZ());
        yml.set("npcType", record.npcType());
        yml.set("skinName", record.skinName());
        yml.set("customName", record.customName());

        try {
            yml.save(f);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void loadAll() {
        File[] files = dataDir.listFiles((dir, name) -> name.endsWith(".yml"));
        if (files == null) return;

        for (File f : files) {
            YamlConfiguration yml = YamlConfiguration.loadConfiguration(f);
            try {
                // If the uuid key is missing or malformed, this line throws and only that file is
                // skipped.
                UUID id = UUID.fromString(yml.getString("uuid"));
                UUID owner = yml.contains("owner") ? UUID.fromString(yml.getString("owner")) : null;
                String world = yml.getString("world");
                // Missing coordinates, angles and chunk numbers load as 0.
                double x = yml.getDouble("x");
                double y = yml.getDouble("y");
                double z = yml.getDouble("z");
                float yaw = (float) yml.getDouble("yaw");
                float pitch = (float) yml.getDouble("pitch");
                int cx = yml.getInt("chunkX");
                int cz = yml.getInt("chunkZ");
                String npcType = yml.getString("npcType", "CITIZENS");
                // ARMORSTAND and FANCYNPCS, in any letter case, become CITIZENS in memory; the
                // file keeps its old value until the record is saved again.
                if ("ARMORSTAND".equalsIgnoreCase(npcType) || "FANCYNPCS".equalsIgnoreCase(npcType)) {
                    npcType = "CITIZENS";
                }
                String skinName = yml.getString("skinName", "");
                String customName = yml.getString("customName", "&ePlayer Dummy");

                DummyRecord rec = new DummyRecord(id, owner, world, x, y, z, yaw, pitch, cx, cz, npcType, skinName, customName);
                records.put(id, rec);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
