// Stand-in for the loader: an event bus; listeners get every posted event of their type.
package net.neoforged.bus.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public interface IEventBus {
    <T extends Event> void addListener(Class<T> type, Consumer<T> listener);

    <T extends Event> T post(T event);

    static IEventBus create() { return new Bus(); }

    final class Bus implements IEventBus {
        private record Listener(Class<?> type, Consumer<Object> consumer) {}

        private final List<Listener> listeners = new CopyOnWriteArrayList<>();

        @SuppressWarnings("unchecked")
        @Override public <T extends Event> void addListener(Class<T> type, Consumer<T> listener) {
            listeners.add(new Listener(type, (Consumer<Object>) (Consumer<?>) listener));
        }

        @Override public <T extends Event> T post(T event) {
            // Runs matching listeners in registration order, with none of NeoForge's listener
            // priorities.
            for (Listener l : listeners) if (l.type.isInstance(event)) l.consumer.accept(event);
            return event;
        }
    }
}
