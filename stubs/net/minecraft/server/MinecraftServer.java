// Stand-in for the game's server: its directory, its world folder, its players and its console output.
package net.minecraft.server;

import java.io.PrintStream;
import java.nio.file.Path;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer {
    private final Path directory;
    private final PrintStream out;
    private final PlayerList playerList = new PlayerList();
    private final ServerLevel overworld = new ServerLevel();

    public MinecraftServer(Path directory, PrintStream out) {
        this.directory = directory;
        this.out = out;
    }

    public Path getServerDirectory() {
        return directory;
    }

    /** World data lives under <server directory>/world. */
    public Path getWorldPath(LevelResource resource) {
        // The world folder is fixed as world here; the game uses the configured level name.
        return directory.resolve("world").resolve(resource.getId()).normalize();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public ServerLevel overworld() {
        return overworld;
    }

    /** What the server console receives. */
    public void sendSystemMessage(Component message) {
        print("[server] " + message.getString());
    }

    public void print(String line) {
        out.println(line);
    }
}
