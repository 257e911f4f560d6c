/*
 * Keeps persistent squads of players for one server and runs the /squad commands that create,
 * join, reshape and list them. Server start loads the roster from a properties file under the
 * world folder, and server stop writes it back. Every command that changes a squad edits two maps
 * together: squads by lowercase name, and each member's squad key. It then saves the whole file
 * while still holding the registry's lock, and reverts both maps if the save throws. Invitations
 * live only in memory, one per invitee, and are consumed when they are accepted or declined.
 */
package com.garvovio.chaotic;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Durable, single-server squad rosters with set-valued membership and duplicate rejection.
 *
 * <p>The registry survives restart through an atomically replaced properties file. The world key
 * keeps names unique case-insensitively, whereas the user supplies the preferred display
 * spelling. Invitations are process-local and expire quickly.
 */
public final class SquadRegistry {
    /**
     * Counts the leader; enforced when a record is loaded, when an invite is sent and again when
     * it is accepted.
     */
    public static final int MAX_MEMBERS = 5;
    public static final int MAX_NAME_LENGTH = 16;
    /**
     * Acceptance compares with isBefore, so an invitation exactly two minutes old is still
     * accepted and one a moment older is refused.
     */
    public static final Duration INVITATION_TTL = Duration.ofMinutes(2);
    private static final String ARG_PLAYER = "player";
    private static final String KEY_NOT_MEMBER = "chaotic.squad.not_member";
    private static final String KEY_LEADER_ONLY = "chaotic.squad.leader_only";
    /**
     * Allows 3 to 16 characters from ASCII letters, digits, underscore and hyphen; the upper bound
     * comes from MAX_NAME_LENGTH so the two stay in step. Dots are excluded, which lets load split
     * property names at the first dot.
     */
    private static final Pattern VALID_NAME = Pattern.compile("[A-Za-z0-9_-]{3," + MAX_NAME_LENGTH + "}");
    private static final Logger LOGGER = LoggerFactory.getLogger(SquadRegistry.class);

    /**
     * Keyed by normalize(name), so "Red_Team" and "red_team" collide, while the Squad keeps the
     * spelling the user typed.
     */
    private final Map<String, Squad> squadsByKey = new HashMap<>();
    /**
     * Reverse index: each member of a squad maps to that squad's key, and a player belongs to at
     * most one squad.
     */
    private final Map<UUID, String> squadKeyByMember = new HashMap<>();
    /**
     * Keyed by invitee, so a newer invitation to the same player replaces the older one; never
     * written to disk.
     */
    private final Map<UUID, Invitation> invitations = new HashMap<>();
    /**
     * Reset on every load; counts skipped property names, squad records and duplicate memberships.
     */
    private long invalidRecordsSkipped;

    private Path storageFile;
    /**
     * False until a load completes; while false, commands report unavailable storage and save
     * refuses to write.
     */
    private boolean loaded;

    @SubscribeEvent
    public void onServerStarting(ServerStartingEvent event) {
        // Storage path is <world>/chaotic/squads.properties.
        Path worldData = event.getServer().getWorldPath(LevelResource.ROOT).resolve("chaotic");
        try {
            load(worldData.resolve("squads.properties"));
        } catch (IOException error) {
            // A failed load leaves loaded false, so the shutdown save throws instead of writing an
            // empty roster over the unreadable file.
            LOGGER.error("Failed loading Chaotic squads; squad commands will report unavailable storage", error);
        }
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        try {
            // A save failure is only logged; invitations are dropped either way, since they are
            // never persisted.
            save();
        } catch (IOException error) {
            LOGGER.error("Failed saving Chaotic squads", error);
        }
        invitations.clear();
    }

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        // Name arguments use word(), so a name is a single token without spaces and is checked
        // later by isValidName. Player arguments resolve only online players, so invite, kick and
        // promote cannot target someone offline.
        dispatcher.register(
                Commands.literal("squad")
                        .then(Commands.literal("create")
                                .then(Commands.argument("name", StringArgumentType.word())
                                        .executes(this::create)))
                        .then(Commands.literal("invite")
                                .then(Commands.argument(ARG_PLAYER, EntityArgument.player())
                                        .executes(this::invite)))
                        .then(Commands.literal("accept").executes(this::accept))
                        .then(Commands.literal("decline").executes(this::decline))
                        .then(Commands.literal("leave").executes(this::leave))
                        .then(Commands.literal("disband").executes(this::disband))
                        .then(Commands.literal("kick")
                                .then(Commands.argument(ARG_PLAYER, EntityArgument.player())
                                        .executes(this::kick)))
                        .then(Commands.literal("promote")
                                .then(Commands.argument(ARG_PLAYER, EntityArgument.player())
                                        .executes(this::promote)))
                        .then(Commands.literal("rename")
                                .then(Commands.argument("name", StringArgumentType.word())
                                        .executes(this::rename)))
                        .then(Commands.literal("info").executes(this::info))
                        .then(Commands.literal("list").executes(this::list))
        );
    }

    /**
     * Clears all state and sets loaded to false before reading, so an exception at any later step
     * leaves an empty registry that commands treat as unavailable.
     */
    public synchronized void load(Path file) throws IOException {
        storageFile = file;
        loaded = false;
        squadsByKey.clear();
        squadKeyByMember.clear();
        invitations.clear();
        invalidRecordsSkipped = 0;
        // A missing file counts as an empty registry; the directory is created so the first save
        // can write there.
        if (!Files.exists(file)) {
            Files.createDirectories(file.getParent());
            loaded = true;
            return;
        }

        Properties properties = new Properties();
        try (InputStream input = Files.newInputStream(file)) {
            properties.load(input);
        } catch (IllegalArgumentException error) {
            throw new IOException("Chaotic squad storage has malformed properties.", error);
        }

        // Names such as "red_team.name" and "red_team.members" give the prefix "red_team" once. A
        // name with no dot, or one that starts with a dot, gives separator below 1 and is counted
        // as invalid.
        Set<String> keys = new LinkedHashSet<>();
        for (String property : properties.stringPropertyNames()) {
            int separator = property.indexOf('.');
            if (separator < 1) {
                recordInvalid(property);
                continue;
            }
            keys.add(property.substring(0, separator));
        }
        for (String key : keys) {
            // A bad UUID or number throws IllegalArgumentException (NumberFormatException is a
            // subclass), so only that squad is skipped and the rest still load.
            try {
                Squad squad = readSquad(key, properties);
                // A null result means readSquad already recorded the problem, so it is not counted
                // twice.
                if (squad == null) {
                    continue;
                }
                squadsByKey.put(key, squad);
            } catch (IllegalArgumentException | IllegalStateException error) {
                recordInvalid(key);
            }
        }
        // Duplicates across squads are resolved only after every record is read, because
        // stringPropertyNames gives prefixes in no fixed order.
        rebuildMembershipIndex();
        loaded = true;
    }

    /**
     * Returns null after recording the key when a required field is missing, the name is invalid,
     * the roster is too large or the key does not match the name. Throws when a UUID or counter
     * cannot be parsed.
     */
    private Squad readSquad(String key, Properties properties) {
        String prefix = key + ".";
        String name = properties.getProperty(prefix + "name");
        String leaderValue = properties.getProperty(prefix + "leader");
        String membersValue = properties.getProperty(prefix + "members");
        if (name == null || leaderValue == null || membersValue == null || !isValidName(name)) {
            recordInvalid(key);
            return null;
        }

        UUID leader = UUID.fromString(leaderValue);
        LinkedHashSet<UUID> members = new LinkedHashSet<>();
        // Blank pieces are skipped, so an empty members value or a trailing comma adds nothing.
        for (String value : membersValue.split(",")) {
            if (!value.isBlank()) {
                members.add(UUID.fromString(value));
            }
        }
        // Makes the leader a member even when absent from the list; the set ignores the add when
        // the leader is already listed.
        members.add(leader);
        // Checked after the leader is added: five listed members plus a separate leader gives six,
        // and the record is dropped.
        if (members.size() > MAX_MEMBERS) {
            recordInvalid(key);
            return null;
        }
        // Rejects, for example, key "alpha" holding name "Bravo", so every map key equals
        // normalize(name) of its squad.
        if (!key.equals(normalize(name))) {
            recordInvalid(key);
            return null;
        }
        // Missing counters default to 0; a negative or non-numeric value throws, and load skips
        // the squad.
        long createdAt = parseNonNegativeLong(properties.getProperty(prefix + "createdAt", "0"));
        int missionsCompleted = parseNonNegativeInt(properties.getProperty(prefix + "missionsCompleted", "0"));
        int reputation = parseNonNegativeInt(properties.getProperty(prefix + "reputation", "0"));
        return new Squad(name, leader, members, createdAt, missionsCompleted, reputation);
    }

    /**
     * Rewrites every squad on each call. Six properties per squad go to a sibling temporary file,
     * which ChaoticServerConfig.moveAtomically then moves over the real file.
     */
    public synchronized void save() throws IOException {
        // Refusing before a successful load stops a failed or absent load from replacing stored
        // rosters with an empty map.
        if (storageFile == null || !loaded) {
            throw new IOException("Squad storage has not been initialized.");
        }
        Files.createDirectories(storageFile.getParent());
        Properties properties = new Properties();
        for (Map.Entry<String, Squad> entry : squadsByKey.entrySet()) {
            String prefix = entry.getKey() + ".";
            Squad squad = entry.getValue();
            properties.setProperty(prefix + "name", squad.name);
            properties.setProperty(prefix + "leader", squad.leader.toString());
            properties.setProperty(prefix + "members", joinMembers(squad.members));
            properties.setProperty(prefix + "createdAt", Long.toString(squad.createdAtEpochSecond));
            properties.setProperty(prefix + "missionsCompleted", Integer.toString(squad.missionsCompleted));
            properties.setProperty(prefix + "reputation", Integer.toString(squad.reputation));
        }
        // For squads.properties the temporary file is squads.properties.tmp in the same directory.
        Path temporary = storageFile.resolveSibling(storageFile.getFileName() + ".tmp");
        try (OutputStream output = Files.newOutputStream(temporary)) {
            properties.store(output, "Chaotic persistent squad rosters");
        }
        ChaoticServerConfig.moveAtomically(temporary, storageFile);
    }

    /**
     * Returns a copy of the player's squad, or null when the player belongs to none.
     */
    public synchronized SquadView findFor(UUID playerId) {
        String key = squadKeyByMember.get(playerId);
        Squad squad = key == null ? null : squadsByKey.get(key);
        return squad == null ? null : viewOf(squad);
    }

    /**
     * False whenever the first player has no squad; a player checked against themselves counts
     * only if they are in a squad.
     */
    public synchronized boolean areSquadmates(UUID firstPlayer, UUID secondPlayer) {
        String firstKey = squadKeyByMember.get(firstPlayer);
        return firstKey != null && firstKey.equals(squadKeyByMember.get(secondPlayer));
    }

    public synchronized boolean isLoaded() {
        return loaded;
    }

    public synchronized int squadCount() {
        return squadsByKey.size();
    }

    public synchronized long invalidRecordsSkipped() {
        return invalidRecordsSkipped;
    }

    /**
     * The reputation change and the mission count are persisted before returning, and undone when
     * the save fails. Math.addExact throws ArithmeticException on int overflow before any field
     * changes.
     */
    public synchronized int addReputation(UUID memberId, int amount) throws IOException {
        // Zero and negative awards are rejected before the squad is looked up.
        if (amount <= 0) {
            throw new IllegalArgumentException("Reputation awards must be positive.");
        }
        Squad squad = squadFor(memberId);
        if (squad == null) {
            // Non-members are reported as IOException, the same type as a save failure.
            throw new IOException("Player is not a member of a persisted squad.");
        }
        int previousReputation = squad.reputation;
        squad.reputation = Math.addExact(squad.reputation, amount);
        // Each award also counts as one completed mission.
        squad.missionsCompleted++;
        try {
            save();
        } catch (IOException error) {
            squad.reputation = previousReputation;
            squad.missionsCompleted--;
            throw error;
        }
        return squad.reputation;
    }

    /**
     * Sorted by lowercase name, so "alpha" comes before "Bravo"; callers get copies and cannot
     * change the registry through them.
     */
    public synchronized List<SquadView> allSquads() {
        return squadsByKey.values().stream()
                .sorted(Comparator.comparing(squad -> squad.name.toLowerCase(Locale.ROOT)))
                .map(SquadRegistry::viewOf)
                .toList();
    }

    @SubscribeEvent
    public synchronized void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Drops only the invitation addressed to the departing player; invitations they sent as
        // leader stay with their invitees.
        if (event.getEntity() instanceof ServerPlayer player) {
            invitations.remove(player.getUUID());
        }
    }

    private int create(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        String requestedName = StringArgumentType.getString(context, "name");
        // Validated before taking the lock because it reads no shared state.
        if (!isValidName(requestedName)) {
            return fail(context, "chaotic.squad.name_invalid", MAX_NAME_LENGTH);
        }
        synchronized (this) {
            if (!requireLoaded(context)) {
                return 0;
            }
            // Enforces the one-squad-per-player rule that the reverse index depends on.
            if (squadKeyByMember.containsKey(player.getUUID())) {
                return fail(context, "chaotic.squad.already_member");
            }
            String key = normalize(requestedName);
            if (squadsByKey.containsKey(key)) {
                return fail(context, "chaotic.squad.name_taken");
            }
            // The creator becomes leader and only member, with both counters at zero and the
            // current time in epoch seconds.
            Squad squad = new Squad(
                    requestedName,
                    player.getUUID(),
                    new LinkedHashSet<>(Set.of(player.getUUID())),
                    Instant.now().getEpochSecond(), 0, 0);
            squadsByKey.put(key, squad);
            squadKeyByMember.put(player.getUUID(), key);
            try {
                save();
            } catch (IOException error) {
                // Both maps are reverted, so memory matches the file that is still on disk.
                squadsByKey.remove(key);
                squadKeyByMember.remove(player.getUUID());
                return storageFailure(context, "create", error);
            }
            send(player, "chaotic.squad.created", squad.name);
            return 1;
        }
    }

    private int invite(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer leader = context.getSource().getPlayerOrException();
        ServerPlayer invitee = EntityArgument.getPlayer(context, ARG_PLAYER);
        synchronized (this) {
            if (!requireLoaded(context)) {
                return 0;
            }
            // Only the leader may invite, and only when the squad has room; self-invites and
            // current members are refused first.
            Squad squad = squadFor(leader.getUUID());
            if (squad == null) {
                return fail(context, KEY_NOT_MEMBER);
            }
            if (!squad.leader.equals(leader.getUUID())) {
                return fail(context, KEY_LEADER_ONLY);
            }
            if (leader.getUUID().equals(invitee.getUUID())) {
                return fail(context, "chaotic.squad.invite_self");
            }
            if (squad.members.contains(invitee.getUUID())) {
                return fail(context, "chaotic.squad.target_member");
            }
            // Checked here and again at acceptance, since other invitees may fill the squad in
            // between.
            if (squad.members.size() >= MAX_MEMBERS) {
                return fail(context, "chaotic.squad.full", MAX_MEMBERS);
            }
            // Stores the squad key rather than the display name, and overwrites any earlier
            // invitation to the same player.
            invitations.put(invitee.getUUID(), new Invitation(normalize(squad.name), Instant.now()));
            send(leader, "chaotic.squad.invited", invitee.getScoreboardName(), squad.name);
            send(invitee, "chaotic.squad.invite_received", leader.getScoreboardName(), squad.name);
            return 1;
        }
    }

    private int accept(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        synchronized (this) {
            if (!requireLoaded(context)) {
                return 0;
            }
            if (squadKeyByMember.containsKey(player.getUUID())) {
                // The pending invitation is discarded even though acceptance fails.
                invitations.remove(player.getUUID());
                return fail(context, "chaotic.squad.already_member");
            }
            // Removed before the checks, so an expired invitation, or one whose squad is full or
            // gone, is used up either way.
            Invitation invitation = invitations.remove(player.getUUID());
            if (invitation == null || invitation.createdAt.plus(INVITATION_TTL).isBefore(Instant.now())) {
                return fail(context, "chaotic.squad.invite_expired");
            }
            Squad squad = squadsByKey.get(invitation.squadKey);
            // The squad may have been disbanded since the invite; this is reported as an expired
            // invitation.
            if (squad == null) {
                return fail(context, "chaotic.squad.invite_expired");
            }
            if (squad.members.size() >= MAX_MEMBERS) {
                return fail(context, "chaotic.squad.full", MAX_MEMBERS);
            }
            squad.members.add(player.getUUID());
            squadKeyByMember.put(player.getUUID(), invitation.squadKey);
            try {
                save();
            } catch (IOException error) {
                // Reverted in both maps so the player is again squadless, but the consumed
                // invitation is not restored.
                squad.members.remove(player.getUUID());
                squadKeyByMember.remove(player.getUUID());
                return storageFailure(context, "accept squad invitation", error);
            }
            broadcast(context.getSource().getServer(), squad, "chaotic.squad.member_joined", player.getScoreboardName());
            return 1;
        }
    }

    private int decline(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        synchronized (this) {
            // Storage is not required here because invitations are held only in memory.
            Invitation invitation = invitations.remove(player.getUUID());
            if (invitation == null) {
                return fail(context, "chaotic.squad.no_invite");
            }
            send(player, "chaotic.squad.invite_declined");
            return 1;
        }
    }

    private int leave(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        synchronized (this) {
            if (!requireLoaded(context)) {
                return 0;
            }
            String key = squadKeyByMember.get(player.getUUID());
            Squad squad = key == null ? null : squadsByKey.get(key);
            if (squad == null) {
                return fail(context, KEY_NOT_MEMBER);
            }
            if (squad.leader.equals(player.getUUID())) {
                // The leader must promote someone or disband first; a squad never loses its leader
                // this way.
                return fail(context, "chaotic.squad.leader_leave_blocked");
            }
            squad.members.remove(player.getUUID());
            squadKeyByMember.remove(player.getUUID());
            try {
                save();
            } catch (IOException error) {
                // Re-adding puts the player at the end of the insertion-ordered set, so roster
                // order may differ from before the failed save.
                squad.members.add(player.getUUID());
                squadKeyByMember.put(player.getUUID(), key);
                return storageFailure(context, "leave squad", error);
            }
            broadcast(context.getSource().getServer(), squad, "chaotic.squad.member_left", player.getScoreboardName());
            return 1;
        }
    }

    private int disband(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        synchronized (this) {
            if (!requireLoaded(context)) {
                return 0;
            }
            String key = squadKeyByMember.get(player.getUUID());
            Squad squad = key == null ? null : squadsByKey.get(key);
            if (squad == null) {
                return fail(context, KEY_NOT_MEMBER);
            }
            if (!squad.leader.equals(player.getUUID())) {
                return fail(context, KEY_LEADER_ONLY);
            }
            // The squad and every member's index entry are removed before saving, and all of them
            // are put back if saving fails.
            squadsByKey.remove(key);
            for (UUID member : squad.members) {
                squadKeyByMember.remove(member);
            }
            try {
                save();
            } catch (IOException error) {
                squadsByKey.put(key, squad);
                for (UUID member : squad.members) {
                    squadKeyByMember.put(member, key);
                }
                return storageFailure(context, "disband squad", error);
            }
            // The removed Squad still holds its members, so every former member who is online gets
            // the message.
            broadcast(context.getSource().getServer(), squad, "chaotic.squad.disbanded", squad.name);
            return 1;
        }
    }

    private int kick(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer leader = context.getSource().getPlayerOrException();
        ServerPlayer target = EntityArgument.getPlayer(context, ARG_PLAYER);
        synchronized (this) {
            if (!requireLoaded(context)) {
                return 0;
            }
            Squad squad = squadFor(leader.getUUID());
            if (squad == null || !squad.leader.equals(leader.getUUID())) {
                // One combined check: no squad gives not_member, and a squad led by someone else
                // gives leader_only.
                return fail(context, squad == null ? KEY_NOT_MEMBER : KEY_LEADER_ONLY);
            }
            if (leader.getUUID().equals(target.getUUID())) {
                // The leader cannot kick themselves and is pointed to disband instead.
                return fail(context, "chaotic.squad.use_disband");
            }
            // remove both tests membership and performs the removal; false means the target was
            // not in this squad.
            if (!squad.members.remove(target.getUUID())) {
                return fail(context, "chaotic.squad.target_not_member");
            }
            // Recomputed from the name; it equals the map key because readSquad and rename keep
            // key and name in step.
            String key = normalize(squad.name);
            squadKeyByMember.remove(target.getUUID());
            try {
                save();
            } catch (IOException error) {
                squad.members.add(target.getUUID());
                squadKeyByMember.put(target.getUUID(), key);
                return storageFailure(context, "remove squad member", error);
            }
            // Only the leader and the target are told; other members get no message.
            send(leader, "chaotic.squad.kicked", target.getScoreboardName());
            send(target, "chaotic.squad.kicked_target", squad.name);
            return 1;
        }
    }

    private int promote(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer leader = context.getSource().getPlayerOrException();
        ServerPlayer target = EntityArgument.getPlayer(context, ARG_PLAYER);
        synchronized (this) {
            if (!requireLoaded(context)) {
                return 0;
            }
            Squad squad = squadFor(leader.getUUID());
            if (squad == null || !squad.leader.equals(leader.getUUID())) {
                return fail(context, squad == null ? KEY_NOT_MEMBER : KEY_LEADER_ONLY);
            }
            // Membership is checked first; the leader is a member, so targeting oneself reaches
            // promote_self.
            if (!squad.members.contains(target.getUUID())) {
                return fail(context, "chaotic.squad.target_not_member");
            }
            if (leader.getUUID().equals(target.getUUID())) {
                return fail(context, "chaotic.squad.promote_self");
            }
            UUID previousLeader = squad.leader;
            // The previous leader stays in the squad as an ordinary member.
            squad.leader = target.getUUID();
            try {
                save();
            } catch (IOException error) {
                squad.leader = previousLeader;
                return storageFailure(context, "promote squad member", error);
            }
            broadcast(context.getSource().getServer(), squad, "chaotic.squad.promoted", target.getScoreboardName());
            return 1;
        }
    }

    private int rename(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer leader = context.getSource().getPlayerOrException();
        String requestedName = StringArgumentType.getString(context, "name");
        // Validated before taking the lock because it reads no shared state.
        if (!isValidName(requestedName)) {
            return fail(context, "chaotic.squad.name_invalid", MAX_NAME_LENGTH);
        }
        synchronized (this) {
            if (!requireLoaded(context)) {
                return 0;
            }
            String oldKey = squadKeyByMember.get(leader.getUUID());
            Squad squad = oldKey == null ? null : squadsByKey.get(oldKey);
            if (squad == null || !squad.leader.equals(leader.getUUID())) {
                return fail(context, squad == null ? KEY_NOT_MEMBER : KEY_LEADER_ONLY);
            }
            String newKey = normalize(requestedName);
            // A case-only change such as "red_team" to "Red_Team" keeps the same key and skips the
            // taken check; remove then put stores the new spelling under it.
            if (!newKey.equals(oldKey) && squadsByKey.containsKey(newKey)) {
                return fail(context, "chaotic.squad.name_taken");
            }
            String oldName = squad.name;
            squadsByKey.remove(oldKey);
            squad.name = requestedName;
            squadsByKey.put(newKey, squad);
            // Every member's index entry moves from the old key to the new one.
            squadKeyByMember.replaceAll((member, key) -> key.equals(oldKey) ? newKey : key);
            try {
                save();
            } catch (IOException error) {
                // Undone in reverse: the new key is removed first, so a case-only rename, where
                // both keys are the same, ends with the old name under that key.
                squadsByKey.remove(newKey);
                squad.name = oldName;
                squadsByKey.put(oldKey, squad);
                squadKeyByMember.replaceAll((member, key) -> key.equals(newKey) ? oldKey : key);
                return storageFailure(context, "rename squad", error);
            }
            broadcast(context.getSource().getServer(), squad, "chaotic.squad.renamed", oldName, requestedName);
            return 1;
        }
    }

    private int info(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        synchronized (this) {
            if (!requireLoaded(context)) {
                return 0;
            }
            Squad squad = squadFor(player.getUUID());
            if (squad == null) {
                return fail(context, KEY_NOT_MEMBER);
            }
            // Sends the header, member and stats lines only to the calling player.
            sendSquadInfo(player, context.getSource().getServer(), squad);
            return 1;
        }
    }

    /**
     * Needs no player, so the console can run it too.
     */
    private int list(CommandContext<CommandSourceStack> context) {
        synchronized (this) {
            if (!requireLoaded(context)) {
                return 0;
            }
            // allSquads is synchronized too; Java monitors are reentrant, so the nested lock on
            // this registry does not block.
            List<SquadView> squads = allSquads();
            if (squads.isEmpty()) {
                // Returns 1 with the empty message when there are no squads.
                context.getSource().sendSuccess(() -> Component.translatable("chaotic.squad.list_empty"), false);
                return 1;
            }
            context.getSource().sendSuccess(() -> Component.translatable("chaotic.squad.list_header", squads.size()), false);
            for (SquadView squad : squads) {
                context.getSource().sendSuccess(
                        () -> Component.translatable(
                                "chaotic.squad.list_entry",
                                squad.name(),
                                squad.memberIds().size(),
                                squad.reputation(),
                                squad.missionsCompleted()),
                        false);
            }
            // When squads exist the command result is how many were listed, e.g. 3 for three
            // squads.
            return squads.size();
        }
    }

    private void sendSquadInfo(ServerPlayer player, MinecraftServer server, Squad squad) {
        player.sendSystemMessage(Component.translatable(
                "chaotic.squad.info_header", squad.name, squad.members.size(), MAX_MEMBERS));
        for (UUID memberId : squad.members) {
            ServerPlayer onlineMember = server.getPlayerList().getPlayer(memberId);
            // Offline members appear as their UUID string, since only online players supply a name
            // here.
            String name = onlineMember == null ? memberId.toString() : onlineMember.getScoreboardName();
            player.sendSystemMessage(Component.translatable(
                    "chaotic.squad.info_member", name, memberId.equals(squad.leader)));
        }
        player.sendSystemMessage(Component.translatable(
                "chaotic.squad.info_stats", squad.reputation, squad.missionsCompleted));
    }

    private boolean requireLoaded(CommandContext<CommandSourceStack> context) {
        if (loaded) {
            return true;
        }
        // Reports the failure to the caller; each handler then returns 0 itself.
        context.getSource().sendFailure(Component.translatable("chaotic.squad.storage_unavailable"));
        return false;
    }

    /**
     * Keys are visited in sorted order, so when a player appears in several records, the squad
     * whose key sorts first keeps them and later copies are dropped, unless they lead a later one.
     */
    private void rebuildMembershipIndex() {
        squadKeyByMember.clear();
        List<String> keys = new ArrayList<>(squadsByKey.keySet());
        keys.sort(Comparator.naturalOrder());
        for (String key : keys) {
            Squad squad = squadsByKey.get(key);
            // Iterates over a copy because the loop removes duplicates from squad.members.
            List<UUID> members = new ArrayList<>(squad.members);
            for (UUID member : members) {
                String previous = squadKeyByMember.putIfAbsent(member, key);
                if (previous != null) {
                    squad.members.remove(member);
                    // Each dropped duplicate adds one to invalidRecordsSkipped.
                    recordInvalid("duplicate-member-" + member);
                }
            }
            // A leader that was dropped as a duplicate is added back, and the index is pointed at
            // this squad, so every squad keeps its leader. An earlier squad that held the leader
            // as a plain member drops them; one that the same player also leads keeps them.
            if (!squad.members.contains(squad.leader)) {
                squad.members.add(squad.leader);
                // put returns the key that already held the leader. It is never null here, because
                // readSquad added the leader and the loop removed them only after putIfAbsent
                // found an earlier key.
                Squad earlier = squadsByKey.get(squadKeyByMember.put(squad.leader, key));
                if (!earlier.leader.equals(squad.leader)) {
                    earlier.members.remove(squad.leader);
                }
            }
        }
    }

    /**
     * Returns the internal Squad, not a copy; each caller holds the registry's lock.
     */
    private Squad squadFor(UUID playerId) {
        String key = squadKeyByMember.get(playerId);
        return key == null ? null : squadsByKey.get(key);
    }

    private void broadcast(MinecraftServer server, Squad squad, String translationKey, Object... arguments) {
        // Offline members are skipped, and nothing stores the message for them.
        for (UUID memberId : squad.members) {
            ServerPlayer member = server.getPlayerList().getPlayer(memberId);
            if (member != null) {
                member.sendSystemMessage(Component.translatable(translationKey, arguments));
            }
        }
    }

    /**
     * List.copyOf keeps insertion order and takes a copy, so later roster changes do not show in a
     * view already handed out.
     */
    private static SquadView viewOf(Squad squad) {
        return new SquadView(squad.name, squad.leader, List.copyOf(squad.members),
                squad.createdAtEpochSecond, squad.missionsCompleted, squad.reputation);
    }

    /**
     * Writes UUIDs separated by commas in insertion order; an empty set gives an empty string,
     * which readSquad reads as no members.
     */
    private static String joinMembers(Set<UUID> members) {
        StringBuilder joined = new StringBuilder();
        for (UUID member : members) {
            if (!joined.isEmpty()) {
                joined.append(',');
            }
            joined.append(member);
        }
        return joined.toString();
    }

    /**
     * "Red_Team" passes; "ab" is too short, "red team" has a space, and a 17-character name is too
     * long.
     */
    private static boolean isValidName(String name) {
        return name != null
                && name.length() <= MAX_NAME_LENGTH
                && VALID_NAME.matcher(name).matches();
    }

    private static String normalize(String name) {
        // Locale.ROOT keeps the lowercasing the same whatever the server's default locale.
        return name.toLowerCase(Locale.ROOT);
    }

    private static int parseNonNegativeInt(String value) {
        // Non-numbers throw NumberFormatException and negatives throw IllegalArgumentException;
        // load catches both types and skips the squad.
        int parsed = Integer.parseInt(value);
        if (parsed < 0) {
            throw new IllegalArgumentException("Expected non-negative integer.");
        }
        return parsed;
    }

    private static long parseNonNegativeLong(String value) {
        // Same rule as the int version, for the creation time.
        long parsed = Long.parseLong(value);
        if (parsed < 0) {
            throw new IllegalArgumentException("Expected non-negative integer.");
        }
        return parsed;
    }

    private void recordInvalid(String key) {
        // Logs and counts only; loading continues with the next record.
        invalidRecordsSkipped++;
        LOGGER.warn("Skipping malformed Chaotic squad record '{}'", key);
    }

    private int fail(CommandContext<CommandSourceStack> context, String key, Object... arguments) {
        context.getSource().sendFailure(Component.translatable(key, arguments));
        // Returns 0, the failure result of a command, so handlers can return it directly.
        return 0;
    }

    private int storageFailure(CommandContext<CommandSourceStack> context, String operation, IOException error) {
        // Logs the cause with the operation text; the player sees only a generic save_failed
        // message.
        LOGGER.error("Could not {} in Chaotic squad storage", operation, error);
        context.getSource().sendFailure(Component.translatable("chaotic.squad.save_failed"));
        return 0;
    }

    /**
     * Accepts any Player, and is used for the caller, invitees and kick targets.
     */
    private static void send(Player player, String key, Object... arguments) {
        player.sendSystemMessage(Component.translatable(key, arguments));
    }

    /**
     * Immutable snapshot handed out by findFor and allSquads.
     */
    public record SquadView(
            String name, UUID leader, List<UUID> memberIds,
            long createdAtEpochSecond, int missionsCompleted, int reputation) {}

    /**
     * Mutable state owned by the registry and changed only while its lock is held.
     */
    private static final class Squad {
        /**
         * Changed by rename; its lowercase form is always the squad's key.
         */
        private String name;
        /**
         * Changed by promote; always contained in members.
         */
        private UUID leader;
        /**
         * Insertion-ordered, so info and broadcasts list members in join order, after any
         * reordering on load.
         */
        private final LinkedHashSet<UUID> members;
        /**
         * Seconds since the epoch; 0 when the stored record lacked it.
         */
        private final long createdAtEpochSecond;
        private int missionsCompleted;
        private int reputation;

        private Squad(
                String name, UUID leader, LinkedHashSet<UUID> members,
                long createdAtEpochSecond, int missionsCompleted, int reputation) {
            this.name = name;
            this.leader = leader;
            this.members = members;
            this.createdAtEpochSecond = createdAtEpochSecond;
            this.missionsCompleted = missionsCompleted;
            this.reputation = reputation;
        }
    }

    /**
     * squadKey is the normalized key of the squad at the moment of the invite.
     */
    private record Invitation(String squadKey, Instant createdAt) {}
}
