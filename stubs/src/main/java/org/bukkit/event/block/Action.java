// Stand-in for the Paper 1.20.4 API: only what the plug-in and bStats call.
package org.bukkit.event.block;

public enum Action {
    RIGHT_CLICK_BLOCK
}
