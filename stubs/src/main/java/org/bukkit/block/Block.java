// Stand-in for the Paper 1.20.4 API: only what the plug-in and bStats call.
package org.bukkit.block;

import org.bukkit.Location;

public interface Block {
    Location getLocation();
}
