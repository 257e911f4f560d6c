// Stand-in for the game's MobEffects: the effects the mod gives.
package net.minecraft.world.effect;

public final class MobEffects {
    public static final MobEffect SPEED = new MobEffect("speed");
    public static final MobEffect SLOWNESS = new MobEffect("slowness");
    public static final MobEffect WEAKNESS = new MobEffect("weakness");

    private MobEffects() {
    }
}
