// Stand-in for the game's server-side player: messages and effects print to the server's console output.
package net.minecraft.server.level;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;

/**
 * Messages, effects and action bars are only printed; addEffect returns true every time, whereas
 * the game returns false when the effect is not applied, and level() is always the overworld.
 */
public class ServerPlayer extends Player {
    public final ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(this);
    private final MinecraftServer server;

    public ServerPlayer(MinecraftServer server, String name, UUID id) {
        super(name, id);
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel level() {
        return server.overworld();
    }

    @Override
    public void sendSystemMessage(Component message) {
        server.print("[" + getScoreboardName() + "] " + message.getString());
    }

    public boolean addEffect(MobEffectInstance effect) {
        server.print("[" + getScoreboardName() + " effect] " + effect.getEffect().getName()
                + " " + effect.getAmplifier() + " for " + effect.getDuration() + " ticks");
        return true;
    }
}
