/*
 * Starts one TestServer and checks that exactly the nine mod items are in the item registry, in
 * declaration order. It also checks that scripted squad, operation and medical commands answer,
 * that an unknown command is refused, and that stopping writes the squad file into the world
 * folder.
 */
package com.garvovio.chaotic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChaoticTest {
    @Test
    void modStartsWithItsItemsAndAnswersItsCommands(@TempDir Path dir) {
        TestServer server = new TestServer(dir);
        assertEquals(List.of("chaotic:field_ration", "chaotic:painkiller", "chaotic:adrenaline", "chaotic:trauma_kit",
                "chaotic:splint", "chaotic:blood_plasma", "chaotic:antiseptic", "chaotic:syringe", "chaotic:bandage"),
                List.copyOf(BuiltInRegistries.ITEM.keySet()));
        assertEquals(Chaotic.BANDAGE.get(), BuiltInRegistries.ITEM.get("chaotic:bandage"));

        // A line that begins with a player name runs as that player, and a bare /command runs as
        // the server, matching the [player1] and [server] prefixes in the output.
        List<String> out = server.run("join player1", "player1 /squad create Alpha", "player1 /operation list",
                "player1 /medical status", "/squad list", "player1 /nothing", "stop");
        assertTrue(out.contains("[player1] Created squad Alpha."), out::toString);
        assertTrue(out.contains("[player1] Extraction: goal 1, reward 125 XP. Reach an extraction point."), out::toString);
        assertTrue(out.contains("[player1] Medical status:"), out::toString);
        assertTrue(out.contains("[server] Alpha: 1 members, 0 reputation, 0 missions"), out::toString);
        assertTrue(out.contains("[player1] Unknown or incomplete command: nothing"), out::toString);
        assertTrue(Files.exists(dir.resolve("world/chaotic/squads.properties")));
    }
}
