// Stand-in for the Paper 1.20.4 API: only what the plug-in and bStats call.
package org.bukkit.projectiles;

public interface ProjectileSource {
}
