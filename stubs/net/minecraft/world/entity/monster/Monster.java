// Stand-in for the game's hostile mobs.
package net.minecraft.world.entity.monster;

import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;

public class Monster extends LivingEntity {
    public Monster() {
        super(UUID.randomUUID());
    }
}
