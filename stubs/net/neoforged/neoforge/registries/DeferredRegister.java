// Stand-in for the loader's DeferredRegister: items named now, created when RegisterEvent reaches the mod's bus.
package net.neoforged.neoforge.registries;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;

public final class DeferredRegister {
    private DeferredRegister() {
    }

    public static Items createItems(String namespace) {
        return new Items(namespace);
    }

    public static final class Items {
        private final String namespace;
        private final List<String> names = new ArrayList<>();

        private Items(String namespace) {
            this.namespace = namespace;
        }

        public DeferredItem<Item> registerSimpleItem(String path) {
            String name = namespace + ":" + path;
            names.add(name);
            return new DeferredItem<>(name);
        }

        /**
         * NeoForge throws if this is called twice and fills only the item registry; here every
         * RegisterEvent adds all names.
         */
        public void register(IEventBus modEventBus) {
            modEventBus.addListener(RegisterEvent.class, event -> names.forEach(
                    name -> BuiltInRegistries.ITEM.put(name, new Item())));
        }
    }
}
