/*
 * Handles the /dummies command and its tab completion. onCommand lowercases the first argument and
 * dispatches to reload, give, list, remove or info; each branch checks its permission first, then
 * validates arguments, then answers with a messages.yml text from Config or a colour-coded literal
 * carrying the global prefix. Give creates items through the DummyManager. List, remove and info
 * read the manager's storage records and trackers. Every path returns true, so Bukkit never prints
 * the plugin.yml usage text. Tab completion offers only the subcommands the sender may use, online
 * player names, or stored dummy UUIDs.
 */
package com.fennovo.playerDummies.command;

import com.fennovo.playerDummies.Config;
import com.fennovo.playerDummies.PlayerDummies;
import com.fennovo.playerDummies.dummy.DummyManager;
import com.fennovo.playerDummies.dummy.DummyTracker;
import com.fennovo.playerDummies.npc.NPCManager;
import com.fennovo.playerDummies.storage.DummyRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Command handler for the {@code /dummies} command.
 * <p>
 * Responsibilities:
 * <ul>
 *     <li>Give dummy items (permission: {@code playerdummies.give}).</li>
 *     <li>Reload configuration (permission: {@code playerdummies.reload}).</li>
 *     <li>List, remove and inspect dummies (permission: {@code playerdummies.admin}).</li>
 *     <li>Provide tab completion for subcommands and player names.</li>
 * </ul>
 */


public class DummyCommand implements CommandExecutor, TabCompleter {

    /**
     * Source of dummy items, of the persisted DummyRecord storage and of live trackers; set once
     * in the constructor.
     */
    private final DummyManager dummyManager;

    /**
     * Constructs a new command handler.
     *
     * @param dummyManager the {@link DummyManager} used to spawn dummy items
     */
    public DummyCommand(DummyManager dummyManager) {
        this.dummyManager = dummyManager;
    }

    /**
     * Sends a literal that is not in messages.yml. Colour codes are translated after merging, so
     * both the literal and the prefix may carry & codes. An empty prefix sends the literal alone,
     * without a leading space.
     */
    private void sendPrefixedLiteral(CommandSender sender, String literal) {
        String prefix = Config.getMessage("messages.global-prefix");
        if (prefix == null) {
            prefix = "";
        }

        String merged;
        if (prefix.isEmpty()) {
            merged = literal;
        } else {
            merged = prefix + " " + literal;
        }

        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', merged));
    }

    /**
     * Every usage hint is shown in red after "Wrong usage:", for example "Wrong usage: /dummies
     * info <uuid>".
     */
    private void sendSubUsage(CommandSender sender, String usage) {
        sendPrefixedLiteral(sender, "&cWrong usage: " + usage);
    }

    /**
     * Executes the {@code /dummies} command.
     *
     * @param sender the command sender (player or console)
     * @param cmd    the command object
     * @param label  the used command alias
     * @param args   arguments passed to the command
     * @return {@code true} always
     */
    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command cmd, @NotNull String label, @NotNull String[] args) {
        // A bare /dummies lists the subcommands and needs no permission.
        if (args.length == 0) {
            sendPrefixedLiteral(sender, "&eAvailable: &f/dummies give <player> <amount>&7, &f/dummies reload&7, &f/dummies list&7, &f/dummies remove <uuid>&7, &f/dummies info <uuid>");
            return true;
        }

        // Lowercasing lets "RELOAD" or "Give" match, but the unknown-subcommand reply below echoes
        // the text as typed.
        String sub = args[0].toLowerCase();

        if (sub.equals("reload")) {
            if (!sender.hasPermission("playerdummies.reload")) {
                sender.sendMessage(Config.getMessageWithPrefix("messages.general.no-permission"));
                return true;
            }

            // reloadConfig must run before Config.load, or load would read the old debug, chat and
            // skin values. Config.load also reads messages.yml again and redoes its PlaceholderAPI
            // check.
            PlayerDummies.getPlugin().reloadConfig();
            Config.reloadMessages();
            Config.load();           // reload plugin config (debugMode etc)
            // Provider detection is rerun, and the name it returns replaces the one Config.load
            // just cached.
            NPCManager.initialize(); // re-init NPC provider detection
            Config.npcProvider = NPCManager.determineNPCSystem(); // refresh cached provider

            sender.sendMessage(Config.getMessageWithPrefix("messages.updates.reload-success"));
            // The provider line appears only when the freshly loaded debug flag is on.
            if (sender.hasPermission("playerdummies.reload") && Config.debugMode) {
                sender.sendMessage("[PlayerDummies] provider -> " + Config.npcProvider);
            }
            return true;
        }


        if (sub.equals("give")) {
            if (!sender.hasPermission("playerdummies.give")) {
                sender.sendMessage(Config.getMessageWithPrefix("messages.general.no-permission"));
                return true;
            }

            // Both a player and an amount are needed; "/dummies give Steve" has two arguments and
            // gets the usage hint.
            if (args.length < 3) {
                sendSubUsage(sender, "/dummies give <player> <amount>");
                return true;
            }

            // Only online players are looked up; an offline or unknown name gives
            // player-not-found.
            Player target = Bukkit.getPlayer(args[1]);
            if (target == null) {
                sender.sendMessage(Config.getMessageWithPrefix("messages.general.player-not-found"));
                return true;
            }

            int amount;
            // Text such as "abc" or a number past the int range throws here and is reported as
            // invalid-amount.
            try {
                amount = Integer.parseInt(args[2]);
            } catch (NumberFormatException e) {
                sender.sendMessage(Config.getMessageWithPrefix("messages.general.invalid-amount"));
                return true;
            }

            // Zero and negative amounts are refused with the same message, so createDummyItem only
            // ever gets a count of at least 1.
            if (amount <= 0) {
                sender.sendMessage(Config.getMessageWithPrefix("messages.general.invalid-amount"));
                return true;
            }

            // What does not fit is dropped at the target's feet, so the full amount is given.
            target.getInventory().addItem(dummyManager.createDummyItem(amount)).values()
                    .forEach(leftover -> target.getWorld().dropItemNaturally(target.getLocation(), leftover));
            // The gave-item template takes {player} and {amount}; the number reported is the
            // requested amount, including any part dropped on the ground.
            sender.sendMessage(Config.getMessageWithPrefix("messages.general.gave-item")
                    .replace("{player}", target.getName())
                    .replace("{amount}", String.valueOf(amount)));
            // Reference comparison: when a player gives dummies to themself, only the gave-item
            // message is sent, not also received-item.
            if (sender != target) {
                target.sendMessage(Config.getMessageWithPrefix("messages.general.received-item")
                        .replace("{amount}", String.valueOf(amount)));
            }
            return true;
        }

        if (sub.equals("list")) {
            if (!sender.hasPermission("playerdummies.admin")) {
                sender.sendMessage(Config.getMessageWithPrefix("messages.general.no-permission"));
                return true;
            }
            // The records are copied once, so the header count and the loop below use the same set
            // of entries.
            List<DummyRecord> all = new ArrayList<>(dummyManager.getStorage().all());
            sender.sendMessage(Config.getMessageWithPrefix("messages.admin.list-header").replace("{count}", String.valueOf(all.size())));
            for (DummyRecord rec : all) {
                // The owner shows as "none" when the record has no owner, else as the player's
                // last known name, else as the raw UUID, which is also used if the lookup throws.
                String ownerName = "none";
                if (rec.owner() != null) {
                    UUID ownerId = rec.owner();
                    try {
                        OfflinePlayer off = Bukkit.getOfflinePlayer(ownerId);
                        if (off != null && off.getName() != null) ownerName = off.getName();
                        else ownerName = ownerId.toString();
                    } catch (Exception ignored) {
                        ownerName = ownerId.toString();
                    }
                }
                // getMessage is used without the prefix because sendPrefixedLiteral adds it;
                // placeholders are {id}, {owner}, {type} and {world}.
                String entry = Config.getMessage("messages.admin.list-item")
                        .replace("{id}", rec.uuid().toString())
                        .replace("{owner}", ownerName)
                        .replace("{type}", rec.npcType())
                        .replace("{world}", rec.world());
                // send the entry as a prefixed literal line so it looks consistent
                sendPrefixedLiteral(sender, entry);
            }
            return true;
        }

        if (sub.equals("remove")) {
            if (!sender.hasPermission("playerdummies.admin")) {
                sender.sendMessage(Config.getMessageWithPrefix("messages.general.no-permission"));
                return true;
            }
            if (args.length < 2) {
                sendSubUsage(sender, "/dummies remove <uuid>");
                return true;
            }
            try {
                // A malformed UUID throws IllegalArgumentException, which the catch below turns
                // into the invalid-UUID hint.
                UUID id = UUID.fromString(args[1]);
                DummyTracker tracker = dummyManager.getTracker(id);
                // Success is the default, so an id with no tracker or no NPC wrapper still reports
                // remove-success.
                boolean ok = true;
                if (tracker != null && tracker.getNPCWrapper() != null) {
                    try {
                        tracker.getNPCWrapper().remove();
                    } catch (Exception ex) {
                        ok = false;
                    }
                }
                // The tracker is dropped even when removing the NPC threw, so only the message
                // tells a failure apart from a success.
                dummyManager.removeTracker(id);
                if (ok) {
                    sender.sendMessage(Config.getMessageWithPrefix("messages.admin.remove-success").replace("{id}", id.toString()));
                } else {
                    sender.sendMessage(Config.getMessageWithPrefix("messages.admin.remove-failed").replace("{id}", id.toString()));
                }
            } catch (IllegalArgumentException ex) {
                sendPrefixedLiteral(sender, "&cInvalid UUID. Use: /dummies remove <uuid>");
            }
            return true;
        }

        if (sub.equals("info")) {
            if (!sender.hasPermission("playerdummies.admin")) {
                sender.sendMessage(Config.getMessageWithPrefix("messages.general.no-permission"));
                return true;
            }
            if (args.length < 2) {
                sendSubUsage(sender, "/dummies info <uuid>");
                return true;
            }
            try {
                UUID id = UUID.fromString(args[1]);
                // Info reads the persisted record, not a tracker; an unknown id gets no-such-npc
                // with the id filled in.
                DummyRecord rec = dummyManager.getStorage().get(id);
                if (rec == null) {
                    sender.sendMessage(Config.getMessageWithPrefix("messages.admin.no-such-npc").replace("{id}", id.toString()));
                } else {
                    String ownerName = "none";
                    if (rec.owner() != null) {
                        try {
                            OfflinePlayer off = Bukkit.getOfflinePlayer(rec.owner());
                            if (off != null && off.getName() != null) ownerName = off.getName();
                            else ownerName = rec.owner().toString();
                        } catch (Exception ignored) {
                            ownerName = rec.owner().toString();
                        }
                    }
                    sender.sendMessage(Config.getMessageWithPrefix("messages.admin.info-header").replace("{id}", id.toString()));
                    sendPrefixedLiteral(sender, "&7Owner: &e" + ownerName);
                    sendPrefixedLiteral(sender, "&7Type: &e" + rec.npcType());
                    sendPrefixedLiteral(sender, "&7World: &e" + rec.world());
                    // Coordinates are shown with two decimals, for example x 10.5 becomes "10.50".
                    sendPrefixedLiteral(sender, "&7Location: &e" + String.format("%.2f, %.2f, %.2f", rec.x(), rec.y(), rec.z()));
                    sendPrefixedLiteral(sender, "&7Chunk: &e" + rec.chunkX() + ", " + rec.chunkZ());
                }
            } catch (IllegalArgumentException ex) {
                sendPrefixedLiteral(sender, "&cInvalid UUID. Use: /dummies info <uuid>");
            }
            return true;
        }

        // Reached only when no branch above matched; the hint repeats the same list that a bare
        // /dummies prints.
        sendPrefixedLiteral(sender, "&cUnknown subcommand: &f" + args[0]);
        sendPrefixedLiteral(sender, "&eAvailable: &f/dummies give <player> <amount>&7, &f/dummies reload&7, &f/dummies list&7, &f/dummies remove <uuid>&7, &f/dummies info <uuid>");
        return true;
    }


    /**
     * Provides tab completion for the {@code /dummies} command.
     *
     * @param sender the command sender
     * @param cmd    the command object
     * @param alias  the used alias
     * @param args   arguments so far
     * @return list of possible completions
     */

    @Nullable
    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command cmd, @NotNull String alias, @NotNull String[] args) {
        // The first argument offers only subcommands the sender holds permission for; the list is
        // not narrowed by what has been typed so far.
        if (args.length == 1) {
            List<String> completions = new ArrayList<>();
            if (sender.hasPermission("playerdummies.give")) completions.add("give");
            if (sender.hasPermission("playerdummies.reload")) completions.add("reload");
            if (sender.hasPermission("playerdummies.admin")) {
                completions.add("list");
                completions.add("remove");
                completions.add("info");
            }
            return completions;
        }

        // For give, the second argument offers every online player name and the third a sample
        // amount of 1.
        if (args[0].equalsIgnoreCase("give")) {
            if (args.length == 2) {
                List<String> players = new ArrayList<>();
                for (Player p : Bukkit.getOnlinePlayers()) players.add(p.getName());
                return players;
            }
            if (args.length == 3) {
                return Collections.singletonList("1");
            }
        }

        // For remove and info, the second argument offers the UUID of every stored dummy record.
        if (args[0].equalsIgnoreCase("remove") || args[0].equalsIgnoreCase("info")) {
            if (args.length == 2) {
                List<String> ids = new ArrayList<>();
                for (DummyRecord rec : dummyManager.getStorage().all()) {
                    ids.add(rec.uuid().toString());
                }
                return ids;
            }
        }
        // Any other position gets an empty list rather than null, which stops Bukkit from filling
        // in its default player-name completions.
        return Collections.emptyList();
    }

}
