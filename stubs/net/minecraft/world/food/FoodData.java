// Stand-in for the game's FoodData: hunger from 0 to 20 (saturation is left out).
package net.minecraft.world.food;

public class FoodData {
    private int foodLevel = 20;

    public int getFoodLevel() {
        return foodLevel;
    }

    public void setFoodLevel(int foodLevel) {
        this.foodLevel = foodLevel;
    }

    public void eat(int food, float saturationModifier) {
        foodLevel = Math.min(20, foodLevel + food);
    }
}
