// Stand-in for the game's LivingEntity: health and the item held in the hand.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

/**
 * Max health is fixed at 20 rather than read from an attribute, heal adds health even at zero,
 * where the game skips dead entities, and every hand maps to the one main-hand slot.
 */
public abstract class LivingEntity extends Entity {
    private float health = getMaxHealth();
    private ItemStack mainHand = ItemStack.EMPTY;

    protected LivingEntity(UUID id) {
        super(id);
    }

    public float getMaxHealth() {
        return 20.0F;
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0.0F, Math.min(getMaxHealth(), health));
    }

    public void heal(float amount) {
        setHealth(health + amount);
    }

    public boolean isAlive() {
        return health > 0.0F;
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return mainHand;
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        mainHand = stack;
    }
}
