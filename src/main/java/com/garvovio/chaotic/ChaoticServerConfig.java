/*
 * Holds the server's gameplay tuning as one immutable Settings snapshot in a shared static field,
 * which callers read through current(). load reads a properties file, checks each key against its
 * inclusive range, uses the default for any absent key, creates the file from those values when it
 * is missing, and only then publishes the new snapshot. resetToDefaults publishes the built-in
 * values without touching disk.
 */
package com.garvovio.chaotic;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

/**
 * Small dedicated-server properties file for gameplay tuning.
 * Each load validates every value and applies the whole set of settings at once.
 */
public final class ChaoticServerConfig {
    public static final int DEFAULT_STARTING_LIVES = 3;
    public static final int DEFAULT_BLEEDOUT_SECONDS = 60;
    public static final int DEFAULT_REVIVE_SECONDS = 5;
    public static final int DEFAULT_BAND_AID_SECONDS = 20;
    public static final double DEFAULT_TACZ_PROJECTILE_MULTIPLIER = 1.5D;

    /**
     * Volatile, so a snapshot published by a reload on one thread is visible to readers on others;
     * because the record is immutable, readers never see a mix of old and new values.
     */
    private static volatile Settings settings = new Settings(
        DEFAULT_STARTING_LIVES,
        DEFAULT_BLEEDOUT_SECONDS,
        DEFAULT_REVIVE_SECONDS,
        DEFAULT_BAND_AID_SECONDS,
        DEFAULT_TACZ_PROJECTILE_MULTIPLIER);

    private ChaoticServerConfig() {
    }

    /**
     * Callers wanting several values that agree should keep the returned record rather than call
     * this repeatedly across a reload.
     */
    public static Settings current() {
        return settings;
    }

    public static void resetToDefaults() {
        settings = new Settings(
            DEFAULT_STARTING_LIVES,
            DEFAULT_BLEEDOUT_SECONDS,
            DEFAULT_REVIVE_SECONDS,
            DEFAULT_BAND_AID_SECONDS,
            DEFAULT_TACZ_PROJECTILE_MULTIPLIER);
    }

    /**
     * Any invalid value throws IOException before the field is assigned, so a failed reload leaves
     * the previous settings active.
     */
    public static Settings load(Path configFile) throws IOException {
        Properties values = new Properties();
        if (Files.exists(configFile)) {
            try (InputStream input = Files.newInputStream(configFile)) {
                values.load(input);
            } catch (IllegalArgumentException error) {
                // Properties.load reports a malformed Unicode escape with
                // IllegalArgumentException; wrapping it means callers only have to handle
                // IOException.
                throw new IOException("The Chaotic server settings file contains malformed properties.", error);
            }
        }

        // For example, bleedoutSeconds=5 fails because its range is 10 to 600.
        Settings loaded = new Settings(
            readInt(values, "startingLives", DEFAULT_STARTING_LIVES, 1, 100),
            readInt(values, "bleedoutSeconds", DEFAULT_BLEEDOUT_SECONDS, 10, 600),
            readInt(values, "reviveSeconds", DEFAULT_REVIVE_SECONDS, 1, 60),
            readInt(values, "bandAidExtensionSeconds", DEFAULT_BAND_AID_SECONDS, 0, 180),
            readDouble(values, "taczProjectileMultiplier", DEFAULT_TACZ_PROJECTILE_MULTIPLIER, 0.1, 10.0));

        // Create the visible config only when it is missing; never overwrite an operator's values.
        if (!Files.exists(configFile)) {
            // With the file absent, values is empty, so this writes exactly the defaults.
            write(configFile, loaded);
        }
        // Reached only after every value is validated and any needed write has succeeded.
        settings = loaded;
        return loaded;
    }

    /**
     * Bounds are inclusive and surrounding whitespace is trimmed, so " 3 " reads as 3, while
     * startingLives=0 throws.
     */
    private static int readInt(Properties values, String key, int defaultValue, int min, int max) throws IOException {
        String raw = values.getProperty(key);
        if (raw == null) {
            return defaultValue;
        }
        try {
            int value = Integer.parseInt(raw.trim());
            if (value < min || value > max) {
                throw new IOException("Config value '" + key + "' must be between " + min + " and " + max + ".");
            }
            return value;
        } catch (NumberFormatException error) {
            throw new IOException("Config value '" + key + "' must be a whole number.", error);
        }
    }

    private static double readDouble(Properties values, String key, double defaultValue, double min, double max) throws IOException {
        String raw = values.getProperty(key);
        if (raw == null) {
            return defaultValue;
        }
        try {
            double value = Double.parseDouble(raw.trim());
            // The isFinite check is needed because NaN compares false against both bounds and
            // would otherwise pass.
            if (!Double.isFinite(value) || value < min || value > max) {
                throw new IOException("Config value '" + key + "' must be between " + min + " and " + max + ".");
            }
            return value;
        } catch (NumberFormatException error) {
            throw new IOException("Config value '" + key + "' must be a number.", error);
        }
    }

    private static void write(Path configFile, Settings value) throws IOException {
        Files.createDirectories(configFile.getParent());
        Properties defaults = new Properties();
        defaults.setProperty("startingLives", Integer.toString(value.startingLives()));
        defaults.setProperty("bleedoutSeconds", Integer.toString(value.bleedoutSeconds()));
        defaults.setProperty("reviveSeconds", Integer.toString(value.reviveSeconds()));
        defaults.setProperty("bandAidExtensionSeconds", Integer.toString(value.bandAidExtensionSeconds()));
        // Double.toString gives text such as 1.5, which parseDouble reads back to the same value.
        defaults.setProperty("taczProjectileMultiplier", Double.toString(value.taczProjectileMultiplier()));

        // Writing to a sibling temporary file and then moving it means the config file is never
        // left half-written, and staying in the same directory keeps the move on one file system.
        Path temporary = configFile.resolveSibling(configFile.getFileName() + ".tmp");
        try (OutputStream output = Files.newOutputStream(temporary)) {
            defaults.store(output, "Chaotic server gameplay settings. Reload with /chaoticconfig reload.");
        }
        moveAtomically(temporary, configFile);
    }

    /**
     * If the file system cannot move atomically, it falls back to a plain replacing move, which is
     * not guaranteed to be atomic.
     */
    static void moveAtomically(Path temporary, Path destination) throws IOException {
        try {
            Files.move(temporary, destination, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(temporary, destination, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public record Settings(
        int startingLives,
        int bleedoutSeconds,
        int reviveSeconds,
        int bandAidExtensionSeconds,
        double taczProjectileMultiplier) {
    }
}
