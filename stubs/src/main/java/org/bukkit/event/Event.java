// Stand-in for the Bukkit API class org.bukkit.event.Event (the stand-in server dispatches by class, without HandlerLists).
package org.bukkit.event;

/** Something that happened on the server, handed to listeners. */
public abstract class Event {

    private final boolean async;

    public Event() {
        this(false);
    }

    public Event(boolean isAsync) {
        this.async = isAsync;
    }

    public String getEventName() {
        return getClass().getSimpleName();
    }

    /** @return whether the event is fired off the server thread */
    public final boolean isAsynchronous() {
        return async;
    }

    /** What a listener can answer to some events. */
    public enum Result {
        DENY, DEFAULT, ALLOW
    }
}
