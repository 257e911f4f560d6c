// Stand-in for the game's Player: name, hunger, game mode and chat messages.
package net.minecraft.world.entity.player;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodData;

public abstract class Player extends LivingEntity {
    private final String name;
    private final FoodData foodData = new FoodData();
    private boolean creative;

    protected Player(String name, UUID id) {
        super(id);
        this.name = name;
    }

    public String getScoreboardName() {
        return name;
    }

    public FoodData getFoodData() {
        return foodData;
    }

    public boolean isCreative() {
        return creative;
    }

    /** Stand-in for switching between creative and survival game mode. */
    public void setCreative(boolean creative) {
        this.creative = creative;
    }

    public abstract void sendSystemMessage(Component message);
}
