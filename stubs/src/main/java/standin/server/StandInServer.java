// Stand-in server: a flat world, plug-ins from plugins/, a 20-tick main loop and the console language of JOBS.md.
package standin.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerChatEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

import standin.citizens.CitizensStandIn;
import standin.placeholderapi.PlaceholderAPIStandIn;
import standin.worldguard.WorldGuardStandIn;

public class StandInServer implements Server {
    /** Hidden from the plug-ins while the stand-in plug-in is left out. */
    private static final Map<String, String> STAND_IN_PACKAGES = Map.of(
            "Citizens", "net.citizensnpcs.",
            "PlaceholderAPI", "me.clip.placeholderapi.",
            "WorldGuard", "com.sk89q.");
    /** Compared by identity, so no console line can be taken for it. */
    private static final String END_OF_INPUT = new String("end of input");

    private final File dir;
    private final File pluginsDir;
    private final PrintStream out;
    private final List<File> extraPlugins = new ArrayList<>();
    private final Set<String> leftOut = new LinkedHashSet<>();
    private final ServerLog logger;
    private final StandInScheduler scheduler;
    private final StandInPluginManager pluginManager;
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override
        public void sendMessage(String message) {
            print("[to console] " + message);
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }

        @Override
        public boolean isOp() {
            return true;
        }
    };
    private final List<PluginClassLoader> loaders = new ArrayList<>();
    private StandInWorld world;
    /** By lower-case name, also while offline. */
    private final Map<String, StandInPlayer> players = new ConcurrentHashMap<>();
    /** Kept in usercache.txt. */
    private final Map<UUID, String> seen = new ConcurrentHashMap<>();
    /** Kept in ops.txt. */
    private final Set<String> ops = ConcurrentHashMap.newKeySet();
    /** By lower-case label. */
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    /** plugin.yml permission defaults by permission: true, false, op or not op. */
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();
    private volatile boolean stopping;
    private long tick;
    private long readAgainAt;

    /** The server logger prints "[LEVEL] text"; a plug-in's logger adds "[Name] " and hands its lines to it. */
    private final class ServerLog extends Logger {
        private final String prefix;

        ServerLog() {
            super("StandIn", null);
            this.prefix = "";
            setLevel(Level.INFO);
            setUseParentHandlers(false);
            addHandler(new Handler() {
                @Override
                public void publish(LogRecord record) {
                    if (!isLoggable(record)) {
                        return;
                    }
                    StringBuilder text = new StringBuilder("[" + record.getLevel().getName() + "] " + record.getMessage());
                    if (record.getThrown() != null) {
                        StringWriter trace = new StringWriter();
                        record.getThrown().printStackTrace(new PrintWriter(trace));
                        text.append('\n').append(trace.toString().stripTrailing());
                    }
                    print(text.toString());
                }

                @Override
                public void flush() {
                }

                @Override
                public void close() {
                }
            });
        }

        ServerLog(String pluginName, Logger serverLogger) {
            super(pluginName, null);
            this.prefix = "[" + pluginName + "] ";
            setParent(serverLogger);
        }

        @Override
        public void log(LogRecord record) {
            record.setMessage(prefix + record.getMessage());
            super.log(record);
        }
    }

    /**
     * One per plug-in, its own classes first, so every server gets fresh ones. The server's classes
     * come from the parent; those of left-out stand-in plug-ins are not found.
     */
    private static final class PluginClassLoader extends URLClassLoader {
        static {
            registerAsParallelCapable();
        }

        private final List<String> hiddenPackages;

        PluginClassLoader(URL source, ClassLoader parent, List<String> hiddenPackages) {
            super(new URL[]{source}, parent);
            this.hiddenPackages = hiddenPackages;
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            for (String hidden : hiddenPackages) {
                if (name.startsWith(hidden)) {
                    throw new ClassNotFoundException(name);
                }
            }
            // Unlike Bukkit's plug-in loader, which asks the server's loader first and can also
            // find classes of other plug-ins, this one tries the plug-in's own classes first
            // (java.* excepted) and otherwise asks only the server's loader.
            synchronized (getClassLoadingLock(name)) {
                Class<?> loaded = findLoadedClass(name);
                if (loaded == null && !name.startsWith("java.")) {
                    try {
                        loaded = findClass(name);
                    } catch (ClassNotFoundException theServers) {
                    }
                }
                return loaded != null ? loaded : super.loadClass(name, resolve);
            }
        }
    }

    public StandInServer(File dir, PrintStream out) {
        this.dir = dir;
        this.pluginsDir = new File(dir, "plugins");
        this.out = out;
        this.logger = new ServerLog();
        this.scheduler = new StandInScheduler(this);
        this.pluginManager = new StandInPluginManager(this, scheduler);
    }

    /** A plug-in jar or classes directory to load besides those in plugins/. */
    public void addPlugin(File jarOrClassesDir) {
        extraPlugins.add(jarOrClassesDir);
    }

    /** Starts without this stand-in plug-in: Citizens, PlaceholderAPI or WorldGuard. */
    public void leaveOut(String pluginName) {
        leftOut.add(pluginName);
    }

    /** java -jar standin-server.jar [--without Name]... reads the console from standard input. */
    public static void main(String[] args) {
        StandInServer server = new StandInServer(new File("."), System.out);
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--without") && i + 1 < args.length) {
                server.leaveOut(args[++i]);
            } else {
                System.err.println("Usage: java -jar standin-server.jar [--without Citizens|PlaceholderAPI|WorldGuard]...");
                System.exit(2);
            }
        }
        server.run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
        System.exit(0);
    }

    /** Runs until "stop" or the end of input. */
    public void run(BufferedReader in) {
        Bukkit.setServer(this);
        CitizensStandIn.reset();
        PlaceholderAPIStandIn.reset();
        WorldGuardStandIn.reset();
        world = new StandInWorld(this, "world");
        readNames(new File(dir, "ops.txt")).forEach(line -> ops.add(line.toLowerCase(Locale.ROOT)));
        for (String line : readNames(new File(dir, "usercache.txt"))) {
            String[] parts = line.split(" ", 2);
            seen.put(UUID.fromString(parts[0]), parts[1]);
        }
        logger.info("Starting stand-in server for Minecraft 1.20.4");
        loadPlugins();
        for (JavaPlugin plugin : pluginManager.plugins()) {
            pluginManager.enablePlugin(plugin);
        }
        logger.info("Done! For help, type \"help\"");

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (IOException e) {
                logger.log(Level.WARNING, "Console input failed", e);
            } finally {
                lines.add(END_OF_INPUT);
            }
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();

        while (!stopping) {
            // A late tick is not caught up: ticks start at least 50 ms apart, so "wait" takes at least its time.
            long tickStart = System.nanoTime();
            tick++;
            scheduler.tick(tick);
            while (!stopping && tick >= readAgainAt) {
                String line = lines.poll();
                if (line == null) {
                    break;
                }
                if (line == END_OF_INPUT) {
                    stopping = true;
                } else {
                    handleLine(line);
                }
            }
            long sleep = tickStart + TimeUnit.MILLISECONDS.toNanos(50) - System.nanoTime();
            if (sleep > 0) {
                try {
                    TimeUnit.NANOSECONDS.sleep(sleep);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    stopping = true;
                }
            }
        }
        shutdown();
    }

    private void shutdown() {
        logger.info("Stopping server");
        List<JavaPlugin> plugins = pluginManager.plugins();
        for (int i = plugins.size() - 1; i >= 0; i--) {
            pluginManager.disablePlugin(plugins.get(i));
        }
        scheduler.shutdown();
        for (PluginClassLoader loader : loaders) {
            try {
                loader.close();
            } catch (IOException ignored) {
            }
        }
        logger.info("Stopped");
    }

    private void loadPlugins() {
        File bStats = new File(pluginsDir, "bStats/config.yml");
        if (!bStats.exists()) {
            try {
                Files.createDirectories(bStats.getParentFile().toPath());
                Files.writeString(bStats.toPath(), "enabled: false\n");
            } catch (IOException e) {
                logger.log(Level.WARNING, "Could not write " + bStats, e);
            }
        }

        // The stand-in plug-ins first, then the jars, in the order of their names: no plug-in here
        // depends on one loaded after it.
        loadStandIn("Citizens", CitizensStandIn.class.getName(), null);
        loadStandIn("PlaceholderAPI", PlaceholderAPIStandIn.class.getName(), "papi");
        loadStandIn("WorldGuard", "com.sk89q.worldguard.bukkit.WorldGuardPlugin", "rg");
        List<File> sources = new ArrayList<>();
        File[] jars = pluginsDir.listFiles((d, name) -> name.endsWith(".jar"));
        if (jars != null) {
            Arrays.sort(jars);
            sources.addAll(Arrays.asList(jars));
        }
        sources.addAll(extraPlugins);
        // depend, softdepend and loadbefore in plugin.yml are not read here, unlike Bukkit, which
        // orders the loading of plug-ins by them.
        for (File source : sources) {
            Map<?, ?> yml = readPluginYml(source);
            if (yml == null) {
                logger.severe("Could not load '" + source + "': it has no plugin.yml");
            } else {
                load(yml, source);
            }
        }
    }

    private void loadStandIn(String name, String main, String command) {
        if (!leftOut.contains(name)) {
            load(Map.of("name", name, "version", "0-stand-in", "main", main,
                    "commands", command == null ? Map.of() : Map.of(command, Map.of())), null);
        }
    }

    private Map<?, ?> readPluginYml(File source) {
        try (FileSystem jar = source.isDirectory() ? null : FileSystems.newFileSystem(source.toPath())) {
            Path yml = jar == null ? source.toPath().resolve("plugin.yml") : jar.getPath("plugin.yml");
            if (!Files.isRegularFile(yml)) {
                return null;
            }
            try (Reader reader = Files.newBufferedReader(yml, StandardCharsets.UTF_8)) {
                return new Yaml(new SafeConstructor(new LoaderOptions())).load(reader) instanceof Map<?, ?> map ? map : null;
            }
        } catch (IOException | RuntimeException e) {
            logger.log(Level.SEVERE, "Could not read the plugin.yml of " + source, e);
            return null;
        }
    }

    /** source is the jar or classes directory, null for a stand-in plug-in. */
    private void load(Map<?, ?> yml, File source) {
        String name = String.valueOf(yml.get("name"));
        JavaPlugin plugin;
        try {
            ClassLoader loader = StandInServer.class.getClassLoader();
            if (source != null) {
                List<String> hidden = new ArrayList<>();
                STAND_IN_PACKAGES.forEach((standIn, pkg) -> {
                    if (leftOut.contains(standIn)) {
                        hidden.add(pkg);
                    }
                });
                PluginClassLoader own = new PluginClassLoader(source.getAbsoluteFile().toURI().toURL(), loader, hidden);
                loaders.add(own);
                loader = own;
            }
            Class<?> main = Class.forName(String.valueOf(yml.get("main")), true, loader);
            plugin = main.asSubclass(JavaPlugin.class).getConstructor().newInstance();
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "Could not load '" + (source == null ? name : source.getPath()) + "' in folder '"
                    + pluginsDir.getPath() + "'", e);
            return;
        }
        PluginDescriptionFile description = new PluginDescriptionFile(yml);
        plugin.init(this, description, new File(pluginsDir, name), new ServerLog(name, logger));
        if (yml.get("commands") instanceof Map<?, ?> declared) {
            for (Object label : declared.keySet()) {
                String lower = String.valueOf(label).toLowerCase(Locale.ROOT);
                // Only the declared labels are registered: a command's aliases and the
                // "plugin:label" form that Bukkit also accepts find nothing in this stub.
                commands.putIfAbsent(lower, new PluginCommand(lower, plugin));
            }
        }
        if (yml.get("permissions") instanceof Map<?, ?> permissions) {
            permissions.forEach((permission, spec) -> {
                if (spec instanceof Map<?, ?> map && map.get("default") != null) {
                    permissionDefaults.put(String.valueOf(permission), String.valueOf(map.get("default")));
                }
            });
        }
        pluginManager.add(plugin);
        plugin.getLogger().info("Loading " + description.getFullName());
        try {
            plugin.onLoad();
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "Error occurred while loading " + description.getFullName() + " (Is it up to date?)", e);
        }
    }

    /** Ops have every permission; others what plugin.yml grants by default (op when it says nothing). */
    boolean permitted(String permission, boolean op) {
        // Bukkit also takes other spellings, such as "notop" or "!op" and any case; here every
        // value other than exactly "true" or "not op" counts as op-only.
        return op || switch (permissionDefaults.getOrDefault(permission, "op")) {
            case "true", "not op" -> true;
            default -> false;
        };
    }

    void print(String text) {
        synchronized (out) {
            out.println(text);
            out.flush();
        }
    }

    void callEvent(Event event) {
        pluginManager.callEvent(event);
    }

    boolean isOp(String name) {
        return ops.contains(name.toLowerCase(Locale.ROOT));
    }

    void setOp(String name, boolean op) {
        if (op ? ops.add(name.toLowerCase(Locale.ROOT)) : ops.remove(name.toLowerCase(Locale.ROOT))) {
            // Bukkit keeps operators in ops.json by UUID; this stub writes the lower-case names,
            // sorted, one per line to ops.txt.
            writeNames(new File(dir, "ops.txt"), new TreeSet<>(ops));
        }
    }

    private List<String> readNames(File file) {
        try {
            return file.isFile() ? Files.readAllLines(file.toPath()).stream().filter(l -> !l.isBlank()).toList() : List.of();
        } catch (IOException e) {
            logger.log(Level.WARNING, "Could not read " + file, e);
            return List.of();
        }
    }

    private void writeNames(File file, Collection<String> lines) {
        try {
            Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
            Files.write(file.toPath(), lines);
        } catch (IOException e) {
            logger.log(Level.WARNING, "Could not write " + file, e);
        }
    }

    @Override
    public String getName() {
        return "StandIn";
    }

    @Override
    public String getVersion() {
        return "stand-in (MC: 1.20.4)";
    }

    /** A player's UUID comes from the name. */
    @Override
    public boolean getOnlineMode() {
        return false;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return players.values().stream().filter(StandInPlayer::isOnline).toList();
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public Player getPlayer(String name) {
        // Only an exact, case-insensitive name is matched; Bukkit's getPlayer(String) also falls
        // back to an online player whose name starts with the given text.
        return onlinePlayer(name);
    }

    @Override
    public Player getPlayer(UUID id) {
        return getOnlinePlayers().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    /** Has a name for every player who has been seen. */
    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        StandInPlayer player = players.values().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
        if (player != null) {
            return player;
        }
        String name = seen.get(id);
        return new OfflinePlayer() {
            @Override
            public boolean isOnline() {
                return false;
            }

            @Override
            public String getName() {
                return name;
            }

            @Override
            public UUID getUniqueId() {
                return id;
            }

            @Override
            public boolean isOp() {
                return name != null && StandInServer.this.isOp(name);
            }
        };
    }

    @Override
    public List<World> getWorlds() {
        return List.of(world);
    }

    @Override
    public World getWorld(String name) {
        return world.getName().equals(name) ? world : null;
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        // Any size is taken, whereas Bukkit throws IllegalArgumentException when a chest size is
        // not a multiple of 9 from 9 to 54.
        return new StandInInventory(InventoryType.CHEST, size, title, owner);
    }

    @Override
    public PlayerProfile createPlayerProfile(UUID uniqueId, String name) {
        // Unlike Bukkit, which returns a new profile for the UUID and name, this stub always
        // throws.
        throw new UnsupportedOperationException("The stand-in server has no player profiles");
    }

    private void handleLine(String line) {
        try {
            if (line.isBlank()) {
                return;
            }
            if (line.startsWith("@")) {
                playerAction(line.substring(1));
                return;
            }
            String commandLine = line.startsWith("/") ? line.substring(1) : line;
            String[] args = commandLine.trim().split(" +");
            switch (args[0].toLowerCase(Locale.ROOT)) {
                case "op" -> op(args, true);
                case "deop" -> op(args, false);
                case "give" -> give(args);
                case "tp" -> teleport(args);
                case "gamemode" -> gamemode(args);
                case "say" -> logger.info("[Server] " + commandLine.substring(3).trim());
                case "stop" -> stopping = true;
                case "entities" -> listEntities();
                case "inv" -> inventory(args);
                case "wait" -> readAgainAt = tick + Long.parseLong(args[1]);
                default -> dispatch(console, commandLine.stripLeading());
            }
        } catch (RuntimeException e) {
            // a malformed line: the plug-in's own failures are caught and logged where it is called
            print("[stand-in] cannot run \"" + line + "\": " + e);
        }
    }

    /** Runs a plug-in command as Bukkit does; unknown commands get Bukkit's answer. */
    private void dispatch(CommandSender sender, String commandLine) {
        String[] split = commandLine.split(" ");
        String label = split[0].toLowerCase(Locale.ROOT);
        PluginCommand command = commands.get(label);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        String owner = command.getPlugin().getDescription().getFullName();
        if (!command.getPlugin().isEnabled()) {
            sender.sendMessage("\u00a7cCannot execute command '" + label + "' in plugin " + owner + " - plugin is disabled.");
            return;
        }
        try {
            // The permission declared for the command is not checked, and a false return is
            // ignored, whereas Bukkit denies a sender without it and sends the usage message on
            // false.
            command.getExecutor().onCommand(sender, command, label, Arrays.copyOfRange(split, 1, split.length));
        } catch (Throwable e) {
            logger.log(Level.SEVERE, "Unhandled exception executing command '" + commandLine + "' in plugin " + owner, e);
            sender.sendMessage("\u00a7cAn internal error occurred while attempting to perform this command");
        }
    }

    private StandInPlayer onlinePlayer(String name) {
        StandInPlayer player = players.get(name.toLowerCase(Locale.ROOT));
        return player != null && player.isOnline() ? player : null;
    }

    /** The online player of that name; else the console is told none was found. */
    private StandInPlayer target(String name) {
        StandInPlayer player = onlinePlayer(name);
        if (player == null) {
            console.sendMessage("No player was found");
        }
        return player;
    }

    private void op(String[] args, boolean op) {
        if (args.length < 2) {
            console.sendMessage("Usage: " + args[0] + " <player>");
            return;
        }
        if (isOp(args[1]) == op) {
            console.sendMessage(op ? "Nothing changed. The player already is an operator"
                    : "Nothing changed. The player is not an operator");
            return;
        }
        setOp(args[1], op);
        console.sendMessage(op ? "Made " + args[1] + " a server operator" : "Made " + args[1] + " no longer a server operator");
    }

    private void give(String[] args) {
        if (args.length < 3) {
            console.sendMessage("Usage: give <player> <material> [amount]");
            return;
        }
        StandInPlayer player = target(args[1]);
        if (player == null) {
            return;
        }
        Material material = Material.matchMaterial(args[2]);
        if (material == null || material == Material.AIR) {
            console.sendMessage("Unknown item '" + args[2] + "'");
            return;
        }
        int amount = args.length > 3 ? Integer.parseInt(args[3]) : 1;
        for (ItemStack rest : player.getInventory().addItem(new ItemStack(material, amount)).values()) {
            world.dropItemNaturally(player.getLocation(), rest);
        }
        console.sendMessage("Gave " + amount + " " + material + " to " + player.getName());
    }

    private void teleport(String[] args) {
        if (args.length != 5 && args.length != 7) {
            console.sendMessage("Usage: tp <player> <x> <y> <z> [yaw pitch]");
            return;
        }
        StandInPlayer player = target(args[1]);
        if (player == null) {
            return;
        }
        Location to = player.getLocation();
        Location target = new Location(world, Double.parseDouble(args[2]), Double.parseDouble(args[3]),
                Double.parseDouble(args[4]), args.length == 7 ? Float.parseFloat(args[5]) : to.getYaw(),
                args.length == 7 ? Float.parseFloat(args[6]) : to.getPitch());
        player.teleport(target);
        console.sendMessage("Teleported " + player.getName() + " to " + target.getX() + ", " + target.getY() + ", " + target.getZ());
    }

    private void gamemode(String[] args) {
        if (args.length < 3) {
            console.sendMessage("Usage: gamemode <survival|creative|adventure|spectator> <player>");
            return;
        }
        StandInPlayer player = target(args[2]);
        if (player == null) {
            return;
        }
        GameMode mode;
        try {
            mode = GameMode.valueOf(args[1].toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            console.sendMessage("Unknown game mode: " + args[1]);
            return;
        }
        player.setGameMode(mode);
        console.sendMessage("Set " + player.getName() + "'s game mode to " + mode);
    }

    private void listEntities() {
        List<BaseEntity> entities = world.entitiesByNumber();
        print("[entities] " + entities.size());
        for (BaseEntity entity : entities) {
            Location at = entity.getLocation();
            StringBuilder line = new StringBuilder(String.format(Locale.ROOT, "[entity #%d] %s name=\"%s\" at=%.2f,%.2f,%.2f yaw=%.1f",
                    entity.getEntityId(), entity.getType(), entity.getName(), at.getX(), at.getY(), at.getZ(), at.getYaw()));
            String data = entity.data().describe();
            if (!data.isEmpty()) {
                line.append(' ').append(data);
            }
            String npc = CitizensStandIn.describe(entity);
            if (npc != null) {
                line.append(' ').append(npc);
            }
            if (entity instanceof StandInPlayer player) {
                StandInPlayerInventory inventory = (StandInPlayerInventory) player.getInventory();
                line.append(String.format(Locale.ROOT, " health=%.1f helmet=%s chestplate=%s leggings=%s boots=%s armor=%.1f toughness=%.1f",
                        player.getHealth(), material(inventory.getHelmet()), material(inventory.getChestplate()),
                        material(inventory.getLeggings()), material(inventory.getBoots()),
                        Armory.armor(inventory), Armory.toughness(inventory)));
            }
            if (entity instanceof StandInWorld.ItemEntity item) {
                line.append(" item=").append(describe(item.getItemStack()));
            }
            print(line.toString());
        }
    }

    private static String material(ItemStack item) {
        return item == null ? "-" : item.getType().name();
    }

    private static String describe(ItemStack item) {
        if (item == null) {
            return "-";
        }
        StringBuilder text = new StringBuilder(item.getType() + " x" + item.getAmount());
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            if (meta.hasDisplayName()) {
                text.append(" name=\"").append(meta.getDisplayName()).append('"');
            }
            if (meta.hasLore()) {
                text.append(" lore=").append(meta.getLore());
            }
            String data = ((StandInItemMeta) meta).data().describe();
            if (!data.isEmpty()) {
                text.append(" data={").append(data).append('}');
            }
        }
        return text.toString();
    }

    private void inventory(String[] args) {
        StandInPlayer player = args.length < 2 ? null : players.get(args[1].toLowerCase(Locale.ROOT));
        if (player == null) {
            console.sendMessage("No player was found");
            return;
        }
        String prefix = "[inv " + player.getName() + "] ";
        StandInPlayerInventory inventory = (StandInPlayerInventory) player.getInventory();
        print(prefix + "held=" + inventory.getHeldItemSlot() + " gamemode=" + player.getGameMode()
                + " sneaking=" + player.isSneaking());
        for (int slot = 0; slot < 36; slot++) {
            if (inventory.getItem(slot) != null) {
                print(prefix + "slot " + slot + ": " + describe(inventory.getItem(slot)));
            }
        }
        print(prefix + "cursor: " + describe(player.cursor()));
        StandInView view = player.openView();
        if (view == null) {
            print(prefix + "menu: none");
            return;
        }
        Inventory top = view.getTopInventory();
        print(prefix + "menu \"" + view.getTitle() + "\" size=" + top.getSize());
        for (int slot = 0; slot < top.getSize(); slot++) {
            if (top.getItem(slot) != null) {
                print(prefix + "menu slot " + slot + ": " + describe(top.getItem(slot)));
            }
        }
    }

    private void playerAction(String rest) {
        int space = rest.indexOf(' ');
        String name = space < 0 ? rest : rest.substring(0, space);
        String action = space < 0 ? "" : rest.substring(space + 1);
        if (action.trim().equals("join")) {
            join(name);
            return;
        }
        StandInPlayer player = onlinePlayer(name);
        if (player == null) {
            print("[stand-in] " + name + " is not online");
            return;
        }
        if (action.startsWith("/")) {
            logger.info(player.getName() + " issued server command: " + action);
            dispatch(player, action.substring(1));
            return;
        }
        int split = action.indexOf(' ');
        String verb = split < 0 ? action.trim() : action.substring(0, split);
        String arg = split < 0 ? "" : action.substring(split + 1);
        switch (verb) {
            case "quit" -> quit(player);
            case "chat" -> chat(player, arg);
            case "tab" -> tabComplete(player, arg);
            case "slot" -> player.getInventory().setHeldItemSlot(Integer.parseInt(arg.trim()));
            case "sneak" -> player.setSneaking(arg.trim().equals("on"));
            case "rightclick" -> rightClick(player, arg.trim().split(" +"));
            case "attack" -> attack(player, entity(arg), false);
            case "shoot" -> attack(player, entity(arg), true);
            case "swing" -> callEvent(new PlayerAnimationEvent(player));
            case "interact" -> interact(player, entity(arg));
            case "click" -> click(player, arg.trim().split(" +"));
            case "close" -> player.closeInventory();
            default -> print("[stand-in] unknown action: " + action);
        }
    }

    private BaseEntity entity(String number) {
        BaseEntity entity = world.entity(Integer.parseInt(number.trim()));
        if (entity == null) {
            print("[stand-in] no entity #" + number.trim());
        }
        return entity;
    }

    private void join(String name) {
        String key = name.toLowerCase(Locale.ROOT);
        StandInPlayer player = players.get(key);
        if (player != null && player.isOnline()) {
            print("[stand-in] " + name + " is already online");
            return;
        }
        if (player == null) {
            UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
            player = new StandInPlayer(this, world, name, uuid, world.spawn(), false);
            players.put(key, player);
        }
        player.setOnline(true);
        world.addEntity(player);
        if (!name.equals(seen.put(player.getUniqueId(), name))) {
            List<String> lines = new ArrayList<>();
            seen.forEach((id, n) -> lines.add(id + " " + n));
            writeNames(new File(dir, "usercache.txt"), lines);
        }
        callEvent(new PlayerJoinEvent(player));
        // The join message of PlayerJoinEvent is not used: a fixed line is logged, whereas Bukkit
        // broadcasts whatever message the handlers left in the event.
        logger.info(name + " joined the game");
    }

    private void quit(StandInPlayer player) {
        player.closeInventory();
        callEvent(new PlayerQuitEvent(player));
        player.setOnline(false);
        world.removeEntity(player);
        // As with joining, the event's quit message is ignored and a fixed line is logged instead
        // of the message Bukkit would broadcast.
        logger.info(player.getName() + " left the game");
    }

    private void chat(StandInPlayer player, String text) {
        AsyncPlayerChatEvent async = new AsyncPlayerChatEvent(player, text);
        // Fired here on the main loop thread; for a player's chat, Bukkit fires
        // AsyncPlayerChatEvent off the main thread.
        callEvent(async);
        if (async.isCancelled()) {
            return;
        }
        PlayerChatEvent chat = new PlayerChatEvent(player, async.getMessage());
        callEvent(chat);
        if (!chat.isCancelled()) {
            // The event's format and recipients are ignored: the stub logs the name and message as
            // they are, whereas Bukkit formats them with getFormat and sends the line to
            // getRecipients.
            logger.info("<" + player.getName() + "> " + chat.getMessage());
        }
    }

    /** Splits as Bukkit does: a trailing space gives a final empty argument. */
    private void tabComplete(StandInPlayer player, String partial) {
        String line = partial.startsWith("/") ? partial.substring(1) : partial;
        int space = line.indexOf(' ');
        List<String> completions = new ArrayList<>();
        if (space < 0) {
            commands.keySet().stream().filter(label -> label.startsWith(line.toLowerCase(Locale.ROOT))).forEach(completions::add);
        } else {
            String label = line.substring(0, space).toLowerCase(Locale.ROOT);
            String[] args = line.substring(space + 1).split(" ", -1);
            PluginCommand command = commands.get(label);
            if (command != null && command.getPlugin().isEnabled()) {
                List<String> answer = null;
                try {
                    TabCompleter completer = command.getTabCompleter();
                    answer = completer == null ? null : completer.onTabComplete(player, command, label, args);
                } catch (Throwable e) {
                    logger.log(Level.SEVERE, "Exception when " + player.getName() + " attempted to tab complete " + line, e);
                }
                if (answer != null) {
                    completions.addAll(answer);
                } else {
                    String last = args[args.length - 1].toLowerCase(Locale.ROOT);
                    for (Player online : getOnlinePlayers()) {
                        if (online.getName().toLowerCase(Locale.ROOT).startsWith(last)) {
                            completions.add(online.getName());
                        }
                    }
                    completions.sort(String.CASE_INSENSITIVE_ORDER);
                }
            }
        }
        print("[tab " + player.getName() + "] " + completions);
    }

    private static void lookAt(StandInPlayer player, double x, double y, double z) {
        Location eye = player.getEyeLocation();
        double dx = x - eye.getX();
        double dy = y - eye.getY();
        double dz = z - eye.getZ();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        Location to = player.getLocation();
        if (horizontal == 0) {
            to.setPitch(dy > 0 ? -90f : 90f);
        } else {
            double yaw = Math.toDegrees(Math.atan2(-dx, dz));
            to.setYaw((float) ((yaw + 360) % 360));
            to.setPitch((float) Math.toDegrees(Math.atan(-dy / horizontal)));
        }
        player.teleport(to);
    }

    private void rightClick(StandInPlayer player, String[] xyz) {
        int x = Integer.parseInt(xyz[0]);
        int y = Integer.parseInt(xyz[1]);
        int z = Integer.parseInt(xyz[2]);
        lookAt(player, x + 0.5, y + 0.5, z + 0.5);
        ItemStack hand = player.getInventory().getItemInMainHand();
        // The clicked face is always UP here, whereas in the game it is the face of the block the
        // player's click hits.
        callEvent(new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, hand.getType() == Material.AIR ? null : hand,
                world.getBlockAt(x, y, z), BlockFace.UP, EquipmentSlot.HAND));
    }

    /** The base damage is the player's attack damage. */
    private void attack(StandInPlayer player, BaseEntity target, boolean shoot) {
        if (target == null) {
            return;
        }
        double base = player.getAttribute(org.bukkit.attribute.Attribute.GENERIC_ATTACK_DAMAGE).getValue();
        Entity damager = shoot ? world.spawnArrow(player.getEyeLocation(), player) : player;
        EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(damager, target,
                shoot ? EntityDamageEvent.DamageCause.PROJECTILE : EntityDamageEvent.DamageCause.ENTITY_ATTACK, base);
        callEvent(event);
        if (!event.isCancelled() && target instanceof StandInPlayer body) {
            body.damage(event.getFinalDamage());
        }
        if (shoot) {
            damager.remove();
        }
    }

    private void interact(StandInPlayer player, BaseEntity target) {
        if (target == null) {
            return;
        }
        callEvent(new PlayerInteractAtEntityEvent(player, target, EquipmentSlot.HAND));
        callEvent(new PlayerInteractEntityEvent(player, target, EquipmentSlot.HAND));
    }

    /**
     * Raw slots 0..size-1 are the menu, size..size+26 the player's slots 9..35, size+27..size+35 the
     * hotbar. When no handler cancels, the stack is picked up, put down or swapped with the cursor; a
     * shift-click moves it to the first free slot of the other inventory.
     */
    private void click(StandInPlayer player, String[] args) {
        StandInView view = player.openView();
        if (view == null) {
            print("[stand-in] " + player.getName() + " has no menu open");
            return;
        }
        int raw = Integer.parseInt(args[0]);
        boolean shift = args.length > 1 && args[1].equals("shift");
        Inventory top = view.getTopInventory();
        Inventory own = player.getInventory();
        int size = top.getSize();
        if (raw < 0 || raw >= size + 36) {
            print("[stand-in] no raw slot " + raw + " in a view of " + (size + 36));
            return;
        }
        Inventory clicked = raw < size ? top : own;
        int slot = raw < size ? raw : raw < size + 27 ? raw - size + 9 : raw - size - 27;
        InventoryClickEvent event = new InventoryClickEvent(view, raw, slot, clicked, shift);
        callEvent(event);
        if (event.isCancelled()) {
            return;
        }
        ItemStack current = clicked.getItem(slot);
        if (shift) {
            if (current == null) {
                return;
            }
            Inventory other = clicked == top ? own : top;
            int slots = other == own ? 36 : other.getSize();
            // Unlike the game, a shift-click does not first top up similar stacks in the other
            // inventory; the whole stack goes only into the first empty slot, or stays where it is
            // when none is free.
            for (int i = 0; i < slots; i++) {
                if (other.getItem(i) == null) {
                    other.setItem(i, current);
                    clicked.setItem(slot, null);
                    return;
                }
            }
            return;
        }
        ItemStack cursor = player.cursor();
        if (cursor == null && current == null) {
            return;
        }
        if (cursor != null && current != null && current.isSimilar(cursor)) {
            int moved = Math.min(cursor.getAmount(), current.getMaxStackSize() - current.getAmount());
            current.setAmount(current.getAmount() + moved);
            cursor.setAmount(cursor.getAmount() - moved);
            return;
        }
        ItemStack fromSlot = current == null ? null : current.clone();
        clicked.setItem(slot, cursor);
        player.setItemOnCursor(fromSlot);
    }
}
