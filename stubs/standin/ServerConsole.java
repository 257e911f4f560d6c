// Stand-in for the game's dedicated server and its loader: constructs the mod, fires the server's
// events and takes, line by line, what players do and the commands they send.
package standin;

import com.garvovio.chaotic.Chaotic;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class ServerConsole {
    private static Chaotic mod;

    private final MinecraftServer server;
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /** Starts a server in the directory; the mod is constructed once per process, as the loader does. */
    public ServerConsole(Path directory, PrintStream out) {
        loadMod();
        server = new MinecraftServer(directory, out);
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
    }

    /**
     * Only RegisterEvent reaches the mod bus; the loader also posts its setup events, such as
     * FMLCommonSetupEvent.
     */
    private static synchronized void loadMod() {
        if (mod == null) {
            IEventBus modBus = BusBuilder.builder().build();
            Language.getInstance().loadNamespace(Chaotic.class.getAnnotation(Mod.class).value());
            mod = new Chaotic(modBus);
            modBus.post(new RegisterEvent());
        }
    }

    public static void main(String[] args) throws IOException {
        ServerConsole console = new ServerConsole(Path.of(args.length > 0 ? args[0] : "run"), System.out);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        do {
            line = input.readLine();
        } while (line != null && console.execute(line));
        if (line == null) {
            console.stop();
        }
    }

    /** Runs one console line; returns false once the line was stop. */
    public boolean execute(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            switch (words[0]) {
                case "" -> { }
                case "stop" -> {
                    stop();
                    return false;
                }
                case "join" -> join(words[1]);
                case "leave" -> {
                    ServerPlayer player = player(words[1]);
                    NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
                    server.getPlayerList().getPlayers().remove(player);
                    server.print("[server] " + words[1] + " left the game");
                }
                case "give" -> give(player(words[1]), words[2], words.length > 3 ? Integer.parseInt(words[3]) : 1);
                // Nothing follows the event, cancelled or not; in the game an uncancelled one goes
                // on to use the held item.
                case "use" -> NeoForge.EVENT_BUS.post(
                        new PlayerInteractEvent.RightClickItem(player(words[1]), InteractionHand.MAIN_HAND));
                case "hurt" -> {
                    ServerPlayer player = player(words[1]);
                    float amount = Float.parseFloat(words[2]);
                    // Health then drops by the full amount whatever listeners do; in NeoForge they
                    // can cancel or change it.
                    NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(player, amount));
                    player.setHealth(player.getHealth() - amount);
                }
                case "kill" -> {
                    // The victim is a new entity, never in a world or the player list.
                    LivingEntity victim = switch (words[2]) {
                        case "monster" -> new Monster();
                        case "animal" -> new Animal();
                        default -> throw new IllegalArgumentException("kill takes monster or animal");
                    };
                    NeoForge.EVENT_BUS.post(new LivingDeathEvent(victim, new DamageSource(player(words[1]))));
                }
                case "move" -> player(words[1]).setPos(Double.parseDouble(words[2]),
                        Double.parseDouble(words[3]), Double.parseDouble(words[4]));
                case "tick" -> tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
                case "set" -> set(player(words[1]), words[2], words[3]);
                default -> command(line.trim());
            }
        } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException exception) {
            server.print("[console] Cannot run '" + line.trim() + "': " + exception.getMessage());
        }
        return true;
    }

    public void stop() {
        // The game also saves the worlds and then posts ServerStoppedEvent; this posts only the
        // stopping event.
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
    }

    public MinecraftServer server() {
        return server;
    }

    private void join(String name) {
        if (server.getPlayerList().getPlayerByName(name) != null) {
            throw new IllegalArgumentException(name + " is already online");
        }
        // No PlayerLoggedInEvent is posted here, unlike the game.
        server.getPlayerList().getPlayers().add(new ServerPlayer(server, name, playerId(name)));
        server.print("[server] " + name + " joined the game");
    }

    /** An offline-mode server derives the UUID from the name, so a name is the same player after a restart. */
    public static UUID playerId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private ServerPlayer player(String name) {
        ServerPlayer player = server.getPlayerList().getPlayerByName(name);
        if (player == null) {
            throw new IllegalArgumentException("no player named " + name + " is online");
        }
        return player;
    }

    private void give(ServerPlayer player, String itemName, int count) {
        Item item = BuiltInRegistries.ITEM.get(itemName.contains(":") ? itemName : Chaotic.MOD_ID + ":" + itemName);
        if (item == null) {
            throw new IllegalArgumentException("unknown item " + itemName);
        }
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item, count));
    }

    private void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            // Only players tick and only the Post event fires; the game also posts
            // PlayerTickEvent.Pre and ticks the world.
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                player.tickCount++;
                NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
            }
        }
    }

    private void set(ServerPlayer player, String property, String value) {
        switch (property) {
            case "sprinting" -> player.setSprinting(Boolean.parseBoolean(value));
            case "grounded" -> player.setOnGround(Boolean.parseBoolean(value));
            case "creative" -> player.setCreative(Boolean.parseBoolean(value));
            case "riding" -> player.setRiding(Boolean.parseBoolean(value));
            case "food" -> player.getFoodData().setFoodLevel(Integer.parseInt(value));
            case "health" -> player.setHealth(Float.parseFloat(value));
            default -> throw new IllegalArgumentException("unknown property " + property);
        }
    }

    /** "NAME /command" runs as that player (no permissions); "/command" runs as the console (all). */
    private void command(String line) {
        int slash = line.indexOf('/');
        if (slash < 0) {
            throw new IllegalArgumentException("unknown console line");
        }
        ServerPlayer player = slash == 0 ? null : player(line.substring(0, slash).trim());
        CommandSourceStack source = new CommandSourceStack(server, player, player == null ? 4 : 0);
        try {
            dispatcher.execute(line.substring(slash + 1), source);
        } catch (CommandSyntaxException exception) {
            server.print("[" + (player == null ? "server" : player.getScoreboardName()) + "] " + exception.getMessage());
        }
    }
}
