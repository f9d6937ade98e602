// Stand-in for the Paper 1.20.4 API: only what the plug-in and bStats call.
package org.bukkit.event;

public abstract class Event {
    public String getEventName() {
        return getClass().getSimpleName();
    }
}
