/*
 * Stand-in for the real server: a small host that loads a plugin from its plugin.yml, enables and
 * disables it, calls events through the registered @EventHandler methods by priority, runs
 * commands and ticks scheduled tasks, and keeps the online players. What a player receives is
 * printed as "[to NAME] text", a sound as "[sound NAME] key", the console's messages as
 * "[to console] text". Its main loads every jar in plugins/, ticks 20 times a second and reads
 * input lines (see the README); tests create one in-process and tick it themselves.
 */
package standin;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/** The stand-in server: plugin manager and global scheduler in one. */
public final class StandInServer implements Server, PluginManager, GlobalRegionScheduler {

    static {
        // One line a log record, as a real server prints it.
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
    }

    private static final String LINES = "[server] Lines: join NAME [PERMISSION...], quit NAME, chat NAME TEXT,"
            + " console COMMAND [ARGS], papi NAME TEXT, stop";
    private static final Logger LOG = Logger.getLogger("Server");

    private final File root;
    private final Consumer<String> out;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Set<Plugin> enabled = new LinkedHashSet<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private volatile long currentTick;

    /** The console: holds every permission. */
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            out.accept("[to console] " + message);
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    };

    /**
     * A server whose plugins keep their files under {@code root}/plugins; everything players and
     * the console receive goes to {@code out}.
     */
    public StandInServer(File root, Consumer<String> out) {
        this.root = root;
        this.out = out;
        Bukkit.setServer(this);
        // PlaceholderAPI comes with the stand-in, so plugins find it installed.
        JavaPlugin papi = new JavaPlugin() { };
        papi.init(this, new PluginDescriptionFile(new ByteArrayInputStream(
                "name: PlaceholderAPI\nversion: stand-in\n".getBytes(StandardCharsets.UTF_8))),
                new File(root, "plugins/PlaceholderAPI"));
        plugins.put(papi.getName(), papi);
    }

    // ---- plugins ----

    /** Loads the plugin whose plugin.yml {@code loader} holds, then enables it. */
    public Plugin load(ClassLoader loader) throws Exception {
        PluginDescriptionFile description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new PluginDescriptionFile(in);
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(root, "plugins/" + description.getName()));
        // Only the declared names become commands here; aliases listed in plugin.yml are not
        // registered, unlike on a real server.
        description.getCommands().keySet()
                .forEach(name -> commands.put(name.toLowerCase(Locale.ROOT), new PluginCommand()));
        plugins.put(plugin.getName(), plugin);
        plugin.getLogger().info("Enabling " + plugin.getName() + " v" + description.getVersion());
        enabled.add(plugin);
        plugin.onEnable();
        return plugin;
    }

    /** Disables every plugin, the last enabled first. */
    public void stop() {
        List<Plugin> running = new ArrayList<>(enabled);
        Collections.reverse(running);
        running.forEach(this::disablePlugin);
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!enabled.remove(plugin)) {
            return;
        }
        plugin.getLogger().info("Disabling " + plugin.getName());
        ((JavaPlugin) plugin).onDisable();
        synchronized (HandlerList.LISTENERS) {
            HandlerList.LISTENERS.values().removeIf(owner -> owner == plugin);
        }
        tasks.stream().filter(task -> task.plugin == plugin).forEach(Task::cancel);
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    // ---- events ----

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        HandlerList.LISTENERS.put(listener, plugin);
    }

    /** Calls every registered handler of the event's type, lowest priority first. */
    public void callEvent(Event event) {
        record Call(Listener listener, Method method, EventHandler handler) { }
        List<Listener> listeners;
        synchronized (HandlerList.LISTENERS) {
            listeners = new ArrayList<>(HandlerList.LISTENERS.keySet());
        }
        List<Call> calls = new ArrayList<>();
        for (Listener listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                EventHandler handler = method.getAnnotation(EventHandler.class);
                if (handler != null && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    calls.add(new Call(listener, method, handler));
                }
            }
        }
        // A stable sort: handlers of one priority run in registration order.
        calls.sort(Comparator.comparing((Call call) -> call.handler().priority()));
        for (Call call : calls) {
            if (call.handler().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) {
                continue;
            }
            try {
                // Listener classes are often package-private.
                call.method().setAccessible(true);
                call.method().invoke(call.listener(), event);
            } catch (ReflectiveOperationException ex) {
                LOG.log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName() + " to "
                        + call.listener().getClass().getName(), ex);
            }
        }
    }

    // ---- scheduler ----

    /** Runs every task due at the next tick. */
    public void tick() {
        currentTick++;
        for (Task task : tasks) {
            if (task.cancelled || task.due > currentTick) {
                continue;
            }
            if (task.period > 0) {
                task.due += task.period;
            } else {
                task.cancel();
            }
            try {
                if (task.owner != null && !task.owner.online) {
                    if (task.retired != null) {
                        task.retired.run();
                    }
                } else {
                    task.body.accept(task);
                }
            } catch (RuntimeException ex) {
                LOG.log(Level.SEVERE, "A task of " + task.plugin.getName() + " failed", ex);
            }
        }
    }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return this;
    }

    @Override
    public void execute(Plugin plugin, Runnable run) {
        new Task(plugin, task -> run.run(), null, null, 1L, 0L);
    }

    @Override
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
        return new Task(plugin, task, null, null, delayTicks, 0L);
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks,
            long periodTicks) {
        return new Task(plugin, task, null, null, initialDelayTicks, periodTicks);
    }

    /** A task due at a tick; a repeating one moves on by its period. */
    private final class Task implements ScheduledTask {
        final Plugin plugin;
        final Consumer<ScheduledTask> body;
        final Runnable retired;
        final StandInPlayer owner;
        final long period;
        long due;
        volatile boolean cancelled;

        Task(Plugin plugin, Consumer<ScheduledTask> body, Runnable retired, StandInPlayer owner, long delay,
                long period) {
            this.plugin = plugin;
            this.body = body;
            this.retired = retired;
            this.owner = owner;
            this.period = period;
            // Delays below one tick are raised to one, and a period of zero or less gives a
            // one-shot task, whereas Paper's global scheduler throws IllegalArgumentException for
            // such delays and periods.
            this.due = currentTick + Math.max(1L, delay);
            tasks.add(this);
        }

        @Override
        public void cancel() {
            cancelled = true;
            tasks.remove(this);
        }
    }

    // ---- players and input ----

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(players.values());
    }

    /**
     * Handles one input line: join, quit, chat, console, papi or stop. Returns false on stop.
     */
    public boolean line(String line) {
        String[] words = line.trim().split("\\s+", 3);
        String rest = words.length > 2 ? words[2] : "";
        try {
            switch (words[0]) {
                case "join" -> {
                    StandInPlayer player = new StandInPlayer(words[1],
                            Set.of(rest.isEmpty() ? new String[0] : rest.split("\\s+")));
                    players.put(player.name, player);
                    out.accept("[server] " + player.name + " joined");
                }
                case "quit" -> {
                    StandInPlayer player = online(words[1]);
                    callEvent(new PlayerQuitEvent(player));
                    player.online = false;
                    players.remove(player.name);
                    out.accept("[server] " + player.name + " left");
                }
                case "chat" -> chat(online(words[1]), rest);
                case "console" -> dispatch(console, line.trim().substring("console".length()));
                case "papi" -> {
                    StandInPlayer player = players.get(words[1]);
                    if (player == null) {
                        // An offline player keeps the id of his name.
                        player = new StandInPlayer(words[1], Set.of());
                        player.online = false;
                    }
                    out.accept("[papi] " + PlaceholderAPI.setPlaceholders(player, rest));
                }
                case "stop" -> {
                    return false;
                }
                case "" -> { }
                default -> out.accept(LINES);
            }
        } catch (ArrayIndexOutOfBoundsException ex) {
            out.accept(LINES);
        } catch (RuntimeException ex) {
            out.accept("[server] " + ex.getMessage());
        }
        return true;
    }

    private StandInPlayer online(String name) {
        StandInPlayer player = players.get(name);
        if (player == null) {
            throw new IllegalArgumentException("No player " + name + " is online.");
        }
        return player;
    }

    /** A chat line: a command after PlayerCommandPreprocessEvent, else public chat. */
    private void chat(StandInPlayer player, String text) {
        if (text.startsWith("/")) {
            PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, text);
            callEvent(event);
            if (!event.isCancelled()) {
                dispatch(player, event.getMessage().substring(1));
            }
            return;
        }
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(true, player, text,
                new LinkedHashSet<>(players.values()));
        callEvent(event);
        if (!event.isCancelled()) {
            event.getRecipients().forEach(to -> to.sendMessage("<" + player.name + "> " + event.getMessage()));
        }
    }

    /** Runs a command line for a sender; /namespace:name runs name. */
    private void dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split("\\s+");
        String label = words[0].toLowerCase(Locale.ROOT);
        PluginCommand command = commands.get(label.substring(label.indexOf(':') + 1));
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        // The executor's result is dropped, so returning false prints no usage line. A permission
        // the command declares in plugin.yml is also not tested first, unlike the real server,
        // which checks it before calling the executor.
        command.getExecutor().onCommand(sender, command, label, Arrays.copyOfRange(words, 1, words.length));
    }

    /** A connected player with the permissions given at join. */
    private final class StandInPlayer implements Player, EntityScheduler {
        final String name;
        final UUID id;
        final Set<String> permissions;
        volatile boolean online = true;

        StandInPlayer(String name, Set<String> permissions) {
            this.name = name;
            this.permissions = permissions;
            // The same id for the same name, as on an offline-mode server, so a restart knows him.
            this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public UUID getUniqueId() {
            return id;
        }

        @Override
        public boolean isOnline() {
            return online;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean hasPermission(String node) {
            // Only nodes listed at join count. A real server also grants operator permissions and
            // the defaults declared in plugin.yml, which this stub never does.
            return permissions.contains(node);
        }

        @Override
        public void sendMessage(String message) {
            out.accept("[to " + name + "] " + message);
        }

        @Override
        public boolean canSee(Player player) {
            // Answers true for everyone, unlike a real server, where a player hidden from this one
            // is not seen.
            return true;
        }

        @Override
        public void playSound(Entity entity, String sound, float volume, float pitch) {
            // Volume and pitch are ignored; only the sound key is printed.
            out.accept("[sound " + name + "] " + sound);
        }

        @Override
        public EntityScheduler getScheduler() {
            return this;
        }

        @Override
        public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
            return online ? new Task(plugin, task, retired, this, 1L, 0L) : null;
        }
    }

    // ---- main ----

    /** Loads plugins/*.jar, then reads input lines and ticks 20 times a second until stop. */
    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("."), System.out::println);
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            try {
                server.load(new URLClassLoader(new URL[] { jar.toURI().toURL() }, StandInServer.class.getClassLoader()));
            } catch (Exception ex) {
                LOG.log(Level.SEVERE, "Could not load " + jar, ex);
            }
        }
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (IOException ex) {
                LOG.log(Level.WARNING, "Input closed", ex);
            }
            // The end of input stops the server too.
            lines.add("stop");
        }, "Input");
        reader.setDaemon(true);
        reader.start();
        while (true) {
            // One line a tick, so what a line schedules runs before the next line, as while typing.
            String line = lines.poll();
            if (line != null && !server.line(line)) {
                server.stop();
                return;
            }
            server.tick();
            Thread.sleep(50L);
        }
    }
}
