/*
 * Wires the mod into NeoForge. A deferred register on the mod bus supplies nine plain items. The
 * constructor builds one SquadRegistry, OperationsBoard and FieldMedicalSystem and subscribes
 * them, with this instance, to the game event bus. The board gets the same PlayerProgression and
 * squad registry, and the medical system gets the board, so all three share one progression store.
 * On server start the settings file loads before the world's progression file, and on stop the
 * progression is saved.
 */
package com.garvovio.chaotic;

import com.mojang.brigadier.context.CommandContext;

import java.io.IOException;
import java.nio.file.Path;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the mod: registers the medical items and joins the field systems, the progression store
 * and the server settings to the game's events.
 */
@Mod(Chaotic.MOD_ID)
public final class Chaotic {
    public static final String MOD_ID = "chaotic";
    private static final Logger LOGGER = LoggerFactory.getLogger(Chaotic.class);
    /**
     * Collects the item entries until ITEMS.register(modEventBus) in the constructor attaches it
     * to registration; the DeferredItem handles below can be resolved with get() only after that
     * has run.
     */
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MOD_ID);

    /**
     * Each id is MOD_ID plus the given name, so this one is chaotic:field_ration; ChaoticTest
     * expects all nine ids in this declaration order.
     */
    public static final DeferredItem<Item> FIELD_RATION = ITEMS.registerSimpleItem("field_ration");
    public static final DeferredItem<Item> PAINKILLER = ITEMS.registerSimpleItem("painkiller");
    public static final DeferredItem<Item> ADRENALINE = ITEMS.registerSimpleItem("adrenaline");
    public static final DeferredItem<Item> TRAUMA_KIT = ITEMS.registerSimpleItem("trauma_kit");
    public static final DeferredItem<Item> SPLINT = ITEMS.registerSimpleItem("splint");
    public static final DeferredItem<Item> BLOOD_PLASMA = ITEMS.registerSimpleItem("blood_plasma");
    public static final DeferredItem<Item> ANTISEPTIC = ITEMS.registerSimpleItem("antiseptic");
    public static final DeferredItem<Item> SYRINGE = ITEMS.registerSimpleItem("syringe");
    public static final DeferredItem<Item> BANDAGE = ITEMS.registerSimpleItem("bandage");

    private final PlayerProgression progression = new PlayerProgression();
    private final FieldMedicalSystem medical;

    public Chaotic(IEventBus modEventBus) {
        ITEMS.register(modEventBus);
        SquadRegistry squads = new SquadRegistry();
        OperationsBoard operations = new OperationsBoard(progression, squads);
        medical = new FieldMedicalSystem(operations);
        NeoForge.EVENT_BUS.register(squads);
        NeoForge.EVENT_BUS.register(operations);
        NeoForge.EVENT_BUS.register(medical);
        NeoForge.EVENT_BUS.register(this);
    }

    @SubscribeEvent
    public void onServerStarting(ServerStartingEvent event) {
        MinecraftServer server = event.getServer();
        // Each load has its own try, so a bad settings file does not stop progression from
        // loading.
        try {
            ChaoticServerConfig.load(configFile(server));
        } catch (IOException exception) {
            LOGGER.error("Failed loading Chaotic server settings; the settings in force are kept", exception);
        }
        try {
            // Progression sits in the world folder, so each world keeps its own, while the
            // settings file comes from the server directory.
            progression.load(server.getWorldPath(LevelResource.ROOT)
                    .resolve("chaotic").resolve("progression.properties"));
        } catch (IOException exception) {
            LOGGER.error("Failed loading Chaotic player progression; progress will not be saved", exception);
        }
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        try {
            progression.save();
        } catch (IOException exception) {
            LOGGER.error("Failed saving Chaotic player progression", exception);
        }
    }

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        // Permission level 2 limits the command to operators; for anyone else it is reported as
        // unknown, as ServerConfigTest shows. Only reload executes, so a bare /chaoticconfig is
        // incomplete.
        event.getDispatcher().register(Commands.literal("chaoticconfig")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("reload").executes(this::reloadConfig)));
    }

    @SubscribeEvent
    public void onIncomingDamage(LivingIncomingDamageEvent event) {
        // Only server-side players are recorded; damage to other living entities is ignored.
        if (event.getEntity() instanceof ServerPlayer player) {
            medical.recordImpact(player, event.getAmount());
        }
    }

    /** A failed reload reports the error and leaves the previous settings in force. */
    private int reloadConfig(CommandContext<CommandSourceStack> context) {
        try {
            // Reports the values just loaded, in the order the chaotic.config.reloaded text uses
            // them. The true flag also announces the reload to other operators. The return value
            // is the command result: 1 on success, 0 on failure.
            ChaoticServerConfig.Settings settings = ChaoticServerConfig.load(configFile(context.getSource().getServer()));
            context.getSource().sendSuccess(() -> Component.translatable("chaotic.config.reloaded",
                    settings.startingLives(), settings.bleedoutSeconds(), settings.reviveSeconds(),
                    settings.bandAidExtensionSeconds(), settings.taczProjectileMultiplier()), true);
            return 1;
        } catch (IOException exception) {
            context.getSource().sendFailure(Component.translatable("chaotic.config.reload_failed",
                    exception.getMessage()));
            return 0;
        }
    }

    /**
     * Startup and reload both resolve the path here, so they always read the same file under the
     * server directory.
     */
    private static Path configFile(MinecraftServer server) {
        return server.getServerDirectory().resolve("config").resolve("chaotic-server.properties");
    }
}
