/*
 * Keeps each player's chat visibility in a concurrent in-memory map backed by a key-value Storage,
 * plus a single row for the server-wide lock. load replaces the map from storage at enable.
 * setShown updates the map, a hidden counter and a dirty set. save snapshots dirty rows and hands
 * them to a single writer thread, or writes them on the caller during shutdown. A failed batch
 * sets a flag that makes the next save write every record, and writeLock and batch saves share the
 * writer thread, so they run in submission order.
 */
package net.beltaza.chattoggle;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import net.beltaza.chattoggle.lib.storage.Storage;

import org.bukkit.plugin.Plugin;

/**
 * Persistent state of every switch.
 *
 * <p>Two namespaces keep them apart:
 * <ul>
 *   <li>{@link #NS} - one row per player (key = player UUID, field "shown");</li>
 *   <li>{@link #NS_SERVER} - the single {@link #LOCK_KEY} row of the global
 *       switch.</li>
 * </ul>
 *
 * <p>The in-memory map is filled by {@link #load()}; {@link #save} only writes
 * what changed since the last run.
 *
 * <p>Asynchronous writes go through one dedicated {@link #writer write thread},
 * so the caller never blocks on I/O. Thread safety: {@link #shown} is a
 * concurrent map; {@link #hiddenRecords} is atomic; {@link #dirty} is a
 * concurrent set.
 */
final class ChatToggleStore {

    /** Namespace of the per-player records. */
    private static final String NS = "chattoggle";
    /** Namespace of the one server-wide row holding the global switch state. */
    private static final String NS_SERVER = "chattoggle-server";
    /**
     * Row key inside NS_SERVER; only this one lock row is ever read or written there.
     */
    private static final String LOCK_KEY = "global";

    private final Plugin plugin;
    private final Storage storage;

    /** uuid -> shown? Authoritative in memory; repopulated by {@link #load()}. */
    private final Map<UUID, Boolean> shown = new ConcurrentHashMap<>();
    /** uuids changed since the last save. */
    private final Set<UUID> dirty = ConcurrentHashMap.newKeySet();
    /** Maintained alongside {@link #shown} so hot paths can short-circuit cheaply. */
    private final AtomicInteger hiddenRecords = new AtomicInteger();

    /** One background thread keeps asynchronous storage I/O off the caller. */
    private final ExecutorService writer = Executors.newSingleThreadExecutor(
            runnable -> new Thread(runnable, "SKChatToggle-Save"));

    /** After a failed write the next save ignores the dirty set and writes everything. */
    private volatile boolean writeFailed;

    ChatToggleStore(Plugin plugin, Storage storage) {
        this.plugin = plugin;
        this.storage = storage;
    }

    /** Whether the given player currently sees public chat ({@code fallback} when unknown). */
    boolean shown(UUID uuid, boolean fallback) {
        Boolean state = shown.get(uuid);
        return state == null ? fallback : state;
    }

    /** Whether the given player has any persistent record. */
    boolean hasRecord(UUID uuid) {
        return shown.containsKey(uuid);
    }

    /** Store a player's state in the in-memory map and mark it dirty. */
    void setShown(UUID uuid, boolean seesChat) {
        Boolean previous = shown.put(uuid, seesChat);
        // The counter follows transitions only: hiding a new or shown player adds one, showing a
        // hidden player removes one, and repeating the same value changes nothing.
        if (!seesChat && (previous == null || previous)) {
            hiddenRecords.incrementAndGet();
        } else if (seesChat && previous != null && !previous) {
            hiddenRecords.decrementAndGet();
        }
        // Marked dirty even when the value is unchanged, so it is rewritten on the next save.
        dirty.add(uuid);
    }

    /** Records currently hiding the chat. Hot paths use this to skip full scans. */
    int hiddenRecords() {
        return hiddenRecords.get();
    }

    /** Tracked players - for commands and diagnostics. */
    int records() {
        return shown.size();
    }

    /**
     * Persisted global switch state - used to restore the closed-chat state
     * across restarts.
     */
    record Lock(boolean open, long until, String by) { }

    Lock readLock() {
        Map<String, String> row = storage.read(NS_SERVER, LOCK_KEY);
        // No row means no close was ever persisted, so it reads as open.
        if (row.isEmpty()) {
            return new Lock(true, 0L, "");
        }
        // Only the text false, in any case, reads as closed; a missing or other value reads as
        // open.
        boolean open = !"false".equalsIgnoreCase(row.getOrDefault("open", "true"));
        long until;
        try {
            until = Long.parseLong(row.getOrDefault("until", "0"));
        } catch (NumberFormatException ex) {
            // An unreadable end time becomes 0, which restoreLock treats as an untimed close.
            until = 0L;
        }
        return new Lock(open, until, row.getOrDefault("by", ""));
    }

    /** Persist the switch state on the writer thread. */
    void writeLock(Lock lock) {
        // The row is built on the caller's thread, so the queued task writes the values as they
        // were at call time.
        Map<String, String> row = new LinkedHashMap<>();
        row.put("open", String.valueOf(lock.open()));
        row.put("until", String.valueOf(lock.until()));
        row.put("by", lock.by());
        // A failure here is only logged; unlike player rows, no flag forces a later retry.
        writer.execute(() -> {
            try {
                storage.write(NS_SERVER, LOCK_KEY, row);
                storage.flush();
            } catch (RuntimeException ex) {
                plugin.getLogger().log(Level.SEVERE, "Could not save the state of the global chat switch", ex);
            }
        });
    }

    /**
     * Replay the storage into the in-memory map, replacing what is there.
     * Blocks the caller - fine at plugin enable.
     */
    void load() {
        // The counter and the dirty set are reset together with the map so they keep matching its
        // contents.
        shown.clear();
        dirty.clear();
        hiddenRecords.set(0);
        int broken = 0;
        int hidden = 0;

        for (Map.Entry<String, Map<String, String>> entry : storage.readAll(NS).entrySet()) {
            UUID uuid;
            try {
                uuid = UUID.fromString(entry.getKey());
            } catch (IllegalArgumentException ex) {
                broken++; // not a player row - skip rather than crash
                continue;
            }
            String raw = entry.getValue().get("shown");
            if (raw == null) {
                broken++;
                continue;
            }
            // Boolean.parseBoolean reads anything other than true, in any case, as false, so an
            // odd value counts as hiding chat.
            boolean visible = Boolean.parseBoolean(raw);
            shown.put(uuid, visible);
            if (!visible) {
                hidden++;
            }
        }

        // Set once after the loop, from the records actually loaded.
        hiddenRecords.set(hidden);
        plugin.getLogger().info("Loaded the chat switch of " + shown.size() + " players"
                + (broken > 0 ? " (" + broken + " unreadable entries skipped)" : "") + ".");
    }

    /**
     * Write pending changes. Unless {@code force} is set, only dirty records
     * are written, so a run with no changes does no I/O at all.
     * {@code sync = true} writes on the calling thread, for shutdown.
     */
    void save(boolean force, boolean sync) {
        // After a failed write everything is retried - the dirty set would
        // otherwise forget records that never reached the disk.
        if (writeFailed) {
            force = true;
        }
        // With nothing dirty and no failure pending, no batch is built and nothing is queued.
        if (!force && dirty.isEmpty()) {
            return;
        }

        // The rows are copied into fresh maps on the calling thread, so the writer thread never
        // reads the live map.
        Map<String, Map<String, String>> batch = new LinkedHashMap<>();
        for (Map.Entry<UUID, Boolean> entry : shown.entrySet()) {
            if (!force && !dirty.contains(entry.getKey())) {
                continue;
            }
            batch.put(entry.getKey().toString(), Map.of("shown", String.valueOf(entry.getValue())));
        }
        // Cleared once the batch is built; if the write then fails, writeFailed forces a full
        // write next time instead of relying on the dirty set.
        dirty.clear();

        boolean full = force;
        Runnable task = () -> writeBatch(batch, full);

        if (sync) {
            // Runs on the caller, blocking until storage has accepted and flushed the batch.
            task.run();
        } else {
            writer.execute(task);
        }
    }

    /** Write a batch of player rows; a failure flags that everything is owed on the next save. */
    private void writeBatch(Map<String, Map<String, String>> batch, boolean full) {
        try {
            batch.forEach((uuid, row) -> storage.write(NS, uuid, row));
            storage.flush();
            // Only a full batch that completes, including the flush, clears the flag; a dirty-only
            // one may lack the rows of an earlier failed batch.
            if (full) {
                writeFailed = false;
            }
        } catch (RuntimeException ex) {
            writeFailed = true;
            plugin.getLogger().log(Level.SEVERE,
                    "Could not save the chat switches - will retry on the next save", ex);
        }
    }

    /**
     * Final save and shutdown - called on disable. Blocks briefly so writes
     * finish before storage is closed.
     */
    void shutdown() {
        // Already queued tasks still run but no new ones are accepted; awaitTermination waits up
        // to 10 seconds for them before the final save.
        writer.shutdown();
        try {
            if (!writer.awaitTermination(10, TimeUnit.SECONDS)) {
                plugin.getLogger().warning("The chat switch save did not finish within 10s.");
            }
        } catch (InterruptedException ex) {
            // Restores the interrupt flag, then goes on to the final save.
            Thread.currentThread().interrupt();
        }
        // A forced, synchronous save writes every record after the writer is drained, so no
        // older queued batch overwrites it.
        save(true, true);
        storage.close();
    }
}
