/*
 * Tests of the plugin's jobs through the stand-in server as it loads the plugin from plugin.yml:
 * players type lines, the server is ticked, and what each receives is read from its output.
 */
package net.beltaza.chattoggle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.beltaza.chattoggle.lib.storage.Storage;
import standin.StandInServer;

/** One test a job, then the rules the jobs rest on. */
class ChatToggleTest {

    @TempDir
    Path dir;

    private final List<String> out = new CopyOnWriteArrayList<>();
    private final List<String> log = new CopyOnWriteArrayList<>();
    private final Handler logHandler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            log.add(record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };
    private StandInServer server;
    private ChatTogglePlugin plugin;

    @BeforeEach
    void captureLog() {
        Logger.getLogger("SKChatToggle").addHandler(logHandler);
    }

    @AfterEach
    void stop() {
        if (server != null) {
            server.stop();
        }
        Logger.getLogger("SKChatToggle").removeHandler(logHandler);
    }

    // ---- helpers ----

    /** Starts a server on the test folder; a second call is a restart. */
    private void start() throws Exception {
        if (server != null) {
            server.stop();
        }
        server = new StandInServer(dir.toFile(), out::add);
        plugin = (ChatTogglePlugin) server.load(getClass().getClassLoader());
    }

    /** Types the lines, then ticks twice so scheduled messages arrive. */
    private void type(String... lines) {
        for (String line : lines) {
            server.line(line);
        }
        server.tick();
        server.tick();
    }

    /** All that {@code name} received, messages and sounds. */
    private String seen(String name) {
        return out.stream().filter(l -> l.startsWith("[to " + name + "]") || l.startsWith("[sound " + name + "]"))
                .collect(Collectors.joining("\n"));
    }

    private Path file(String name) {
        return dir.resolve("plugins/SKChatToggle/" + name);
    }

    // ---- jobs ----

    @Test
    void startCopiesSettingsAndStopSavesTheSwitches() throws Exception {
        start();
        assertTrue(Files.exists(file("settings.yml")));
        assertTrue(log.contains("Public chat is open."));
        type("join Alice", "chat Alice /chattoggle");
        server.stop();
        assertTrue(Files.readString(file("data.yml")).contains("shown: 'false'"));
    }

    @Test
    void startThatThrowsIsLoggedAndDisablesThePlugin() throws Exception {
        Files.createDirectories(file("data.yml").getParent());
        Files.writeString(file("data.yml"), "chattoggle: [broken");
        start();
        assertTrue(log.stream().anyMatch(l -> l.startsWith("Startup failed")));
        assertTrue(log.contains("Disabling SKChatToggle"));
        type("join Alice", "chat Alice /chattoggle");
        assertTrue(seen("Alice").contains("Unknown command"));
        assertEquals("chattoggle: [broken", Files.readString(file("data.yml")));
    }

    @Test
    void toggleHidesPublicChatFromThatPlayerOnly() throws Exception {
        start();
        type("join Alice", "join Bob", "join Carol", "chat Alice /chattoggle", "chat Bob hi", "chat Alice me");
        assertTrue(seen("Alice").contains("now \u00a7chidden"));
        assertTrue(seen("Alice").contains("[sound Alice] ui.button.click"));
        assertTrue(seen("Carol").contains("<Bob> hi"));
        assertFalse(seen("Alice").contains("<Bob> hi"));
        assertTrue(seen("Alice").contains("<Alice> me"), "show-own-messages");
        type("chat Alice /chattoggle on", "chat Bob back");
        assertTrue(seen("Alice").contains("<Bob> back"));
    }

    @Test
    void filterRulesAndToggleAnswers() throws Exception {
        start();
        type("join Alice", "join Bob", "join Vip chattoggle.alwaysvisible", "chat Alice /chattoggle off",
                "chat Bob hi", "chat Vip news", "chat Alice /chattoggle maybe", "console chattoggle");
        assertTrue(seen("Alice").contains("<Vip> news"), "always-visible sender reaches everyone");
        assertTrue(seen("Alice").contains("Usage: /chattoggle"));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[to console]") && l.contains("Only players")));
        type("papi Alice %skchattoggle_missed%", "quit Alice", "papi Alice %skchattoggle_missed%");
        assertTrue(out.contains("[papi] 1"), "only Bob's line is missed");
        assertTrue(out.contains("[papi] 0"), "cleared on quit");
    }

    @Test
    void reloadAppliesEditedSettingsAtOnce() throws Exception {
        start();
        type("join Bob", "chat Bob /chattoggle reload");
        assertTrue(seen("Bob").contains("You may not do that."));
        Files.writeString(file("settings.yml"), Files.readString(file("settings.yml"))
                .replace("Settings reloaded.", "Fresh settings.").replace("&chidden", "&cmuted"));
        type("console chattoggle reload", "chat Bob /chattoggle");
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[to console]") && l.contains("Fresh settings.")));
        assertTrue(seen("Bob").contains("muted"));
    }

    @Test
    void globalCloseLocksChatUntilStaffOpensIt() throws Exception {
        start();
        type("join Alice", "join Staff chattoggle.global", "join Vip chattoggle.bypass",
                "chat Staff /chatglobaltoggle off", "chat Alice hi", "chat Vip still here",
                "chat Alice /chatglobaltoggle on");
        assertTrue(seen("Staff").contains("You closed the public chat."));
        assertFalse(seen("Staff").contains("Staff closed"), "the sender is left out of the announcement");
        assertTrue(seen("Alice").contains("Staff closed the public chat.\n[sound Alice] block.note_block.bass"));
        assertTrue(seen("Alice").contains("The public chat is closed.\n[sound Alice] entity.villager.no"));
        assertFalse(seen("Staff").contains("<Alice> hi"));
        assertTrue(seen("Alice").contains("<Vip> still here"));
        assertTrue(seen("Alice").contains("You may not do that."));
        type("chat Staff /chatglobaltoggle", "chat Alice again");
        assertTrue(seen("Alice").contains("Staff opened the public chat."));
        assertTrue(seen("Staff").contains("<Alice> again"));
    }

    @Test
    void timedCloseReopensByItself() throws Exception {
        start();
        type("join Alice", "console chatglobaltoggle off 1s", "chat Alice hi");
        assertTrue(seen("Alice").contains("The public chat is closed for 1s."));
        for (int i = 0; i < 20; i++) {
            server.tick();
        }
        type("chat Alice hi");
        assertTrue(seen("Alice").contains("The public chat is open again."));
        assertTrue(seen("Alice").contains("<Alice> hi"));
    }

    @Test
    void badDurationIsRefusedAndChangesNothing() throws Exception {
        start();
        type("join Alice", "console chatglobaltoggle off soon", "console chatglobaltoggle off 0", "chat Alice hi");
        assertTrue(out.stream().anyMatch(l -> l.contains("'soon' is no duration")));
        assertTrue(out.stream().anyMatch(l -> l.contains("'0' is no duration")));
        assertTrue(seen("Alice").contains("<Alice> hi"));
        assertEquals(90, GlobalCommand.seconds("90"));
        assertEquals(5400, GlobalCommand.seconds("1h30m"));
        assertEquals(600, GlobalCommand.seconds("10M"));
        assertEquals(-1, GlobalCommand.seconds("30m1h"));
        assertEquals("1h 25m 40s", plugin.duration(5140));
        assertEquals("1h", plugin.duration(3600));
    }

    @Test
    void closedChatBlocksListedCommandsAlsoNamespaced() throws Exception {
        start();
        type("join Bob", "console chatglobaltoggle off", "chat Bob /me waves", "chat Bob /minecraft:me waves",
                "chat Bob /chattoggle");
        assertEquals(2, out.stream().filter(l -> l.contains("/me is blocked")).count());
        assertTrue(seen("Bob").contains("now \u00a7chidden"), "unlisted commands still run");
        assertEquals("me", CommandGuard.bareName(" /plugin:me hello"));
        assertEquals("b:c", CommandGuard.bareName("/a:b:c"));
        assertEquals("", CommandGuard.bareName("/"));
    }

    @Test
    void switchesAndAnUntimedCloseSurviveARestart() throws Exception {
        start();
        type("join Alice", "chat Alice /chattoggle", "console chatglobaltoggle off");
        start();
        type("papi Alice %skchattoggle_hidden% %skchattoggle_global% %skchattoggle_remaining%");
        assertTrue(out.contains("[papi] true false 0"));
    }

    @Test
    void restoredTimedCloseKeepsItsRestOrOpensWhenRunOut() throws Exception {
        start();
        type("console chatglobaltoggle off 1h");
        start();
        assertFalse(plugin.chatOpen());
        assertTrue(plugin.remainingSeconds() > 3500 && plugin.remainingSeconds() <= 3600);
        server.stop();
        Files.writeString(file("data.yml"), Files.readString(file("data.yml")).replaceAll("until: '\\d+'", "until: '1'"));
        start();
        assertTrue(plugin.chatOpen());
        assertTrue(log.stream().anyMatch(l -> l.startsWith("The timed chat close ran out")));
    }

    @Test
    void placeholdersAnswerGlobalAndPlayerKeys() throws Exception {
        start();
        type("join Alice", "console chatglobaltoggle off 90",
                "papi Alice %skchattoggle_global%|%skchattoggle_locked%|%skchattoggle_global_status%"
                + "|%skchattoggle_remaining%|%skchattoggle_remaining_text%|%skchattoggle_hiding%"
                + "|%skchattoggle_visible%|%skchattoggle_hidden%|%skchattoggle_status%|%skchattoggle_missed%"
                + "|%skchattoggle_nope%");
        assertTrue(out.contains("[papi] false|true|\u00a7cclosed|90|1m 30s|0|true|false|\u00a7ashown|0|%skchattoggle_nope%"));
    }

    @Test
    void failedSaveIsRetriedInFullOnTheNextSave() throws Exception {
        start();
        // A folder where the data file belongs makes the write fail.
        Files.createDirectories(file("data.yml"));
        type("join Alice", "chat Alice /chattoggle");
        plugin.store().save(false, true);
        assertTrue(log.stream().anyMatch(l -> l.startsWith("Could not save the chat switches")));
        Files.delete(file("data.yml"));
        plugin.store().save(false, true);
        assertTrue(Files.readString(file("data.yml")).contains("shown: 'false'"));
    }

    @Test
    void queuedBatchesNeitherOutliveTheFinalSaveNorHideAFailedOne() throws Exception {
        start();
        Map<String, String> kept = new ConcurrentHashMap<>();
        AtomicBoolean failNext = new AtomicBoolean(true);
        ChatToggleStore store = new ChatToggleStore(plugin, new Storage() {
            public Map<String, String> read(String namespace, String key) { return Map.of(); }
            public Map<String, Map<String, String>> readAll(String namespace) { return Map.of(); }
            public void flush() { }
            public void close() { }
            public void write(String namespace, String key, Map<String, String> row) {
                // The writer thread is slow, so later saves are queued while it works.
                if (Thread.currentThread().getName().equals("SKChatToggle-Save")) {
                    try { Thread.sleep(100); } catch (InterruptedException ex) { throw new IllegalStateException(ex); }
                }
                if (failNext.getAndSet(false)) {
                    throw new IllegalStateException("storage busy");
                }
                kept.put(key, row.get("shown"));
            }
        });
        UUID alice = UUID.randomUUID();
        UUID bob = UUID.randomUUID();
        store.setShown(alice, false);
        store.save(false, false); // fails
        store.setShown(bob, false);
        store.save(false, false); // succeeds
        waitFor(() -> kept.containsKey(bob.toString()));
        store.save(false, false); // still owes Alice's row
        waitFor(() -> kept.containsKey(alice.toString()));
        store.save(true, false);
        store.setShown(alice, true);
        store.shutdown();
        assertEquals("true", kept.get(alice.toString()), "the last value, not the queued batch's");
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }
}
