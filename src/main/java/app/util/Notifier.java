package app.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Hands events and messages to named listeners, in the order they registered.
 */
public class Notifier {

    public interface Listener {
        void onEvent(Object event);

        void onMessage(String message);
    }

    /**
     * Keyed by name, so registering a name again replaces its listener.
     */
    private final Map<String, Listener> listeners = new LinkedHashMap<>();

    public synchronized void register(String name, Listener listener) {
        listeners.put(name, listener);
    }

    public void post(Object event) {
        for (Listener listener : snapshot()) {
            listener.onEvent(event);
        }
    }

    public void postMessage(String message) {
        for (Listener listener : snapshot()) {
            listener.onMessage(message);
        }
    }

    /**
     * Listeners are called outside the lock, so one may register another while it is called.
     */
    private synchronized List<Listener> snapshot() {
        return new ArrayList<>(listeners.values());
    }
}
