// Stand-in for the game's server-side world: one level, never the client's.
package net.minecraft.server.level;

public class ServerLevel {
    public boolean isClientSide() {
        return false;
    }
}
