// Stand-in for the game's registries: items by their "namespace:path" name.
package net.minecraft.core.registries;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.item.Item;

public final class BuiltInRegistries {
    public static final Map<String, Item> ITEM = new LinkedHashMap<>();

    private BuiltInRegistries() {
    }
}
