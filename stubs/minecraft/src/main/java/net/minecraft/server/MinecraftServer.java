// Stand-in for Minecraft's dedicated server: one world held in memory, the pack repository and
// data reloads, and a console whose lines run as commands on the server thread as an op player.
package net.minecraft.server;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.logging.LogUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;

import org.slf4j.Logger;

public class MinecraftServer {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final ResourceLocation STICK = new ResourceLocation("minecraft", "stick");

    private final Path worldDir;
    private final Level level = new Level();
    private final ServerPlayer player = new ServerPlayer(level);
    private final PackRepository packs;
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private ResourceManager resources;
    private volatile boolean stopped;

    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir;
        this.packs = new PackRepository(m_129843_(LevelResource.f_78180_));
    }

    public Path m_129843_(LevelResource resource) { return worldDir.resolve(resource.id()); }
    public ResourceManager m_177941_() { return resources; }
    public PackRepository m_129891_() { return packs; }
    public boolean m_129918_() { return stopped; }
    public Level overworld() { return level; }

    /** Runs the task on the server thread, the one that runs console commands. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Selects those packs, rebuilds the resource manager and runs the data reload listeners. */
    public CompletableFuture<Void> m_129861_(Collection<String> packIds) {
        // Minecraft reloads asynchronously and completes the future later; here all of it runs on
        // the calling thread before returning.
        try {
            packs.m_10509_(packIds);
            resources = new ResourceManager(packs.selectedRoots());
            for (SimpleJsonResourceReloadListener listener : MinecraftForge.post(new AddReloadListenerEvent()).getListeners()) {
                listener.reload(resources);
            }
            LOGGER.info("Reloaded data packs {}", packs.m_10523_());
            return CompletableFuture.completedFuture(null);
        } catch (RuntimeException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    public void run() throws Exception {
        registerGameCommands();
        MinecraftForge.post(new RegisterCommandsEvent(dispatcher));
        packs.m_10506_();
        m_129861_(packs.m_10514_()).join();
        MinecraftForge.post(new ServerStartedEvent(this));
        LOGGER.info("Done! The player stands at 0.5, 64, 0.5 looking along +x; type commands, or stop");

        // Unlike Minecraft, which ticks the world 20 times a second, the server thread below only
        // runs queued tasks.
        Thread console = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    String command = line.strip().replaceFirst("^/", "");
                    if (!command.isEmpty()) execute(() -> runCommand(command));
                }
            } catch (Exception e) {
                LOGGER.warn("Console closed: {}", e.toString());
            }
            execute(() -> stopped = true);
        }, "Server console handler");
        console.setDaemon(true);
        console.start();
        while (!stopped) tasks.take().run();

        LOGGER.info("Stopping server");
        MinecraftForge.post(new ServerStoppingEvent(this));
        System.out.flush();
        System.exit(0);
    }

    private void runCommand(String command) {
        try {
            // Console lines run as the player at permission 4; Minecraft's console source has no
            // player, so player-only commands would fail there.
            dispatcher.execute(command, new CommandSourceStack(this, player, 4));
        } catch (CommandSyntaxException e) {
            System.out.println(e.getMessage());
        } catch (RuntimeException e) {
            LOGGER.error("Command '{}' failed", command, e);
            System.out.println("An unexpected error occurred trying to execute that command");
        }
    }

    /**
     * No command here sets a requirement, while Minecraft's stop, reload, give, setblock and fill
     * need op permission.
     */
    private void registerGameCommands() {
        dispatcher.register(Commands.m_82127_("stop").executes(c -> {
            // Minecraft saves the worlds as it stops; this only ends the task loop.
            stopped = true;
            return 1;
        }));
        dispatcher.register(Commands.m_82127_("reload").executes(c -> {
            System.out.println("Reloading!");
            // Minecraft's reload first rescans the repository and enables new packs; this keeps
            // the current selection.
            m_129861_(packs.m_10523_()).join();
            return 1;
        }));
        dispatcher.register(Commands.m_82127_("give").then(Commands.m_82129_("item", ResourceLocationArgument.m_106984_()).executes(c -> {
            ResourceLocation id = ResourceLocationArgument.m_107011_(c, "item");
            Block block = BuiltInRegistries.f_256975_.m_7745_(id);
            if (block == null && !id.equals(STICK)) throw new CommandSyntaxException("Unknown item '" + id + "'");
            // Minecraft's give takes target players and a count and adds to the inventory; here
            // the one player's main hand is replaced.
            player.setMainHand(new ItemStack(block != null ? new BlockItem(block, id) : new Item(id)));
            System.out.println("Gave 1 [" + id + "] to the player");
            return 1;
        })));
        dispatcher.register(Commands.m_82127_("setblock").then(chain(c -> {
            level.setBlock(pos(c, "x", "y", "z"), block(c).m_49966_());
            System.out.println("Changed the block at " + pos(c, "x", "y", "z").m_123344_());
            return 1;
        }, "x", "y", "z", "block")));
        dispatcher.register(Commands.m_82127_("fill").then(chain(c -> {
            BlockPos a = pos(c, "x1", "y1", "z1"), b = pos(c, "x2", "y2", "z2");
            int count = 0;
            // Minecraft limits how many blocks one fill may change; no limit applies here.
            for (int x = Math.min(a.x(), b.x()); x <= Math.max(a.x(), b.x()); x++)
                for (int y = Math.min(a.y(), b.y()); y <= Math.max(a.y(), b.y()); y++)
                    for (int z = Math.min(a.z(), b.z()); z <= Math.max(a.z(), b.z()); z++, count++)
                        level.setBlock(new BlockPos(x, y, z), block(c).m_49966_());
            System.out.println("Successfully filled " + count + " block(s)");
            return count;
        }, "x1", "y1", "z1", "x2", "y2", "z2", "block")));
        dispatcher.register(Commands.m_82127_("explode").then(chain(c -> {
            Explosion explosion = new Explosion(level, DoubleArgumentType.getDouble(c, "x"), DoubleArgumentType.getDouble(c, "y"),
                    DoubleArgumentType.getDouble(c, "z"), (float) DoubleArgumentType.getDouble(c, "power"));
            explosion.m_46061_();
            return report(explosion);
        }, "x", "y", "z", "power")));
    }

    /** Prints what a blast destroyed; shared with other explosion commands. */
    public static int report(Explosion explosion) {
        var destroyed = explosion.finalizeExplosion();
        int total = destroyed.values().stream().mapToInt(Integer::intValue).sum();
        System.out.println("Explosion destroyed " + total + " block(s): " + destroyed);
        return total;
    }

    /** Nested arguments, each a coordinate except "block" (a block id), the last one running the command. */
    private static ArgumentBuilder<CommandSourceStack, ?> chain(Command<CommandSourceStack> command, String... names) {
        ArgumentBuilder<CommandSourceStack, ?> node = null;
        for (int i = names.length - 1; i >= 0; i--) {
            ArgumentBuilder<CommandSourceStack, ?> arg = names[i].equals("block")
                    ? Commands.m_82129_(names[i], ResourceLocationArgument.m_106984_())
                    : Commands.m_82129_(names[i], DoubleArgumentType.doubleArg(names[i].equals("power") ? 0.0 : -3.0E7));
            node = node == null ? arg.executes(command) : arg.then(node);
        }
        return node;
    }

    private static BlockPos pos(com.mojang.brigadier.context.CommandContext<CommandSourceStack> c, String x, String y, String z) {
        return BlockPos.m_274561_(DoubleArgumentType.getDouble(c, x), DoubleArgumentType.getDouble(c, y), DoubleArgumentType.getDouble(c, z));
    }

    private static Block block(com.mojang.brigadier.context.CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ResourceLocation id = ResourceLocationArgument.m_107011_(c, "block");
        Block block = BuiltInRegistries.f_256975_.m_7745_(id);
        if (block == null) throw new CommandSyntaxException("Unknown block type '" + id + "'");
        return block;
    }
}
