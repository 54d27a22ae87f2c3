/*
 * Tests Medic115 end to end by loading it into an in-process Server that runs console lines, ticks
 * its scheduler and records every message in server.output. Each test gets a fresh server in a
 * temporary folder, loads the plugin from the test plugin.yml, and drives players with lines such
 * as "down Alice" or "Alice /115" before asserting on printed lines and Vault balances. The
 * helpers build on each other: load() starts the plugin, start() adds the three players and funds
 * Alice, and startAccepted() leaves request 1 accepted by Bob. The later tests call
 * EconomyManager, RequestManager, MedicalRequest and ReviveMeBetaProvider directly. Time moves
 * through seconds() at twenty ticks a second, and where a check also reads the wall clock, the
 * test sleeps first.
 */
package com.torvivik.medic115;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvivik.medic115.economy.EconomyManager;
import com.torvivik.medic115.integrations.revive.ReviveMeBetaProvider;
import com.torvivik.medic115.integrations.revive.ReviveProvider;
import com.torvivik.medic115.integrations.revive.ReviveProviderManager;
import com.torvivik.medic115.requests.MedicalRequest;
import com.torvivik.medic115.requests.RequestManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;
import java.util.List;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Medic115 on the stand-in server, used as players and the console use it, then the rules beneath. */
class Medic115Test {
    /**
     * Bob's copy of the alert for request 1. Alice still stands at the join point world 0, 64, 0,
     * so the text is fixed, and counting it shows how many times the alert was sent.
     */
    private static final String ALERT = "[Bob] [Medic115] Medical assistance requested! Patient: Alice | ID: 1 | Location: world 0, 64, 0";
    /**
     * Prefix of every GPS action bar sent to Bob, so count(GPS) tells whether GPS updates kept
     * coming or paused.
     */
    private static final String GPS = "[Bob action bar] GPS";

    /**
     * A new folder for each test, so the plugin's files start from its defaults unless config()
     * writes one before loading.
     */
    @TempDir
    File folder;
    Server server;
    Medic115 plugin;
    Player alice;
    Player bob;

    @BeforeEach
    void createServer() {
        // Console echo is thrown away; assertions read server.output instead. Building the server
        // re-enables ReviveMe, whose onEnable clears its static maps left over from an earlier
        // test.
        server = new Server(folder, new PrintStream(OutputStream.nullOutputStream()));
    }

    /**
     * Any config.yml written by config() must already exist when this runs, because the plugin
     * reads it while enabling.
     */
    private void load() throws ReflectiveOperationException {
        plugin = (Medic115) server.load(getClass().getClassLoader().getResourceAsStream("plugin.yml"));
    }

    /** Loads Medic115; Alice joins with 1000, medic Bob with medic.accept, and Carol. */
    private void start() throws ReflectiveOperationException {
        load();
        alice = server.join("Alice");
        bob = server.join("Bob", "medic.accept");
        // The balance is set after the joins because balance() refuses a name that has never been
        // online; Bob and Carol keep the economy's starting 0.
        run("join Carol", "balance Alice 1000");
    }

    /** Alice, downed, calls a medic and Bob accepts. */
    private void startAccepted() throws ReflectiveOperationException {
        start();
        // Afterwards Alice holds 500 (1000 minus the 500 fee) and Bob tracks her, so GPS action
        // bars begin on the next seconds().
        run("down Alice", "Alice /115", "Bob /115 accept 1");
    }

    private void config(String yaml) throws IOException {
        // The plugin's data folder is plugins/<name> under the server folder, as Server.enable
        // builds it.
        File file = new File(folder, "plugins/Medic115/config.yml");
        // The folder does not exist yet before the first load, so it is created here.
        file.getParentFile().mkdirs();
        // The file is partial; tests that write one still expect the default fee and cooldown for
        // the keys it leaves out.
        Files.writeString(file.toPath(), yaml);
    }

    private void run(String... lines) {
        // Lines run one after another with no ticks between them, so no scheduled task runs in the
        // middle of a batch.
        for (String line : lines) server.console(line);
    }

    /**
     * Twenty ticks a second, the same pace Server.main keeps.
     */
    private void seconds(int seconds) { server.tick(20 * seconds); }
    /**
     * Passing null reads without setting. The call also prints "NAME has X", which has no
     * brackets, so count("[NAME]") never picks it up.
     */
    private double balance(String name) { return server.balance(name, null); }
    /**
     * Counts whole lines by prefix. For example, count(ALERT) counts complete alert lines, and
     * "[Carol]" counts everything sent to Carol.
     */
    private long count(String prefix) { return server.output.stream().filter(line -> line.startsWith(prefix)).count(); }

    private void assertSaid(String line) {
        // The failure text lists the whole output, and it is built only when the assertion fails.
        assertTrue(server.output.contains(line), () -> "\"" + line + "\" not in " + server.output);
    }

    private String lastActionBar() {
        // Only Bob tracks a patient in these tests, so only his action bars are collected.
        List<String> bars = server.output.stream().filter(line -> line.startsWith("[Bob action bar]")).toList();
        // Throws IndexOutOfBoundsException if Bob has had no action bar yet, so callers tick at
        // least one second after the accept first.
        return bars.get(bars.size() - 1);
    }

    @Test
    void startWritesItsFilesKeepsAnEditedOneAndStops() throws Exception {
        // Written before load so the test can check that startup keeps an existing config instead
        // of overwriting it.
        config("request:\n  timeout-seconds: 7\n");
        load();
        for (String name : List.of("config.yml", "messages.yml", "integrations.yml")) {
            assertTrue(new File(folder, "plugins/Medic115/" + name).isFile(), name);
        }
        // The edited file must come back byte for byte, which fails if startup saves its defaults
        // over it.
        assertEquals("request:\n  timeout-seconds: 7\n", Files.readString(new File(folder, "plugins/Medic115/config.yml").toPath()));
        assertSaid("[INFO] [Medic115] Medic115 v2.0.0 has been enabled.");
        // stop() disables plugins in reverse load order, so Medic115, loaded last, goes first.
        server.stop();
        assertSaid("[INFO] [Medic115] Medic115 has been disabled.");
    }

    @Test
    void startWithoutCommand115DisablesItself() throws Exception {
        // This description names the main class but no commands, so Medic115 gets no 115 command;
        // the test expects it to log the error and end up disabled.
        server.load(new ByteArrayInputStream("name: Medic115\nmain: com.torvivik.medic115.Medic115\n".getBytes(StandardCharsets.UTF_8)));
        assertSaid("[SEVERE] [Medic115] Command '115' is missing from plugin.yml!");
        assertSaid("[INFO] [Medic115] Medic115 has been disabled.");
        assertFalse(server.getPluginManager().isPluginEnabled("Medic115"));
    }

    @Test
    void downedPlayerPaysIntoEscrowAndMedicsAreAlerted() throws Exception {
        start();
        // Alice is not downed yet, so this first call is refused.
        run("Alice /115");
        assertSaid("[Alice] You must be downed to request medical assistance.");
        run("down Alice", "Alice /115", "console /115");
        assertSaid("[Alice] [Medic115] You paid $500.0 for medical assistance.");
        assertSaid(ALERT);
        // Carol lacks medic.accept, so nothing is sent to her, not even the alert.
        assertEquals(0, count("[Carol]"));
        // 500 of Alice's 1000 is held for the request.
        assertEquals(500, balance("Alice"));
        assertSaid("[console] [Medic115] Only players can use this command.");
    }

    @Test
    void callRefusalsTakeNoMoney() throws Exception {
        start();
        // The second call comes before any tick, inside the default 5-second cooldown.
        run("down Alice", "Alice /115", "Alice /115");
        assertSaid("[Alice] Please wait 5 second(s) before requesting medical assistance again.");
        // Bob accepts while Alice's cooldown is still running.
        run("Bob /115 accept 1", "Alice /115");
        assertSaid("[Alice] Medic Bob has already accepted your request and is on the way!");
        // Carol's 100 is below the 500 fee.
        run("balance Carol 100", "down Carol", "Carol /115");
        assertSaid("[Carol] You don't have enough money for medical assistance.");
        // With ReviveMe disabled, Carol's call gets the "unavailable" reply instead.
        run("disable ReviveMe", "Carol /115");
        assertSaid("[Carol] Medical assistance is currently unavailable.");
        // None of the refused calls moved money: Alice still has only the first fee taken, and
        // Carol has her 100.
        assertEquals(500, balance("Alice"));
        assertEquals(100, balance("Carol"));
    }

    @Test
    void callWithoutEconomyOrWithItOff() throws Exception {
        // A null Economy provider is registered before the plugin loads, so Medic115 finds no
        // usable economy and paid calls are refused.
        server.getServicesManager().register(Economy.class, null);
        start();
        run("down Alice", "Alice /115");
        assertSaid("[Alice] The economy system is currently unavailable.");
        config("economy:\n  enabled: false\n");
        // After the reload with economy switched off, the same call goes through and alerts the
        // medics without charging.
        run("console /115 reload", "Alice /115");
        assertSaid(ALERT);
        assertEquals(1000, balance("Alice"));
    }

    @Test
    void callingAgainRealertsWithoutASecondCharge() throws Exception {
        // With the cooldown off, the second call reaches the "still active" branch instead of
        // being held back.
        config("request:\n  cooldown:\n    enabled: false\n");
        start();
        run("down Alice", "Alice /115", "Alice /115");
        assertSaid("[Alice] Your medical request is still active. The alert has been sent again.");
        // Two alerts but one fee: 1000 minus 500.
        assertEquals(2, count(ALERT));
        assertEquals(500, balance("Alice"));
    }

    @Test
    void helpPrintsTheHelpLinesAndReadsEdits() throws Exception {
        start();
        run("Alice /115 help");
        List<String> lines = server.output.stream().filter(line -> line.startsWith("[Alice]")).toList();
        // The help has seven lines, the header first, and none of them is empty.
        assertEquals(7, lines.size());
        assertEquals("[Alice] Medic115 Help", lines.get(0));
        assertTrue(lines.stream().noneMatch(line -> line.isBlank() || line.equals("[Alice] ")), lines::toString);
        File messages = new File(folder, "plugins/Medic115/messages.yml");
        // Only messages.yml on disk changes, and no reload runs before the next help. The &6 code
        // becomes a section-sign code, which print() strips.
        Files.writeString(messages.toPath(), Files.readString(messages.toPath()).replace("&6Medic115 Help", "&6First aid"));
        run("Alice /115 help");
        assertSaid("[Alice] First aid");
    }

    @Test
    void reloadAppliesConfigForAdminsOnly() throws Exception {
        start();
        config("request:\n  cooldown:\n    seconds: 60\n");
        // The new config is written after start, so only Dan's reload applies it. Carol's reload
        // is refused because she lacks the admin permission.
        run("join Dan medic.admin", "Carol /115 reload", "Dan /115 reload", "down Alice", "Alice /115");
        Thread.sleep(5);
        run("Alice /115");
        assertSaid("[Carol] [Medic115] You don't have permission to do that.");
        assertSaid("[Dan] [Medic115] Configuration reloaded.");
        // A few milliseconds under 60 seconds remain, rounded up.
        assertSaid("[Alice] Please wait 60 second(s) before requesting medical assistance again.");
    }

    @Test
    void cancelRefundsTheEscrowAndClearsTheMedicsActionBar() throws Exception {
        startAccepted();
        // The second cancel finds no request left.
        run("Alice /115 cancel", "Alice /115 cancel");
        assertSaid("[Alice] [Medic115] $500.0 has been refunded to you.");
        assertSaid("[Alice] [Medic115] Your medical request has been cancelled.");
        // An empty action bar is sent to Bob, which clears his GPS line.
        assertSaid("[Bob action bar] ");
        assertSaid("[Alice] [Medic115] You have no active medical request.");
        // The full 500 came back: 500 plus 500.
        assertEquals(1000, balance("Alice"));
    }

    @Test
    void requestsListsTheUnacceptedOnes() throws Exception {
        start();
        run("Bob /115 requests");
        assertSaid("[Bob] [Medic115] There are no open medical requests.");
        // Carol stands at x 5.5, z -3.2 in the nether. Her block coordinates are floored, so 5.5
        // becomes 5 and -3.2 becomes -4, as the next assertion expects.
        run("balance Carol 1000", "down Alice", "Alice /115", "move Carol world_nether 5.5 70 -3.2", "down Carol", "Carol /115",
                "Bob /115 accept 1", "Bob /115 requests", "Carol /115 requests");
        assertSaid("[Bob] #2 | Carol | world_nether 5, 70, -4");
        // Request 1 was accepted, so the list leaves it out.
        assertEquals(0, count("[Bob] #1"));
        assertSaid("[Carol] [Medic115] You don't have permission to do that.");
    }

    @Test
    void firstMedicToAcceptWins() throws Exception {
        start();
        // In turn: no id, an unknown id, the winning accept by Bob, then Dan trying the same id
        // too late.
        run("join Dan medic.accept", "down Alice", "Alice /115", "Bob /115 accept", "Bob /115 accept 7",
                "Bob /115 accept 1", "Dan /115 accept 1");
        assertSaid("[Bob] Usage: /115 accept <id>");
        assertSaid("[Bob] [Medic115] No active request has that id.");
        assertSaid("[Bob] [Medic115] You accepted medical request #1.");
        assertSaid("[Alice] [Medic115] Medic Bob accepted your request and is on the way!");
        assertSaid("[Bob] Patient: Alice");
        assertSaid("[Bob] Location: world 0, 64, 0");
        assertSaid("[Dan] [Medic115] Another medic has already accepted that request.");
    }

    @Test
    void tabCompletionFollowsPermissions() throws Exception {
        start();
        run("join Op op", "down Alice", "Alice /115");
        // Alice has no medic permission, so she is offered only help and cancel.
        assertEquals(List.of("help", "cancel"), server.tab("Alice", "/115 "));
        assertEquals(List.of("help", "cancel", "requests", "accept"), server.tab("Bob", "/115 "));
        // Op joined with the permission word op and is offered requests and reload for the
        // upper-case prefix RE, so matching ignores case.
        assertEquals(List.of("requests", "reload"), server.tab("Op", "/115 RE"));
        // Ids are offered only to a sender who may accept.
        assertEquals(List.of(), server.tab("Alice", "/115 accept "));
        // Request 1 is the only open request, so it is the only id offered.
        assertEquals(List.of("1"), server.tab("Bob", "/115 accept "));
        run("Bob /115 accept 1");
        // Once the request is accepted, its id is no longer offered.
        assertEquals(List.of(), server.tab("Bob", "/115 accept "));
    }

    /** An economy whose deposits fail while refuse is set. */
    static class FlakyEconomy extends Economy {
        /**
         * The test flips this mid-run to make one refund fail and the next succeed.
         */
        boolean refuse;

        @Override
        public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
            // A refused deposit leaves the balance unchanged, so the escrow is not lost while the
            // retry waits.
            return refuse ? new EconomyResponse(false) : super.depositPlayer(player, amount);
        }
    }

    @Test
    void expiredRequestIsRefundedAfterAFailedRefundIsRetried() throws Exception {
        FlakyEconomy economy = new FlakyEconomy();
        // Registered before load, and every balance in this test is read from this object.
        server.getServicesManager().register(Economy.class, economy);
        config("request:\n  timeout-seconds: 1\n");
        load();
        // Alice's money lives in this economy, so it is funded directly rather than through
        // balance().
        economy.setBalance(server.join("Alice"), 1000);
        run("down Alice", "Alice /115");
        economy.refuse = true;
        // The one-second timeout is measured against the wall clock, so real time must pass before
        // the scheduler cycle that expires the request.
        Thread.sleep(1000);
        // On this cycle the refund is refused, and a retry is announced.
        seconds(1);
        assertSaid("[WARNING] [Medic115] Refund failed for request 1. Retrying on the next scheduler cycle.");
        economy.refuse = false;
        // The next cycle retries with deposits allowed, and the request expires with the refund
        // paid.
        seconds(1);
        assertSaid("[Alice] [Medic115] Your medical request has expired.");
        // join() is called again only to get a Player for reading the balance.
        assertEquals(1000, economy.getBalance(server.join("Alice")));
    }

    @Test
    void gpsShowsDirectionDistanceOrAnotherWorld() throws Exception {
        startAccepted();
        // Bob is 10 blocks along +X from Alice and faces yaw 0, which gives the right arrow and
        // 10m.
        run("move Bob world 10 64 0 0");
        seconds(1);
        assertEquals(GPS + " ➡ | 10m | Patient: Alice", lastActionBar());
        // With Bob in another world, the bar shows no direction or distance.
        run("move Bob world_nether 0 64 0");
        seconds(1);
        assertEquals(GPS + " | Patient is in another world", lastActionBar());
    }

    @Test
    void reviveByTheAssignedMedicPaysTheMedic() throws Exception {
        startAccepted();
        // Bob, the accepted medic, starts a revive. ReviveMe needs 10 seconds, one count per 20
        // ticks.
        run("revive Bob Alice");
        seconds(1);
        // The count of GPS bars is taken once the revive is under way.
        long gps = count(GPS);
        run("Alice /115 cancel");
        // Cancelling is refused while the revive is in progress.
        assertSaid("[Alice] [Medic115] You can't cancel your request while you are being revived.");
        // One plus nine seconds reaches the 10 that ReviveMe needs, and Alice is up.
        seconds(9);
        assertSaid("[Bob] You successfully rescued the patient and received the reward.");
        // No GPS bar was sent during the revive.
        assertEquals(gps, count(GPS));
        // Bob receives the held 500, and Alice gets nothing back.
        assertEquals(500, balance("Bob"));
        assertEquals(500, balance("Alice"));
    }

    @Test
    void interruptedReviveResumesGpsAndAllowsCancel() throws Exception {
        startAccepted();
        run("revive Bob Alice");
        seconds(2);
        long gps = count(GPS);
        // Downing Alice again first clears her revive in ReviveMe, which interrupts it.
        run("down Alice");
        seconds(2);
        // GPS updates started again after the interruption.
        assertTrue(count(GPS) > gps);
        run("Alice /115 cancel");
        assertSaid("[Alice] [Medic115] $500.0 has been refunded to you.");
    }

    @Test
    void revivedAnotherWayRefundsThePatient() throws Exception {
        startAccepted();
        // Dan has no medic permission and revives Alice in Bob's place, which takes the full 10
        // seconds.
        run("join Dan", "balance Carol 1000", "revive Dan Alice");
        seconds(10);
        assertSaid("[Alice] Your medical assistance payment has been refunded.");
        assertSaid("[Bob] The patient was revived by another method. Your mission was cancelled.");
        // Carol is brought up directly, with no revive, which also counts as revived another way.
        run("down Carol", "Carol /115", "up Carol");
        seconds(1);
        assertSaid("[Carol] Your medical assistance payment has been refunded.");
        assertEquals(1000, balance("Alice"));
        // Both patients got their whole 1000 back.
        assertEquals(1000, balance("Carol"));
    }

    @Test
    void medicLeavingRefundsThePatientUnlessReviving() throws Exception {
        startAccepted();
        // Dan takes Carol's request 2 and starts reviving her, while Bob has not started on Alice.
        run("join Dan medic.accept", "balance Carol 1000", "down Carol", "Carol /115", "Dan /115 accept 2", "revive Dan Carol");
        seconds(1);
        // Both medics leave two seconds into Dan's revive, well short of the 10 it needs.
        run("quit Bob", "quit Dan");
        seconds(1);
        assertSaid("[Alice] Your medical assistance payment has been refunded.");
        assertEquals(1000, balance("Alice"));
        // Carol stays at 500: her medic was mid-revive, so no refund followed his leaving.
        assertEquals(500, balance("Carol"));
    }

    @Test
    void patientLeavingPaysTheMedicOrRefunds() throws Exception {
        startAccepted();
        // Alice's request was accepted and Carol's was not, so the two departures take different
        // paths.
        run("balance Carol 1000", "down Carol", "Carol /115", "quit Alice", "quit Carol");
        seconds(1);
        assertSaid("[Bob] The patient left the server. You received the medical mission payment.");
        assertEquals(500, balance("Bob"));
        // Carol's unaccepted request was refunded in full.
        assertEquals(1000, balance("Carol"));
    }

    @Test
    void reviveMeLinkReadsStateAndFollowsTheEnabledState() throws Exception {
        start();
        ReviveProviderManager manager = plugin.getReviveProviderManager();
        run("disable ReviveMe");
        seconds(1);
        // The provider goes away after ReviveMe is disabled and a scheduler cycle has run.
        assertNull(manager.getProvider());
        server.getPluginManager().enablePlugin(server.getPluginManager().getPlugin("ReviveMe"));
        seconds(1);
        ReviveProvider provider = manager.getProvider();
        assertNotNull(provider);
        // The revive stays unfinished, because three seconds is short of ten.
        run("down Alice", "revive Bob Alice");
        seconds(3);
        // The provider reads ReviveMe's own state, so these values match what ReviveMe keeps.
        assertTrue(provider.isDowned(alice));
        assertFalse(provider.isDowned(bob));
        assertTrue(provider.isBeingRevived(alice));
        assertSame(bob, provider.getReviver(alice));
        // Three seconds give a progress of 3, one count per second.
        assertEquals(3, provider.getReviveProgress(alice));
        // 10 matches ReviveMe's revive time.
        assertEquals(10, provider.getRequiredReviveTime());
    }

    @Test
    void economyLinkWithdrawsAndDeposits() throws Exception {
        start();
        EconomyManager economy = plugin.getEconomyManager();
        assertTrue(economy.isAvailable());
        // 1000.5 is more than the 1000 balance, so nothing is taken.
        assertFalse(economy.withdraw(alice, 1000.5));
        // 1000 minus 400 leaves 600.
        assertTrue(economy.withdraw(alice, 400));
        run("quit Alice");
        // The deposit goes by id after Alice has left, so 600 plus 50 gives 650.
        assertTrue(economy.deposit(alice.getUniqueId(), 50));
        assertEquals(650, balance("Alice"));
    }

    @Test
    void requestStoreNumbersAcceptsCancelsAndClears() throws Exception {
        start();
        // A fresh store, separate from the plugin's, numbered from 1.
        RequestManager requests = new RequestManager();
        MedicalRequest first = requests.create(alice);
        MedicalRequest second = requests.create(bob);
        // Ids are strings given in creation order.
        assertEquals(List.of("1", "2"), List.of(first.getId(), second.getId()));
        assertTrue(requests.accept("1", bob));
        // The first accept wins, and later ones are refused.
        assertFalse(requests.accept("1", alice));
        assertFalse(requests.accept("9", bob));
        // Taken before the cancel, and still holding 2 afterwards, so the method returns a copy.
        Collection<MedicalRequest> snapshot = requests.getActiveRequests();
        second.setEscrowAmount(500);
        // With escrow set, request 2 cannot be cancelled and stays in the active list checked
        // below.
        assertFalse(requests.cancel("2"));
        assertTrue(requests.cancel("1"));
        assertFalse(requests.cancel("1"));
        assertEquals(2, snapshot.size());
        assertEquals(List.of(second), requests.getActiveRequests());
        // remove() takes request 2 out, and clear() empties the store.
        requests.remove("2");
        assertNull(requests.get("2"));
        requests.clear();
        assertNull(requests.get("1"));
    }

    @Test
    void requestClaimsKeepRefundAndRewardApart() throws Exception {
        start();
        MedicalRequest request = new RequestManager().create(alice);
        request.setEscrowAmount(500);
        // The second amount is ignored, so the escrow keeps its first value of 500.
        request.setEscrowAmount(300);
        assertEquals(500, request.getEscrowAmount());
        assertTrue(request.beginCancellation());
        // While a cancellation holds the request, a reward cannot be claimed.
        assertFalse(request.beginReward());
        // A failed finish releases the claim, and the request stays active.
        request.finishCancellation(false);
        assertTrue(request.isActive());
        assertTrue(request.beginReward());
        request.finishReward(false);
        assertTrue(request.isActive());
        assertTrue(request.beginReward());
        // Only a successful finish ends the request, and after that it cannot be marked refunded.
        request.finishReward(true);
        assertFalse(request.isActive());
        assertFalse(request.markRefunded());
        MedicalRequest refunded = new RequestManager().create(alice);
        assertTrue(refunded.markRefunded());
        // A refunded request cannot pay a reward.
        assertFalse(refunded.beginReward());
        refunded.setReviveStarted(true);
        // Once a revive has started, cancellation is refused.
        assertFalse(refunded.beginCancellation());
    }

    @Test
    void gpsArrowSectorsWrapAround() throws Exception {
        startAccepted();
        // Alice lies due +Z of Bob; each yaw is where Bob faces.
        String[][] cases = {{"0", "⬆"}, {"10", "⬆"}, {"-22", "⬆"}, {"-23", "⬈"}, {"45", "⬉"}, {"-450", "➡"}, {"500", "⬋"}};
        // The arrows mark eight 45-degree sectors, so -22 is still straight ahead and -23 crosses
        // a sector edge. 500 wraps to 140 and -450 to -90, so yaws outside one turn are folded
        // back.
        for (String[] yawAndArrow : cases) {
            run("move Bob world 0 64 -10 " + yawAndArrow[0]);
            seconds(1);
            assertEquals(GPS + " " + yawAndArrow[1] + " | 10m | Patient: Alice", lastActionBar(), "yaw " + yawAndArrow[0]);
        }
    }

    /** A plug-in whose class loader cannot see ReviveMe's classes. */
    public static class BlindPlugin extends JavaPlugin {
    }

    @Test
    void reviveProviderAnswersSafelyWhenReviveMeCannotBeRead() throws Exception {
        start();
        // This loader refuses every class under com.hotmail., defines BlindPlugin itself so that
        // the class's loader is this one, and hands every other class to its parent.
        ClassLoader blind = new ClassLoader(getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (name.startsWith("com.hotmail.")) throw new ClassNotFoundException(name);
                if (!name.equals(BlindPlugin.class.getName())) return super.loadClass(name, resolve);
                try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
                    byte[] bytes = in.readAllBytes();
                    return defineClass(name, bytes, 0, bytes.length);
                } catch (IOException exception) {
                    throw new ClassNotFoundException(name, exception);
                }
            }
        };
        // An instance whose class loader cannot reach ReviveMe's classes.
        JavaPlugin reviveMe = (JavaPlugin) blind.loadClass(BlindPlugin.class.getName()).getDeclaredConstructor().newInstance();
        // It is registered under the name ReviveMe, so Medic115 looks it up as the ReviveMe
        // plugin.
        reviveMe.init(server, "ReviveMe", folder, List.of());
        server.getPluginManager().enablePlugin(reviveMe);
        // Alice is really downed and under revive in the server's own ReviveManager, yet the
        // provider built below cannot read that state.
        run("down Alice", "revive Bob Alice");
        ReviveMeBetaProvider provider = new ReviveMeBetaProvider(plugin);
        assertFalse(provider.isAvailable());
        assertFalse(provider.isDowned(alice));
        assertFalse(provider.isBeingRevived(alice));
        assertNull(provider.getReviver(alice));
        assertEquals(0, provider.getReviveProgress(alice));
        // The required time still answers 10 when ReviveMe cannot be read.
        assertEquals(10, provider.getRequiredReviveTime());
    }
}
