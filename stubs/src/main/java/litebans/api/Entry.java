// Stand-in for the LiteBans API class litebans.api.Entry: one ban, mute, warning or kick.
package litebans.api;

/**
 * One punishment record. Times are epoch milliseconds; a permanent entry ends at -1.
 */
public abstract class Entry {

    /** @return "ban", "mute", "warn" or "kick" */
    public abstract String getType();

    public abstract String getUuid();

    public abstract String getReason();

    public abstract String getExecutorName();

    public abstract long getDateStart();

    public abstract long getDateEnd();

    public abstract boolean isPermanent();
}
