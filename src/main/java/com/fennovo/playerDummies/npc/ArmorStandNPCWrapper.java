/*
 * Adapts a Bukkit armor stand to the NPCWrapper contract, passing identity, location, naming and
 * equipment calls straight to the wrapped entity. Skins are shown as a player-head helmet. setSkin
 * records the name, and a background task then resolves that name to a profile id, fetches the
 * profile's textures property and decodes the skin URL. The result is handed back to the main
 * server thread, which first checks that the stand still exists and still wants the same skin
 * name, so a result for a name that has since been replaced is dropped.
 */
package com.fennovo.playerDummies.npc;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.fennovo.playerDummies.Config;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.profile.PlayerTextures;

public class ArmorStandNPCWrapper implements NPCWrapper {

    /**
     * The wrapped entity; every accessor and mutator below acts on it directly, and it is never
     * swapped for another.
     */
    private final ArmorStand armorStand;
    /**
     * The NPC id and owner UUID are fixed at construction and returned as given; nothing here
     * checks them against the entity.
     */
    private final UUID id;
    private final UUID owner;

    /**
     * Last name passed to setSkin, possibly null or empty; the async callback reads it to discard
     * stale lookups.
     */
    private String skinName;

    public ArmorStandNPCWrapper(ArmorStand armorStand, UUID id, UUID owner) {
        this.armorStand = armorStand;
        this.id = id;
        this.owner = owner;
    }

    @Override
    public UUID getId() {
        return id;
    }

    @Override
    public UUID getOwner() {
        return owner;
    }

    @Override
    public Location getLocation() {
        return armorStand.getLocation();
    }

    @Override
    public boolean teleport(Location location) {
        return armorStand.teleport(location);
    }

    @Override
    public void remove() {
        armorStand.remove();
    }

    @Override
    public boolean isValid() {
        // A stand counts as usable only if the server still tracks it and it is not dead.
        return armorStand.isValid() && !armorStand.isDead();
    }

    @Override
    public void setCustomName(String name) {
        armorStand.setCustomName(name);
    }

    @Override
    public void setCustomNameVisible(boolean visible) {
        armorStand.setCustomNameVisible(visible);
    }

    @Override
    public Entity getEntity() {
        return armorStand;
    }

    @Override
    public void setEquipment(EquipmentSlot slot, ItemStack item) {
        // The equipment holder may be absent; setting then does nothing, and the getter below
        // returns null in the same case.
        if (armorStand.getEquipment() == null) return;
        switch (slot) {
            case HELMET -> armorStand.getEquipment().setHelmet(item);
            case CHESTPLATE -> armorStand.getEquipment().setChestplate(item);
            case LEGGINGS -> armorStand.getEquipment().setLeggings(item);
            case BOOTS -> armorStand.getEquipment().setBoots(item);
            case HAND -> armorStand.getEquipment().setItemInMainHand(item);
            case OFF_HAND -> armorStand.getEquipment().setItemInOffHand(item);
        }
    }

    @Override
    public ItemStack getEquipment(EquipmentSlot slot) {
        if (armorStand.getEquipment() == null) return null;
        return switch (slot) {
            case HELMET -> armorStand.getEquipment().getHelmet();
            case CHESTPLATE -> armorStand.getEquipment().getChestplate();
            case LEGGINGS -> armorStand.getEquipment().getLeggings();
            case BOOTS -> armorStand.getEquipment().getBoots();
            case HAND -> armorStand.getEquipment().getItemInMainHand();
            case OFF_HAND -> armorStand.getEquipment().getItemInOffHand();
        };
    }

    @Override
    public void configureStatic() {
        // Fixes the stand in place as a full-size, visible figure with arms and no base plate,
        // immune to damage, exempt from distance despawning and saved with the world.
        armorStand.setGravity(false);
        armorStand.setBasePlate(false);
        armorStand.setArms(true);
        armorStand.setSmall(false);
        armorStand.setVisible(true);
        armorStand.setInvulnerable(true);
        armorStand.setRemoveWhenFarAway(false);
        armorStand.setPersistent(true);
    }

    @Override
    public String getSkinName() {
        return skinName;
    }

    @Override
    public void setSkin(String skinName) {
        // The name is stored before the empty check, so null or an empty string clears the
        // recorded skin without starting a lookup, and the current helmet stays as it is.
        this.skinName = skinName;
        if (skinName == null || skinName.isEmpty())
            return;

        applySkinAsync(skinName);
    }

    private void applySkinAsync(String username) {
        // Network work runs off the main thread with 5-second connect and read timeouts per
        // request; any exception, including a missing JSON field, ends the task and is logged only
        // in debug mode.
        Bukkit.getScheduler().runTaskAsynchronously(Bukkit.getPluginManager().getPlugin("PlayerDummies"), () -> {
            try {
                URL uuidUrl = new URL("https://api.mojang.com/users/profiles/minecraft/" + username);
                HttpURLConnection uuidConn = (HttpURLConnection) uuidUrl.openConnection();
                uuidConn.setRequestMethod("GET");
                uuidConn.setConnectTimeout(5000);
                uuidConn.setReadTimeout(5000);

                // Any status other than 200, such as for an unknown name, stops here without
                // changing the stand.
                if (uuidConn.getResponseCode() != 200) {
                    if (Config.debugMode)
                        Bukkit.getLogger().warning("[PlayerDummies] Could not find UUID for skin username: " + username);
                    return;
                }

                JsonObject uuidJson = JsonParser.parseReader(new InputStreamReader(uuidConn.getInputStream())).getAsJsonObject();
                String rawId = uuidJson.get("id").getAsString();
                // The API returns the UUID without dashes; insert them so UUID.fromString can parse it
                String formattedId = rawId.replaceFirst("(\\w{8})(\\w{4})(\\w{4})(\\w{4})(\\w{12})", "$1-$2-$3-$4-$5");
                // skinUUID is used only for the head's profile; the session request below takes
                // the undashed rawId.
                UUID skinUUID = UUID.fromString(formattedId);

                // unsigned=false asks for the signed form of the properties; only the textures
                // value is read below.
                URL profileUrl = new URL("https://sessionserver.mojang.com/session/minecraft/profile/" + rawId + "?unsigned=false");
                HttpURLConnection profileConn = (HttpURLConnection) profileUrl.openConnection();
                profileConn.setRequestMethod("GET");
                profileConn.setConnectTimeout(5000);
                profileConn.setReadTimeout(5000);

                if (profileConn.getResponseCode() != 200) {
                    if (Config.debugMode)
                        Bukkit.getLogger().warning("Could not fetch profile for skin username: " + username);
                    return;
                }

                JsonObject profileJson = JsonParser.parseReader(new InputStreamReader(profileConn.getInputStream())).getAsJsonObject();
                JsonObject textureProperty = null;
                // The first property named textures is used; if there is none, the task ends
                // without logging.
                for (JsonElement element : profileJson.getAsJsonArray("properties")) {
                    JsonObject prop = element.getAsJsonObject();
                    if ("textures".equals(prop.get("name").getAsString())) {
                        textureProperty = prop;
                        break;
                    }
                }

                if (textureProperty == null)
                    return;

                String textureValue = textureProperty.get("value").getAsString();
                // The value is Base64-encoded JSON holding a textures object, and the url of its
                // SKIN entry is the skin image address.
                String decodedTexture = new String(Base64.getDecoder().decode(textureValue));
                JsonObject textureJson = JsonParser.parseString(decodedTexture).getAsJsonObject();
                String skinUrl = textureJson.getAsJsonObject("textures").getAsJsonObject("SKIN").get("url").getAsString();

                // Entity and item changes are scheduled back onto the main thread rather than made
                // from the async task.
                Bukkit.getScheduler().runTask(Bukkit.getPluginManager().getPlugin("PlayerDummies"), () -> {
                    // The stand may have been removed, or set to another skin, while the lookups
                    // were in flight.
                    if (!armorStand.isValid() || !username.equals(skinName)) return;

                    ItemStack skull = new ItemStack(Material.PLAYER_HEAD);
                    SkullMeta skullMeta = (SkullMeta) skull.getItemMeta();

                    if (skullMeta != null) {
                        // The profile carries the looked-up UUID and the requested name, and the
                        // skin URL is set as its texture before it is attached to the head.
                        PlayerProfile profile = Bukkit.createPlayerProfile(skinUUID, username);
                        PlayerTextures textures = profile.getTextures();

                        try {
                            textures.setSkin(new URL(skinUrl));
                            profile.setTextures(textures);

                            skullMeta.setOwnerProfile(profile);
                            skull.setItemMeta(skullMeta);
                            // This replaces whatever helmet the stand wore.
                            armorStand.getEquipment().setHelmet(skull);
                        } catch (Exception e) {
                            if (Config.debugMode)
                                Bukkit.getLogger().warning("[PlayerDummies] Failed to set skin URL on skull: " + e.getMessage());
                        }
                    }
                });

            } catch (Exception e) {
                if (Config.debugMode)
                    Bukkit.getLogger().warning("[PlayerDummies] Error fetching skin for " + username + ": " + e.getMessage());
            }
        });
    }


    /**
     * Unlike getEntity, returns the same stand typed as ArmorStand.
     */
    public ArmorStand getArmorStand() {
        return armorStand;
    }
}
