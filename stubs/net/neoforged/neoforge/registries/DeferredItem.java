// Stand-in for the loader's DeferredItem: an item that exists once the registries are filled.
package net.neoforged.neoforge.registries;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;

public class DeferredItem<T extends Item> {
    private final String name;

    DeferredItem(String name) {
        this.name = name;
    }

    @SuppressWarnings("unchecked")
    public T get() {
        T item = (T) BuiltInRegistries.ITEM.get(name);
        if (item == null) {
            throw new IllegalStateException("Item " + name + " is not registered yet");
        }
        return item;
    }
}
