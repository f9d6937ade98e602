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
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/** The plug-in "PlaceholderAPI". */
public class PlaceholderAPIStandIn extends JavaPlugin {
    private static final Map<String, PlaceholderExpansion> EXPANSIONS = new ConcurrentHashMap<>();
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%]+)%");

    /** A new server starts with no expansions. */
    public static void reset() {
        EXPANSIONS.clear();
    }

    public static boolean register(PlaceholderExpansion expansion) {
        Plugin plugin = Bukkit.getPluginManager().getPlugin("PlaceholderAPI");
        String identifier = expansion.getIdentifier();
        if (plugin == null || !plugin.isEnabled() || identifier == null || identifier.isEmpty()) {
            return false;
        }
        EXPANSIONS.put(identifier.toLowerCase(Locale.ROOT), expansion);
        plugin.getLogger().info("Successfully registered expansion: " + identifier + " [" + expansion.getVersion() + "]");
        return true;
    }

    /** Each %identifier_params% of a registered expansion that answers is replaced; others stay as typed. */
    public static String setPlaceholders(OfflinePlayer player, String text) {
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

    /** papi parse <player|me|--null> <text> */
    private boolean onPapi(CommandSender sender, Command command, String label, String[] args) {
        if (args.length < 3 || !args[0].equalsIgnoreCase("parse")) {
            sender.sendMessage("Usage: /papi parse <player|me|--null> <text>");
            return true;
        }
        OfflinePlayer player;
        if (args[1].equalsIgnoreCase("--null")) {
            player = null;
        } else if (args[1].equalsIgnoreCase("me") && sender instanceof Player self) {
            player = self;
        } else {
            player = Bukkit.getPlayer(args[1]);
            if (player == null) {
                sender.sendMessage("Failed to find player: " + args[1]);
                return true;
            }
        }
        sender.sendMessage(setPlaceholders(player, String.join(" ", Arrays.copyOfRange(args, 2, args.length))));
        return true;
    }
}
