/*
 * Keeps each player's role, active mission, activity counters, experience and level in memory,
 * keyed by UUID, and persists them to a Java properties file whose keys take the form
 * "<uuid>.<field>". load must run before save, because it sets the target file and the loaded flag
 * and save refuses to run without both. Each record method bumps a counter and feeds the matching
 * mission through addMissionProgress. When the mission's goal is reached, addMissionProgress
 * clears the mission, adds the reward experience, recomputes the level and saves. Results return
 * as Completion records, and save writes a sibling temp file before moving it over the target.
 */
package com.garvovio.chaotic;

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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Persistent player roles, missions, experience and level progression. */
public final class PlayerProgression {
    /**
     * Level is derived as 1 + experience / XP_PER_LEVEL with integer division, so 0–99 experience
     * is level 1 and 250 experience is level 3.
     */
    private static final int XP_PER_LEVEL = 100;
    private static final Logger LOGGER = LoggerFactory.getLogger(PlayerProgression.class);
    /**
     * get fills this map lazily, so any lookup, even for an unknown player, adds a profile that
     * the next save writes out.
     */
    private final Map<UUID, Profile> profiles = new HashMap<>();
    private Path file;
    /**
     * Stays false while load runs and after a load that throws, which makes save refuse to write a
     * partly read map.
     */
    private boolean loaded;

    /** Player roles. */
    public enum Role {
        MEDIC,
        VANGUARD,
        SURVIVOR,
        SCOUT,
        QUARTERMASTER;

        /** Parses a case-insensitive role name. */
        public static Role parse(String value) {
            // valueOf throws IllegalArgumentException for an unknown name, which readProperty
            // catches. Locale.ROOT keeps the upper-casing independent of the default locale.
            return Role.valueOf(value.trim().toUpperCase(Locale.ROOT));
        }
    }

    /** Mission types with goals and completion rewards. */
    public enum Mission {
        NONE(0, 0),
        RESCUE(2, 150),
        FIELD_MEDIC(5, 100),
        /**
         * Goals count the units each record method reports: survival ticks for LAST_STAND and
         * blocks for LONG_PATROL. The other missions count one per event.
         */
        LAST_STAND(600, 125),
        HOSTILE_SWEEP(12, 200),
        LONG_PATROL(5000, 175),
        EXTRACTION(1, 100);

        private final int goal;
        private final int rewardExperience;

        Mission(int goal, int rewardExperience) {
            this.goal = goal;
            this.rewardExperience = rewardExperience;
        }

        public int goal() {
            return goal;
        }

        public int rewardExperience() {
            return rewardExperience;
        }

        /** Parses a case-insensitive mission name. */
        public static Mission parse(String value) {
            return Mission.valueOf(value.trim().toUpperCase(Locale.ROOT));
        }
    }

    /** Loads profiles from a Java properties file; a missing file yields no profiles. */
    public void load(Path file) throws IOException {
        this.file = file;
        loaded = false;
        // Clearing before the read means a failed load leaves no stale profiles from an earlier
        // file.
        profiles.clear();
        Properties values = new Properties();
        if (!Files.exists(file)) {
            loaded = true;
            return;
        }
        try (InputStream input = Files.newInputStream(file)) {
            values.load(input);
        } catch (IllegalArgumentException exception) {
            throw new IOException("Chaotic player progression contains malformed properties.", exception);
        }
        // Each key is applied independently, so the iteration order does not matter.
        for (String key : values.stringPropertyNames()) {
            readProperty(key, values);
        }
        loaded = true;
    }

    private void readProperty(String key, Properties values) {
        int separator = key.indexOf('.');
        // A separator index of -1 (no dot) or 0 (empty UUID part) is rejected. The first dot
        // splits the key, so "<uuid>.level" gives the field "level".
        if (separator < 1) {
            LOGGER.warn("Ignoring malformed Chaotic profile property '{}'", key);
            return;
        }
        UUID id;
        try {
            id = UUID.fromString(key.substring(0, separator));
        } catch (IllegalArgumentException exception) {
            LOGGER.warn("Ignoring profile with invalid UUID in key '{}'", key);
            return;
        }
        String field = key.substring(separator + 1);
        // The profile is created before its value is validated, so a player with only bad values
        // still exists with defaults and is written back on the next save.
        Profile profile = profiles.computeIfAbsent(id, ignored -> new Profile());
        String value = values.getProperty(key);
        // NumberFormatException from parseInt is a subclass of IllegalArgumentException, so bad
        // numbers are caught here too and the field keeps its default.
        try {
            profile.read(field, value);
        } catch (IllegalArgumentException exception) {
            LOGGER.warn("Ignoring invalid value for Chaotic profile property '{}': {}", key, value);
        }
    }

    public Profile get(UUID id) {
        return profiles.computeIfAbsent(id, ignored -> new Profile());
    }

    /** Atomically persists all profiles to the configured properties file. */
    public void save() throws IOException {
        // Guards against saving before load has set the file or after a load that threw.
        if (file == null || !loaded) {
            throw new IOException("Player profile storage has not been initialized.");
        }
        Files.createDirectories(file.getParent());
        Properties values = new Properties();
        for (Map.Entry<UUID, Profile> entry : profiles.entrySet()) {
            entry.getValue().write(entry.getKey(), values);
        }
        // For a file named progression.properties the temp file is progression.properties.tmp in
        // the same directory.
        Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
        try (OutputStream output = Files.newOutputStream(temporary)) {
            values.store(output, "Chaotic persistent player progression");
        }
        // The finished temp file replaces the target through ChaoticServerConfig.moveAtomically.
        ChaoticServerConfig.moveAtomically(temporary, file);
    }

    public void setRole(UUID id, Role role) throws IOException {
        get(id).role = role;
        save();
    }

    public Completion recordTreatment(UUID id) throws IOException {
        Profile profile = get(id);
        profile.treatments++;
        // On completion addMissionProgress already saves, so this path writes the file twice.
        Completion completion = addMissionProgress(profile, Mission.FIELD_MEDIC);
        save();
        return completion;
    }

    public Completion recordRevive(UUID medicId, UUID patientId) throws IOException {
        Profile medic = get(medicId);
        medic.revives++;
        Completion completion = addMissionProgress(medic, Mission.RESCUE);
        get(patientId).rescuesReceived++;
        save();
        return completion;
    }

    public Completion recordSurvivalTick(UUID id) throws IOException {
        Profile profile = get(id);
        profile.survivalTicks++;
        Completion completion = addMissionProgress(profile, Mission.LAST_STAND);
        // Between saves, up to nine ticks live only in memory. For example, tick 30 saves and
        // ticks 31–39 do not.
        if (completion.completed() || profile.survivalTicks % 10 == 0) {
            save();
        }
        return completion;
    }

    public Completion recordHostileKill(UUID id) throws IOException {
        Profile profile = get(id);
        profile.hostileKills++;
        Completion completion = addMissionProgress(profile, Mission.HOSTILE_SWEEP);
        if (completion.completed() || profile.hostileKills % 5 == 0) {
            save();
        }
        return completion;
    }

    public Completion recordTravel(UUID id, int blocks) throws IOException {
        // A non-positive distance changes nothing and skips the save.
        if (blocks <= 0) {
            return Completion.none();
        }
        Profile profile = get(id);
        // addExact throws ArithmeticException on overflow before the counter or the mission is
        // touched.
        profile.blocksTravelled = Math.addExact(profile.blocksTravelled, blocks);
        Completion completion = addMissionProgress(profile, Mission.LONG_PATROL, blocks);
        // The check detects crossing a multiple of 100. For example, 95 + 10 = 105 gives 5 < 10
        // and saves, while 80 + 10 = 90 gives 90 ≥ 10 and does not. Any move of 100 or more blocks
        // always saves.
        if (completion.completed() || profile.blocksTravelled % 100 < blocks) {
            save();
        }
        return completion;
    }

    public Completion recordDowned(UUID id) throws IOException {
        Profile profile = get(id);
        profile.timesDowned++;
        save();
        return Completion.none();
    }

    public Completion recordExtraction(UUID id) throws IOException {
        Profile profile = get(id);
        profile.extractions++;
        Completion completion = addMissionProgress(profile, Mission.EXTRACTION, 1);
        save();
        return completion;
    }

    public Completion recordContractCompletion(UUID id) throws IOException {
        Profile profile = get(id);
        profile.contractsCompleted++;
        save();
        return Completion.none();
    }

    /** Awards a positive amount of experience and recomputes the level. */
    public Completion awardExperience(UUID id, int amount) throws IOException {
        if (amount <= 0) {
            throw new IllegalArgumentException("Experience awards must be positive.");
        }
        Profile profile = get(id);
        int oldLevel = profile.level;
        // Example: 80 experience plus an award of 50 gives 130, so the level becomes 2 and
        // leveledUp is reported true.
        profile.experience = Math.addExact(profile.experience, amount);
        profile.level = 1 + profile.experience / XP_PER_LEVEL;
        save();
        // completed is false and mission is NONE, because this is a direct award and not a mission
        // reward.
        return new Completion(false, Mission.NONE, amount, profile.level > oldLevel, profile.level);
    }

    /** Selects a new mission, replacing prior mission progress. */
    public Completion selectMission(UUID id, Mission mission) throws IOException {
        Profile profile = get(id);
        profile.mission = mission;
        // Progress always restarts at zero, even when the same mission is selected again.
        profile.missionProgress = 0;
        save();
        return Completion.none();
    }

    private Completion addMissionProgress(Profile profile, Mission expected) throws IOException {
        return addMissionProgress(profile, expected, 1);
    }

    private Completion addMissionProgress(Profile profile, Mission expected, int increment) throws IOException {
        // Only the active mission advances. Events for any other mission are counted by the caller
        // but earn no mission progress.
        if (profile.mission != expected) {
            return Completion.none();
        }
        // Progress is clamped at the goal. For example, LONG_PATROL at 4990 plus 30 blocks becomes
        // 5000, and the 20 excess blocks are not carried over.
        profile.missionProgress = Math.min(expected.goal(), profile.missionProgress + increment);
        if (profile.missionProgress < expected.goal()) {
            return Completion.none();
        }
        // Completion returns the player to NONE, so a new mission must be selected before further
        // progress counts.
        profile.missionProgress = 0;
        profile.mission = Mission.NONE;
        int previousLevel = profile.level;
        profile.experience += expected.rewardExperience();
        // The level is recomputed from total experience, so one reward can raise it by several
        // levels.
        profile.level = 1 + profile.experience / XP_PER_LEVEL;
        save();
        return new Completion(true, expected, expected.rewardExperience(), profile.level > previousLevel, profile.level);
    }

    /** Mission/level update summary. */
    public record Completion(boolean completed, Mission mission, int experience, boolean leveledUp, int level) {
        static Completion none() {
            // none() always reports level 1, whatever the player's real level is, so callers
            // should read the level only from completions.
            return new Completion(false, Mission.NONE, 0, false, 1);
        }
    }

    /** Mutable persisted profile with read-only public accessors. */
    public static final class Profile {
        private Role role = Role.MEDIC;
        private Mission mission = Mission.NONE;
        private int experience;
        private int level = 1;
        private int missionProgress;
        private int revives;
        private int treatments;
        private int rescuesReceived;
        private int survivalTicks;
        private int hostileKills;
        private int blocksTravelled;
        private int timesDowned;
        private int extractions;
        private int contractsCompleted;

        private void read(String field, String value) {
            switch (field) {
                case "role" -> role = Role.parse(value);
                case "mission" -> mission = Mission.parse(value);
                case "experience" -> experience = parseNonNegative(value);
                // The stored level is taken as written, at least 1, and is not recomputed from
                // experience until the next award.
                case "level" -> level = Math.max(1, parseNonNegative(value));
                case "missionProgress" -> missionProgress = parseNonNegative(value);
                case "revives" -> revives = parseNonNegative(value);
                case "treatments" -> treatments = parseNonNegative(value);
                case "rescuesReceived" -> rescuesReceived = parseNonNegative(value);
                case "survivalTicks" -> survivalTicks = parseNonNegative(value);
                case "hostileKills" -> hostileKills = parseNonNegative(value);
                case "blocksTravelled" -> blocksTravelled = parseNonNegative(value);
                case "timesDowned" -> timesDowned = parseNonNegative(value);
                case "extractions" -> extractions = parseNonNegative(value);
                case "contractsCompleted" -> contractsCompleted = parseNonNegative(value);
                default -> LOGGER.warn("Ignoring unknown Chaotic profile field '{}'", field);
            }
        }

        private void write(UUID id, Properties values) {
            // UUID.toString yields the hyphenated form, which UUID.fromString in readProperty
            // parses back.
            String prefix = id + ".";
            values.setProperty(prefix + "role", role.name());
            values.setProperty(prefix + "mission", mission.name());
            values.setProperty(prefix + "experience", Integer.toString(experience));
            values.setProperty(prefix + "level", Integer.toString(level));
            values.setProperty(prefix + "missionProgress", Integer.toString(missionProgress));
            values.setProperty(prefix + "revives", Integer.toString(revives));
            values.setProperty(prefix + "treatments", Integer.toString(treatments));
            values.setProperty(prefix + "rescuesReceived", Integer.toString(rescuesReceived));
            values.setProperty(prefix + "survivalTicks", Integer.toString(survivalTicks));
            values.setProperty(prefix + "hostileKills", Integer.toString(hostileKills));
            values.setProperty(prefix + "blocksTravelled", Integer.toString(blocksTravelled));
            values.setProperty(prefix + "timesDowned", Integer.toString(timesDowned));
            values.setProperty(prefix + "extractions", Integer.toString(extractions));
            values.setProperty(prefix + "contractsCompleted", Integer.toString(contractsCompleted));
        }

        private static int parseNonNegative(String value) {
            // Non-numeric text throws NumberFormatException, and negative values throw here. Both
            // are caught by readProperty.
            int parsed = Integer.parseInt(value);
            if (parsed < 0) {
                throw new IllegalArgumentException("Expected a non-negative integer.");
            }
            return parsed;
        }

        public Role role() {
            return role;
        }

        public Mission mission() {
            return mission;
        }

        public int experience() {
            return experience;
        }

        public int level() {
            return level;
        }

        public int missionProgress() {
            return missionProgress;
        }

        public int revives() {
            return revives;
        }

        public int treatments() {
            return treatments;
        }

        public int rescuesReceived() {
            return rescuesReceived;
        }

        public int survivalTicks() {
            return survivalTicks;
        }

        public int hostileKills() {
            return hostileKills;
        }

        public int blocksTravelled() {
            return blocksTravelled;
        }

        public int timesDowned() {
            return timesDowned;
        }

        public int extractions() {
            return extractions;
        }

        public int contractsCompleted() {
            return contractsCompleted;
        }
    }
}
