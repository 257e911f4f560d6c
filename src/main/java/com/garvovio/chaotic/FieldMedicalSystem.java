/*
 * Keeps a medical record for each player, keyed by UUID, and persists all of them to a properties
 * file inside the world folder. Damage reports, right-clicks with medical items, per-tick decay
 * and three /medical commands all update these records. Server start calls load, which sets the
 * storage path and the loaded flag; until that succeeds, the impact, treatment and tick handlers
 * do nothing and save refuses to write. All access to the record map happens under this object's
 * monitor. On save each record is flattened into "uuid.field" keys, and on load it is rebuilt one
 * field at a time.
 */
package com.garvovio.chaotic;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks persistent combat injuries and treatment history for every player.
 */
public final class FieldMedicalSystem {
    private static final Logger LOGGER = LoggerFactory.getLogger(FieldMedicalSystem.class);
    /**
     * Shared by onPlayerTick and recordImpact. The tick handler saves when a player's tickCount is
     * a multiple of 200, which is every ten seconds at 20 ticks per second. recordImpact also
     * saves during the first three ticks of each such window.
     */
    private static final int SAVE_INTERVAL_TICKS = 200;
    /**
     * Unit for the cooldowns in Treatment: the syringe gets 2 × 100 = 200 ticks, adrenaline 400
     * and the painkiller 1200. The cooldown message shows 1200 ticks as 60 seconds.
     */
    private static final int BASE_MEDICATION_COOLDOWN = 100;

    /**
     * Notified through recordTreatment after each successful treatment, and at no other point in
     * this class.
     */
    private final OperationsBoard operations;
    /**
     * Entries are created lazily by recordFor, so a lookup for an unknown player adds a zeroed
     * record, and the next save writes that record out.
     */
    private final Map<UUID, MedicalRecord> records = new HashMap<>();
    /**
     * Set by load and reused by every save. It is null until the first load call, and save rejects
     * that state.
     */
    private Path storageFile;
    /**
     * Cleared at the start of load and set only when load finishes, so after a failed load the
     * handlers stay inert and save keeps throwing instead of writing partial data.
     */
    private boolean loaded;

    public FieldMedicalSystem(OperationsBoard operations) {
        this.operations = operations;
    }

    @SubscribeEvent
    public void onServerStarting(ServerStartingEvent event) {
        // Resolves to <world>/chaotic/medical.properties, so each world keeps its own set of
        // records.
        Path file = event.getServer().getWorldPath(LevelResource.ROOT)
                .resolve("chaotic")
                .resolve("medical.properties");
        try {
            load(file);
        } catch (IOException exception) {
            LOGGER.error("Failed loading Chaotic medical records; new records will remain in memory", exception);
        }
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        try {
            save();
        } catch (IOException exception) {
            LOGGER.error("Failed saving Chaotic medical records", exception);
        }
    }

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        // None of the subcommands takes arguments. Each acts on the command source's own player,
        // and getPlayerOrException fails the command for sources that are not players.
        dispatcher.register(Commands.literal("medical")
                .then(Commands.literal("status").executes(this::status))
                .then(Commands.literal("history").executes(this::history))
                .then(Commands.literal("rest").executes(this::rest)));
    }

    /**
     * Clears earlier state before reading, so calling it again replaces the records instead of
     * merging them. A missing file counts as empty storage; its parent directories are created so
     * later saves can write there.
     */
    public synchronized void load(Path file) throws IOException {
        storageFile = file;
        loaded = false;
        records.clear();
        if (!Files.exists(file)) {
            Files.createDirectories(file.getParent());
            loaded = true;
            return;
        }
        Properties properties = new Properties();
        try (InputStream input = Files.newInputStream(file)) {
            properties.load(input);
        } catch (IllegalArgumentException exception) {
            throw new IOException("Chaotic medical records contain malformed properties.", exception);
        }
        // Records are decoded into a separate map and copied into records only after the whole
        // file has been read, so an exception partway through leaves records empty.
        Map<UUID, MedicalRecord> decoded = new HashMap<>();
        for (String property : properties.stringPropertyNames()) {
            readProperty(property, properties, decoded);
        }
        records.putAll(decoded);
        loaded = true;
    }

    /**
     * Keys have the form "<uuid>.<field>", and splitting at the first dot works because UUID text
     * contains no dots. A key with no dot (separator -1), a key starting with a dot (separator 0),
     * or a key with an unparsable UUID is logged and dropped. A bad value drops only its own
     * field: that field stays zero and the player's other fields still load.
     */
    private void readProperty(String property, Properties properties, Map<UUID, MedicalRecord> decoded) {
        int separator = property.indexOf('.');
        if (separator < 1) {
            LOGGER.warn("Ignoring malformed medical record field '{}'", property);
            return;
        }
        UUID id;
        try {
            id = UUID.fromString(property.substring(0, separator));
        } catch (IllegalArgumentException exception) {
            LOGGER.warn("Ignoring medical record with invalid UUID in '{}'", property);
            return;
        }
        String field = property.substring(separator + 1);
        // The record is created before its field is parsed, so a UUID whose fields are all invalid
        // still comes back as a zeroed record.
        MedicalRecord record = decoded.computeIfAbsent(id, ignored -> new MedicalRecord());
        try {
            // The value is never null, because the key came from stringPropertyNames. Non-numeric
            // text makes Integer.parseInt throw NumberFormatException, which is an
            // IllegalArgumentException, so it is caught below along with range errors.
            record.read(field, properties.getProperty(property));
        } catch (IllegalArgumentException exception) {
            LOGGER.warn("Ignoring invalid medical record field '{}'", property);
        }
    }

    /**
     * Rewrites the whole map on every call, not just one player's record, so every saveQuietly
     * call persists all players. Throws until a load has completed.
     */
    public synchronized void save() throws IOException {
        if (!loaded || storageFile == null) {
            throw new IOException("Medical record storage has not been initialized.");
        }
        Files.createDirectories(storageFile.getParent());
        Properties properties = new Properties();
        for (Map.Entry<UUID, MedicalRecord> entry : records.entrySet()) {
            entry.getValue().write(entry.getKey(), properties);
        }
        // The data goes first to "medical.properties.tmp" beside the target. The try block closes
        // the stream before the move, so the move only ever sees complete content.
        Path temporary = storageFile.resolveSibling(storageFile.getFileName() + ".tmp");
        try (OutputStream output = Files.newOutputStream(temporary)) {
            properties.store(output, "Chaotic injuries, treatment history, and field vitals");
        }
        // ChaoticServerConfig.moveAtomically then puts the temporary file in place of the real
        // one.
        ChaoticServerConfig.moveAtomically(temporary, storageFile);
    }

    /**
     * Returns a copy of the numbers that callers can read outside the lock. For an unknown player
     * it also creates an empty record.
     */
    public synchronized MedicalSnapshot snapshot(UUID playerId) {
        return recordFor(playerId).snapshot();
    }

    /**
     * The count includes records created only by lookups, such as a /medical status from a player
     * who has never been hurt.
     */
    public synchronized int registeredRecords() {
        return records.size();
    }

    /**
     * NaN, infinite, zero and negative damage return before the lock is taken. Impacts that arrive
     * before load has finished are dropped rather than queued.
     */
    public void recordImpact(ServerPlayer player, float incomingDamage) {
        if (!Float.isFinite(incomingDamage) || incomingDamage <= 0.0F) {
            return;
        }
        synchronized (this) {
            if (!loaded) {
                return;
            }
            MedicalRecord record = recordFor(player.getUUID());
            // Damage is rounded up and floored at 1, so 0.2 damage still counts as severity 1; 8.5
            // damage gives severity 9, adding 27 pain, 3 blood loss and a bleed of 80 + 9 * 18 =
            // 242 ticks.
            // Severity is capped at one million, so an enormous hit cannot overflow the sums below.
            int severity = Math.max(1, (int) Math.min(1000000, Math.ceil(incomingDamage)));
            record.totalTrauma = Math.min(1000000, record.totalTrauma + severity);
            // Stores the entity's own tickCount, not world time.
            record.lastImpactTick = player.tickCount;
            // Restarts a 600-tick (30 second) combat window on every hit. While the window counts
            // down, tickCombatRecovery skips fatigue changes, pain decay, hydration and infection
            // growth.
            record.combatTicks = 600;
            record.pain = clamp(record.pain + severity * 3, 0, 100);
            // Blood loss grows by a third of severity, floored at 1: severity 2 adds 1 and
            // severity 9 adds 3.
            record.bloodLoss = clamp(record.bloodLoss + Math.max(1, severity / 3), 0, 100);
            // Keeps the longer of the current bleed and the new one, capped at 1200 ticks, which
            // is the read() limit. Severity 62 gives 80 + 1116 = 1196 ticks; severity 63 would
            // give 1214, so it is capped at 1200.
            record.activeBleedTicks = Math.max(record.activeBleedTicks, Math.min(1200, 80 + severity * 18));
            record.wounds++;
            if (severity >= 8) {
                // Concussion is capped at 12000 ticks, the upper bound read() accepts, so a severity
                // above 200 still writes a value the next load keeps.
                record.concussionTicks = Math.max(record.concussionTicks, Math.min(12000, severity * 60));
                // Fracture level is severity / 10, clamped to 1–3: severity 8 or 9 gives 1, 25
                // gives 2 and 30 or more gives 3. Math.max means a hit never lowers an existing
                // fracture.
                record.fractureSeverity = Math.max(record.fractureSeverity, Math.min(3, Math.max(1, severity / 10)));
            }
            // Infection risk rises by one on every fifth wound (wounds 5, 10, 15 and so on).
            if (record.wounds % 5 == 0) {
                record.infectionRisk = clamp(record.infectionRisk + 1, 0, 100);
            }
            applyClinicalEffects(player, record);
            // This is in addition to the periodic save in onPlayerTick: an impact landing when
            // tickCount % 200 is 0, 1 or 2 saves at once.
            if (player.tickCount % SAVE_INTERVAL_TICKS < 3) {
                saveQuietly(player);
            }
        }
    }

    @SubscribeEvent
    public void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        // Only server-side players are handled; the client-side firing of the same event is
        // ignored.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide()) {
            return;
        }
        ItemStack stack = player.getItemInHand(event.getHand());
        Treatment treatment = Treatment.forItem(stack);
        // An item that matches no Treatment leaves the event untouched, so it is used normally.
        if (treatment == null) {
            return;
        }
        // The event is cancelled before any check, so a medical item never performs its normal
        // use, even when the treatment is then refused.
        event.setCanceled(true);
        synchronized (this) {
            if (!loaded) {
                player.sendSystemMessage(Component.translatable("chaotic.medical.unavailable"));
                return;
            }
            MedicalRecord record = recordFor(player.getUUID());
            // Only cooldown-bound treatments are blocked; bandages, splints and the rest stay
            // usable during a cooldown. Remaining ticks are shown rounded up to seconds: 201 ticks
            // give (201 + 19) / 20 = 11.
            if (record.medicationCooldown > 0 && treatment.requiresMedicationCooldown) {
                player.sendSystemMessage(Component.translatable(
                        "chaotic.medical.cooldown",
                        (record.medicationCooldown + 19) / 20));
                return;
            }
            // A refusal returns before anything is consumed or saved.
            if (!treatment.canTreat(record, player)) {
                player.sendSystemMessage(Component.translatable(treatment.noEffectMessage));
                return;
            }
            treatment.apply(record, player);
            record.treatments++;
            record.lastTreatmentTick = player.tickCount;
            // One cooldown is shared by every cooldown-bound treatment, so a painkiller also
            // blocks adrenaline and the syringe for its 1200 ticks.
            if (treatment.requiresMedicationCooldown) {
                record.medicationCooldown = treatment.cooldownTicks;
            }
            if (!player.isCreative()) {
                stack.shrink(1);
            }
            // Effects are applied again right away so the new state takes hold without waiting for
            // the 20-tick refresh. Effects from conditions that were just cleared are not removed;
            // they run out their remaining 60 ticks.
            applyClinicalEffects(player, record);
            sendTreatmentReport(player, treatment, record);
            operations.recordTreatment(player);
            // Each successful treatment writes the whole file.
            saveQuietly(player);
        }
    }

    @SubscribeEvent
    public void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        synchronized (this) {
            if (!loaded) {
                return;
            }
            MedicalRecord record = recordFor(player.getUUID());
            record.tick(player);
            if (player.tickCount % 20 == 0) {
                applyClinicalEffects(player, record);
            }
            if (player.tickCount % 100 == 0 && record.hasUrgentCondition()) {
                player.connection.send(new ClientboundSetActionBarTextPacket(makeStatusSummary(record)));
            }
            if (player.tickCount % SAVE_INTERVAL_TICKS == 0) {
                saveQuietly(player);
            }
        }
    }

    @SubscribeEvent
    public synchronized void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Checking loaded first avoids the IOException that save throws before storage is
        // initialized.
        if (event.getEntity() instanceof ServerPlayer player && loaded) {
            saveQuietly(player);
        }
    }

    /**
     * Sends five translated lines built from one snapshot, so all the values come from the same
     * moment. Durations are shown as seconds rounded up.
     */
    private int status(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        MedicalSnapshot snapshot = snapshot(player.getUUID());
        player.sendSystemMessage(Component.translatable("chaotic.medical.status_header"));
        player.sendSystemMessage(Component.translatable(
                "chaotic.medical.status_blood", snapshot.bloodLoss(), snapshot.bleedingSeconds()));
        player.sendSystemMessage(Component.translatable(
                "chaotic.medical.status_pain", snapshot.pain(), snapshot.concussionSeconds(),
                snapshot.fractureSeverity()));
        player.sendSystemMessage(Component.translatable(
                "chaotic.medical.status_vitals", snapshot.hydration(), snapshot.fatigue(), snapshot.infectionRisk()));
        player.sendSystemMessage(Component.translatable(
                "chaotic.medical.status_record", snapshot.wounds(), snapshot.treatments(), snapshot.totalTrauma()));
        return 1;
    }

    private int history(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        MedicalSnapshot snapshot = snapshot(player.getUUID());
        player.sendSystemMessage(Component.translatable(
                "chaotic.medical.history", snapshot.treatments(), snapshot.wounds(), snapshot.totalTrauma()));
        return 1;
    }

    /**
     * Refuses while the player is bleeding, fractured or concussed, and also while sprinting or
     * off the ground. Otherwise it removes 35 fatigue and 10 pain, each floored at zero; from
     * fatigue 20 and pain 5 both drop to 0, and the reply reports 20 and 5.
     */
    private int rest(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        synchronized (this) {
            MedicalRecord record = recordFor(player.getUUID());
            if (record.activeBleedTicks > 0 || record.fractureSeverity > 0 || record.concussionTicks > 0) {
                return commandFailure(context, "chaotic.medical.rest_unsafe");
            }
            if (player.isSprinting() || !player.onGround()) {
                return commandFailure(context, "chaotic.medical.rest_position");
            }
            int previousFatigue = record.fatigue;
            int previousPain = record.pain;
            record.fatigue = Math.max(0, record.fatigue - 35);
            record.pain = Math.max(0, record.pain - 10);
            // Comparing before and after values catches the case where both were already zero; the
            // command then fails and nothing is saved.
            if (record.fatigue == previousFatigue && record.pain == previousPain) {
                return commandFailure(context, "chaotic.medical.rest_unneeded");
            }
            player.sendSystemMessage(Component.translatable(
                    "chaotic.medical.rest_done", previousFatigue - record.fatigue, previousPain - record.pain));
            applyClinicalEffects(player, record);
            saveQuietly(player);
            return 1;
        }
    }

    private void sendTreatmentReport(ServerPlayer player, Treatment treatment, MedicalRecord record) {
        // displayName is itself a translation key, nested as the argument of the outer message.
        player.sendSystemMessage(Component.translatable("chaotic.medical.treatment_used",
                Component.translatable(treatment.displayName)));
        player.sendSystemMessage(Component.translatable(
                "chaotic.medical.treatment_remaining",
                record.bloodLoss,
                record.pain,
                record.fractureSeverity,
                record.infectionRisk));
    }

    private Component makeStatusSummary(MedicalRecord record) {
        // Bleed time is converted to whole seconds by integer division, so 39 remaining ticks show
        // as 1.
        return Component.translatable(
                "chaotic.medical.status_actionbar", record.bloodLoss, record.pain, record.activeBleedTicks / 20);
    }

    /**
     * Each active condition grants a 60-tick effect with ambient false, particles hidden and the
     * icon shown. Because the tick handler calls this every 20 ticks, effects persist while a
     * condition holds and lapse within three seconds after it ends. Several conditions request the
     * same effect: pain, concussion and infection each give weakness, but only concussion uses
     * amplifier 1.
     */
    private void applyClinicalEffects(ServerPlayer player, MedicalRecord record) {
        if (record.pain >= 70) {
            player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 60, 0, false, false, true));
        }
        if (record.fractureSeverity > 0) {
            // The amplifier is fractureSeverity - 1, capped at 1: level 1 gives amplifier 0, and
            // levels 2 and 3 both give 1.
            player.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, Math.min(1, record.fractureSeverity - 1),
                    false, false, true));
        }
        if (record.concussionTicks > 0) {
            player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 60, 1, false, false, true));
        }
        if (record.bloodLoss >= 75) {
            player.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 0, false, false, true));
        }
        if (record.infectionRisk >= 80) {
            player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 60, 0, false, false, true));
        }
        if (record.fatigue >= 90) {
            player.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 0, false, false, true));
        }
    }

    /**
     * The monitor is reentrant, so callers that already hold the lock re-enter here without
     * blocking.
     */
    private synchronized MedicalRecord recordFor(UUID playerId) {
        return records.computeIfAbsent(playerId, ignored -> new MedicalRecord());
    }

    /**
     * Turns a failed save into a log entry plus a chat message to the given player, although the
     * save itself covers every player's record.
     */
    private void saveQuietly(ServerPlayer player) {
        try {
            save();
        } catch (IOException exception) {
            LOGGER.error("Could not save medical record for {}", player.getScoreboardName(), exception);
            player.sendSystemMessage(Component.translatable("chaotic.medical.save_failed"));
        }
    }

    private int commandFailure(CommandContext<CommandSourceStack> context, String key) {
        context.getSource().sendFailure(Component.translatable(key));
        return 0;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Immutable copy of the values that commands display. The two timers are kept in ticks, and
     * the accessors below convert them to seconds.
     */
    public record MedicalSnapshot(
            int bloodLoss,
            int pain,
            int activeBleedTicks,
            int concussionTicks,
            int fractureSeverity,
            int infectionRisk,
            int hydration,
            int fatigue,
            int wounds,
            int treatments,
            int totalTrauma) {
        public int bleedingSeconds() {
            // Rounds up: 1 tick and 20 ticks both give 1 second, and 21 ticks give 2.
            return (activeBleedTicks + 19) / 20;
        }

        public int concussionSeconds() {
            return (concussionTicks + 19) / 20;
        }
    }

    /**
     * Mutable per-player state, changed only while the outer lock is held. Every field starts at
     * zero, so a new record describes an unhurt player. Bounded fields stay within the limits that
     * read() checks on load.
     */
    private static final class MedicalRecord {
        private int bloodLoss;
        private int pain;
        private int activeBleedTicks;
        private int concussionTicks;
        private int fractureSeverity;
        private int infectionRisk;
        /**
         * Rises by one every 200 ticks while fatigue is at least 10 outside combat, and falls by
         * 45 per field ration.
         */
        private int hydration;
        private int fatigue;
        private int wounds;
        private int treatments;
        private int totalTrauma;
        /**
         * Counts down from 600 after each impact; while it is positive, most recovery in
         * tickCombatRecovery is paused.
         */
        private int combatTicks;
        private int medicationCooldown;
        private int painkillerTicks;
        private int adrenalineTicks;
        /**
         * Raised by the painkiller (+15), the syringe (+20) and adrenaline (+25), and decays by
         * one every 600 ticks. Three adrenaline doses bring it from 0 to 75, which is the
         * threshold for its penalties.
         */
        private int overdoseRisk;
        private int lastImpactTick;
        private int lastTreatmentTick;
        private int lastTreatmentQuality;

        /**
         * Called once per player tick: combat and recovery come first, then blood loss, then
         * timers, then overdose.
         */
        private void tick(ServerPlayer player) {
            tickCombatRecovery(player);
            tickBloodLoss(player);
            tickMedication();
            applyOverdoseEffects(player);
        }

        private void tickCombatRecovery(ServerPlayer player) {
            // The combat countdown uses up the tick, so nothing else in this method changes until
            // it reaches zero.
            if (combatTicks > 0) {
                combatTicks--;
                return;
            }
            // Sprinting adds one fatigue per tick and standing on the ground removes one, so 100
            // ticks of sprinting take fatigue from 0 to 100. A player in the air without sprinting
            // keeps the current value.
            if (player.isSprinting()) {
                fatigue = clamp(fatigue + 1, 0, 100);
            } else if (player.onGround()) {
                fatigue = Math.max(0, fatigue - 1);
            }
            if (fatigue >= 10 && player.tickCount % 200 == 0) {
                hydration = clamp(hydration + 1, 0, 100);
            }
            // Pain fades one point every 100 ticks, so 50 pain takes 5000 ticks to clear on its
            // own.
            if (pain > 0 && player.tickCount % 100 == 0) {
                pain--;
            }
            // Once above zero, infection risk keeps growing by one every 600 ticks; ANTISEPTIC is
            // the only treatment that lowers it.
            if (infectionRisk > 0 && player.tickCount % 600 == 0) {
                infectionRisk = Math.min(100, infectionRisk + 1);
            }
        }

        private void tickBloodLoss(ServerPlayer player) {
            // While a bleed runs, blood loss rises by one every 40 ticks, so a full 1200-tick
            // bleed adds 30.
            if (activeBleedTicks > 0) {
                activeBleedTicks--;
                if (player.tickCount % 40 == 0) {
                    bloodLoss = clamp(bloodLoss + 1, 0, 100);
                }
            } else {
                // With no active bleed, blood loss falls by one per tick on the ground, so 100
                // clears in 100 ticks.
                bloodLoss = Math.max(0, bloodLoss - (player.onGround() ? 1 : 0));
            }
        }

        /**
         * Every timer drops by one per tick and stops at zero; concussion clears itself this way
         * with no treatment.
         */
        private void tickMedication() {
            concussionTicks = Math.max(0, concussionTicks - 1);
            medicationCooldown = Math.max(0, medicationCooldown - 1);
            painkillerTicks = Math.max(0, painkillerTicks - 1);
            adrenalineTicks = Math.max(0, adrenalineTicks - 1);
        }

        private void applyOverdoseEffects(ServerPlayer player) {
            // At 75 or more, every 100 ticks the player gets 80 ticks of weakness and two more
            // fatigue. Risk decays slowly, so these penalties repeat until it falls below 75.
            if (overdoseRisk > 0 && player.tickCount % 600 == 0) {
                overdoseRisk = Math.max(0, overdoseRisk - 1);
            }
            if (overdoseRisk >= 75 && player.tickCount % 100 == 0) {
                player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 80, 0, false, false));
                fatigue = clamp(fatigue + 2, 0, 100);
            }
        }

        private boolean hasUrgentCondition() {
            // Drives the action-bar warning every 100 ticks in onPlayerTick.
            return activeBleedTicks > 0 || bloodLoss >= 50 || fractureSeverity > 0
                    || concussionTicks > 0 || infectionRisk >= 60;
        }

        private MedicalSnapshot snapshot() {
            return new MedicalSnapshot(
                    bloodLoss, pain, activeBleedTicks, concussionTicks, fractureSeverity,
                    infectionRisk, hydration, fatigue, wounds, treatments, totalTrauma);
        }

        /**
         * Bounded fields use the same limits the game logic keeps; counters and tick stamps only
         * need to be non-negative. A value that fails parsing or its range throws
         * IllegalArgumentException to readProperty, and the field stays zero. An unknown name is
         * logged instead of thrown, so extra keys never block a load.
         */
        private void read(String field, String value) {
            switch (field) {
                case "bloodLoss" -> bloodLoss = bounded(value, 0, 100);
                case "pain" -> pain = bounded(value, 0, 100);
                case "activeBleedTicks" -> activeBleedTicks = bounded(value, 0, 1200);
                case "concussionTicks" -> concussionTicks = bounded(value, 0, 12000);
                case "fractureSeverity" -> fractureSeverity = bounded(value, 0, 3);
                case "infectionRisk" -> infectionRisk = bounded(value, 0, 100);
                case "hydration" -> hydration = bounded(value, 0, 100);
                case "fatigue" -> fatigue = bounded(value, 0, 100);
                case "wounds" -> wounds = parse(value);
                case "treatments" -> treatments = parse(value);
                case "totalTrauma" -> totalTrauma = parse(value);
                case "combatTicks" -> combatTicks = bounded(value, 0, 1200);
                case "medicationCooldown" -> medicationCooldown = bounded(value, 0, 10000);
                case "painkillerTicks" -> painkillerTicks = bounded(value, 0, 10000);
                case "adrenalineTicks" -> adrenalineTicks = bounded(value, 0, 10000);
                case "overdoseRisk" -> overdoseRisk = bounded(value, 0, 100);
                case "lastImpactTick" -> lastImpactTick = parse(value);
                case "lastTreatmentTick" -> lastTreatmentTick = parse(value);
                case "lastTreatmentQuality" -> lastTreatmentQuality = bounded(value, 0, 5);
                default -> LOGGER.warn("Ignoring unknown medical record field '{}'", field);
            }
        }

        /**
         * Writes every field, including zeros, under the same names read() switches on; the two
         * lists must match, or a field silently resets on the next load.
         */
        private void write(UUID id, Properties properties) {
            String prefix = id + ".";
            properties.setProperty(prefix + "bloodLoss", Integer.toString(bloodLoss));
            properties.setProperty(prefix + "pain", Integer.toString(pain));
            properties.setProperty(prefix + "activeBleedTicks", Integer.toString(activeBleedTicks));
            properties.setProperty(prefix + "concussionTicks", Integer.toString(concussionTicks));
            properties.setProperty(prefix + "fractureSeverity", Integer.toString(fractureSeverity));
            properties.setProperty(prefix + "infectionRisk", Integer.toString(infectionRisk));
            properties.setProperty(prefix + "hydration", Integer.toString(hydration));
            properties.setProperty(prefix + "fatigue", Integer.toString(fatigue));
            properties.setProperty(prefix + "wounds", Integer.toString(wounds));
            properties.setProperty(prefix + "treatments", Integer.toString(treatments));
            properties.setProperty(prefix + "totalTrauma", Integer.toString(totalTrauma));
            properties.setProperty(prefix + "combatTicks", Integer.toString(combatTicks));
            properties.setProperty(prefix + "medicationCooldown", Integer.toString(medicationCooldown));
            properties.setProperty(prefix + "painkillerTicks", Integer.toString(painkillerTicks));
            properties.setProperty(prefix + "adrenalineTicks", Integer.toString(adrenalineTicks));
            properties.setProperty(prefix + "overdoseRisk", Integer.toString(overdoseRisk));
            properties.setProperty(prefix + "lastImpactTick", Integer.toString(lastImpactTick));
            properties.setProperty(prefix + "lastTreatmentTick", Integer.toString(lastTreatmentTick));
            properties.setProperty(prefix + "lastTreatmentQuality", Integer.toString(lastTreatmentQuality));
        }

        /**
         * Inclusive range check on top of parse: for fractureSeverity, 3 is accepted and 4 throws.
         */
        private static int bounded(String value, int min, int max) {
            int parsed = parse(value);
            if (parsed < min || parsed > max) {
                throw new IllegalArgumentException("Value outside allowed range.");
            }
            return parsed;
        }

        /**
         * Integer.parseInt throws NumberFormatException for non-numeric or out-of-int text, and
         * negative numbers are rejected here too; both are IllegalArgumentExceptions.
         */
        private static int parse(String value) {
            int parsed = Integer.parseInt(value);
            if (parsed < 0) {
                throw new IllegalArgumentException("Expected a non-negative value.");
            }
            return parsed;
        }
    }

    /**
     * Each constant binds an item, a translation key for its name and for its refusal message,
     * whether it uses the shared medication cooldown, and that cooldown's length. The items are
     * fetched with get() when the enum is initialized, which happens on the first use of
     * Treatment, such as forItem during a right-click.
     */
    private enum Treatment {
        FIELD_RATION(Chaotic.FIELD_RATION.get(), "chaotic.item.field_ration",
                "chaotic.medical.ration_not_needed", false, 0) {
            @Override
            boolean canTreat(MedicalRecord record, ServerPlayer player) {
                // Accepts any hydration or fatigue above zero, or a food level below the full 20.
                return record.hydration > 0 || player.getFoodData().getFoodLevel() < 20 || record.fatigue > 0;
            }

            @Override
            void apply(MedicalRecord record, ServerPlayer player) {
                record.hydration = Math.max(0, record.hydration - 45);
                record.fatigue = Math.max(0, record.fatigue - 12);
                // Restores food through FoodData.eat with 6 food and a 0.6 saturation modifier.
                player.getFoodData().eat(6, 0.6F);
            }
        },
        PAINKILLER(Chaotic.PAINKILLER.get(), "chaotic.item.painkiller",
                "chaotic.medical.painkiller_not_needed", true, BASE_MEDICATION_COOLDOWN * 12) {
            @Override
            boolean canTreat(MedicalRecord record, ServerPlayer player) {
                // Usable only when in pain; the cooldown is already rejected before canTreat runs.
                return record.pain > 0;
            }

            @Override
            void apply(MedicalRecord record, ServerPlayer player) {
                record.pain = Math.max(0, record.pain - 45);
                record.painkillerTicks = Math.max(record.painkillerTicks, 300);
                record.overdoseRisk = clamp(record.overdoseRisk + 15, 0, 100);
            }
        },
        ADRENALINE(Chaotic.ADRENALINE.get(), "chaotic.item.adrenaline",
                "chaotic.medical.adrenaline_not_needed", true, BASE_MEDICATION_COOLDOWN * 4) {
            @Override
            boolean canTreat(MedicalRecord record, ServerPlayer player) {
                // Needs at least 20 fatigue or 35 pain; at 19 fatigue and 34 pain it is refused.
                return record.fatigue >= 20 || record.pain >= 35;
            }

            @Override
            void apply(MedicalRecord record, ServerPlayer player) {
                record.fatigue = Math.max(0, record.fatigue - 30);
                record.pain = Math.max(0, record.pain - 15);
                record.adrenalineTicks = Math.max(record.adrenalineTicks, 200);
                record.overdoseRisk = clamp(record.overdoseRisk + 25, 0, 100);
                player.addEffect(new MobEffectInstance(MobEffects.SPEED, 200, 1, false, false));
            }
        },
        TRAUMA_KIT(Chaotic.TRAUMA_KIT.get(), "chaotic.item.trauma_kit",
                "chaotic.medical.trauma_not_needed", false, 0) {
            @Override
            boolean canTreat(MedicalRecord record, ServerPlayer player) {
                // A trauma kit takes pain alone only from 20 upward; any bleeding or blood loss
                // qualifies.
                return record.activeBleedTicks > 0 || record.bloodLoss > 0 || record.pain >= 20;
            }

            @Override
            void apply(MedicalRecord record, ServerPlayer player) {
                // Stops the bleed completely, however many ticks remained.
                record.activeBleedTicks = 0;
                record.bloodLoss = Math.max(0, record.bloodLoss - 35);
                record.pain = Math.max(0, record.pain - 20);
                record.lastTreatmentQuality = 3;
                player.heal(2.0F);
            }
        },
        SPLINT(Chaotic.SPLINT.get(), "chaotic.item.splint",
                "chaotic.medical.splint_not_needed", false, 0) {
            @Override
            boolean canTreat(MedicalRecord record, ServerPlayer player) {
                return record.fractureSeverity > 0;
            }

            @Override
            void apply(MedicalRecord record, ServerPlayer player) {
                record.fractureSeverity = 0;
                record.pain = Math.max(0, record.pain - 15);
                record.lastTreatmentQuality = 2;
            }
        },
        BLOOD_PLASMA(Chaotic.BLOOD_PLASMA.get(), "chaotic.item.blood_plasma",
                "chaotic.medical.plasma_not_needed", false, 0) {
            @Override
            boolean canTreat(MedicalRecord record, ServerPlayer player) {
                // Missing health alone qualifies, even with no blood loss.
                return record.bloodLoss >= 10 || player.getHealth() < player.getMaxHealth();
            }

            @Override
            void apply(MedicalRecord record, ServerPlayer player) {
                record.bloodLoss = Math.max(0, record.bloodLoss - 50);
                record.fatigue = Math.max(0, record.fatigue - 15);
                record.lastTreatmentQuality = 4;
                player.heal(4.0F);
            }
        },
        ANTISEPTIC(Chaotic.ANTISEPTIC.get(), "chaotic.item.antiseptic",
                "chaotic.medical.antiseptic_not_needed", false, 0) {
            @Override
            boolean canTreat(MedicalRecord record, ServerPlayer player) {
                // More wounds than treatments qualifies even at zero infection: with 3 wounds and
                // 2 treatments it passes, and the treatment that follows raises treatments to 3,
                // so a second use at zero infection is refused.
                return record.infectionRisk > 0 || record.wounds > record.treatments;
            }

            @Override
            void apply(MedicalRecord record, ServerPlayer player) {
                record.infectionRisk = Math.max(0, record.infectionRisk - 55);
                record.lastTreatmentQuality = 3;
            }
        },
        SYRINGE(Chaotic.SYRINGE.get(), "chaotic.item.syringe",
                "chaotic.medical.syringe_not_needed", true, BASE_MEDICATION_COOLDOWN * 2) {
            @Override
            boolean canTreat(MedicalRecord record, ServerPlayer player) {
                // Needs pain or blood loss of at least 25, the same amount it removes from each.
                return record.pain >= 25 || record.bloodLoss >= 25;
            }

            @Override
            void apply(MedicalRecord record, ServerPlayer player) {
                record.bloodLoss = Math.max(0, record.bloodLoss - 25);
                record.pain = Math.max(0, record.pain - 25);
                record.overdoseRisk = clamp(record.overdoseRisk + 20, 0, 100);
                player.heal(2.0F);
            }
        },
        BANDAGE(Chaotic.BANDAGE.get(), "chaotic.item.bandage",
                "chaotic.medical.bandage_not_needed", false, 0) {
            @Override
            boolean canTreat(MedicalRecord record, ServerPlayer player) {
                return record.activeBleedTicks > 0 || record.bloodLoss > 0;
            }

            @Override
            void apply(MedicalRecord record, ServerPlayer player) {
                record.activeBleedTicks = 0;
                record.bloodLoss = Math.max(0, record.bloodLoss - 20);
                // Fixed at 1; the other kits set 2, 3 or 4, and read() accepts up to 5.
                record.lastTreatmentQuality = 1;
            }
        };

        private final Item item;
        private final String displayName;
        private final String noEffectMessage;
        private final boolean requiresMedicationCooldown;
        private final int cooldownTicks;

        Treatment(Item item, String displayName, String noEffectMessage,
                boolean requiresMedicationCooldown, int cooldownTicks) {
            this.item = item;
            this.displayName = displayName;
            this.noEffectMessage = noEffectMessage;
            this.requiresMedicationCooldown = requiresMedicationCooldown;
            this.cooldownTicks = cooldownTicks;
        }

        /**
         * Returns the first matching constant in declaration order, or null when the stack matches
         * none.
         */
        static Treatment forItem(ItemStack stack) {
            for (Treatment treatment : values()) {
                if (stack.is(treatment.item)) {
                    return treatment;
                }
            }
            return null;
        }

        /**
         * Checked before apply; when it returns false the noEffectMessage is shown, and no item,
         * cooldown or save is used.
         */
        abstract boolean canTreat(MedicalRecord record, ServerPlayer player);

        /**
         * Runs under the outer lock. The caller then counts the treatment, sets any cooldown, uses
         * up the item and saves.
         */
        abstract void apply(MedicalRecord record, ServerPlayer player);
    }
}
