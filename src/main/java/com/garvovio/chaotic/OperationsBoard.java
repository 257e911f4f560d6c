/*
 * Keeps one active contract per player and advances it from gameplay events. Kills of Monster
 * entities, treatments, revives, extractions and travel sampled every 20 ticks all count, and the
 * same events are forwarded to PlayerProgression for missions. All per-player state sits in the
 * states map, guarded by this object's monitor, and is written as a properties file under the
 * world folder. onServerStarting must load that file before commands, progress or saves do
 * anything. A finished contract is saved first and only then paid out as experience and, for squad
 * members, SquadRegistry reputation.
 */
package com.garvovio.chaotic;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class OperationsBoard {
    /**
     * The constant's name() is what save stores and load parses back with valueOf. If a stored
     * name no longer matches a constant, that field is skipped and the player's contract is reset
     * to none on load.
     */
    public enum Contract {
        HOSTILE_SWEEP(12, 220, 4, "chaotic.operation.desc.hostile_sweep"),
        SCOUTING_RUN(800, 170, 3, "chaotic.operation.desc.scouting_run"),
        FIELD_TRIAGE(4, 150, 3, "chaotic.operation.desc.field_triage"),
        RESCUE_DETAIL(2, 250, 5, "chaotic.operation.desc.rescue_detail"),
        HOLD_THE_LINE(600, 180, 3, "chaotic.operation.desc.hold_the_line"),
        EXTRACTION(1, 125, 2, "chaotic.operation.desc.extraction");

        private final int goal;
        private final int rewardExperience;
        private final int reputationReward;
        private final String descriptionKey;

        Contract(int goal, int rewardExperience, int reputationReward, String descriptionKey) {
            this.goal = goal;
            this.rewardExperience = rewardExperience;
            this.reputationReward = reputationReward;
            this.descriptionKey = descriptionKey;
        }

        public int goal() { return goal; }
        public int rewardExperience() { return rewardExperience; }
        public int reputationReward() { return reputationReward; }
        public String descriptionKey() { return descriptionKey; }
    }

    /**
     * increment saves when progress / 10 changes. For example, 9 to 10 or 19 to 23 saves, but 11
     * to 18 does not.
     */
    private static final int SAVE_EVERY_PROGRESS = 10;
    private static final String ARG_CONTRACT = "contract";
    private static final Logger LOGGER = LoggerFactory.getLogger(OperationsBoard.class);

    private final PlayerProgression progression;
    private final SquadRegistry squads;
    /**
     * Entries are created lazily by stateFor and cleared by load; save writes every entry,
     * including players with no contract.
     */
    private final Map<UUID, OperationState> states = new HashMap<>();
    /**
     * Holds each player's last sampled position, used only by sampleTravel; it is never persisted
     * and is cleared on load, server stop and logout.
     */
    private final Map<UUID, TravelSample> travelSamples = new HashMap<>();
    private Path storageFile;
    /**
     * Becomes true only after load finishes without throwing. save refuses to run while it is
     * false, so a failed load cannot overwrite the stored file with an empty board.
     */
    private boolean loaded;

    public OperationsBoard(PlayerProgression progression, SquadRegistry squads) {
        this.progression = progression;
        this.squads = squads;
    }

    @SubscribeEvent
    public void onServerStarting(ServerStartingEvent event) {
        Path file = event.getServer().getWorldPath(LevelResource.ROOT)
                .resolve("chaotic").resolve("operations.properties");
        try {
            load(file);
        } catch (IOException exception) {
            // loaded stays false here, so commands answer with storage_unavailable and increment
            // ignores all activity until a later load succeeds.
            LOGGER.error("Failed loading Chaotic operations; accepting contracts is disabled", exception);
        }
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        try {
            save();
        } catch (IOException exception) {
            LOGGER.error("Failed saving Chaotic operations", exception);
        }
        // Without this, a first sample after a restart would be measured against a stale position.
        travelSamples.clear();
    }

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        // Registers /operation with list, status, accept <contract>, abandon and records; every
        // subcommand except list needs a player source.
        dispatcher.register(Commands.literal("operation")
                .then(Commands.literal("list").executes(this::list))
                .then(Commands.literal("status").executes(this::status))
                .then(Commands.literal("accept").then(Commands.argument(ARG_CONTRACT, StringArgumentType.word())
                        .executes(this::accept)))
                .then(Commands.literal("abandon").executes(this::abandon))
                .then(Commands.literal("records").executes(this::records)));
    }

    public synchronized void load(Path file) throws IOException {
        storageFile = file;
        // Reset first so that any exception thrown below leaves the board marked unloaded.
        loaded = false;
        states.clear();
        travelSamples.clear();
        // A missing file is not an error: the folder is created and the board starts empty but
        // usable.
        if (!Files.exists(file)) {
            Files.createDirectories(file.getParent());
            loaded = true;
            return;
        }
        Properties properties = new Properties();
        try (InputStream input = Files.newInputStream(file)) {
            properties.load(input);
        } catch (IllegalArgumentException exception) {
            throw new IOException("Chaotic operations storage contains malformed properties.", exception);
        }
        Map<UUID, OperationState> decoded = new HashMap<>();
        // Each key is decoded on its own, so one bad key is logged and skipped without losing the
        // rest.
        for (String property : properties.stringPropertyNames()) readProperty(property, properties, decoded);
        for (Map.Entry<UUID, OperationState> entry : decoded.entrySet()) {
            OperationState state = entry.getValue();
            // A player with no contract always has progress reset to 0. Progress above the goal is
            // also cleared, so HOSTILE_SWEEP at 15 of 12 is reset. Progress exactly at the goal is
            // kept, because that is the state complete restores after a failed save.
            if (state.contract == null || state.progress > state.contract.goal()) {
                LOGGER.warn("Resetting inconsistent operation for player {}", entry.getKey());
                state.contract = null;
                state.progress = 0;
            }
            states.put(entry.getKey(), state);
        }
        loaded = true;
    }

    /**
     * Keys have the form <player UUID>.<field>. The split is at the first dot, and a separator
     * below 1 means there is no dot or the key starts with one.
     */
    private void readProperty(String property, Properties properties, Map<UUID, OperationState> decoded) {
        int separator = property.indexOf('.');
        if (separator < 1) {
            LOGGER.warn("Ignoring malformed operation field '{}'", property);
            return;
        }
        UUID id;
        try {
            id = UUID.fromString(property.substring(0, separator));
        } catch (IllegalArgumentException exception) {
            LOGGER.warn("Ignoring operation with invalid player ID in '{}'", property);
            return;
        }
        String field = property.substring(separator + 1);
        // The entry is created before the field is validated, so a player whose every field fails
        // still ends up with a default state.
        OperationState state = decoded.computeIfAbsent(id, ignored -> new OperationState());
        try {
            readField(state, field, properties.getProperty(property));
        } catch (IllegalArgumentException exception) {
            LOGGER.warn("Ignoring invalid operation field '{}'", property);
        }
    }

    private void readField(OperationState state, String field, String value) {
        switch (field) {
            // A blank value means no contract, matching the empty string save writes for null.
            case "contract" -> state.contract = value.isBlank() ? null : Contract.valueOf(value);
            case "progress" -> state.progress = parseNonNegative(value);
            case "completed" -> state.completed = parseNonNegative(value);
            case "abandoned" -> state.abandoned = parseNonNegative(value);
            case "earnedExperience" -> state.earnedExperience = parseNonNegative(value);
            default -> LOGGER.warn("Ignoring unknown operations field '{}'", field);
        }
    }

    /**
     * Every player is written as five keys, contract, progress, completed, abandoned and
     * earnedExperience, all rebuilt from memory on each call.
     */
    public synchronized void save() throws IOException {
        if (storageFile == null || !loaded) throw new IOException("Operations storage has not been initialized.");
        Files.createDirectories(storageFile.getParent());
        Properties properties = new Properties();
        for (Map.Entry<UUID, OperationState> entry : states.entrySet()) {
            String prefix = entry.getKey() + ".";
            OperationState state = entry.getValue();
            properties.setProperty(prefix + "contract", state.contract == null ? "" : state.contract.name());
            properties.setProperty(prefix + "progress", Integer.toString(state.progress));
            properties.setProperty(prefix + "completed", Integer.toString(state.completed));
            properties.setProperty(prefix + "abandoned", Integer.toString(state.abandoned));
            properties.setProperty(prefix + "earnedExperience", Integer.toString(state.earnedExperience));
        }
        // The data is written to a sibling .tmp file first, and ChaoticServerConfig.moveAtomically
        // then puts it in place of storageFile.
        Path temporary = storageFile.resolveSibling(storageFile.getFileName() + ".tmp");
        try (OutputStream output = Files.newOutputStream(temporary)) {
            properties.store(output, "Chaotic per-player field operations and contract history");
        }
        ChaoticServerConfig.moveAtomically(temporary, storageFile);
    }

    public synchronized void recordTreatment(ServerPlayer player) {
        // Only counts if FIELD_TRIAGE is the player's active contract; the progression update
        // happens whether or not it is.
        increment(player, Contract.FIELD_TRIAGE, 1);
        progressionCompletion(() -> progression.recordTreatment(player.getUUID()), player);
    }

    public synchronized void recordRevive(ServerPlayer medic, ServerPlayer patient) {
        // The medic, not the patient, gets the contract progress.
        increment(medic, Contract.RESCUE_DETAIL, 1);
        progressionCompletion(() -> progression.recordRevive(medic.getUUID(), patient.getUUID()), medic);
    }

    public synchronized void recordHostileKill(ServerPlayer player) {
        increment(player, Contract.HOSTILE_SWEEP, 1);
        progressionCompletion(() -> progression.recordHostileKill(player.getUUID()), player);
    }

    public synchronized void recordExtraction(ServerPlayer player) {
        increment(player, Contract.EXTRACTION, 1);
        progressionCompletion(() -> progression.recordExtraction(player.getUUID()), player);
    }

    @SubscribeEvent
    public void onLivingDeath(LivingDeathEvent event) {
        // Only counts when the killing entity in the damage source is a server player and the
        // victim is a Monster.
        if (event.getSource().getEntity() instanceof ServerPlayer player && event.getEntity() instanceof Monster) {
            recordHostileKill(player);
        }
    }

    @SubscribeEvent
    public void onPlayerTick(PlayerTickEvent.Post event) {
        // tickCount % 20 limits both the travel sample and the action bar refresh to once every 20
        // ticks per player.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.tickCount % 20 != 0) return;
        sampleTravel(player);
        synchronized (this) {
            OperationState state = states.get(player.getUUID());
            if (state != null && state.contract != null) {
                player.connection.send(new ClientboundSetActionBarTextPacket(Component.translatable(
                        "chaotic.operation.actionbar", operationName(state.contract),
                        state.progress, state.contract.goal())));
            }
        }
    }

    @SubscribeEvent
    public synchronized void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        travelSamples.remove(player.getUUID());
        try {
            save();
        } catch (IOException exception) {
            LOGGER.error("Failed saving operation progress for {}", player.getScoreboardName(), exception);
        }
    }

    public synchronized OperationSnapshot snapshot(UUID playerId) {
        OperationState state = states.get(playerId);
        // Unknown players get an all-zero snapshot without an entry being created, unlike
        // stateFor.
        if (state == null) return new OperationSnapshot(null, 0, 0, 0, 0);
        return new OperationSnapshot(state.contract, state.progress,
                state.completed, state.abandoned, state.earnedExperience);
    }

    public synchronized int activeOperations() {
        return (int) states.values().stream().filter(state -> state.contract != null).count();
    }

    public synchronized boolean isLoaded() { return loaded; }

    public synchronized long contractsCompleted() {
        return states.values().stream().mapToLong(state -> state.completed).sum();
    }

    /**
     * Needs no loaded storage; the command result is the number of catalog entries sent.
     */
    private int list(CommandContext<CommandSourceStack> context) {
        for (Contract contract : Contract.values()) {
            context.getSource().sendSuccess(() -> Component.translatable("chaotic.operation.catalog_entry",
                    operationName(contract), contract.goal(), contract.rewardExperience(),
                    Component.translatable(contract.descriptionKey())), false);
        }
        return Contract.values().length;
    }

    private int status(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        synchronized (this) {
            if (!requireLoaded(context)) return 0;
            OperationSnapshot snapshot = snapshot(player.getUUID());
            if (snapshot.contract() == null) {
                player.sendSystemMessage(Component.translatable("chaotic.operation.no_active"));
            } else {
                player.sendSystemMessage(Component.translatable("chaotic.operation.status",
                        operationName(snapshot.contract()), snapshot.progress(), snapshot.contract().goal(),
                        snapshot.contract().rewardExperience()));
            }
            return 1;
        }
    }

    /**
     * The argument is upper-cased with Locale.ROOT, so typing hostile_sweep selects HOSTILE_SWEEP.
     * Unknown names fail before the monitor is taken.
     */
    private int accept(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        Contract contract;
        try {
            contract = Contract.valueOf(StringArgumentType.getString(context, ARG_CONTRACT)
                    .toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            return fail(context, "chaotic.operation.contract_invalid");
        }
        synchronized (this) {
            if (!requireLoaded(context)) return 0;
            OperationState state = stateFor(player.getUUID());
            // A player can hold only one contract; it must be abandoned or completed before
            // another is accepted.
            if (state.contract != null) return fail(context, "chaotic.operation.already_active",
                    operationName(state.contract));
            state.contract = contract;
            state.progress = 0;
            // The accept is saved before it is confirmed. If the save fails, the contract is
            // cleared again so memory matches the file.
            try {
                save();
            } catch (IOException exception) {
                state.contract = null;
                return storageFailure(context, "accept", exception);
            }
            player.sendSystemMessage(Component.translatable("chaotic.operation.accepted",
                    operationName(contract), contract.goal(), contract.rewardExperience()));
            return 1;
        }
    }

    private int abandon(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        synchronized (this) {
            if (!requireLoaded(context)) return 0;
            OperationState state = stateFor(player.getUUID());
            if (state.contract == null) return fail(context, "chaotic.operation.no_active");
            Contract previousContract = state.contract;
            int previousProgress = state.progress;
            // All three changes are undone together if the save fails, so a failed abandon leaves
            // the contract, progress and abandoned count as they were.
            state.contract = null;
            state.progress = 0;
            state.abandoned++;
            try {
                save();
            } catch (IOException exception) {
                state.contract = previousContract;
                state.progress = previousProgress;
                state.abandoned--;
                return storageFailure(context, "abandon", exception);
            }
            player.sendSystemMessage(Component.translatable("chaotic.operation.abandoned",
                    operationName(previousContract)));
            return 1;
        }
    }

    /**
     * Combines this board's counters with the PlayerProgression profile into two chat messages.
     */
    private int records(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        OperationSnapshot operation = snapshot(player.getUUID());
        PlayerProgression.Profile profile = progression.get(player.getUUID());
        player.sendSystemMessage(Component.translatable("chaotic.operation.records",
                operation.completed(), operation.abandoned(), operation.earnedExperience()));
        player.sendSystemMessage(Component.translatable("chaotic.operation.combat_records",
                profile.hostileKills(), profile.blocksTravelled(),
                profile.timesDowned(), profile.extractions()));
        return 1;
    }

    /**
     * Measures straight-line distance between samples 20 ticks apart. The sample is replaced
     * before any check, so a rejected move still becomes the start of the next measurement.
     */
    private void sampleTravel(ServerPlayer player) {
        UUID playerId = player.getUUID();
        Vec3 current = player.position();
        TravelSample previous = travelSamples.put(
                playerId, new TravelSample(current, player.level()));
        // The first sample, or one taken after a change of level, only sets a new starting point
        // and counts nothing.
        if (previous == null || previous.level != player.level()) return;
        double distance = previous.position.distanceTo(current);
        // Jumps over 64 blocks, moves under 0.75 blocks, riding and being dead all count nothing.
        // A move of 5.9 blocks counts as 5.
        if (!Double.isFinite(distance) || distance < 0.75 || distance > 64.0
                || player.isPassenger() || !player.isAlive()) return;
        int travelled = (int) Math.floor(distance);
        if (travelled < 1) return;
        increment(player, Contract.SCOUTING_RUN, travelled);
        progressionCompletion(() -> progression.recordTravel(playerId, travelled), player);
    }

    /**
     * Progress is capped at the goal. HOSTILE_SWEEP at 11 plus one kill reaches 12 and completes.
     * SCOUTING_RUN at 795 plus 9 blocks gives min(800, 804) = 800 and completes.
     */
    private void increment(ServerPlayer player, Contract expected, int amount) {
        synchronized (this) {
            if (!loaded) return;
            OperationState state = stateFor(player.getUUID());
            // Activity for any other contract, or with no contract, is ignored here.
            if (state.contract != expected) return;
            int previousProgress = state.progress;
            state.progress = Math.min(expected.goal(), state.progress + amount);
            if (state.progress >= expected.goal()) {
                complete(player, state);
                return;
            }
            // Persist only when progress crosses a multiple of SAVE_EVERY_PROGRESS.
            if (state.progress / SAVE_EVERY_PROGRESS != previousProgress / SAVE_EVERY_PROGRESS) {
                try {
                    save();
                } catch (IOException exception) {
                    LOGGER.error("Failed persisting contract progress for {}", player.getScoreboardName(), exception);
                    player.sendSystemMessage(Component.translatable("chaotic.operation.save_failed"));
                }
            }
        }
    }

    /**
     * Runs with the monitor already held by increment. Counters are updated and the contract
     * cleared before saving.
     */
    private void complete(ServerPlayer player, OperationState state) {
        Contract contract = state.contract;
        if (contract == null) return;
        int oldCompleted = state.completed;
        int oldEarnedExperience = state.earnedExperience;
        state.completed++;
        state.earnedExperience = Math.addExact(state.earnedExperience, contract.rewardExperience());
        state.contract = null;
        state.progress = 0;
        // The completion is saved before anything is awarded. A failed save awards nothing and
        // reopens the contract, so the next activity retries it and the rewards are given once.
        try {
            save();
        } catch (IOException exception) {
            state.completed = oldCompleted;
            state.earnedExperience = oldEarnedExperience;
            state.contract = contract;
            // Restoring progress to the goal, not above it, is a state load accepts, so the
            // reopened contract survives a restart.
            state.progress = contract.goal();
            LOGGER.error("Could not persist completed operation for {}", player.getScoreboardName(), exception);
            player.sendSystemMessage(Component.translatable("chaotic.operation.reward_failed"));
            return;
        }
        // Runs only after the completion is on disk. An exception here is logged and reported, but
        // the saved completion is not rolled back.
        try {
            PlayerProgression.Completion reward = progression.awardExperience(
                    player.getUUID(), contract.rewardExperience());
            progression.recordContractCompletion(player.getUUID());
            // Reputation is added only when SquadRegistry finds a squad for the player.
            if (squads.findFor(player.getUUID()) != null) {
                squads.addReputation(player.getUUID(), contract.reputationReward());
            }
            player.sendSystemMessage(Component.translatable("chaotic.operation.completed",
                    operationName(contract), contract.rewardExperience(), state.completed));
            if (reward.leveledUp()) player.sendSystemMessage(Component.translatable(
                    "chaotic.progress.level_up", reward.level()));
            if (squads.findFor(player.getUUID()) != null) {
                player.sendSystemMessage(Component.translatable(
                        "chaotic.squad.reputation_earned", contract.reputationReward()));
            }
        } catch (IOException | ArithmeticException exception) {
            LOGGER.error("Could not award completed operation for {}", player.getScoreboardName(), exception);
            player.sendSystemMessage(Component.translatable("chaotic.progress.save_failed"));
        }
    }

    /**
     * Does nothing while the board is unloaded. Otherwise it runs the progression update and tells
     * the player about any finished mission and any level-up.
     */
    private void progressionCompletion(ProgressionAction action, ServerPlayer player) {
        if (!loaded) return;
        try {
            PlayerProgression.Completion completion = action.run();
            if (completion.completed()) player.sendSystemMessage(Component.translatable("chaotic.mission.completed",
                    missionName(completion.mission()), completion.experience()));
            if (completion.leveledUp()) player.sendSystemMessage(Component.translatable(
                    "chaotic.progress.level_up", completion.level()));
        } catch (IOException | ArithmeticException exception) {
            LOGGER.error("Could not update progression for {}", player.getScoreboardName(), exception);
            player.sendSystemMessage(Component.translatable("chaotic.progress.save_failed"));
        }
    }

    /**
     * Lets the progression calls, which can throw IOException, be passed as lambdas.
     */
    @FunctionalInterface
    private interface ProgressionAction {
        PlayerProgression.Completion run() throws IOException;
    }

    /**
     * Sends the storage_unavailable failure to the command source when the board is not loaded.
     */
    private boolean requireLoaded(CommandContext<CommandSourceStack> context) {
        if (loaded) return true;
        context.getSource().sendFailure(Component.translatable("chaotic.operation.storage_unavailable"));
        return false;
    }

    /**
     * Creates and stores an empty state on first use, so callers always get a mutable entry.
     */
    private OperationState stateFor(UUID playerId) {
        return states.computeIfAbsent(playerId, ignored -> new OperationState());
    }

    /**
     * A result of 0 tells Brigadier the command failed; the varargs become the translation
     * arguments.
     */
    private int fail(CommandContext<CommandSourceStack> context, String key, Object... args) {
        context.getSource().sendFailure(Component.translatable(key, args));
        return 0;
    }

    private int storageFailure(CommandContext<CommandSourceStack> context, String action, IOException error) {
        LOGGER.error("Could not {} a Chaotic operation", action, error);
        context.getSource().sendFailure(Component.translatable("chaotic.operation.save_failed"));
        return 0;
    }

    private static int parseNonNegative(String value) {
        // A non-numeric value throws NumberFormatException, an IllegalArgumentException, which
        // readProperty catches like the negative case.
        int parsed = Integer.parseInt(value);
        if (parsed < 0) throw new IllegalArgumentException("Expected a non-negative integer.");
        return parsed;
    }

    /**
     * For example, EXTRACTION maps to the key chaotic.operation.name.extraction.
     */
    private static Component operationName(Contract contract) {
        return Component.translatable("chaotic.operation.name."
                + contract.name().toLowerCase(Locale.ROOT));
    }

    /**
     * Same lowercase scheme under chaotic.mission.name.
     */
    private static Component missionName(PlayerProgression.Mission mission) {
        return Component.translatable("chaotic.mission.name."
                + mission.name().toLowerCase(Locale.ROOT));
    }

    /**
     * A read-only copy of one player's counters, handed out so callers never touch the mutable
     * state.
     */
    public record OperationSnapshot(Contract contract, int progress, int completed,
            int abandoned, int earnedExperience) { }

    /**
     * The mutable per-player record. It is only changed while the board's monitor is held, except
     * during load, which builds entries before publishing them.
     */
    private static final class OperationState {
        private Contract contract;
        private int progress;
        private int completed;
        private int abandoned;
        private int earnedExperience;
    }

    /**
     * The level is kept so that sampleTravel can compare it by identity and skip measuring across
     * levels.
     */
    private record TravelSample(Vec3 position, ServerLevel level) { }
}
