package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_310;

/** Stand-in for Fabric API's client tick event: keeps the handlers, which the host fires at the end of every tick. */
public final class ClientTickEvents {
    public static final Event END_CLIENT_TICK = new Event();

    private ClientTickEvents() {
    }

    @FunctionalInterface
    public interface EndTick {
        void onEndTick(class_310 client);
    }

    public static final class Event {
        private final List<EndTick> handlers = new ArrayList<>();

        public void register(EndTick handler) {
            handlers.add(handler);
        }

        /** Host side: the end of a tick. */
        public void fire(class_310 client) {
            for (EndTick handler : handlers) handler.onEndTick(client);
        }

        /** Host side: a new game starts with no handlers. */
        public void clear() {
            handlers.clear();
        }
    }
}
