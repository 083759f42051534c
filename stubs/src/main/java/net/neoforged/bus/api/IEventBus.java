// Stand-in for the loader: an event bus; listeners get every posted event of their type.
package net.neoforged.bus.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public interface IEventBus {
    <T extends Event> void addListener(Class<T> type, Consumer<T> listener);

    /** The event type is the listener's parameter type, found on the first post it accepts. */
    <T extends Event> void addListener(Consumer<T> listener);

    <T extends Event> T post(T event);

    static IEventBus create() { return new Bus(); }

    final class Bus implements IEventBus {
        private record Listener(Class<?>[] type, Consumer<Object> consumer) {}

        private final List<Listener> listeners = new CopyOnWriteArrayList<>();

        @SuppressWarnings("unchecked")
        @Override public <T extends Event> void addListener(Class<T> type, Consumer<T> listener) {
            listeners.add(new Listener(new Class<?>[] {type}, (Consumer<Object>) (Consumer<?>) listener));
        }

        @SuppressWarnings("unchecked")
        @Override public <T extends Event> void addListener(Consumer<T> listener) {
            listeners.add(new Listener(new Class<?>[1], (Consumer<Object>) (Consumer<?>) listener));
        }

        @Override public <T extends Event> T post(T event) {
            for (Listener l : listeners) {
                Class<?> t = l.type[0];
                if (t != null) {
                    if (t.isInstance(event)) l.consumer.accept(event);
                    continue;
                }
                try {
                    l.consumer.accept(event);
                    l.type[0] = event.getClass();
                } catch (ClassCastException e) {
                    // Thrown by the listener's own parameter cast (its frames are hidden), not from inside it.
                    StackTraceElement top = e.getStackTrace()[0];
                    if (!top.getClassName().equals(Bus.class.getName()) && !top.getMethodName().equals("accept")) throw e;
                }
            }
            return event;
        }
    }
}
