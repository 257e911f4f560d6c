/*
 * Drives the field medical system through TestServer scripts and reads the /medical status lines,
 * chat, effect and action-bar output, and the saved medical and progression files. It covers how
 * one hit becomes blood loss, pain, concussion and fracture, and how each of the nine items is
 * used and counted. It also covers conditions ticking into effects, the refusals of rest, records
 * surviving a restart and tolerant loading of a hand-edited file.
 */
package com.garvovio.chaotic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.world.InteractionHand;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.ServerConsole;

class FieldMedicineTest {
    /**
     * Saved files key their lines by player UUID, so assertions build lines such as
     * "<uuid>.bloodLoss=13" from this id.
     */
    private static final UUID PLAYER1 = ServerConsole.playerId("player1");

    private static List<String> status(TestServer server, String name) {
        // The status reply's first line is its heading, so subList(1, 5) keeps the blood loss,
        // pain, conditions and wounds lines.
        return server.run(name + " /medical status").subList(1, 5);
    }

    @Test
    void damageRecordsAnInjury(@TempDir Path dir) {
        TestServer server = new TestServer(dir);
        server.run("join player1", "hurt player1 5");
        // A 5-point hit gives pain 15, three per damage point, the same ratio as the 7- and
        // 8-point hits in impactSeverityDecidesConcussionAndFracture.
        assertEquals(List.of("[player1] Blood loss: 1, bleeding for 9 s",
                "[player1] Pain: 15, concussion for 0 s, fracture severity 0",
                "[player1] Thirst: 0, fatigue: 0, infection risk: 0",
                "[player1] Wounds: 1, treatments: 0, total trauma: 5"), status(server, "player1"));
    }

    @Test
    void eachMedicalItemTreatsAndFeedsFieldTriage(@TempDir Path dir) throws IOException {
        TestServer server = new TestServer(dir);
        // Field Triage (goal 4) is accepted first so the treatments complete it. The hurts, the
        // food level and the tick gaps give each item something to treat, because a refused use
        // keeps the item, as the refusal test shows.
        List<String> out = server.run("join player1", "player1 /operation accept field_triage",
                "hurt player1 30", "set player1 food 10",
                "give player1 antiseptic", "use player1", "give player1 bandage", "use player1",
                "give player1 splint", "use player1", "give player1 trauma_kit", "use player1",
                "give player1 blood_plasma", "use player1", "give player1 field_ration", "use player1",
                "give player1 syringe", "use player1", "tick 200", "hurt player1 30",
                "give player1 adrenaline", "use player1", "tick 400", "hurt player1 30",
                "give player1 painkiller", "use player1", "stop");
        for (String item : List.of("Antiseptic", "Bandage", "Splint", "Trauma Kit", "Blood Plasma", "Field Ration",
                "Syringe", "Adrenaline", "Painkiller")) {
            assertTrue(out.contains("[player1] Used " + item + "."), item);
        }
        assertTrue(out.contains("[player1] Contract Field Triage complete: +150 XP (1 completed)."), out::toString);
        assertTrue(out.contains("[player1 effect] speed 1 for 200 ticks"), out::toString);
        // The last painkiller was consumed, so the hand is empty; treatments=9 in the progression
        // file is one per item used.
        assertEquals(0, server.player("player1").getItemInHand(InteractionHand.MAIN_HAND).getCount());
        assertTrue(Files.readAllLines(dir.resolve("world/chaotic/progression.properties"))
                .contains(PLAYER1 + ".treatments=9"));
    }

    @Test
    void conditionsTickIntoEffectsTheActionBarAndTheSavedRecord(@TempDir Path dir) throws IOException {
        TestServer server = new TestServer(dir);
        server.run("join player1", "hurt player1 25");
        List<String> out = server.run("tick 200");
        // Ten slowness lines in 200 ticks means one every 20 ticks. No stop is run, so the medical
        // file has already been written during ticking.
        assertEquals(10, out.stream().filter("[player1 effect] slowness 1 for 60 ticks"::equals).count());
        assertTrue(out.contains("[player1 actionbar] Blood loss 10 | Pain 75 | Bleeding 21 s"), out::toString);
        assertTrue(Files.readAllLines(dir.resolve("world/chaotic/medical.properties"))
                .contains(PLAYER1 + ".bloodLoss=13"));
    }

    @Test
    void medicalCommandsReportAndRest(@TempDir Path dir) {
        TestServer server = new TestServer(dir);
        server.run("join player1", "hurt player1 2", "give player1 bandage", "use player1");
        assertEquals(List.of("[player1] Treatment history: 1 treatments for 1 wounds, 2 total trauma."),
                server.run("player1 /medical history"));
        // The 2-point hit left pain 6 and no fatigue, so resting clears all 6; the bandage first
        // stopped the bleeding that would block rest.
        assertEquals(List.of("[player1] You rest: fatigue -0, pain -6."), server.run("player1 /medical rest"));
    }

    @Test
    void restIsRefusedForItsThreeReasons(@TempDir Path dir) {
        TestServer server = new TestServer(dir);
        server.run("join player1");
        // Checks the three refusals in turn: nothing to recover from, a blocking condition after a
        // fresh hit, then moving by sprinting or being off the ground.
        assertEquals(List.of("[player1] You are already rested."), server.run("player1 /medical rest"));
        server.run("hurt player1 1");
        assertEquals(List.of("[player1] You cannot rest while bleeding, fractured or concussed."),
                server.run("player1 /medical rest"));
        server.run("tick 100", "set player1 sprinting true");
        assertEquals(List.of("[player1] Stand still on the ground to rest."), server.run("player1 /medical rest"));
        server.run("set player1 sprinting false", "set player1 grounded false");
        assertEquals(List.of("[player1] Stand still on the ground to rest."), server.run("player1 /medical rest"));
    }

    @Test
    void recordsLastAcrossRestarts(@TempDir Path dir) {
        TestServer server = new TestServer(dir);
        // tick 30 lets the conditions run, so the record compared after the restart is mid-course
        // rather than fresh; stop saves it.
        server.run("join player1", "hurt player1 25", "tick 30", "stop");
        List<String> before = status(server, "player1");
        TestServer restarted = new TestServer(dir);
        restarted.run("join player1");
        assertEquals(before, status(restarted, "player1"));
    }

    @Test
    void impactSeverityDecidesConcussionAndFracture(@TempDir Path dir) {
        TestServer server = new TestServer(dir);
        // 0.2 damage gives pain 3, not 0.6, so tiny hits are not scaled linearly. From 8 damage
        // on, concussion seconds equal pain (24, 60) and fracture severity rises 1, 2, 3. At 250
        // damage pain stops at 100 and concussion at 600 s.
        server.run("join a", "join b", "join c", "join d", "join e",
                "hurt a 0.2", "hurt b 7", "hurt c 8", "hurt d 20", "hurt e 250");
        assertEquals("[a] Pain: 3, concussion for 0 s, fracture severity 0", status(server, "a").get(1));
        assertEquals("[b] Pain: 21, concussion for 0 s, fracture severity 0", status(server, "b").get(1));
        assertEquals("[c] Pain: 24, concussion for 24 s, fracture severity 1", status(server, "c").get(1));
        assertEquals("[d] Pain: 60, concussion for 60 s, fracture severity 2", status(server, "d").get(1));
        assertEquals("[e] Pain: 100, concussion for 600 s, fracture severity 3", status(server, "e").get(1));
    }

    @Test
    void refusalsKeepTheItemAndCreativeKeepsItToo(@TempDir Path dir) {
        TestServer server = new TestServer(dir);
        // tick 1179 stops just short of the painkiller cooldown, so the second use is refused with
        // seconds still left.
        server.run("join player1", "give player1 painkiller 2", "hurt player1 1", "use player1", "tick 1179");
        assertEquals(List.of("[player1] Medication is on cooldown for 2 more seconds."), server.run("use player1"));
        assertEquals(List.of("[player1] A bandage is not needed: no bleeding or blood loss."),
                server.run("give player1 bandage", "use player1"));
        // The refused bandage is still in hand; in creative mode a successful use also leaves the
        // count at 1.
        assertEquals(1, server.player("player1").getItemInHand(InteractionHand.MAIN_HAND).getCount());
        server.run("set player1 creative true", "hurt player1 1", "use player1");
        assertEquals(1, server.player("player1").getItemInHand(InteractionHand.MAIN_HAND).getCount());
    }

    @Test
    void loadSkipsABadFieldAndKeepsTheRest(@TempDir Path dir) throws IOException {
        Files.createDirectories(dir.resolve("world/chaotic"));
        // wounds=-1 is negative and concussionTicks=12001 is one tick past 600 s, the longest
        // concussion seen above. The non-UUID key and the line without a dot are skipped, while
        // pain and fracture severity load.
        Files.writeString(dir.resolve("world/chaotic/medical.properties"), String.join("\n",
                PLAYER1 + ".pain=15", PLAYER1 + ".wounds=-1", PLAYER1 + ".concussionTicks=12001",
                PLAYER1 + ".fractureSeverity=2", "not-a-uuid.pain=5", "nodot=1"));
        TestServer server = new TestServer(dir);
        server.run("join player1");
        List<String> status = status(server, "player1");
        assertEquals("[player1] Pain: 15, concussion for 0 s, fracture severity 2", status.get(1));
        assertEquals("[player1] Wounds: 0, treatments: 0, total trauma: 0", status.get(3));
    }
}
