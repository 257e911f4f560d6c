package com.garvovio.chaotic;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import standin.ServerConsole;

/** Starts the stand-in server in a directory, as the console does, and collects what it prints. */
final class TestServer {
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private final ServerConsole console;
    private int read;

    TestServer(Path directory) {
        console = new ServerConsole(directory, new PrintStream(output, true, StandardCharsets.UTF_8));
    }

    /** Runs console lines and returns what was printed since the last call. */
    List<String> run(String... lines) {
        for (String line : lines) {
            console.execute(line);
        }
        // Offsets count bytes; each println reaches the buffer whole because of autoflush, so a
        // slice never splits a character.
        int start = read;
        read = output.size();
        return new String(output.toByteArray(), start, read - start, StandardCharsets.UTF_8).lines().toList();
    }

    /** The console lines for a player killing that many monsters. */
    static String[] kills(String name, int count) {
        // A count of zero gives no lines; a negative count throws.
        return Collections.nCopies(count, "kill " + name + " monster").toArray(String[]::new);
    }

    ServerPlayer player(String name) {
        // Null when no online player has that name; names match ignoring case.
        return console.server().getPlayerList().getPlayerByName(name);
    }
}
