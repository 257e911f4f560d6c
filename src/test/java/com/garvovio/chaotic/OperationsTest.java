/*
 * Tests the contract board and progression store, both through TestServer scripts and by building
 * OperationsBoard, PlayerProgression and SquadRegistry directly on temp files. It checks the six
 * contracts; accepting, abandoning and completing them; and how kills, travel, revives and
 * extractions advance contracts and missions. It also covers squad reputation on completion and
 * persistence across restarts. Finally it checks that a save that fails or a load with bad lines
 * leaves the state consistent.
 */
package com.garvovio.chaotic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import com.garvovio.chaotic.PlayerProgression.Mission;
import com.garvovio.chaotic.PlayerProgression.Role;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.ServerConsole;

class OperationsTest {
    private static final UUID PLAYER1 = ServerConsole.playerId("player1");

    @Test
    void listShowsTheSixContracts(@TempDir Path dir) {
        TestServer server = new TestServer(dir);
        List<String> out = server.run("join player1", "player1 /operation list");
        // subList(1, 7) skips the join line; the six contracts come in this fixed order with their
        // goals and XP rewards.
        assertEquals(List.of("[player1] Hostile Sweep: goal 12, reward 220 XP. Kill hostile monsters.",
                "[player1] Scouting Run: goal 800, reward 170 XP. Cover ground on foot, in blocks.",
                "[player1] Field Triage: goal 4, reward 150 XP. Treat injuries with medical supplies.",
                "[player1] Rescue Detail: goal 2, reward 250 XP. Revive downed players.",
                "[player1] Hold the Line: goal 600, reward 180 XP. Hold your position under fire.",
                "[player1] Extraction: goal 1, reward 125 XP. Reach an extraction point."), out.subList(1, 7));
    }

    @Test
    void acceptStatusAbandonAndRecords(@TempDir Path dir) {
        TestServer server = new TestServer(dir);
        // Accept matches the contract id in any letter case; abandoning clears the active contract
        // and is counted in the records.
        assertEquals(List.of("[server] player1 joined the game",
                "[player1] Accepted Hostile Sweep: reach 12 for 220 XP.",
                "[player1] Active contract Hostile Sweep: 0/12 (reward 220 XP)",
                "[player1] Abandoned Hostile Sweep.",
                "[player1] You have no active contract.",
                "[player1] Contracts completed: 0, abandoned: 1, experience earned: 0",
                "[player1] Hostile kills: 0, blocks travelled: 0, times downed: 0, extractions: 0"),
                server.run("join player1", "player1 /operation accept HoStIlE_sWeEp", "player1 /operation status",
                        "player1 /operation abandon", "player1 /operation status", "player1 /operation records"));
    }

    @Test
    void playAdvancesTheContractAndCompletesIt(@TempDir Path dir) {
        TestServer server = new TestServer(dir);
        server.run("join player1", "player1 /operation accept hostile_sweep");
        // An animal kill gives no output, so only hostile kills advance Hostile Sweep.
        assertEquals(List.of(), server.run("kill player1 animal"));
        server.run(TestServer.kills("player1", 11));
        // Progress reaches the action bar on the next 20-tick update, not at each kill.
        assertEquals(List.of("[player1 actionbar] Hostile Sweep: 11/12"), server.run("tick 20"));
        // The twelfth kill completes the contract at once; 220 XP from zero lifts player1 to level
        // 3.
        assertEquals(List.of("[player1] Contract Hostile Sweep complete: +220 XP (1 completed).",
                "[player1] Level up! You are now level 3."), server.run("kill player1 monster"));
        // Distance is sampled on the 20-tick updates, so each 10-block move shows as 10 more.
        assertEquals(List.of("[player1] Accepted Scouting Run: reach 800 for 170 XP.",
                "[player1 actionbar] Scouting Run: 10/800", "[player1 actionbar] Scouting Run: 20/800"),
                server.run("player1 /operation accept scouting_run", "move player1 10 64 0", "tick 20",
                        "move player1 20 64 0", "tick 20"));
    }

    @Test
    void aCompletionThatCannotBeSavedStaysOpenAndRewardsOnce(@TempDir Path dir) throws IOException {
        TestServer server = new TestServer(dir);
        server.run("join player1", "player1 /operation accept hostile_sweep");
        server.run(TestServer.kills("player1", 11));
        // A directory at the .tmp path makes the board's save fail, as the expected reply shows.
        Path blocked = Files.createDirectories(dir.resolve("world/chaotic/operations.properties.tmp"));
        assertEquals(List.of("[player1] The contract reward could not be saved; the contract stays open."),
                server.run("kill player1 monster"));
        // This kill happens while the path is still blocked, and its output is not checked.
        server.run("kill player1 monster");
        Files.delete(blocked);
        // Once the path is free, the next kill reports 1 completed, so the refused attempts were
        // not counted.
        assertEquals(List.of("[player1] Contract Hostile Sweep complete: +220 XP (1 completed).",
                "[player1] Level up! You are now level 3."), server.run("kill player1 monster"));
    }

    @Test
    void travelSamplesSkipSmallStepsJumpsAndRiding(@TempDir Path dir) {
        TestServer server = new TestServer(dir);
        // The 0.5-block step is too short, the 69.5-block move too long, and the 10 ridden blocks
        // do not count. Only the final on-foot 3.9 blocks are added, shown as 3.
        server.run("join player1", "player1 /operation accept scouting_run", "tick 20",
                "move player1 0.5 64 0", "tick 20", "move player1 70 64 0", "tick 20",
                "set player1 riding true", "move player1 80 64 0", "tick 20", "set player1 riding false",
                "move player1 83.9 64 0");
        assertEquals(List.of("[player1 actionbar] Scouting Run: 3/800"), server.run("tick 20"));
    }

    @Test
    void acceptIsRefusedForUnknownSecondOrUnloaded(@TempDir Path dir) throws IOException {
        TestServer server = new TestServer(dir);
        // subList(1, 4) skips the join line; an unknown id and a second accept while one is active
        // are both refused.
        assertEquals(List.of("[player1] Unknown contract. See /operation list.",
                "[player1] Accepted Extraction: reach 1 for 125 XP.",
                "[player1] You already have an active contract: Extraction"),
                server.run("join player1", "player1 /operation accept nothing", "player1 /operation accept extraction",
                        "player1 /operation accept field_triage").subList(1, 4));
        Path broken = dir.resolve("broken");
        Files.createDirectories(broken.resolve("world/chaotic"));
        // A malformed unicode escape makes the operations file fail to load, after which this
        // server's board refuses accepts.
        Files.writeString(broken.resolve("world/chaotic/operations.properties"), "x=\\u00zz");
        TestServer unloaded = new TestServer(broken);
        assertEquals(List.of("[player1] Contract storage is unavailable."),
                unloaded.run("join player1", "player1 /operation accept extraction").subList(1, 2));
    }

    @Test
    void completionInASquadEarnsReputation(@TempDir Path dir) {
        TestServer server = new TestServer(dir);
        server.run("join player1", "player1 /squad create Alpha", "player1 /operation accept hostile_sweep");
        server.run(TestServer.kills("player1", 11));
        // get(2) follows the completion and level-up lines; completing while in a squad adds 4
        // reputation and one mission to it.
        assertEquals("[player1] Your squad earned 4 reputation.", server.run("kill player1 monster").get(2));
        assertEquals(List.of("[server] Squads (1):", "[server] Alpha: 1 members, 4 reputation, 1 missions"),
                server.run("/squad list"));
    }

    @Test
    void revivesAndExtractionsAdvanceContractsAndMissions(@TempDir Path dir) throws IOException {
        TestServer server = new TestServer(dir);
        server.run("join medic", "join patient");
        ServerPlayer medic = server.player("medic");
        ServerPlayer patient = server.player("patient");
        // Contracts are written straight into a file. A second board with its own progression and
        // squads is built from files outside the world folder, so only its own calls advance them;
        // the server supplies the players and collects the messages.
        Files.writeString(dir.resolve("operations.properties"), medic.getUUID() + ".contract=RESCUE_DETAIL\n"
                + patient.getUUID() + ".contract=EXTRACTION\n");
        PlayerProgression progression = new PlayerProgression();
        progression.load(dir.resolve("progression.properties"));
        SquadRegistry squads = new SquadRegistry();
        squads.load(dir.resolve("squads.properties"));
        OperationsBoard operations = new OperationsBoard(progression, squads);
        operations.load(dir.resolve("operations.properties"));
        progression.selectMission(medic.getUUID(), Mission.RESCUE);
        progression.selectMission(patient.getUUID(), Mission.EXTRACTION);

        // Rescue Detail has goal 2, so one revive leaves progress 1 and the second completes both
        // the contract and the RESCUE mission.
        operations.recordRevive(medic, patient);
        assertEquals(1, operations.snapshot(medic.getUUID()).progress());
        operations.recordRevive(medic, patient);
        operations.recordExtraction(patient);
        // run() with no commands only collects the messages that the separate board has sent to
        // the players.
        List<String> out = server.run();
        assertTrue(out.contains("[medic] Contract Rescue Detail complete: +250 XP (1 completed)."), out::toString);
        assertTrue(out.contains("[medic] Mission Rescue complete: +150 XP."), out::toString);
        assertTrue(out.contains("[patient] Contract Extraction complete: +125 XP (1 completed)."), out::toString);
        assertTrue(out.contains("[patient] Mission Extraction complete: +100 XP."), out::toString);
        // Each of the two revives counts for the patient, hence 2 rescues received.
        assertEquals(2, progression.get(patient.getUUID()).rescuesReceived());
    }

    @Test
    void contractsAndProgressionLastAcrossRestarts(@TempDir Path dir) {
        TestServer server = new TestServer(dir);
        server.run("join player1", "player1 /operation accept hostile_sweep");
        server.run(TestServer.kills("player1", 12));
        // Twelve kills complete Hostile Sweep; stop saves the next contract's 10 blocks as well,
        // and the restarted server reports both.
        server.run("player1 /operation accept scouting_run", "tick 20", "move player1 10 64 0", "tick 20", "stop");
        TestServer restarted = new TestServer(dir);
        assertEquals(List.of("[player1] Contracts completed: 1, abandoned: 0, experience earned: 220",
                "[player1] Hostile kills: 12, blocks travelled: 10, times downed: 0, extractions: 0",
                "[player1] Active contract Scouting Run: 10/800 (reward 170 XP)"),
                restarted.run("join player1", "player1 /operation records", "player1 /operation status").subList(1, 4));
    }

    @Test
    void progressionRecordsMissionsRolesAndLevels(@TempDir Path dir) throws IOException {
        Path file = dir.resolve("progression.properties");
        PlayerProgression progression = new PlayerProgression();
        progression.load(file);
        progression.selectMission(PLAYER1, Mission.FIELD_MEDIC);
        for (int i = 0; i < 4; i++) {
            progression.recordTreatment(PLAYER1);
        }
        // The fifth treatment completes FIELD_MEDIC for 100 XP, and the last field is the level of
        // 2 that this reaches.
        assertEquals(new PlayerProgression.Completion(true, Mission.FIELD_MEDIC, 100, true, 2),
                progression.recordTreatment(PLAYER1));
        progression.setRole(PLAYER1, Role.SCOUT);
        progression.awardExperience(PLAYER1, 150);
        progression.recordDowned(PLAYER1);
        progression.recordContractCompletion(PLAYER1);

        // Nothing calls save, yet the reloaded store sees every change, so each recording call
        // writes the file.
        PlayerProgression reloaded = new PlayerProgression();
        reloaded.load(file);
        PlayerProgression.Profile profile = reloaded.get(PLAYER1);
        // 250 XP is the mission's 100 plus the awarded 150, giving level 3; the mission is back to
        // NONE once completed.
        assertEquals(List.of(Role.SCOUT, Mission.NONE, 250, 3, 5, 1, 1),
                List.of(profile.role(), profile.mission(), profile.experience(), profile.level(),
                        profile.treatments(), profile.timesDowned(), profile.contractsCompleted()));
    }

    @Test
    void missionProgressCountsOnlyTowardTheSelectedMissionUpToItsGoal(@TempDir Path dir) throws IOException {
        PlayerProgression progression = new PlayerProgression();
        progression.load(dir.resolve("progression.properties"));
        // Kills and survival ticks do not count toward LONG_PATROL.
        progression.selectMission(PLAYER1, Mission.LONG_PATROL);
        progression.recordHostileKill(PLAYER1);
        progression.recordSurvivalTick(PLAYER1);
        assertEquals(0, progression.get(PLAYER1).missionProgress());
        progression.recordTravel(PLAYER1, 4990);
        // 4990 blocks do not complete it but 64 more do, so its goal lies between 4991 and 5054.
        assertEquals(new PlayerProgression.Completion(true, Mission.LONG_PATROL, 175, true, 2),
                progression.recordTravel(PLAYER1, 64));
        // Completion resets progress and the mission to NONE, so further travel completes nothing.
        assertEquals(0, progression.get(PLAYER1).missionProgress());
        assertEquals(PlayerProgression.Completion.none(), progression.recordTravel(PLAYER1, 64));
        assertEquals(Mission.NONE, progression.get(PLAYER1).mission());
    }

    @Test
    void storesRefuseToSaveBeforeALoadAndSkipBadLines(@TempDir Path dir) throws IOException {
        // Saving before any load throws IOException.
        assertThrows(IOException.class, () -> new PlayerProgression().save());
        Path file = dir.resolve("progression.properties");
        Files.writeString(file, String.join("\n", PLAYER1 + ".role=PILOT", PLAYER1 + ".experience=-5",
                PLAYER1 + ".hostileKills=7", "nonsense.level=2", PLAYER1 + ".level=x"));
        PlayerProgression progression = new PlayerProgression();
        progression.load(file);
        PlayerProgression.Profile profile = progression.get(PLAYER1);
        assertEquals(List.of(Role.MEDIC, 0, 7, 1),
                List.of(profile.role(), profile.experience(), profile.hostileKills(), profile.level()));

        Path operationsFile = dir.resolve("operations.properties");
        Files.writeString(operationsFile, String.join("\n", PLAYER1 + ".contract=NOPE", PLAYER1 + ".completed=3",
                PLAYER1 + ".abandoned=-1", "x.completed=1"));
        OperationsBoard operations = new OperationsBoard(progression, new SquadRegistry());
        operations.load(operationsFile);
        assertEquals(new OperationsBoard.OperationSnapshot(null, 0, 3, 0, 0), operations.snapshot(PLAYER1));
    }
}
