// Stand-in server: the loaded plug-ins and their event handlers.
package standin.server;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/** Every handler whose event type the fired event is an instance of runs, LOWEST first, MONITOR last. */
final class StandInPluginManager implements PluginManager {
    private record Registration(Class<? extends Event> type, Listener listener, EventPriority priority,
                                EventExecutor executor, Plugin plugin) {
    }

    private final StandInServer server;
    private final StandInScheduler scheduler;
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final List<Registration> registrations = new CopyOnWriteArrayList<>();

    StandInPluginManager(StandInServer server, StandInScheduler scheduler) {
        this.server = server;
        this.scheduler = scheduler;
    }

    void add(JavaPlugin plugin) {
        plugins.put(plugin.getName(), plugin);
    }

    List<JavaPlugin> plugins() {
        return new ArrayList<>(plugins.values());
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.isBridge() || method.isSynthetic()) {
                continue;
            }
            method.setAccessible(true);
            // The annotation's ignoreCancelled is not read, so in this stub such a handler also
            // runs for an event an earlier handler cancelled, whereas Bukkit skips it then.
            registrations.add(new Registration(method.getParameterTypes()[0].asSubclass(Event.class), listener,
                    handler.priority(), (l, event) -> {
                        try {
                            method.invoke(l, event);
                        } catch (ReflectiveOperationException e) {
                            // unwrapped again where the handler's failure is logged
                            throw new UndeclaredThrowableException(e instanceof InvocationTargetException t ? t.getCause() : e);
                        }
                    }, plugin));
        }
    }

    /**
     * The ignoreCancelled argument is dropped: unlike Bukkit, this handler is also called for
     * events that are already cancelled.
     */
    @Override
    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority,
                              EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        // The plug-in registers only Paper's AsyncChatEvent this way, a class the stand-in does not have.
        registrations.add(new Registration(event, listener, priority, executor, plugin));
    }

    void callEvent(Event event) {
        for (EventPriority priority : EventPriority.values()) {
            for (Registration r : registrations) {
                if (r.priority() != priority || !r.type().isInstance(event) || !r.plugin().isEnabled()) {
                    continue;
                }
                try {
                    r.executor().execute(r.listener(), event);
                } catch (Throwable e) {
                    Throwable cause = e instanceof UndeclaredThrowableException ? e.getCause() : e;
                    server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                            + r.plugin().getDescription().getFullName(), cause);
                }
            }
        }
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    void enablePlugin(JavaPlugin plugin) {
        plugin.getLogger().info("Enabling " + plugin.getDescription().getFullName());
        try {
            plugin.setEnabled(true);
        } catch (Throwable e) {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling "
                    + plugin.getDescription().getFullName() + " (Is it up to date?)", e);
            disablePlugin(plugin);
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!(plugin instanceof JavaPlugin javaPlugin) || !javaPlugin.isEnabled()) {
            return;
        }
        plugin.getLogger().info("Disabling " + plugin.getDescription().getFullName());
        try {
            javaPlugin.setEnabled(false);
        } catch (Throwable e) {
            server.getLogger().log(Level.SEVERE, "Error occurred while disabling "
                    + plugin.getDescription().getFullName() + " (Is it up to date?)", e);
        }
        scheduler.cancelTasks(plugin);
        registrations.removeIf(r -> r.plugin() == plugin);
    }
}
