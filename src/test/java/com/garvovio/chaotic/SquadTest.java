/*
 * Drives /squad through TestServer scripts. It covers creating and naming, invitations, leaving,
 * kicking, promoting, renaming and disbanding, and the leader-only and self-target refusals. It
 * also covers the five-member cap, offline members in info, and rosters and reputation surviving a
 * restart. The last test loads a hand-written squads file directly to check how conflicting and
 * malformed records are dropped.
 */
package com.garvovio.chaotic;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.ServerConsole;

class SquadTest {
    /**
     * Leaves player1 leading Alpha with player2 as a member, and player3 online outside any squad.
     */
    private static TestServer squadOfTwo(Path dir) {
        TestServer server = new TestServer(dir);
        server.run("join player1", "join player2", "join player3", "player1 /squad create Alpha",
                "player1 /squad invite player2", "player2 /squad accept");
        return server;
    }

    @Test
    void createMakesTheCreatorLeader(@TempDir Path dir) {
        TestServer server = new TestServer(dir);
        // subList(1, 5) skips the join line; the creator is the only member and the leader.
        assertEquals(List.of("[player1] Created squad Alpha.", "[player1] Squad Alpha (1/5 members)",
                "[player1]  - player1 (leader: true)", "[player1] Reputation: 0, missions completed: 0"),
                server.run("join player1", "player1 /squad create Alpha", "player1 /squad info").subList(1, 5));
    }

    @Test
    void inviteAcceptAndDecline(@TempDir Path dir) {
        TestServer server = new TestServer(dir);
        // subList(4, 12) skips the three join lines and the create reply. The new member's joining
        // is announced to player1 and player2, and a declined invitation cannot be accepted
        // afterwards.
        assertEquals(List.of("[player1] Invited player2 to squad Alpha.",
                "[player2] player1 invited you to squad Alpha: /squad accept or /squad decline.",
                "[player1] player2 joined the squad.", "[player2] player2 joined the squad.",
                "[player1] Invited player3 to squad Alpha.",
                "[player3] player1 invited you to squad Alpha: /squad accept or /squad decline.",
                "[player3] You declined the squad invitation.", "[player3] You have no valid squad invitation."),
                server.run("join player1", "join player2", "join player3", "player1 /squad create Alpha",
                        "player1 /squad invite player2", "player2 /squad accept", "player1 /squad invite player3",
                        "player3 /squad decline", "player3 /squad accept").subList(4, 12));
    }

    @Test
    void leaveKickPromoteRenameAndDisband(@TempDir Path dir) {
        TestServer server = squadOfTwo(dir);
        server.run("player1 /squad invite player3", "player3 /squad accept");
        // The rename reaches all three members. After the kick and promotion, player1 leaves as a
        // plain member, and player2 as the new leader disbands, leaving the server list empty.
        assertEquals(List.of("[player1] Squad Alpha is now called alpha.", "[player2] Squad Alpha is now called alpha.",
                "[player3] Squad Alpha is now called alpha.", "[player1] Removed player3 from the squad.",
                "[player3] You were removed from squad alpha.", "[player1] player2 is now the squad leader.",
                "[player2] player2 is now the squad leader.", "[player2] player1 left the squad.",
                "[player2] Squad alpha has been disbanded.", "[server] There are no squads."),
                server.run("player1 /squad rename alpha", "player1 /squad kick player3", "player1 /squad promote player2",
                        "player1 /squad leave", "player2 /squad disband", "/squad list"));
    }

    @Test
    void infoNamesOfflineMembersByIdAndTheConsoleLists(@TempDir Path dir) {
        TestServer server = squadOfTwo(dir);
        // player2 is offline, so info names them by UUID, yet the squad still counts 2 members.
        assertEquals(List.of("[server] player2 left the game", "[player1] Squad Alpha (2/5 members)",
                "[player1]  - player1 (leader: true)", "[player1]  - " + ServerConsole.playerId("player2") + " (leader: false)",
                "[player1] Reputation: 0, missions completed: 0", "[server] Squads (1):",
                "[server] Alpha: 2 members, 0 reputation, 0 missions"),
                server.run("leave player2", "player1 /squad info", "/squad list"));
    }

    @Test
    void rostersAndReputationLastAcrossRestarts(@TempDir Path dir) {
        // Twelve kills complete Hostile Sweep, earning the squad 4 reputation and one mission; the
        // promotion of player2 is saved with them on stop.
        TestServer server = squadOfTwo(dir);
        server.run("player1 /operation accept hostile_sweep");
        server.run(TestServer.kills("player1", 12));
        server.run("player1 /squad promote player2", "stop");
        TestServer restarted = new TestServer(dir);
        assertEquals(List.of("[player2] Squad Alpha (2/5 members)", "[player2]  - " + ServerConsole.playerId("player1") + " (leader: false)",
                "[player2]  - player2 (leader: true)", "[player2] Reputation: 4, missions completed: 1"),
                restarted.run("join player2", "player2 /squad info").subList(1, 5));
    }

    @Test
    void namesAreValidatedAndUniqueInAnyCase(@TempDir Path dir) {
        TestServer server = new TestServer(dir);
        // ab has 2 characters and seventeen_chars_x has 17, one outside each end of 3 to 16. ALPHA
        // clashes with Alpha because names compare without case, and player1's second create fails
        // because player1 is already in a squad.
        assertEquals(List.of("[player1] Squad names are 3 to 16 letters, digits, _ or -.",
                "[player1] Squad names are 3 to 16 letters, digits, _ or -.", "[player1] Created squad Alpha.",
                "[player1] You are already in a squad.", "[player2] That squad name is taken."),
                server.run("join player1", "join player2", "player1 /squad create ab",
                        "player1 /squad create seventeen_chars_x", "player1 /squad create Alpha",
                        "player1 /squad create Bravo", "player2 /squad create ALPHA").subList(2, 7));
    }

    @Test
    void onlyTheLeaderManagesTheSquadAndNotOnThemself(@TempDir Path dir) {
        TestServer server = squadOfTwo(dir);
        List<String> leaderOnly = List.of("player2 /squad invite player3", "player2 /squad kick player1",
                "player2 /squad promote player1", "player2 /squad rename Bravo", "player2 /squad disband");
        for (String command : leaderOnly) {
            // Each management command from a plain member is refused with the same message.
            assertEquals(List.of("[player2] Only the squad leader can do that."), server.run(command), command);
        }
        // The leader targeting themself, a current member or a non-member, the leader trying to
        // leave, and a squadless player leaving each get their own refusal.
        assertEquals(List.of("[player1] You cannot invite yourself.", "[player1] That player is already in your squad.",
                "[player1] You cannot kick yourself: use /squad disband.", "[player1] You are already the leader.",
                "[player1] That player is not in your squad.",
                "[player1] The leader cannot leave: promote a member or disband the squad.",
                "[player3] You are not in a squad."),
                server.run("player1 /squad invite player1", "player1 /squad invite player2", "player1 /squad kick player1",
                        "player1 /squad promote player1", "player1 /squad promote player3", "player1 /squad leave",
                        "player3 /squad leave"));
    }

    @Test
    void aFullSquadTakesNoOneAndAnInvitationIsUsedOnce(@TempDir Path dir) {
        TestServer server = squadOfTwo(dir);
        // player1 through player5 fill the squad to five; player4 then leaves, so it has four and
        // player4's used invitation no longer works.
        server.run("join player4", "join player5", "join player6", "player1 /squad invite player3",
                "player1 /squad invite player4", "player1 /squad invite player5", "player3 /squad accept",
                "player4 /squad accept", "player5 /squad accept", "player4 /squad leave");
        assertEquals(List.of("[player4] You have no valid squad invitation."), server.run("player4 /squad accept"));
        // Both invitations go out at four members. player4's acceptance makes five, so a new
        // invitation to player6 and player6's earlier one are both refused as full.
        server.run("player1 /squad invite player4", "player1 /squad invite player6", "player4 /squad accept");
        assertEquals(List.of("[player1] The squad is full (5 members)."), server.run("player1 /squad invite player6"));
        assertEquals(List.of("[player6] The squad is full (5 members)."), server.run("player6 /squad accept"));
        // An invitation to someone already in a squad can be sent but not accepted.
        server.run("player6 /squad create Bravo", "player6 /squad invite player2");
        assertEquals(List.of("[player2] You are already in a squad."), server.run("player2 /squad accept"));
    }

    @Test
    void loadSkipsMalformedRecordsAndKeepsADuplicateMemberInTheFirstSquad(@TempDir Path dir) throws IOException {
        Path file = dir.resolve("squads.properties");
        UUID a = ServerConsole.playerId("a");
        UUID b = ServerConsole.playerId("b");
        UUID c = ServerConsole.playerId("c");
        // alpha is valid with a and b, and b, listed again in bravo, stays only in alpha.
        // charlie's leader c already belongs to bravo, echo's leader is not a UUID, and stray has
        // no dot. So only Alpha and Bravo load, and 4 skipped records are counted.
        Files.writeString(file, String.join("\n",
                "alpha.name=Alpha", "alpha.leader=" + a, "alpha.members=" + a + "," + b,
                "bravo.name=Bravo", "bravo.leader=" + c, "bravo.members=" + c + "," + b, "bravo.reputation=3",
                "charlie.name=Delta", "charlie.leader=" + c, "charlie.members=" + c,
                "echo.name=Echo", "echo.leader=not-a-uuid", "echo.members=", "stray"));
        SquadRegistry squads = new SquadRegistry();
        squads.load(file);
        assertEquals(List.of("Alpha", "Bravo"), squads.allSquads().stream().map(SquadRegistry.SquadView::name).toList());
        assertEquals("Alpha", squads.findFor(b).name());
        assertEquals(List.of(c), squads.findFor(c).memberIds());
        assertEquals(4, squads.invalidRecordsSkipped());
    }
}
