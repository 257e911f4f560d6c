// Stand-in for a player's network connection: an action bar sent to it prints as [NAME actionbar] text.
package net.minecraft.server.network;

import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    private final ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    public void send(ClientboundSetActionBarTextPacket packet) {
        player.getServer().print("[" + player.getScoreboardName() + " actionbar] " + packet.text().getString());
    }
}
