// Stand-in for the Paper 1.20.4 API: only what the plug-in and bStats call.
package org.bukkit.entity;

public interface Item extends Entity {
}
