/*
 * Central plugin class. start builds the settings, opens the store and restores any persisted
 * global close. It then registers the three listeners, the optional PlaceholderAPI expansion and
 * the two command executors. Listeners and commands call back into it for settings, store access,
 * the global switch, missed counters, messaging and formatting. The switch lives in two volatile
 * fields written by setChatOpen and restoreLock and read from chat threads, and stop cancels the
 * save and unlock timers before the store's final synchronous save.
 */
package net.beltaza.chattoggle;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.beltaza.chattoggle.lib.platform.Scheduler;
import net.beltaza.chattoggle.lib.storage.StorageFactory;
import net.beltaza.chattoggle.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;

/**
 * Lets each player switch off public chat for themselves and gives staff a way
 * to close it server-wide.
 *
 * <p>Two independent switches:
 * <ul>
 *   <li>{@code /chattoggle} - personal. Filters the recipient list of every
 *       public chat message at {@code HIGH}.</li>
 *   <li>{@code /chatglobaltoggle} - server-wide. Cancels public chat at
 *       {@code LOWEST}. Closing it never touches the per-player switch, and
 *       the optional {@link CommandGuard} blocks configured commands too.</li>
 * </ul>
 *
 * <p>Both switches can survive a restart and both are exposed as
 * PlaceholderAPI placeholders.
 *
 * <p>Threading: chat listeners run asynchronously, so state is kept
 * thread-safe, and work aimed at a player - sending a message, playing a
 * sound - runs on that player's own thread via {@link Scheduler#atEntity}.
 */
public final class ChatTogglePlugin extends ChatToggleBase {

    /** Replaced on reload. */
    private volatile Settings settings;

    /**
     * Assigned in start; stop checks it for null in case start failed first.
     */
    private ChatToggleStore store;

    private ChatVisibility visibilityListener;
    private ChatLock lockListener;
    private CommandGuard guardListener;

    /**
     * Stays null when the configured save interval is zero or negative.
     */
    private Scheduler.Task saveTask;

    /** Timed global close: the task that opens the chat again. */
    private Scheduler.Task unlockTask;
    /**
     * restoreLock may set this to false before the listeners are registered, so no chat slips
     * through while a persisted close is being restored.
     */
    private volatile boolean chatOpen = true;
    /**
     * Zero means no end time; it only carries meaning while chatOpen is false.
     */
    private volatile long lockUntil;

    /**
     * Public-chat messages each player missed. Counted only when missed-message
     * counting is enabled.
     */
    private final Map<UUID, AtomicInteger> missed = new ConcurrentHashMap<>();

    @Override
    protected void start() {
        // Settings must exist before restoreLock and startSaveTask, which read them.
        settings = new Settings(config().yaml(), getLogger());

        // Open the chat store and replay the state written last run.
        store = new ChatToggleStore(this,
                StorageFactory.build(this, config().yaml().getConfigurationSection("storage")));
        // Loaded before listener registration, so the first chat event already sees the stored
        // visibility.
        store.load();
        restoreLock();
        startSaveTask();

        // Separate listeners so each can be unregistered on its own.
        visibilityListener = new ChatVisibility(this);
        lockListener = new ChatLock(this);
        guardListener = new CommandGuard(this);
        getServer().getPluginManager().registerEvents(visibilityListener, this);
        getServer().getPluginManager().registerEvents(lockListener, this);
        getServer().getPluginManager().registerEvents(guardListener, this);

        // PlaceholderAPI is optional; without it the plugin runs unchanged.
        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            if (ChatTogglePlaceholders.register(this)) {
                getLogger().info("PlaceholderAPI hooked: %skchattoggle_...% is available.");
            } else {
                getLogger().warning("PlaceholderAPI is installed but refused the expansion.");
            }
        }

        bind("chattoggle", new ToggleCommand(this));
        bind("chatglobaltoggle", new GlobalCommand(this));

        getLogger().info("Public chat is " + (chatOpen ? "open" : "closed")
                + (Scheduler.folia() ? " (Folia)" : "") + ".");
    }

    @Override
    protected void stop() {
        // Listeners are unregistered first so no event touches the store while it shuts down; null
        // entries come from a start that failed before creating them.
        for (Listener l : new Listener[] { visibilityListener, lockListener, guardListener }) {
            if (l != null) {
                HandlerList.unregisterAll(l);
            }
        }
        // Stop the timers before the last save - otherwise a timer could write
        // into a closed store.
        if (saveTask != null) { saveTask.cancel(); saveTask = null; }
        // Cancelled without reopening the chat; the stored lock keeps its end time for restoreLock
        // on the next start.
        if (unlockTask != null) { unlockTask.cancel(); unlockTask = null; }
        // Write what is left, synchronously, and close storage.
        if (store != null) {
            // shutdown saves with force and sync set, so every record is written even when nothing
            // is dirty.
            store.shutdown();
        }
    }

    /** Re-read settings.yml from disk. */
    void reload() {
        reloadConfigFile();
        // Only settings are rebuilt; listeners read settings() on each event and pick up the new
        // values, while the save timer keeps the interval it was started with.
        settings = new Settings(config().yaml(), getLogger());
    }

    /**
     * Periodic disk write. Cheap because {@link ChatToggleStore#save} writes
     * only what changed since the last run - an idle server writes nothing.
     */
    private void startSaveTask() {
        long every = settings.saveIntervalSeconds;
        if (every <= 0L) {
            return; // no periodic saves (still written at disable)
        }
        // 20 ticks per second: an interval of 300 seconds becomes 6000 ticks, used both as the
        // first delay and as the period.
        long ticks = every * 20L;
        // A dirty-only save; the store queues the I/O on its own writer thread.
        saveTask = Scheduler.timer(this, () -> store.save(false, false), ticks, ticks);
    }

    // ---- API used by listeners and commands ----

    /** Active configuration - read it, but never mutate it. */
    Settings settings() {
        return settings;
    }

    /** The persistent store. */
    ChatToggleStore store() {
        return store;
    }

    /**
     * Whether {@code player} still sees public chat. Unknown players get the
     * configured default.
     */
    boolean shows(Player player) {
        return store.shown(player.getUniqueId(), settings.visibilityDefaultShown);
    }

    /** Set a player's chat visibility in the store. */
    void setShows(Player player, boolean shows) {
        store.setShown(player.getUniqueId(), shows);
    }

    /** Remember that {@code player} missed one chat message. */
    void noteMissed(UUID player) {
        // computeIfAbsent on the concurrent map creates the counter atomically, so two chat
        // threads cannot each install a counter and lose a count.
        missed.computeIfAbsent(player, id -> new AtomicInteger()).incrementAndGet();
    }

    /** How many messages a player missed. */
    int missedCount(UUID player) {
        AtomicInteger count = missed.get(player);
        // Players never counted, or cleared on quit, read as zero.
        return count == null ? 0 : count.get();
    }

    /** Forget what a player missed. */
    void clearMissed(UUID player) {
        missed.remove(player);
    }

    // ---- server-wide switch ----

    /** {@code false} while {@code /chatglobaltoggle} has public chat closed. */
    boolean chatOpen() {
        return chatOpen;
    }

    /** Epoch millis at which a timed close ends, or {@code 0} for no timer. */
    long lockUntil() {
        return lockUntil;
    }

    /** Seconds left on a timed close, rounded up so it never reads "0" early. */
    long remainingSeconds() {
        long until = lockUntil;
        // lockUntil is copied to a local once, so the check and the subtraction see the same
        // value; an open chat or an untimed close yields 0.
        if (chatOpen || until <= 0L) {
            return 0L;
        }
        long ms = until - System.currentTimeMillis();
        // Rounding up: 1500 ms left gives (1500 + 999) / 1000 = 2, and 1 ms left still gives 1, so
        // 0 appears only once the end time has passed.
        return ms <= 0L ? 0L : (ms + 999L) / 1000L;
    }

    /** Configured duration units around {@link #remainingSeconds()}. */
    String remainingText() {
        long seconds = remainingSeconds();
        // Empty rather than a zero duration when no timer runs, so message placeholders show
        // nothing.
        return seconds <= 0L ? "" : duration(seconds);
    }

    /**
     * Open or close public chat. Persists the decision when configured, arms
     * the unlock timer for timed closes, and announces the change.
     *
     * @param seconds for a close: positive reopens after that many seconds;
     *                zero or negative keeps it closed until manually opened.
     *                Ignored for {@code open = true}.
     * @param by      who closed/opened (recorded and shown to players);
     *                may be "" or null.
     * @param togglingAdmin the player left out of the announcement; may be null.
     */
    void setChatOpen(boolean open, long seconds, String by, UUID togglingAdmin) {
        chatOpen = open;
        // Seconds become an absolute epoch time: closing for 90 seconds sets lockUntil 90000 ms
        // ahead. An open or an untimed close stores 0.
        lockUntil = !open && seconds > 0L
                ? System.currentTimeMillis() + seconds * 1000L
                : 0L;
        // Any earlier timer is cancelled first, so a manual open or a new close is never undone by
        // a stale timer.
        if (unlockTask != null) { unlockTask.cancel(); unlockTask = null; }
        if (!open && seconds > 0L) {
            // At 20 ticks per second, a 90-second close arms a reopen after 1800 ticks.
            armUnlock(seconds * 20L);
        }
        if (settings.globalRemember) {
            // Stores the new end time as well, so a restart can work out how much of a timed close
            // remains.
            store.writeLock(new ChatToggleStore.Lock(open, lockUntil, by == null ? "" : by));
        }
        if (settings.globalLogToConsole) {
            getLogger().info("Public chat " + (open ? "opened" : "closed")
                    + (by != null && !by.isEmpty() ? " by " + by : "")
                    + (!open && seconds > 0L ? " for " + duration(seconds) : "") + ".");
        }
        if (settings.globalAnnounce) {
            // Opened by someone or by the timer; closed timed or indefinitely.
            boolean named = by != null && !by.isEmpty();
            String key;
            if (open) {
                // An empty name marks an open done by the unlock timer, which always passes an
                // empty name.
                key = named ? "broadcast-opened" : "broadcast-opened-timer";
            } else {
                key = seconds > 0 ? "broadcast-closed-timed" : "broadcast-closed";
            }
            String dur = seconds > 0 ? duration(seconds) : "";
            // The sound cue follows the new state, and the toggling admin is left out of both
            // message and cue.
            announce(key,
                    Map.of("player", named ? by : "", "duration", dur),
                    open ? "chat-opened" : "chat-closed", togglingAdmin);
        }
    }

    /**
     * Re-establish the persisted lock on enable - without this a restart would
     * silently reopen the chat.
     */
    private void restoreLock() {
        // With the global feature off or persistence disabled, nothing is restored and the chat
        // starts open.
        if (!settings.globalEnabled || !settings.globalRemember) {
            return;
        }
        ChatToggleStore.Lock snapshot = store.readLock();
        // A missing row reads as open, so a first start leaves the chat open.
        if (snapshot.open()) {
            return;
        }
        long until = snapshot.until();
        // An end time of 0 means an untimed close, which always survives the restart; only a
        // positive end time already in the past reopens here.
        if (until > 0L && until <= System.currentTimeMillis()) {
            // The timer ran out while the server was down - open and record it.
            getLogger().info("The timed chat close ran out while the server was down - the public chat is open.");
            // Records the open state so later starts do not repeat this check.
            store.writeLock(new ChatToggleStore.Lock(true, 0L, ""));
            return;
        }
        chatOpen = false;
        lockUntil = until;
        if (lockUntil > 0L) {
            // Remaining milliseconds divided by 50 give ticks: 90000 ms left becomes 1800 ticks.
            // The floor of 1 stops a close ending within the next 50 ms from being armed with a
            // zero delay.
            armUnlock(Math.max(1L, (lockUntil - System.currentTimeMillis()) / 50L));
        }
        getLogger().warning("The public chat is still closed"
                + (snapshot.by().isEmpty() ? "" : " (closed by " + snapshot.by() + ")")
                + (lockUntil > 0L ? ", " + remainingText() + " left" : "")
                + " - /chatglobaltoggle on opens it.");
    }

    private void armUnlock(long delayTicks) {
        // Reopening goes through setChatOpen with an empty name, which selects the timer broadcast
        // and, when remembering is on, stores the open state. The chatOpen check skips the reopen
        // when staff already opened the chat by hand.
        unlockTask = Scheduler.later(this, () -> {
            if (!chatOpen) {
                setChatOpen(true, 0L, "", null);
            }
        }, delayTicks);
    }

    /**
     * Broadcast to every connected player except {@code except}.
     */
    private void announce(String key, Map<String, String> placeholders, String soundName, UUID except) {
        // The text is built once here, not per player, so every recipient gets identical output.
        String raw = config().yaml().getString("messages." + key, "");
        if (raw == null || raw.isEmpty()) {
            return;
        }
        String text = Text.chat(
                Text.apply(config().yaml().getString("prefix", "") + raw, placeholders));
        // The set of online players is read on the global scheduler.
        Scheduler.global(this, () -> {
            // A copy of the online players is taken on the global scheduler, and each send then
            // hops to that player's own scheduler.
            for (Player online : List.copyOf(Bukkit.getOnlinePlayers())) {
                if (except != null && except.equals(online.getUniqueId())) {
                    continue;
                }
                Scheduler.atEntity(this, online, () -> {
                    // A player can disconnect between the snapshot and their task running.
                    if (online.isOnline()) {
                        online.sendMessage(text);
                        cue(online, soundName);
                    }
                });
            }
        });
    }

    /** Play a configured cue - called from listeners and commands. */
    void cue(Player player, String name) {
        // Reads the current settings, so a reload changes sounds immediately.
        settings.sounds.play(player, name);
    }

    // ---- permissions ----

    /**
     * Whether {@code sender} holds {@code permission}. An empty node means the
     * action is open to everyone.
     */
    boolean has(CommandSender sender, String permission) {
        // An empty or null node lets everyone through; ChatLock and CommandGuard instead treat an
        // empty bypass node as nobody bypassing.
        return permission == null || permission.isEmpty() || sender.hasPermission(permission);
    }

    /** Check a permission, answering "no permission" on failure. */
    boolean require(CommandSender sender, String permission) {
        // Callers can return at once on false, since the no-permission message is already sent.
        if (has(sender, permission)) {
            return true;
        }
        tell(sender, "no-permission");
        return false;
    }

    // ---- formatting ----

    /** Configured status word - {@code global} selects the switch's vocabulary. */
    String statusWord(boolean state, boolean global) {
        Settings s = this.settings;
        if (global) {
            return state ? s.statusOpen : s.statusLocked;
        }
        return state ? s.statusShown : s.statusHidden;
    }

    /** Render a duration in the configured units, e.g. "1h 25m 40s". */
    String duration(long total) {
        Settings s = this.settings;
        // Zero or negative totals render as zero followed by the seconds unit.
        if (total <= 0L) {
            return "0" + s.unitSeconds;
        }
        // Example: 5140 seconds gives h = 1, m = (5140 % 3600) / 60 = 25 and sec = 40, rendered as
        // 1h 25m 40s with those units; zero parts are omitted, so 3600 renders as just 1h.
        long h = total / 3600L;
        long m = (total % 3600L) / 60L;
        long sec = total % 60L;
        StringBuilder out = new StringBuilder();
        if (h > 0L) {
            out.append(h).append(s.unitHours);
        }
        if (m > 0L) {
            if (out.length() > 0) out.append(' ');
            out.append(m).append(s.unitMinutes);
        }
        // Seconds also print when nothing came before them, so the output is never empty.
        if (sec > 0L || out.length() == 0) {
            if (out.length() > 0) out.append(' ');
            out.append(sec).append(s.unitSeconds);
        }
        return out.toString();
    }

    // ---- commands ----

    // Every command lives in its own class; the plugin only wires them up. A
    // missing entry is skipped with a log line rather than throwing.
    private void bind(String name, CommandExecutor handler) {
        // getCommand returns null when plugin.yml does not declare the name.
        PluginCommand command = getCommand(name);
        if (command == null) {
            getLogger().severe("Command /" + name + " is missing from plugin.yml.");
            return;
        }
        command.setExecutor(handler);
        // The same handler also becomes the tab completer when it implements TabCompleter.
        if (handler instanceof TabCompleter completer) {
            command.setTabCompleter(completer);
        }
    }
}
