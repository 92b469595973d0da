/*
 * Keeps a bounded set of IDs for duplicate detection. seen answers membership and order keeps
 * insertion order, so the oldest ID is dropped once more than capacity are held. Both structures
 * change together under the instance lock.
 */
package eu.mc.sync.logic.services.general;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

/**
 * Remembers the most recent IDs (bounded, thread-safe), so that duplicates
 * can be recognised; the oldest IDs are evicted first.
 */
public final class RecentIds {

    /** The default number of IDs remembered. */
    public static final int CAPACITY = 128;

    private final int capacity;
    private final Deque<String> order = new ArrayDeque<>();
    private final Set<String> seen = new HashSet<>();

    public RecentIds() {
        this(CAPACITY);
    }

    public RecentIds(int capacity) {
        this.capacity = capacity;
    }

    /** Records the ID. Returns true if it was not seen before, false for a duplicate. */
    public synchronized boolean isNew(String id) {
        if (id == null) {
            // null is never stored and is always reported as new.
            return true;
        }
        if (!seen.add(id)) {
            return false;
        }
        order.addLast(id);
        // With capacity 2, recording a, b and then c evicts a, so a later isNew("a") returns true
        // again.
        while (order.size() > capacity) {
            seen.remove(order.removeFirst());
        }
        return true;
    }

    public synchronized boolean contains(String id) {
        return id != null && seen.contains(id);
    }

    /** Removes a previously recorded ID, so it counts as new again. */
    public synchronized void forget(String id) {
        if (id == null) {
            return;
        }
        if (seen.remove(id)) {
            // Removal from the deque scans it linearly; this runs only when the set actually held
            // the ID.
            order.remove(id);
        }
    }

    synchronized int size() {
        return seen.size();
    }
}
