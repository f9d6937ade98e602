// Stand-in for the PlaceholderAPI plug-in: keeps registered expansions and serves "papi parse".
package standin.placeholderapi;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class PlaceholderAPIStandIn extends JavaPlugin {
    private static final Map<String, PlaceholderExpansion> EXPANSIONS = new ConcurrentHashMap<>();
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%]+)%");

    public static void reset() {
        EXPANSIONS.clear();
    }

    /** Only reached while PlaceholderAPI is enabled: its package is hidden from the plug-ins otherwise. */
    public static boolean register(PlaceholderExpansion expansion) {
        EXPANSIONS.put(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion);
        Bukkit.getPluginManager().getPlugin("PlaceholderAPI").getLogger().info("Successfully registered expansion: "
                + expansion.getIdentifier() + " [" + expansion.getVersion() + "]");
        return true;
    }

    /** A placeholder that no expansion answers stays as typed. */
    private static String setPlaceholders(OfflinePlayer player, String text) {
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            String inner = matcher.group(1);
            int underscore = inner.indexOf('_');
            String value = null;
            if (underscore > 0) {
                PlaceholderExpansion expansion = EXPANSIONS.get(inner.substring(0, underscore).toLowerCase(Locale.ROOT));
                if (expansion != null) {
                    value = expansion.onRequest(player, inner.substring(underscore + 1));
                }
            }
            matcher.appendReplacement(result, Matcher.quoteReplacement(value != null ? value : matcher.group()));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    @Override
    public void onEnable() {
        getCommand("papi").setExecutor(this::onPapi);
    }

    private boolean onPapi(CommandSender sender, Command command, String label, String[] args) {
        if (args.length < 3 || !args[0].equalsIgnoreCase("parse")) {
            sender.sendMessage("Usage: /papi parse <player> <text>");
            return true;
        }
        // The player is looked up by the given name only. The real command also takes "me" for the
        // sender, but here "me" is looked up like any other name.
        Player player = Bukkit.getPlayer(args[1]);
        if (player == null) {
            sender.sendMessage("Failed to find player: " + args[1]);
            return true;
        }
        sender.sendMessage(setPlaceholders(player, String.join(" ", Arrays.copyOfRange(args, 2, args.length))));
        return true;
    }
}
