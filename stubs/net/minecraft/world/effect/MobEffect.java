// Stand-in for the game's MobEffect: a named status effect.
package net.minecraft.world.effect;

public class MobEffect {
    private final String name;

    public MobEffect(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
