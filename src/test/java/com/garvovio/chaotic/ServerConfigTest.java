/*
 * Checks ChaoticServerConfig: a missing file gets the defaults written, a partial file is filled
 * from defaults, and bounds are inclusive with whitespace trimmed. Invalid values throw
 * IOException and keep the settings in force, and the reload command is limited to operators.
 * current() is process-wide, so each check reads whatever the preceding load left in place.
 */
package com.garvovio.chaotic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.garvovio.chaotic.ChaoticServerConfig.Settings;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerConfigTest {
    /**
     * Defaults in Settings order: starting lives 3, bleed-out 60 s, revive 5 s, band-aid extension
     * 20 s, projectile multiplier 1.5.
     */
    private static final Settings DEFAULTS = new Settings(3, 60, 5, 20, 1.5);

    private static Path configFile(Path dir, String content) throws IOException {
        Path file = dir.resolve("config/chaotic-server.properties");
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
        return file;
    }

    @Test
    void settingsLoadAtStart(@TempDir Path dir) throws IOException {
        new TestServer(dir.resolve("fresh"));
        assertEquals(DEFAULTS, ChaoticServerConfig.current());
        // A fresh server writes the full default file into its config folder.
        assertTrue(Files.readString(dir.resolve("fresh/config/chaotic-server.properties")).contains("startingLives=3"));

        configFile(dir.resolve("edited"), "startingLives=7\n");
        new TestServer(dir.resolve("edited"));
        // Keys missing from the file take their defaults, so only startingLives changes.
        assertEquals(new Settings(7, 60, 5, 20, 1.5), ChaoticServerConfig.current());

        configFile(dir.resolve("invalid"), "bleedoutSeconds=5\n");
        new TestServer(dir.resolve("invalid"));
        // bleedoutSeconds=5 is below its minimum of 10, so the load fails and the settings from
        // the edited server stay current.
        assertEquals(new Settings(7, 60, 5, 20, 1.5), ChaoticServerConfig.current());
    }

    @Test
    void reloadIsForOperatorsAndReportsTheSettingsOrTheError(@TempDir Path dir) throws IOException {
        TestServer server = new TestServer(dir);
        // The file is rewritten after the server started, so the reply reflects the reload, not
        // startup.
        configFile(dir, "startingLives=7\n");
        assertEquals(List.of("[server] Chaotic settings in force: starting lives 7, bleed-out 60 s, revive 5 s, "
                + "band-aid extension 20 s, projectile multiplier 1.5"), server.run("/chaoticconfig reload"));
        configFile(dir, "bleedoutSeconds=5\n");
        assertEquals(List.of("[server] Chaotic settings not reloaded: Config value 'bleedoutSeconds' must be "
                + "between 10 and 600."), server.run("/chaoticconfig reload"));
        assertEquals(7, ChaoticServerConfig.current().startingLives());
        assertEquals(List.of("[player1] Unknown or incomplete command: chaoticconfig reload"),
                server.run("join player1", "player1 /chaoticconfig reload").subList(1, 2));
    }

    @Test
    void defaultFileIsWrittenOnlyWhenMissing(@TempDir Path dir) throws IOException {
        Path missing = dir.resolve("missing/chaotic-server.properties");
        // A missing file, even in a folder that does not exist yet, yields the defaults and is
        // written out; a present file is read and left exactly as it was.
        assertEquals(DEFAULTS, ChaoticServerConfig.load(missing));
        assertTrue(Files.readString(missing).contains("taczProjectileMultiplier=1.5"));
        Path present = configFile(dir, "reviveSeconds=9\n");
        ChaoticServerConfig.load(present);
        assertEquals("reviveSeconds=9\n", Files.readString(present));
    }

    @Test
    void boundsAreInclusiveAndWhitespaceIsTrimmed(@TempDir Path dir) throws IOException {
        // Each value sits on an edge of its range, and the spaces around 1 and 10.0 are trimmed,
        // so all of them load.
        assertEquals(new Settings(1, 600, 60, 0, 10.0), ChaoticServerConfig.load(configFile(dir,
                "startingLives= 1 \nbleedoutSeconds=600\nreviveSeconds=60\nbandAidExtensionSeconds=0\n"
                        + "taczProjectileMultiplier=10.0 \n")));
    }

    @Test
    void invalidValuesFailTheLoadAndKeepThePreviousSettings(@TempDir Path dir) throws IOException {
        Settings previous = ChaoticServerConfig.load(configFile(dir, "startingLives=4\n"));
        // Too many lives, a non-number, NaN, infinity and a multiplier under its lower bound each
        // fail the load.
        for (String line : List.of("startingLives=101", "reviveSeconds=five", "taczProjectileMultiplier=NaN",
                "taczProjectileMultiplier=Infinity", "taczProjectileMultiplier=0.09")) {
            Path file = configFile(dir, line + "\n");
            assertThrows(IOException.class, () -> ChaoticServerConfig.load(file), line);
            assertEquals(previous, ChaoticServerConfig.current(), line);
        }
        // A malformed unicode escape breaks parsing of the file itself, which also surfaces as
        // IOException.
        Path malformed = configFile(dir, "startingLives=\\u00zz\n");
        assertThrows(IOException.class, () -> ChaoticServerConfig.load(malformed));
    }
}
