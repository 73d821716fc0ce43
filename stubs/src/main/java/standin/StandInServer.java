// Stand-in for a Paper server (not Paper itself): loads the plugin named by plugin.yml and plays, from
// lines of standard input, the clients that connect and the console. Everything a client or the console
// is shown is printed.
package standin;

import com.destroystokyo.paper.event.player.PlayerConnectionCloseEvent;

import io.papermc.paper.event.connection.configuration.AsyncPlayerConnectionConfigureEvent;
import io.papermc.paper.event.player.PlayerCustomClickEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer implements Server, PluginManager, BukkitScheduler {
    private final File folder;
    private final PrintStream out;
    private volatile Thread mainThread;
    private final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor(task -> {
        mainThread = daemon(task, "Server thread");
        return mainThread;
    });
    private final ExecutorService async = Executors.newCachedThreadPool(task -> daemon(task, "Async task"));
    private final List<Registration> handlers = new CopyOnWriteArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    /** Connected clients by lower-case name. */
    private final Map<String, Client> clients = new ConcurrentHashMap<>();
    /** Every player that ever connected, by lower-case name. */
    private final Map<String, OfflinePlayer> known = new ConcurrentHashMap<>();
    private final Set<String> ops = ConcurrentHashMap.newKeySet();
    private final CommandSender console = new Console();
    private JavaPlugin plugin;

    private record Registration(Listener listener, Method method, EventPriority priority) {
    }

    private record Known(String name, UUID uuid) implements OfflinePlayer {
        @Override
        public String getName() {
            return name;
        }

        @Override
        public UUID getUniqueId() {
            return uuid;
        }
    }

    public StandInServer(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
    }

    /** Usage: StandInServer [server folder, default run]. Reads lines until "stop" or the end of input. */
    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File(args.length > 0 ? args[0] : "run"), System.out);
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.strip().equals("stop"); line = in.readLine()) {
            server.handle(line);
        }
        server.stop();
        System.exit(0);
    }

    /** Reads plugin.yml from the classpath, creates its main class, then enables it on the main thread. */
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Bukkit.setServer(this);
        Map<String, Object> description;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        var declared = (Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of());
        // Only each command's usage is read; Paper also registers the aliases from plugin.yml and
        // checks a command's permission before running it, so neither happens here.
        declared.forEach((command, values) -> commands.put(command.toLowerCase(),
                new PluginCommand(values == null ? null : (String) values.get("usage"))));
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                print("[" + record.getLevel() + "] [" + name + "] " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        plugin.init(this, name, new File(getPluginsFolder(), name), logger, commands);
        main.submit(plugin::onEnable).get();
    }

    /** Disables the plugin on the main thread, then stops the server's threads. */
    public void stop() throws Exception {
        main.submit(plugin::onDisable).get();
        main.shutdownNow();
        async.shutdownNow();
    }

    public JavaPlugin getPlugin() {
        return plugin;
    }

    /** Runs one input line on the main thread and waits for it. */
    public void handle(String line) throws Exception {
        main.submit(() -> {
            try {
                dispatchLine(line.stripLeading());
            } catch (RuntimeException e) {
                print("Could not run '" + line + "': " + e);
            }
        }).get();
    }

    private void dispatchLine(String line) {
        String[] words = line.split(" +");
        String ip = words.length > 2 ? words[2] : "127.0.0.1";
        switch (words[0]) {
            case "" -> {
            }
            case "connect", "join" -> connect(words[1], ip, words[0].equals("connect"));
            case "click" -> {
                Map<String, String> fields = new HashMap<>();
                for (String field : Arrays.copyOfRange(words, 3, words.length)) {
                    String[] pair = field.split("=", 2);
                    fields.put(pair[0], pair.length > 1 ? pair[1] : "");
                }
                callEvent(new PlayerCustomClickEvent(Key.key(words[2]), client(words[1]).connection(), fields::get));
            }
            case "quit" -> disconnect(client(words[1]), "left the game", null);
            case "as" -> {
                Player player = client(words[1]).player;
                if (player == null) {
                    throw new IllegalArgumentException(words[1] + " has not joined");
                }
                dispatchCommand(player, line.split(" +", 3)[2]);
            }
            case "op" -> {
                ops.add(words[1].toLowerCase());
                print("Made " + words[1] + " a server operator");
            }
            case "tab" -> print("Tab: " + String.join(", ", tabComplete(line.substring(3).stripLeading())));
            default -> dispatchCommand(console, line);
        }
    }

    private Client client(String name) {
        Client client = clients.get(name.toLowerCase());
        if (client == null) {
            throw new IllegalArgumentException(name + " is not connected");
        }
        return client;
    }

    private void connect(String name, String ip, boolean configure) {
        Client client = new Client(this, name, ip);
        clients.put(name.toLowerCase(), client);
        known.putIfAbsent(name.toLowerCase(), new Known(name, client.uuid));
        print(name + " connects from " + ip);
        if (configure) {
            daemon(() -> callEvent(new AsyncPlayerConnectionConfigureEvent(client)), "Configure " + name).start();
        } else {
            join(client);
        }
    }

    void join(Client client) {
        onMain(() -> {
            if (client.connected && client.player == null) {
                client.player = new StandInPlayer(client);
                print(client.name + " joined the game");
                callEvent(new PlayerJoinEvent(client.player));
            }
        });
    }

    /** Closes a client's connection; the close event follows on the main thread, as after a real socket closes. */
    void disconnect(Client client, String how, Component reason) {
        synchronized (client) {
            if (!client.connected) {
                return;
            }
            client.connected = false;
        }
        clients.remove(client.name.toLowerCase(), client);
        print(client.name + " " + how + (reason != null ? ": " + plain(reason) : ""));
        if (!main.isShutdown()) {
            main.execute(() -> callEvent(new PlayerConnectionCloseEvent(client.uuid)));
        }
    }

    private void dispatchCommand(CommandSender sender, String line) {
        String[] words = line.replaceFirst("^/", "").split(" +");
        String label = words[0].toLowerCase();
        PluginCommand command = commands.get(label);
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help."));
            return;
        }
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        if (!command.getExecutor().onCommand(sender, command, label, args) && command.getUsage() != null) {
            sender.sendMessage(Component.text(command.getUsage().replace("<command>", label)));
        }
    }

    private List<String> tabComplete(String line) {
        String[] words = line.split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase());
        TabCompleter completer = command == null ? null : command.getTabCompleter() != null
                ? command.getTabCompleter() : command.getExecutor() instanceof TabCompleter executor ? executor : null;
        // With no completer, Paper falls back to online player names; here the list is empty.
        return completer == null ? List.of()
                : completer.onTabComplete(console, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    boolean isOp(String name) {
        return ops.contains(name.toLowerCase());
    }

    synchronized void print(String line) {
        out.println(line);
        out.flush();
    }

    /** A component as a client without colours reads it; legacy colour codes are dropped too. */
    public static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component).replaceAll("§[0-9a-fk-or]", "");
    }

    static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private static Thread daemon(Runnable task, String name) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        return thread;
    }

    private void onMain(Runnable task) {
        if (Thread.currentThread() == mainThread) {
            task.run();
        } else if (!main.isShutdown()) {
            main.execute(task);
        }
    }

    private Runnable guarded(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                print("A task threw " + e);
                e.printStackTrace(out);
            }
        };
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // getMethods finds only public handlers; Bukkit also registers non-public @EventHandler
        // methods that a listener declares, and honours ignoreCancelled, which this stub's
        // annotation lacks.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler != null && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                handlers.add(new Registration(listener, method, handler.priority()));
            }
        }
        handlers.sort(Comparator.comparing(Registration::priority));
    }

    @Override
    public void callEvent(Event event) {
        // No thread check is made, whereas Paper throws when a synchronous event is called off the
        // main thread or an asynchronous one on it.
        for (Registration registration : handlers) {
            if (registration.method().getParameterTypes()[0].isInstance(event)) {
                try {
                    registration.method().invoke(registration.listener(), event);
                } catch (InvocationTargetException | IllegalAccessException e) {
                    Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                    print("Could not pass " + event.getClass().getSimpleName() + " to " + plugin.getName() + ": " + cause);
                    cause.printStackTrace(out);
                }
            }
        }
    }

    @Override
    public void runTask(Plugin plugin, Runnable task) {
        runTaskLater(plugin, task, 0);
    }

    @Override
    public void runTaskLater(Plugin plugin, Runnable task, long delayTicks) {
        main.schedule(guarded(task), delayTicks * 50, TimeUnit.MILLISECONDS);
    }

    @Override
    public void runTaskAsynchronously(Plugin plugin, Runnable task) {
        async.execute(guarded(task));
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public Player getPlayer(UUID id) {
        return clients.values().stream().filter(client -> client.uuid.equals(id) && client.player != null)
                .map(client -> (Player) client.player).findFirst().orElse(null);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        OfflinePlayer player = known.get(name.toLowerCase());
        // Paper looks an unseen name up in its profile cache, which on an online-mode server may
        // ask Mojang; here the name gets the offline-mode UUID at once.
        return player != null ? player : new Known(name, offlineUuid(name));
    }

    @Override
    public OfflinePlayer getOfflinePlayerIfCached(String name) {
        return known.get(name.toLowerCase());
    }

    @Override
    public OfflinePlayer[] getOfflinePlayers() {
        return known.values().toArray(new OfflinePlayer[0]);
    }

    @Override
    public File getPluginsFolder() {
        return new File(folder, "plugins");
    }

    /** The console: every permission, its messages printed as they are. */
    private final class Console implements CommandSender {
        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String name) {
            // Grants every permission, unlike Paper's console, which as an operator still lacks
            // permissions whose default is false.
            return true;
        }

        @Override
        public void sendMessage(Component message) {
            print(plain(message));
        }
    }
}
