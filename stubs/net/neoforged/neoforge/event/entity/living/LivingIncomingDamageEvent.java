// Stand-in for the loader's LivingIncomingDamageEvent: damage about to be dealt to a living entity.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;

/**
 * Unlike NeoForge's, it cannot be cancelled or its amount changed.
 */
public class LivingIncomingDamageEvent extends Event {
    private final LivingEntity entity;
    private final float amount;

    public LivingIncomingDamageEvent(LivingEntity entity, float amount) {
        this.entity = entity;
        this.amount = amount;
    }

    public LivingEntity getEntity() {
        return entity;
    }

    public float getAmount() {
        return amount;
    }
}
