// Stand-in for Forge's event bus: each registered static @SubscribeEvent method is called with
// every posted event that its parameter accepts.
package net.minecraftforge.common;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MinecraftForge {
    private static final List<Method> SUBSCRIBERS = new CopyOnWriteArrayList<>();

    private MinecraftForge() {}

    public static void register(Method subscriber) {
        SUBSCRIBERS.add(subscriber);
    }

    public static <T> T post(T event) {
        for (Method m : SUBSCRIBERS) {
            if (!m.getParameterTypes()[0].isInstance(event)) continue;
            try {
                m.invoke(null, event);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("event handler " + m + " failed", e.getCause() != null ? e.getCause() : e);
            }
        }
        return event;
    }
}
