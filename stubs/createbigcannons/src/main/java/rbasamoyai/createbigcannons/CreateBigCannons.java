// Stand-in for the Create Big Cannons mod: two blocks of its own, the block-armour reload
// listener, and a command that detonates a shell, standing in for a shell landing.
package rbasamoyai.createbigcannons;

import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import rbasamoyai.createbigcannons.block_armor_properties.BlockArmorPropertiesHandler;
import rbasamoyai.createbigcannons.munitions.ShellExplosion;

@Mod(CreateBigCannons.MOD_ID)
@Mod.EventBusSubscriber(modid = CreateBigCannons.MOD_ID)
public class CreateBigCannons {
    public static final String MOD_ID = "createbigcannons";

    public CreateBigCannons() {
        BuiltInRegistries.f_256975_.register(new ResourceLocation(MOD_ID, "cast_iron_block"), new Block(5.0F, 6.0F));
        BuiltInRegistries.f_256975_.register(new ResourceLocation(MOD_ID, "bronze_block"), new Block(5.0F, 6.0F));
    }

    @SubscribeEvent
    public static void onAddReloadListeners(AddReloadListenerEvent event) {
        event.addListener(BlockArmorPropertiesHandler.BlockReloadListener.INSTANCE);
    }

    /** /cbc shell <x> <y> <z> <power> */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("cbc").requires(src -> src.m_6761_(2))
                .then(Commands.m_82127_("shell")
                        .then(Commands.m_82129_("x", DoubleArgumentType.doubleArg(-3.0E7))
                                .then(Commands.m_82129_("y", DoubleArgumentType.doubleArg(-3.0E7))
                                        .then(Commands.m_82129_("z", DoubleArgumentType.doubleArg(-3.0E7))
                                                .then(Commands.m_82129_("power", DoubleArgumentType.doubleArg(0.0))
                                                        .executes(CreateBigCannons::detonate)))))));
    }

    private static int detonate(CommandContext<CommandSourceStack> ctx) {
        ShellExplosion explosion = new ShellExplosion(ctx.getSource().m_81372_(),
                DoubleArgumentType.getDouble(ctx, "x"), DoubleArgumentType.getDouble(ctx, "y"),
                DoubleArgumentType.getDouble(ctx, "z"), (float) DoubleArgumentType.getDouble(ctx, "power"));
        explosion.m_46061_();
        // MinecraftServer.report is not a method of the real Minecraft server class, so what this
        // command returns or prints comes from the stub alone.
        return MinecraftServer.report(explosion);
    }
}
