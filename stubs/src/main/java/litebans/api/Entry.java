// Stand-in for the LiteBans API class litebans.api.Entry: one ban, mute, warning or kick.
package litebans.api;

/**
 * One punishment record. Times are epoch milliseconds; a permanent entry ends at -1.
 */
public abstract class Entry {

    public abstract long getId();

    /** @return "ban", "mute", "warn" or "kick" */
    public abstract String getType();

    public abstract String getUuid();

    public abstract String getIp();

    public abstract String getReason();

    public abstract String getExecutorUUID();

    public abstract String getExecutorName();

    public abstract String getRemovedByUUID();

    public abstract String getRemovedByName();

    public abstract String getRemovalReason();

    public abstract long getDateStart();

    public abstract long getDateEnd();

    public abstract String getServerScope();

    public abstract String getServerOrigin();

    public abstract boolean isSilent();

    public abstract boolean isIpban();

    public abstract boolean isActive();

    public abstract boolean isPermanent();

    public abstract long getDuration();

    public abstract String getDurationString();
}
