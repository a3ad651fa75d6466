// Stand-in for a Paper server (not Paper's code): one in-memory world, whose console plays the
// server owner's and the players' part.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;

/** Started as {@code java -jar server.jar plugin.jar...}; reads console lines from standard input. */
public final class StandInServer implements Server {
    final File workDir;
    private final PrintStream out;
    private final Logger logger;
    private final Plugins plugins;
    private final Scheduler scheduler;
    private final StandInWorld world = new StandInWorld();
    private final Map<String, StandInPlayer> online = new LinkedHashMap<>();
    private final Set<String> ops = new HashSet<>();
    private final Map<String, Map<String, Boolean>> permissions = new HashMap<>();
    private final List<int[]> protectedBoxes = new ArrayList<>();
    private final CommandSender console = new CommandSender() {
        public String getName() {
            return "CONSOLE";
        }

        public void sendMessage(Component message) {
            print(plain(message));
        }

        public boolean hasPermission(String node) {
            return true;
        }
    };

    public StandInServer(File workDir, PrintStream out) {
        this.workDir = workDir;
        this.out = out;
        this.logger = logger("");
        this.scheduler = new Scheduler(logger);
        this.plugins = new Plugins(this, scheduler);
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(new File("."), System.out);
        List<File> jars = new ArrayList<>();
        for (String arg : args) {
            jars.add(new File(arg));
        }
        server.start(jars);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (!server.console(line)) {
                break;
            }
        }
        server.stop();
    }

    /** Loads each plug-in jar or classes folder, then enables them in dependency order. */
    public void start(List<File> pluginPaths) throws IOException {
        plugins.load(pluginPaths);
        plugins.enableAll();
        logger.info("Done: type a command, or stop");
    }

    /** Disables every plug-in once pending asynchronous tasks are done. */
    public void stop() {
        scheduler.awaitAsync();
        plugins.disableAll();
        scheduler.shutdown();
        logger.info("Stopped");
    }

    /** Runs one console line; false for stop. */
    public boolean console(String line) {
        String text = line.strip();
        if (text.startsWith("/")) {
            text = text.substring(1);
        }
        if (text.isEmpty() || text.startsWith("#")) {
            return true;
        }
        String[] a = text.split("\\s+");
        try {
            switch (a[0].toLowerCase(Locale.ROOT)) {
                case "stop" -> {
                    return false;
                }
                case "tick" -> scheduler.tick(a.length > 1 ? Integer.parseInt(a[1]) : 1);
                // Joining fires no PlayerJoinEvent or login events here, though Paper fires them
                // when a player connects.
                case "join" -> join(a[1], a.length > 2 && a[2].equalsIgnoreCase("bedrock"));
                case "quit" -> {
                    StandInPlayer player = player(a[1]);
                    plugins.callEvent(new PlayerQuitEvent(player));
                    online.remove(player.getName());
                    player.online = false;
                    logger.info(player.getName() + " left the game");
                }
                // Only the event fires: the player neither dies nor drops any items, as would
                // happen on Paper.
                case "die" -> plugins.callEvent(new PlayerDeathEvent(player(a[1])));
                case "op" -> ops.add(a[1]);
                case "perm" -> permissions.computeIfAbsent(a[1], name -> new HashMap<>())
                        .put(a[2], Boolean.parseBoolean(a[3]));
                case "as" -> dispatch(player(a[1]), String.join(" ", Arrays.copyOfRange(a, 2, a.length)));
                case "hold" -> player(a[1]).getInventory().setItemInMainHand(item(a));
                case "give" -> player(a[1]).inventory.add(new ItemStack(material(a[2]),
                        a.length > 3 ? Integer.parseInt(a[3]) : 1));
                case "inv" -> printInventory(player(a[1]));
                // Setting the flag fires no PlayerToggleSneakEvent, unlike sneaking on Paper.
                case "sneak" -> player(a[1]).sneaking = a[2].equalsIgnoreCase("on");
                // Changing the field fires no PlayerGameModeChangeEvent, whereas a game-mode
                // change on Paper fires one.
                case "gamemode" -> player(a[1]).gameMode = GameMode.valueOf(a[2].toUpperCase(Locale.ROOT));
                case "setblock" -> setBlock(block(a, 1), material(a[4]), a.length > 5 ? Integer.parseInt(a[5]) : -1);
                case "fill" -> fill(a);
                case "block" -> {
                    Block block = block(a, 1);
                    print(block.getType() + (block.getBlockData() instanceof Ageable crop
                            ? " age=" + crop.getAge() : ""));
                }
                case "break" -> breakBlock(player(a[1]), block(a, 2));
                case "protect" -> protectedBoxes.add(box(a));
                case "complete" -> {
                    String raw = line.stripLeading();
                    complete(raw.substring(raw.indexOf(' ') + 1));
                }
                default -> dispatch(console, text);
            }
        } catch (RuntimeException exception) {
            print("Error: " + exception.getMessage());
        }
        return true;
    }

    private void join(String name, boolean bedrock) {
        if (online.containsKey(name)) {
            throw new IllegalArgumentException(name + " is already online");
        }
        // As an offline-mode server does, the name alone makes the id; Floodgate's ids have zero
        // upper bits.
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        online.put(name, new StandInPlayer(this, name, bedrock ? new UUID(0L, id.getLeastSignificantBits()) : id));
        logger.info(name + " joined the game");
    }

    private StandInPlayer player(String name) {
        StandInPlayer player = online.get(name);
        if (player == null) {
            throw new IllegalArgumentException("No player " + name + " online");
        }
        return player;
    }

    /** A value set with perm, else plugin.yml's default, else op only. */
    boolean hasPermission(String name, String node) {
        Boolean set = permissions.getOrDefault(name, Map.of()).get(node);
        if (set != null) {
            return set;
        }
        boolean op = ops.contains(name);
        String def = plugins.permissionDefault(node);
        return switch (def == null ? "op" : def.toLowerCase(Locale.ROOT)) {
            case "true" -> true;
            case "false" -> false;
            // Only these spellings count as not-op. Bukkit also reads !operator, notoperator,
            // !admin and notadmin as not-op, but here they fall to the op default.
            case "not op", "!op", "notop" -> !op;
            default -> op;
        };
    }

    /** Runs a command line as the sender; false from the executor prints the usage. */
    private void dispatch(CommandSender sender, String line) {
        String[] parts = line.split("\\s+");
        // The lookup ignores case, but the label reaches the executor as typed, whereas Bukkit
        // passes on the lowercased label.
        PluginCommand command = getPluginCommand(parts[0]);
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help."));
            return;
        }
        try {
            // No permission named for the command is checked first, whereas Bukkit denies a sender
            // who lacks that permission before the executor runs.
            if (!command.getExecutor().onCommand(sender, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length))) {
                // An empty usage still sends one blank line here, because splitting an empty
                // string gives one empty part; Bukkit sends nothing when the usage is empty.
                for (String usage : command.getUsage().replace("<command>", parts[0]).split("\n")) {
                    sender.sendMessage(Component.text(usage));
                }
            }
        } catch (RuntimeException exception) {
            logger.log(Level.SEVERE, "Unhandled exception executing '" + line + "'", exception);
            sender.sendMessage(Component.text("An internal error occurred while attempting to perform this command"));
        }
    }

    /** Prints what the command's completer offers; a trailing space stands for an empty argument. */
    private void complete(String line) {
        String[] parts = line.split(" ", -1);
        PluginCommand command = getPluginCommand(parts[0]);
        if (command == null || command.getTabCompleter() == null) {
            throw new IllegalArgumentException("No completer for " + parts[0]);
        }
        String[] args = parts.length > 1 ? Arrays.copyOfRange(parts, 1, parts.length) : new String[] {""};
        // A completer that returns null ends in an error line here, whereas Bukkit falls back to
        // the names of online players. The sender here is always the console.
        print(String.join(" ", command.getTabCompleter().onTabComplete(console, command, parts[0], args)));
    }

    private ItemStack item(String[] a) {
        ItemStack item = new ItemStack(material(a[2]));
        for (int i = 3; i < a.length; i++) {
            String[] enchant = a[i].split(":");
            Enchantment enchantment = Registry.ENCHANTMENT.get(NamespacedKey.minecraft(enchant[0].toLowerCase(Locale.ROOT)));
            if (enchantment == null) {
                throw new IllegalArgumentException("Unknown enchantment " + enchant[0]);
            }
            item.addUnsafeEnchantment(enchantment, Integer.parseInt(enchant[1]));
        }
        return item;
    }

    private void printInventory(StandInPlayer player) {
        print(player.getName() + " main hand: " + describe(player.getInventory().getItemInMainHand()));
        for (int slot = 1; slot < player.getInventory().getSize(); slot++) {
            ItemStack item = player.getInventory().getItem(slot);
            if (item != null) {
                print(player.getName() + " slot " + slot + ": " + describe(item));
            }
        }
    }

    private static String describe(ItemStack item) {
        String text = item.getType() + " x" + item.getAmount();
        if (item.getType().getMaxDurability() > 0 && item.getItemMeta() instanceof Damageable meta) {
            text += " damage=" + meta.getDamage() + "/" + item.getType().getMaxDurability();
        }
        return text + (item.getEnchantments().isEmpty() ? "" : " " + item.getEnchantments());
    }

    private static Material material(String name) {
        Material material = Material.matchMaterial(name);
        if (material == null) {
            throw new IllegalArgumentException("Unknown material " + name);
        }
        return material;
    }

    private Block block(String[] a, int from) {
        return world.getBlockAt(Integer.parseInt(a[from]), Integer.parseInt(a[from + 1]), Integer.parseInt(a[from + 2]));
    }

    private void setBlock(Block block, Material material, int age) {
        if (!material.isBlock()) {
            throw new IllegalArgumentException(material + " is not a block");
        }
        block.setType(material, false);
        if (age >= 0) {
            if (!(block.getBlockData() instanceof Ageable data)) {
                throw new IllegalArgumentException(material + " has no age");
            }
            data.setAge(age);
            block.setBlockData(data, false);
        }
    }

    private void fill(String[] a) {
        int[] box = box(a);
        Material material = material(a[7]);
        for (int x = box[0]; x <= box[3]; x++) {
            for (int y = box[1]; y <= box[4]; y++) {
                for (int z = box[2]; z <= box[5]; z++) {
                    setBlock(world.getBlockAt(x, y, z), material, -1);
                }
            }
        }
    }

    private static int[] box(String[] a) {
        int[] c = new int[6];
        for (int i = 0; i < 6; i++) {
            c[i] = Integer.parseInt(a[i + 1]);
        }
        return new int[] {Math.min(c[0], c[3]), Math.min(c[1], c[4]), Math.min(c[2], c[5]),
                Math.max(c[0], c[3]), Math.max(c[1], c[4]), Math.max(c[2], c[5])};
    }

    /** The player mines the block: the event fires while it stands, then it breaks with the held tool. */
    private void breakBlock(StandInPlayer player, Block block) {
        if (block.getType().isAir()) {
            throw new IllegalArgumentException("There is no block to break");
        }
        BlockBreakEvent event = new BlockBreakEvent(block, player);
        plugins.callEvent(event);
        if (!event.isCancelled()) {
            block.breakNaturally(player.getInventory().getItemInMainHand(), true, true);
        }
    }

    /** Stands in for a protection plug-in: breaks and placements inside a protect box. */
    boolean isProtected(Event event) {
        Block block = event instanceof BlockBreakEvent breaking ? breaking.getBlock()
                : event instanceof BlockPlaceEvent placing ? placing.getBlockPlaced() : null;
        if (block == null) {
            return false;
        }
        for (int[] b : protectedBoxes) {
            if (block.getX() >= b[0] && block.getY() >= b[1] && block.getZ() >= b[2]
                    && block.getX() <= b[3] && block.getY() <= b[4] && block.getZ() <= b[5]) {
                return true;
            }
        }
        return false;
    }

    void print(String text) {
        out.println(text);
    }

    static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    /** A logger that prints plain lines to this server's output. */
    Logger logger(String prefix) {
        Logger result = Logger.getAnonymousLogger();
        result.setUseParentHandlers(false);
        result.addHandler(new Handler() {
            public void publish(LogRecord record) {
                // The message prints raw: a log call's parameters are not filled into its pattern,
                // as Paper's console formatter does.
                print("[" + record.getLevel() + "] " + prefix + record.getMessage());
                if (record.getThrown() != null) {
                    record.getThrown().printStackTrace(out);
                }
            }

            public void flush() {
                out.flush();
            }

            public void close() {
            }
        });
        return result;
    }

    StandInWorld world() {
        return world;
    }

    @Override
    public Plugins getPluginManager() {
        return plugins;
    }

    @Override
    public Scheduler getScheduler() {
        return scheduler;
    }

    @Override
    public List<World> getWorlds() {
        return List.of(world);
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Player getPlayer(UUID id) {
        for (StandInPlayer player : online.values()) {
            if (player.getUniqueId().equals(id)) {
                return player;
            }
        }
        return null;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return plugins.command(name);
    }

    @Override
    public BlockData createBlockData(Material material) {
        return world.createBlockData(material);
    }
}
