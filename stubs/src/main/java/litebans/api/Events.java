// Stand-in for the LiteBans API class litebans.api.Events: listeners for added and removed entries.
package litebans.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * LiteBans' event hub. Listeners hear of every entry added or removed, on LiteBans' own threads.
 */
public abstract class Events {

    private static final Events INSTANCE = new Events() {
    };

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    /** @return the hub */
    public static Events get() {
        return INSTANCE;
    }

    public void register(Listener listener) {
        listeners.add(listener);
    }

    public void unregister(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Tells every listener of an added or removed entry (stand-in only: LiteBans fires these
     * itself; the stand-in server calls this for its console verbs).
     */
    public void fire(Entry entry, boolean added) {
        for (Listener listener : listeners) {
            if (added) {
                listener.entryAdded(entry);
            } else {
                listener.entryRemoved(entry);
            }
        }
    }

    /** Receives LiteBans events; every method does nothing unless overridden. */
    public static class Listener {

        public Listener() {
        }

        public void entryAdded(Entry entry) {
        }

        public void entryRemoved(Entry entry) {
        }
    }
}
