// Stand-in for the game's animals, mobs that are not hostile.
package net.minecraft.world.entity.animal;

import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;

public class Animal extends LivingEntity {
    public Animal() {
        super(UUID.randomUUID());
    }
}
