/*
 * Stand-in for the Minecraft server, not the real one. It registers and enables the ReviveMe and
 * Vault stand-ins, loads Medic115 from its plugin.yml, ticks the scheduler and runs console lines.
 * Each console line maps onto one public method here, which the tests call too; everything a
 * player or the console is sent prints as "[NAME] text", colour codes removed.
 */
package org.bukkit;

import com.hotmail.faviorivarola.ReviveMe.ReviveManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private static final String USAGE = "Usage: join NAME [PERMISSION...] | move NAME WORLD X Y Z [YAW] | quit NAME"
            + " | NAME /115 [ARGS...] | tab NAME /115 [ARGS...] | down NAME | revive REVIVER NAME | up NAME"
            + " | balance NAME [AMOUNT] | disable PLUGIN | wait SECONDS | stop";

    /** Every line printed, in order. */
    public final List<String> output = new ArrayList<>();
    private final File folder;
    private final PrintStream out;
    private final PluginManager pluginManager = new PluginManager();
    private final ServicesManager servicesManager = new ServicesManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, World> worlds = new HashMap<>();
    private final Map<String, Player> online = new LinkedHashMap<>();
    private final Map<String, Player> known = new HashMap<>();
    private final ReviveManager reviveMe = new ReviveManager();
    private final Economy vault = new Economy();
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) { print("[console] " + message); }

        @Override
        public boolean hasPermission(String permission) { return true; }
    };

    /** A server whose plug-ins keep their data under folder/plugins; ReviveMe and Vault are enabled. */
    public Server(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        // Each new Server takes over Bukkit's static entry point, whereas Bukkit allows setting
        // its server only once.
        Bukkit.setServer(this);
        enable(reviveMe, "ReviveMe", List.of());
        enable(vault, "Vault", List.of());
    }

    public static UUID idOf(String name) { return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)); }

    public PluginManager getPluginManager() { return pluginManager; }
    public ServicesManager getServicesManager() { return servicesManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public Collection<Player> getOnlinePlayers() { return List.copyOf(online.values()); }

    public Player getPlayer(UUID id) {
        return online.values().stream().filter(player -> player.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    /** Knows every player who was online; another id has no name. */
    public OfflinePlayer getOfflinePlayer(UUID id) {
        return known.values().stream().filter(player -> player.getUniqueId().equals(id)).findFirst()
                .map(OfflinePlayer.class::cast).orElse(new OfflinePlayer(id, null));
    }

    public void print(String text) {
        String plain = text.replaceAll("§.", "");
        output.add(plain);
        out.println(plain);
    }

    /** Loads the plug-in that a plugin.yml describes and enables it. */
    public JavaPlugin load(InputStream pluginYml) throws ReflectiveOperationException {
        Map<String, Object> description = new Yaml().load(pluginYml);
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        Map<?, ?> commands = description.get("commands") instanceof Map<?, ?> map ? map : Map.of();
        enable(plugin, (String) description.get("name"), commands.keySet().stream().map(String::valueOf).toList());
        return plugin;
    }

    private void enable(JavaPlugin plugin, String name, List<String> commands) {
        plugin.init(this, name, new File(folder, "plugins/" + name), commands);
        pluginManager.enablePlugin(plugin);
    }

    /**
     * Runs the ticks back to back with no wait, unlike a real server, which spaces ticks about 50
     * ms apart.
     */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) scheduler.tick();
    }

    private Player player(String name) {
        Player player = online.get(name);
        if (player == null) throw new NoSuchElementException(name + " is not online.");
        return player;
    }

    /**
     * Any name creates a world on first use, whereas a real server's getWorld returns null for a
     * world it has not loaded.
     */
    private World world(String name) { return worlds.computeIfAbsent(name, World::new); }

    /** The player joins in world "world" at 0 64 0, facing yaw 0. */
    public Player join(String name, String... permissions) {
        Player player = new Player(this, name, Set.of(permissions), new Location(world("world"), 0, 64, 0, 0, 0));
        online.put(name, player);
        known.put(name, player);
        return player;
    }

    public void move(String name, String world, double x, double y, double z, float yaw) {
        player(name).teleport(new Location(world(world), x, y, z, yaw, 0));
    }

    public void quit(String name) {
        pluginManager.callEvent(new PlayerQuitEvent(player(name)));
        online.remove(name);
    }

    /** NAME types the line, such as "/115 accept 1"; the name console is the server console. */
    public void command(String name, String line) {
        String[] words = line.substring(1).trim().split(" +");
        CommandSender sender = name.equals("console") ? console : player(name);
        Command command = find(words[0]);
        if (command == null || command.getExecutor() == null) sender.sendMessage("Unknown command.");
        else command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** Prints what tab completion offers; a line that ends in a space completes an empty last argument. */
    public List<String> tab(String name, String line) {
        String[] words = line.substring(1).split(" ", -1);
        CommandSender sender = name.equals("console") ? console : player(name);
        Command command = find(words[0]);
        List<String> offered = command == null || command.getTabCompleter() == null ? List.of()
                : command.getTabCompleter().onTabComplete(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
        print("[" + name + " tab] " + String.join(", ", offered));
        return offered;
    }

    private Command find(String label) {
        for (JavaPlugin plugin : pluginManager.getPlugins()) {
            if (plugin.isEnabled() && plugin.getCommand(label) != null) return plugin.getCommand(label);
        }
        return null;
    }

    public void down(String name) { reviveMe.down(player(name)); }
    public void up(String name) { reviveMe.up(player(name)); }

    public void revive(String reviver, String name) {
        if (!reviveMe.revive(player(reviver), player(name))) print(name + " is not downed.");
    }

    /** Sets the balance of a player who has been online when amount is not null, then prints it. */
    public double balance(String name, Double amount) {
        Player player = known.get(name);
        if (player == null) throw new NoSuchElementException(name + " has never been online.");
        if (amount != null) vault.setBalance(player, amount);
        double balance = vault.getBalance(player);
        print(name + " has " + balance);
        return balance;
    }

    public void disable(String plugin) {
        if (pluginManager.getPlugin(plugin) == null) throw new NoSuchElementException("No plug-in named " + plugin + ".");
        pluginManager.disablePlugin(pluginManager.getPlugin(plugin));
    }

    /** Disables the plug-ins, the last loaded first. */
    public void stop() {
        List<JavaPlugin> plugins = new ArrayList<>(pluginManager.getPlugins());
        Collections.reverse(plugins);
        plugins.forEach(pluginManager::disablePlugin);
    }

    /** Runs one console line other than wait and stop. */
    public void console(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            switch (words[0]) {
                case "join" -> join(words[1], Arrays.copyOfRange(words, 2, words.length));
                case "move" -> move(words[1], words[2], Double.parseDouble(words[3]), Double.parseDouble(words[4]),
                        Double.parseDouble(words[5]), words.length > 6 ? Float.parseFloat(words[6]) : 0);
                case "quit" -> quit(words[1]);
                case "tab" -> tab(words[1], line.substring(line.indexOf('/')));
                case "down" -> down(words[1]);
                case "revive" -> revive(words[1], words[2]);
                case "up" -> up(words[1]);
                case "balance" -> balance(words[1], words.length > 2 ? Double.valueOf(words[2]) : null);
                case "disable" -> disable(words[1]);
                default -> {
                    if (words.length < 2 || !words[1].startsWith("/")) throw new IllegalArgumentException();
                    command(words[0], line.substring(line.indexOf('/')));
                }
            }
        } catch (NoSuchElementException exception) {
            print(exception.getMessage());
        } catch (IndexOutOfBoundsException | IllegalArgumentException exception) {
            print(USAGE);
        }
    }

    /** The console: run/ as the server folder, console lines from standard input, 20 ticks a second. */
    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("run"), new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        server.load(Server.class.getClassLoader().getResourceAsStream("plugin.yml"));
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) lines.add(line);
            } catch (IOException exception) {
                exception.printStackTrace();
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        long tick = 0, resumeAt = 0, nextTick = System.nanoTime();
        while (true) {
            for (String line; tick >= resumeAt && (line = lines.poll()) != null; ) {
                String[] words = line.trim().split("\\s+");
                if (words[0].equals("stop")) {
                    server.stop();
                    return;
                } else if (words[0].equals("wait") && words.length == 2 && words[1].matches("\\d+(\\.\\d+)?")) {
                    resumeAt = tick + Math.round(Double.parseDouble(words[1]) * 20);
                } else if (!words[0].isEmpty()) {
                    server.console(line);
                }
            }
            nextTick += 50_000_000L;
            Thread.sleep(Math.max(0, (nextTick - System.nanoTime()) / 1_000_000));
            server.tick(1);
            tick++;
        }
    }
}
