// Stand-in for the WorldGuard plug-in: the flag registry, the __global__ flag values and "rg flag".
package standin.worldguard;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sk89q.worldguard.bukkit.WorldGuardPlugin;
import com.sk89q.worldguard.internal.platform.WorldGuardPlatform;
import com.sk89q.worldguard.protection.flags.Flag;
import com.sk89q.worldguard.protection.flags.StateFlag;
import com.sk89q.worldguard.protection.flags.registry.FlagRegistry;
import com.sk89q.worldguard.protection.regions.RegionContainer;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;

public final class WorldGuardStandIn {
    private static final Map<String, Flag<?>> FLAGS = new ConcurrentHashMap<>();
    /**
     * Holds a single __global__ value per flag for the whole server, whereas WorldGuard keeps a
     * separate __global__ region for each world.
     */
    private static final Map<String, StateFlag.State> GLOBAL = new ConcurrentHashMap<>();
    private static volatile boolean locked;

    private static final FlagRegistry REGISTRY = new FlagRegistry() {
        @Override
        public void register(Flag<?> flag) {
            if (locked) {
                throw new IllegalStateException("New flags cannot be registered at this time");
            }
            if (FLAGS.putIfAbsent(key(flag.getName()), flag) != null) {
                throw new IllegalStateException("A flag already exists by the name " + flag.getName());
            }
        }

        @Override
        public Flag<?> get(String name) {
            return FLAGS.get(key(name));
        }
    };

    private static final RegionContainer CONTAINER = new RegionContainer();
    private static final WorldGuardPlatform PLATFORM = () -> CONTAINER;

    private WorldGuardStandIn() {}

    public static void reset() {
        FLAGS.clear();
        GLOBAL.clear();
        locked = false;
    }

    public static FlagRegistry flagRegistry() { return REGISTRY; }

    public static WorldGuardPlatform platform() { return PLATFORM; }

    public static StateFlag.State globalValue(StateFlag flag) {
        return GLOBAL.get(key(flag.getName()));
    }

    /** From now on the registry refuses new flags. */
    public static void enable(WorldGuardPlugin plugin) {
        locked = true;
        plugin.getCommand("rg").setExecutor(WorldGuardStandIn::onCommand);
    }

    private static boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Only the form that sets a flag, with exactly a flag and a value, is accepted here;
        // WorldGuard also clears a flag when the value is left out and takes options such as -w.
        if (args.length != 4 || !args[0].equalsIgnoreCase("flag") || !args[1].equalsIgnoreCase("__global__")) {
            sender.sendMessage("Usage: /rg flag __global__ <flag> <allow|deny>");
            return true;
        }
        if (!(REGISTRY.get(args[2]) instanceof StateFlag flag)) {
            sender.sendMessage("Unknown flag specified: " + args[2]);
            return true;
        }
        StateFlag.State value;
        try {
            value = StateFlag.State.valueOf(args[3].toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            sender.sendMessage("Unknown value '" + args[3] + "' for flag " + flag.getName() + ": use allow or deny.");
            return true;
        }
        GLOBAL.put(key(flag.getName()), value);
        sender.sendMessage("Region flag " + flag.getName() + " set on region '__global__' to '" + value + "'.");
        return true;
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }
}
