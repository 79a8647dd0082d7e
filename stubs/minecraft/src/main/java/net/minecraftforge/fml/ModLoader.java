// Stand-in for Forge's mod loading, run inside the launcher's transforming class loader: reads
// each mod jar's mods.toml and class-file annotations, constructs the @Mod classes, registers
// the @Mod.EventBusSubscriber classes' static @SubscribeEvent methods, loads the registered
// configs, then starts the dedicated server.
package net.minecraftforge.fml;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.loading.FMLPaths;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

public final class ModLoader {
    private static final String MOD = "Lnet/minecraftforge/fml/common/Mod;";
    private static final String SUBSCRIBER = "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;";

    private ModLoader() {}

    public static void main(List<Path> modJars) throws Exception {
        Set<String> modIds = new LinkedHashSet<>();
        Map<String, String> modClasses = new LinkedHashMap<>();
        Set<String> subscribers = new LinkedHashSet<>();
        for (Path jar : modJars) {
            try (JarFile file = new JarFile(jar.toFile())) {
                JarEntry toml = file.getJarEntry("META-INF/mods.toml");
                if (toml != null) {
                    Config mods = new TomlParser().parse(new InputStreamReader(file.getInputStream(toml), StandardCharsets.UTF_8));
                    for (Config mod : mods.<List<Config>>get("mods")) modIds.add(mod.get("modId"));
                }
                for (Enumeration<JarEntry> e = file.entries(); e.hasMoreElements(); ) {
                    JarEntry entry = e.nextElement();
                    if (!entry.getName().endsWith(".class")) continue;
                    try (InputStream in = file.getInputStream(entry)) {
                        scan(new ClassReader(in), modClasses, subscribers);
                    }
                }
            }
        }
        ModList.of(modIds);

        ClassLoader loader = ModLoader.class.getClassLoader();
        for (Map.Entry<String, String> mod : modClasses.entrySet()) {
            ModLoadingContext.get().setActiveModId(mod.getValue());
            Class.forName(mod.getKey(), true, loader).getDeclaredConstructor().newInstance();
        }
        for (String name : subscribers) {
            for (Method m : Class.forName(name, true, loader).getMethods()) {
                if (Modifier.isStatic(m.getModifiers()) && m.isAnnotationPresent(SubscribeEvent.class)
                        && m.getParameterCount() == 1) {
                    MinecraftForge.register(m);
                }
            }
        }
        for (ModConfig config : ModLoadingContext.get().getConfigs()) {
            config.spec().load(FMLPaths.CONFIGDIR.get().resolve(config.getFileName()));
        }
        new MinecraftServer(FMLPaths.GAMEDIR.get().resolve("world")).run();
    }

    private static void scan(ClassReader reader, Map<String, String> modClasses, Set<String> subscribers) {
        String name = reader.getClassName().replace('/', '.');
        reader.accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                if (SUBSCRIBER.equals(descriptor)) subscribers.add(name);
                if (!MOD.equals(descriptor)) return null;
                return new AnnotationVisitor(Opcodes.ASM9) {
                    @Override
                    public void visit(String key, Object value) {
                        if ("value".equals(key)) modClasses.put(name, (String) value);
                    }
                };
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
    }
}
